/*
 * Plays search results through E_SimpleBackgroundPlayService, reached via the binder MainActivity
 * holds, and checks the playing screen, its download and back handling. setUp launches a fresh
 * MainActivity before each test. search from E_SearchTest fills a page's list, and row gives a
 * bound row's view. assertPlaying polls until the service's current song and its private
 * MediaPlayer's shadow state both match, because answers arrive on background threads. later
 * sleeps past the double-tap guard between taps that must each count.
 */
package com.calnotra.bnewmusicplayer

import android.content.Intent
import android.media.MediaPlayer
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.JAMENDO
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.KUGOU
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.KUWO
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.QQ
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.WEB
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.search
import com.calnotra.bnewmusicplayer.asearch.E_MyMusicRecyclerViewAdapter
import com.calnotra.stubs.E_MusicSourceServer
import com.download.music.rrtyu3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Playing a result through the play service, the playing screen and its download. */
@RunWith(RobolectricTestRunner::class)
class E_PlaybackTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = E_Host.launch()
    }

    /**
     * The !! fails fast if the play service's binder was not delivered at launch.
     */
    private fun service() = activity.simplePlayServiceBinder!!.service

    /** Lets the one-second double-tap guard, which reads the wall clock, pass. */
    private fun later() = Thread.sleep(1100)

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The service keeps its MediaPlayer in a private field, read here by reflection; its shadow
     * can reach STARTED because E_Host gives every data source a length of 600 000 ms.
     */
    private fun playerState(): ShadowMediaPlayer.State {
        val field = E_SimpleBackgroundPlayService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        return shadowOf(field.get(service()) as MediaPlayer).state
    }

    private fun assertPlaying(title: String) {
        // The first lambda only builds the timeout message: expected title, current play URL,
        // player state or the error reading it, and the last toast.
        E_Host.waitUntil({ "$title: ${service().currentPlayingMusic?.playUrl} ${runCatching { playerState() }} ${ShadowToast.getTextOfLatestToast()}" }) {
            // Requiring STARTED as well as the name means the player itself has begun, not just
            // the service's record of the song.
            service().currentPlayingMusic?.songName == title && playerState() == ShadowMediaPlayer.State.STARTED
        }
        assertTrue(activity.isPlayingFragmentShowed)
        assertEquals(title, activity.findViewById<TextView>(R.id.tv_playing_song).text.toString())
    }

    @Test
    fun tappingARowOrItsPlayIconPlaysThatSongAndOpensThePlayingScreen() {
        // QQ is left out because its rows are not playable; aQQRowIsNotPlayed covers it.
        for (index in listOf(KUWO, KUGOU, JAMENDO, WEB)) {
            val list = search(activity, index, "river")
            later()
            // Row 1 is played by tapping the row and row 2 by its audition icon, so both entry
            // points are covered for every source.
            row(list, 1).performClick()
            assertPlaying("River of Stars")
            // Hiding the playing screen between taps lets the next assertPlaying prove it opened
            // again.
            activity.hidePlayingFragment()
            later()
            row(list, 2).findViewById<View>(R.id.iv_music_list_audition).performClick()
            assertPlaying("Slow River Blues")
            activity.hidePlayingFragment()
        }
    }

    @Test
    fun aKuwoOrKuGouAnswerWithoutAnAddressOrAFailedRequestIsShown() {
        // Each pair spoils the first result's key, songmid for KUWO and hash for KUGOU, so the
        // lookup yields no address and the app toasts "Song does not exist".
        for ((index, spoil) in listOf(KUWO to { m: com.calnotra.bnewmusicplayer.model.Music -> m.songmid = "999" },
                KUGOU to { m: com.calnotra.bnewmusicplayer.model.Music -> m.hash = "0BAD" })) {
            val list = search(activity, index, "river")
            spoil((list.adapter as E_MyMusicRecyclerViewAdapter).dataList[0])
            row(list, 0).performClick()
            E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Song does not exist" }
            // With the server stopped, the next row's request fails with "Please try again";
            // finally restarts the server for the next pass and later tests.
            E_MusicSourceServer.stop()
            try {
                row(list, 1).performClick()
                E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Please try again" }
            } finally {
                E_MusicSourceServer.start()
            }
            // Neither failure leaves a current song in the service.
            assertNull(service().currentPlayingMusic)
        }
    }

    @Test
    fun aQQRowIsNotPlayed() {
        val list = search(activity, QQ, "river")
        later()
        row(list, 0).performClick()
        // No polling here: the refusal is expected as soon as the main looper has run.
        E_Host.idle()
        assertTrue(ShadowToast.showedToast("This song can't be played"))
        assertNull(service().currentPlayingMusic)
        assertFalse(activity.isPlayingFragmentShowed)
    }

    @Test
    fun aSecondTapWithinASecondIsIgnored() {
        val list = search(activity, JAMENDO, "river")
        // One later() before the taps and none between them, so the second tap falls inside the
        // one-second guard and row 0's song is the one that plays.
        later()
        row(list, 0).findViewById<View>(R.id.iv_music_list_audition).performClick()
        row(list, 1).findViewById<View>(R.id.iv_music_list_audition).performClick()
        assertPlaying("Love on the River")
    }

    @Test
    fun thePlayingScreensDownloadSavesThePlayingSong() {
        val list = search(activity, WEB, "river")
        later()
        row(list, 0).performClick()
        assertPlaying("Love on the River")
        activity.findViewById<View>(R.id.btn_playing_download).performClick()
        // The file is expected under ADownloadMusic1 on external storage, named after the song
        // plus .mp3.
        val file = File(Environment.getExternalStorageDirectory(), "ADownloadMusic1/Love on the River.mp3")
        // The completion toast carries the song name, and the length check below shows bytes were
        // actually written.
        E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Love on the River Download Complete" }
        assertTrue(file.length() > 0)
    }

    @Test
    fun withNothingPlayingDownloadCurrentMusicSaysSo() {
        // Called straight on the service with no song started, it only toasts.
        service().downloadCurrentMusic()
        assertEquals("No songs are playing", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesThePlayingScreenFirstAndThenGoesHome() {
        val list = search(activity, JAMENDO, "river")
        later()
        row(list, 0).performClick()
        assertPlaying("Love on the River")
        // The first back only hides the playing screen and starts nothing.
        activity.onBackPressed()
        assertFalse(activity.isPlayingFragmentShowed)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onBackPressed()
        // The second back starts the home screen with ACTION_MAIN and CATEGORY_HOME instead of
        // finishing, so the activity stays alive.
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }
}
