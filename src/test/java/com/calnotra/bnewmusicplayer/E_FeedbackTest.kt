/*
 * Drives the feedback flow under Robolectric. Each test starts with E_Host.launch, which resets
 * E_MyApplication.mFreeMusic, permissions and the service binders. A test then either builds
 * E_FeedbackActivity directly or lets MainActivity show the AAFeedbackDialogFragment. Saved rows
 * are read back from BmobObject.table("FeedbackInfo"). Sizes are compared before and after a tap
 * because nothing here clears that table between tests. The dialog tests set feedbackProbability
 * to 100 and popupProbability to 0, so the feedback dialog and no popup ad appears on launch. The
 * download tests raise the probability only after launch, so only a download can ask.
 */
package com.calnotra.bnewmusicplayer

import android.os.Build
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cn.bmob.v3.BmobObject
import com.calnotra.bnewmusicplayer.afeedback.E_FeedbackActivity
import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.download.music.rrtyu3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The feedback screen, its saved FeedbackInfo and the dialog that asks for feedback. */
@RunWith(RobolectricTestRunner::class)
class E_FeedbackTest {

    /**
     * E_Host.launch runs first so the app's settings, storage permission and bound services exist
     * before the feedback activity is built; setup() then takes it through create, start and
     * resume.
     */
    private fun feedbackScreen(): E_FeedbackActivity {
        E_Host.launch()
        return Robolectric.buildActivity(E_FeedbackActivity::class.java).setup().get()
    }

    @Test
    fun aSubmittedTextIsSavedWithTheAppAndDeviceAndTheScreenCloses() {
        val screen = feedbackScreen()
        // Counting before the tap keeps the check independent of rows left by earlier tests: one
        // submit must add exactly one row.
        val before = BmobObject.table("FeedbackInfo").size
        screen.findViewById<EditText>(R.id.et_feedback).setText("More songs, please")
        screen.findViewById<View>(R.id.btn_submit).performClick()
        val rows = BmobObject.table("FeedbackInfo")
        assertEquals(before + 1, rows.size)
        // Since the size grew by exactly one, last() is the row this submit wrote.
        val saved = rows.last()
        assertEquals("More songs, please", saved["feedbackText"])
        assertEquals("com.download.music.rrtyu3", saved["applicationId"])
        // deviceType and systemVersion are compared with Build at run time rather than fixed
        // strings, so they follow whatever device Robolectric emulates.
        assertEquals(Build.PRODUCT, saved["deviceType"])
        assertEquals(Build.VERSION.RELEASE, saved["systemVersion"])
        assertEquals("1.0.7", saved["versionNme"])
        assertEquals("Feedback sent successfully", ShadowToast.getTextOfLatestToast())
        // isFinishing being true shows the screen called finish after the save and toast.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anEmptyTextIsRefusedAndNothingIsSaved() {
        val screen = feedbackScreen()
        val before = BmobObject.table("FeedbackInfo").size
        // The EditText is never filled, so its text is empty, the case the screen refuses.
        screen.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals(before, BmobObject.table("FeedbackInfo").size)
        assertEquals(
            "Please fill in your specific feedback and we will process it as soon as possible.",
            ShadowToast.getTextOfLatestToast()
        )
        // A refusal keeps the screen open; only the top-left icon tapped next closes it.
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.iv_lf_icon).performClick()
        assertTrue(screen.isFinishing)
    }

    /**
     * Gives null both when no fragment has that tag and when the fragment has no dialog, so
     * callers can assert absence with assertNull.
     */
    private fun dialog(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag("AAFeedbackDialogFragment") as DialogFragment?)?.dialog as AlertDialog?

    private fun launchAsking() = E_Host.launch(VideoDownload().apply { feedbackProbability = 100; popupProbability = 0 })

    @Test
    fun theDialogOpensTheFeedbackScreenAndOnceAnsweredIsNotShownAgain() {
        val activity = launchAsking()
        // The !! fails the test if a launch with feedbackProbability 100 did not put the dialog
        // up.
        dialog(activity)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle runs the click's posted work so the start of E_FeedbackActivity is recorded before
        // it is read.
        E_Host.idle()
        assertEquals(E_FeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A fresh launch with the same probability of 100 shows no dialog, so the answer is
        // remembered beyond the activity that got it.
        assertNull(dialog(launchAsking()))
    }

    @Test
    fun theOtherAnswerClosesTheDialogForGood() {
        val activity = launchAsking()
        val asked = dialog(activity)!!
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        E_Host.idle()
        assertFalse(asked.isShowing)
        // The negative answer starts no activity, yet it is also remembered: the next launch below
        // shows no dialog.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(dialog(launchAsking()))
    }

    @Test
    fun theDownloadServiceAsksAfterADownload() {
        val activity = E_Host.launch()
        // Raised after launch, so the launch-time check saw 0 and any dialog that appears must
        // come from the download.
        E_MyApplication.mFreeMusic.feedbackProbability = 100
        val list = E_SearchTest.search(activity, E_SearchTest.JAMENDO, "river")
        // The download icon of row 0 goes through E_DownloadMusicService, and its completion
        // arrives on other threads, hence the polling wait.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_music_list_download).performClick()
        E_Host.waitUntil { dialog(activity)?.isShowing == true }
    }

    @Test
    fun aDownloadThatEndsAfterTheUserLeftAsksNothing() {
        val activity = E_Host.launch()
        E_MyApplication.mFreeMusic.feedbackProbability = 100
        val list = E_SearchTest.search(activity, E_SearchTest.JAMENDO, "river")
        // pause().stop() moves MainActivity to the stopped state before the download begins, as
        // when the user has left the screen.
        E_Host.controller.pause().stop()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_music_list_download).performClick()
        // Waiting for the completion toast proves the download ended, so the null dialog below is
        // not just a download still running.
        E_Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Download Complete" }
        assertNull(dialog(activity))
    }
}
