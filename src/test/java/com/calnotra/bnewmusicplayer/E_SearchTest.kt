/*
 * Drives the five source pages in MainActivity's ViewPager against E_MusicSourceServer. It checks
 * the songs each page lists, paging, empty input and server failures. The playback and feedback
 * tests reuse the companion helpers. page selects a pager item and finds its fragment inside
 * MainFragment. search types a word, taps the button and waits for the list, and titles reads the
 * adapter's data. Tests that stop E_MusicSourceServer restart it in finally, and some put
 * E_Host.answering servers in its place to send a fixed body.
 */
package com.calnotra.bnewmusicplayer

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calnotra.E_QQSearchFragment
import com.calnotra.bnewmusicplayer.asearch.E_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.E_SearchMusicFragment
import com.calnotra.bnewmusicplayer.searchfragment.E_JmdSearchFragment
import com.calnotra.stubs.E_MusicSourceServer
import com.download.music.rrtyu3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The five source pages as the main screen shows them, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class E_SearchTest {
    companion object {
        /**
         * These are ViewPager positions and also indices into pages, so their order must match the
         * pager adapter's.
         */
        const val QQ = 0
        const val KUWO = 1
        const val KUGOU = 2
        const val JAMENDO = 3
        const val WEB = 4
        private val pages = listOf(
            E_QQSearchFragment::class.java, E_KWSearchFragment::class.java, e_KGSearchFragment::class.java,
            E_JmdSearchFragment::class.java, E_SearchMusicFragment::class.java
        )

        /**
         * Setting currentItem and then idling lets the pager create that page's fragment; first
         * throws if no child fragment of the wanted class exists.
         */
        fun page(activity: MainActivity, index: Int): Fragment {
            activity.findViewById<ViewPager>(R.id.vp_sources).currentItem = index
            E_Host.idle()
            val main = activity.supportFragmentManager.fragments.first { it is MainFragment }
            return main.childFragmentManager.fragments.first { pages[index].isInstance(it) }
        }

        /** Types word into the box the page reads and taps its search button; returns the page's list. */
        fun search(activity: MainActivity, index: Int, word: String, wait: Boolean = true): RecyclerView {
            val view = page(activity, index).requireView()
            // QQ's page reads its own box and button; every other page reads the activity's shared
            // et_search and btn_search.
            val box = if (index == QQ) view.findViewById(R.id.et_search_qq) else activity.findViewById<EditText>(R.id.et_search)
            box.setText(word)
            (if (index == QQ) view.findViewById<View>(R.id.btn_search_qq) else activity.findViewById(R.id.btn_search)).performClick()
            val list = view.findViewById<RecyclerView>(R.id.list)
            // Done once the list is visible and the spinner gone; wait=false lets callers check
            // cases where that never happens.
            if (wait) E_Host.waitUntil { list.visibility == View.VISIBLE && !view.findViewById<View>(R.id.pb_search_loading).isShown }
            return list
        }

        /**
         * The cast fails if the list's adapter is not an E_MyMusicRecyclerViewAdapter.
         */
        fun titles(list: RecyclerView) = (list.adapter as E_MyMusicRecyclerViewAdapter).dataList.map { it.songName }
    }

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = E_Host.launch()
    }

    @Test
    fun eachPageListsTheSongsMatchingTheWordAndLeavesRefusedNamesOut() {
        assertEquals(listOf("Rain on Tin Roofs"), titles(search(activity, QQ, "tin roofs")))
        val rain = listOf("Love in the Rain", "Rain on Tin Roofs", "Night Train Home", "Lovely Summer Rain")
        // "Night Train Home" is listed for "RAIN", so matching is by case-insensitive substring,
        // with the same four titles on KUWO, KUGOU and WEB.
        for (index in listOf(KUWO, KUGOU, WEB)) assertEquals(rain, titles(search(activity, index, "RAIN")))
        assertEquals(listOf("Love on the River", "River of Stars", "Slow River Blues"), titles(search(activity, JAMENDO, "river")))
    }

    @Test
    fun aWordWithNoMatchGivesAnEmptyList() {
        // "zzzz" matches nothing on any of the five pages.
        for (index in pages.indices) assertEquals(emptyList<String>(), titles(search(activity, index, "zzzz")))
    }

    @Test
    fun anEmptySearchBoxSendsNothing() {
        for (index in pages.indices) {
            val view = page(activity, index).requireView()
            // An empty word must start nothing: the spinner stays GONE and the placeholder stays
            // visible.
            search(activity, index, "", wait = false)
            assertEquals(View.GONE, view.findViewById<View>(R.id.pb_search_loading).visibility)
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rv_placeholder).visibility)
        }
    }

    @Test
    fun scrollingAFullPageToItsEndLoadsTheNextPageBelowIt() {
        // Each pair is the first-page size and the size after one more page; for example, JAMENDO
        // shows 10 and grows to 20, while KUWO goes from 20 to 22.
        for ((index, sizes) in mapOf(QQ to (20 to 23), KUWO to (20 to 22), KUGOU to (20 to 22), JAMENDO to (10 to 20))) {
            val list = search(activity, index, "love")
            assertEquals(sizes.first, list.adapter!!.itemCount)
            val firstPage = titles(list)
            // Scrolling far past the end brings the last row into view, which triggers loading the
            // next page.
            list.scrollBy(0, 100_000)
            // The footer is taken as the list parent's last child; it shows while the next page
            // loads.
            val footer = (list.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }
            E_Host.waitUntil { list.adapter!!.itemCount > sizes.first && !footer.isShown }
            assertEquals(sizes.second, list.adapter!!.itemCount)
            // The first page stays unchanged, and none of the appended titles repeats a first-page
            // one.
            assertEquals(firstPage, titles(list).take(sizes.first))
            assertTrue(titles(list).drop(sizes.first).intersect(firstPage.toSet()).isEmpty())
        }
    }

    @Test
    fun aSongWithoutASingerIsListedOnTheFirstPageAndOnALaterOne() {
        for (index in listOf(QQ, KUWO, KUGOU)) {
            val list = search(activity, index, "nameless")
            assertEquals(listOf("Nameless Tune"), titles(list))
            // A song without a singer gets an empty singerName, not null.
            assertEquals("", (list.adapter as E_MyMusicRecyclerViewAdapter).dataList[0].singerName)
            // search returns this page's same RecyclerView, so list sees the "e" results, whose
            // second page must include Nameless Tune.
            search(activity, index, "e").scrollBy(0, 100_000)
            E_Host.waitUntil { "Nameless Tune" in titles(list) }
        }
    }

    @Test
    fun aLaterPageAnswerWithoutItsListClosesTheLoadingFooter() {
        for (index in listOf(QQ, KUWO, KUGOU, JAMENDO)) {
            val list = search(activity, index, "love")
            val count = list.adapter!!.itemCount
            val footer = (list.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }
            // The first page came from E_MusicSourceServer before it stopped; only the later page
            // gets "{}" from the E_Host.answering servers.
            E_MusicSourceServer.stop()
            val servers = E_Host.answering("{}")
            try {
                list.scrollBy(0, 100_000)
                // The footer appears at once on scroll and must close even though the answer holds
                // no list.
                assertTrue(footer.isShown)
                E_Host.waitUntil { !footer.isShown }
            } finally {
                servers.forEach { it.stop(0) }
                E_MusicSourceServer.start()
            }
            // The empty answer adds no rows.
            assertEquals(count, list.adapter!!.itemCount)
        }
    }

    @Test
    fun aJamendoItemWithoutACoverIsListedOnTheFirstPageAndOnALaterOne() {
        // Each item has an id, a title and an mp3 address but no cover field.
        val item = """{"id":"7","title":"Coverless","media":{"mp3":"https://backend.amoyshare.com:8081/audio/7.mp3"}}"""
        E_MusicSourceServer.stop()
        // Every request gets the same ten items, so one more page takes the count from 10 to 20.
        val servers = E_Host.answering("""{"data":{"items":[${List(10) { item }.joinToString(",")}]}}""")
        try {
            val list = search(activity, JAMENDO, "coverless")
            assertEquals(List(10) { "Coverless" }, titles(list))
            list.scrollBy(0, 100_000)
            E_Host.waitUntil { list.adapter!!.itemCount == 20 }
        } finally {
            servers.forEach { it.stop(0) }
            E_MusicSourceServer.start()
        }
    }

    @Test
    fun aSecondSearchPagesFromItsOwnSecondPage() {
        // A previous "summer" search must not carry its paging into "love": the rows after the
        // first 20 are exactly love's second page.
        search(activity, KUGOU, "summer")
        val list = search(activity, KUGOU, "love")
        list.scrollBy(0, 100_000)
        E_Host.waitUntil { list.adapter!!.itemCount > 20 }
        assertEquals(listOf("Love at the Harbor", "Lovely Summer Rain"), titles(list).drop(20))
    }

    @Test
    fun withTheServerDownThePagesKeepTheSpinnerAndHideTheList() {
        // With no server every request fails; the finally block restarts the server even if an
        // assertion throws.
        E_MusicSourceServer.stop()
        try {
            for (index in listOf(QQ, KUWO, KUGOU, JAMENDO)) {
                val view = page(activity, index).requireView()
                val list = search(activity, index, "love", wait = false)
                // About half a second of idling and 20 ms sleeps gives a failure callback time to
                // reach the main thread before the states are read.
                repeat(25) { E_Host.idle(); Thread.sleep(20) }
                assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pb_search_loading).visibility)
                assertEquals(View.GONE, list.visibility)
            }
        } finally {
            E_MusicSourceServer.start()
        }
    }
}
