package com.calnotra.bnewmusicplayer

import android.view.View
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.KUGOU
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.page
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.search
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.titles
import com.calnotra.bnewmusicplayer.asearch.E_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.model.Music
import com.calnotra.stubs.E_MusicSourceServer
import com.download.music.rrtyu3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The KuGou answer's mapping through E_GsonUtils and the probability draws of ads and feedback. */
@RunWith(RobolectricTestRunner::class)
class E_UtilTest {

    @Test
    fun theKuGouSearchMapsItsItemsIntoRows() {
        val list = search(E_Host.launch(), KUGOU, "river")
        val music = (list.adapter as E_MyMusicRecyclerViewAdapter).dataList[0]
        assertEquals("Love on the River", music.songName)
        assertEquals("Tessa Lark", music.singerName)
        assertEquals(263, music.duration)
        assertEquals(Music.Platform.KG, music.platform)
        assertEquals(32, music.hash.length)
        assertEquals(32, music.hash320.length)
    }

    @Test
    fun aKuGouAnswerThatDoesNotParseLeavesTheListAsItWas() {
        val activity = E_Host.launch()
        val list = search(activity, KUGOU, "river")
        E_MusicSourceServer.stop()
        val broken = E_Host.answering("""{"data":{"info":[{"songname":"x","timeLength":"not a number"}]}}""")
        try {
            search(activity, KUGOU, "love", wait = false)
            repeat(25) { E_Host.idle(); Thread.sleep(20) }
        } finally {
            broken.forEach { it.stop(0) }
            E_MusicSourceServer.start()
        }
        assertEquals(listOf("Love on the River", "River of Stars", "Slow River Blues"), titles(list))
        assertEquals(View.VISIBLE, page(activity, KUGOU).requireView().findViewById<View>(R.id.pb_search_loading).visibility)
    }

    @Test
    fun adsAndTheFeedbackDialogAreDrawnWithTheirProbability() {
        val facebook = Constants::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
        val activity = E_Host.launch()
        facebook.set(null, null)
        E_MyApplication.mFreeMusic.AdSelect2 = "3"
        Constants.showAd()
        assertNull(facebook.get(null))
        assertNull(activity.supportFragmentManager.findFragmentByTag("AAFeedbackDialogFragment"))
        E_MyApplication.mFreeMusic.popupProbability = 100
        Constants.showAd()
        assertNotNull(facebook.get(null))
        val asked = E_Host.launch(E_MyApplication.mFreeMusic.apply { feedbackProbability = 150 })
        assertTrue(asked.supportFragmentManager.findFragmentByTag("AAFeedbackDialogFragment") != null)
    }
}
