/*
 * Robolectric tests that search with a fixed query, tap a row's download icon, wait for the toast
 * that ends the download, and then check the saved file. Kuwo and Jamendo rows go through the
 * download service, and KuGou and web rows through FileDownloader. The last test opens the
 * downloads screen to play and delete what was saved.
 */
package com.calnotra.bnewmusicplayer

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.JAMENDO
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.KUGOU
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.KUWO
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.WEB
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.search
import com.calnotra.bnewmusicplayer.adownload.E_MyDownloadActivity
import com.calnotra.bnewmusicplayer.asearch.E_MyMusicRecyclerViewAdapter
import com.download.music.rrtyu3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Saving songs through the download service and through FileDownloader, and the downloads screen. */
@RunWith(RobolectricTestRunner::class)
class E_DownloadTest {
    private lateinit var activity: MainActivity
    /**
     * Where the tests expect saved songs; a getter, so each use builds the path again.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), "ADownloadMusic1")

    @Before
    fun setUp() {
        activity = E_Host.launch()
    }

    /**
     * The shadow lets tests read the notifications the app posted.
     */
    private fun notifications() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The row must already be laid out, or findViewHolderForAdapterPosition returns null and the
     * !! throws.
     */
    private fun download(list: RecyclerView, position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_music_list_download).performClick()

    @Test
    fun aKuwoOrJamendoRowIsSavedByTheDownloadService() {
        for (index in listOf(KUWO, JAMENDO)) {
            // Cleared on each pass so the file checked comes from this source's download alone.
            folder.deleteRecursively()
            download(search(activity, index, "river"), 0)
            E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Download Complete" }
            assertTrue(File(folder, "Love on the River.mp3").length() > 0)
        }
    }

    @Test
    fun aSecondDownloadWhileOneRunsIsDroppedAndTheRunningOneIsNotified() {
        val list = search(activity, JAMENDO, "river")
        download(list, 0)
        // Checked right after the first tap, while that download still runs.
        assertEquals("Downloading...", shadowOf(notifications().getNotification(1)).contentTitle)
        download(list, 1)
        E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Download Complete" }
        // Lets queued work finish before checking that the second song was never saved.
        E_Host.idle()
        assertTrue(File(folder, "Love on the River.mp3").exists())
        assertFalse(File(folder, "River of Stars.mp3").exists())
    }

    @Test
    fun aFailingAddressTellsTheDownloadFailed() {
        val list = search(activity, JAMENDO, "river")
        (list.adapter as E_MyMusicRecyclerViewAdapter).dataList[0].playUrl = "https://backend.amoyshare.com:8081/audio/999.mp3"
        // The row's address was replaced just above, so this download fails.
        download(list, 0)
        E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Download failed,please try again" }
        assertFalse(File(folder, "Love on the River.mp3").exists())
    }

    @Test
    fun aKuGouOrWebRowIsSavedThroughFileDownloaderOnce() {
        for (index in listOf(KUGOU, WEB)) {
            folder.deleteRecursively()
            val list = search(activity, index, "river")
            download(list, 1)
            E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "River of Stars Download Complete" }
            assertTrue(File(folder, "River of Stars.mp3").length() > 0)
            assertTrue(notifications().allNotifications.any { shadowOf(it).contentTitle == "River of Stars Download Complete" })
            // Tapping the same row again must be refused, since the file is already there.
            download(list, 1)
            E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "You have already downloaded the song" }
        }
    }

    @Test
    fun songsNamedInAnotherScriptAreSavedUnderTheirOwnNames() {
        for (index in listOf(KUGOU, JAMENDO)) {
            folder.deleteRecursively()
            val list = search(activity, index, "lumen")
            for (position in 0..1) {
                // Without this, the previous song's "Download Complete" toast would satisfy the
                // wait at once.
                ShadowToast.reset()
                download(list, position)
                E_Host.waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("Download Complete") == true }
            }
            // Letters of any script survive in the file names.
            assertTrue(File(folder, "Песня ветра.mp3").length() > 0)
            assertTrue(File(folder, "夜の歌.mp3").length() > 0)
        }
    }

    @Test
    fun aFileDownloaderFailureAsksToTryAgain() {
        val list = search(activity, WEB, "river")
        (list.adapter as E_MyMusicRecyclerViewAdapter).dataList[2].playUrl = "https://rilds.com/audio/999.mp3"
        // Row 2's address was replaced just above, so FileDownloader fails on it.
        download(list, 2)
        E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Download Error Please try again" }
        assertFalse(File(folder, "Slow River Blues.mp3").exists())
    }

    @Test
    fun theDownloadsScreenListsPlaysAndDeletesTheSavedSongs() {
        val list = search(activity, JAMENDO, "river")
        for (position in 0..1) {
            download(list, position)
            E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Download Complete" }
            // Cleared so the next pass waits for its own toast, as both passes expect the same
            // text.
            ShadowToast.reset()
        }
        activity.findViewById<View>(R.id.nav_downloaded).performClick()
        // The click starts the downloads screen by intent; Robolectric records it, and the test
        // builds the activity from it.
        val intent = shadowOf(activity).nextStartedActivity
        val downloads = Robolectric.buildActivity(E_MyDownloadActivity::class.java, intent).setup().get()
        // Lets the play service connection arrive before rows are tapped.
        E_Host.idle()
        val rows = downloads.findViewById<RecyclerView>(R.id.rv_download)
        assertEquals(2, rows.adapter!!.itemCount)
        // Rows are sorted by file name, so row 1 is "River of Stars" and row 0 is "Love on the
        // River".
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The main screen's binder reaches the same service the downloads screen played through,
        // so it sees the current song.
        E_Host.waitUntil { activity.simplePlayServiceBinder!!.service.currentPlayingMusic?.songName == "River of Stars" }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ib_more).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        E_Host.idle()
        // One row is left, and only the deleted song's file is gone.
        assertEquals(1, rows.adapter!!.itemCount)
        assertFalse(File(folder, "Love on the River.mp3").exists())
        assertTrue(File(folder, "River of Stars.mp3").exists())
    }
}
