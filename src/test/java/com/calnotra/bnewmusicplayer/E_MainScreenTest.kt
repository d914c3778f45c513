/*
 * Checks what MainActivity builds at launch and where its drawer, toolbar, share, vip, update and
 * ad setup lead. Each test starts from E_Host.launch, using settings built by the settings helper.
 * Started intents are read from Robolectric's shadow, which hands them back one at a time in the
 * order they were fired. Ad SDK state lives in static fields such as MobileAds.appId,
 * UnityAds.gameId and Constants.interstitialAd. Those fields outlive a single launch, so the ad
 * test clears them before each launch it measures.
 */
package com.calnotra.bnewmusicplayer

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.calnotra.bnewmusicplayer.E_SearchTest.Companion.page
import com.calnotra.bnewmusicplayer.adownload.E_MyDownloadActivity
import com.calnotra.bnewmusicplayer.afeedback.E_FeedbackActivity
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.E_AppUpdateDialogHelper
import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.download.music.rrtyu3.R
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen as the app opens it: toolbar, drawer, bottom tabs, search page and what they open. */
@RunWith(RobolectricTestRunner::class)
class E_MainScreenTest {

    /**
     * Starts from settings with both the feedback dialog and the popup ad off, then applies
     * change, so each test names only the fields it varies.
     */
    private fun settings(change: VideoDownload.() -> Unit) =
        VideoDownload().apply { feedbackProbability = 0; popupProbability = 0 }.apply(change)

    /**
     * nextStartedActivity removes the intent it returns, so successive calls read successive
     * starts.
     */
    private fun started(activity: MainActivity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun theMainScreenOpensWithItsBarsSearchPageAndNotificationChannels() {
        val activity = E_Host.launch()
        // findViewById<Toolbar> would throw if the view were not a Toolbar; assertSame then
        // confirms both lookups reach one view.
        assertSame(activity.findViewById<Toolbar>(R.id.toolbar), activity.findViewById<View>(R.id.toolbar))
        assertNotNull(activity.supportActionBar)
        assertEquals("Free Music", activity.findViewById<TextView>(R.id.iv_title).text.toString())
        assertEquals(3, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.size())
        // Five pages, matching the QQ, KUWO, KUGOU, JAMENDO and WEB indices that E_SearchTest
        // defines.
        assertEquals(5, activity.findViewById<ViewPager>(R.id.vp_sources).adapter!!.count)
        // QQ's page has its own search box, while the other pages share et_search on the activity,
        // which is checked below.
        assertTrue(page(activity, E_SearchTest.QQ).requireView().findViewById<View>(R.id.et_search_qq).isShown)
        assertTrue(page(activity, E_SearchTest.KUWO).requireView().findViewById<View>(R.id.list).isShown)
        assertTrue(activity.findViewById<View>(R.id.et_search).isShown)
        val channels = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        // A set comparison of ids ignores the order in which the manager lists the channels.
        assertEquals(setOf("download", "CHANELL", E_MyApplication.CHANNEL_ID), channels.map { it.id }.toSet())
        // Non-null binders show that E_Host's bindService mapping delivered both services.
        assertNotNull(activity.simplePlayServiceBinder)
        assertNotNull(E_MyApplication.downloadMusicBinder)
    }

    @Test
    fun theDrawerAndToolbarEntriesOpenTheirScreens() {
        val activity = E_Host.launch()
        // Each click is followed by exactly one started() read, so every assertion sees the start
        // caused by the click just before it.
        activity.findViewById<View>(R.id.nav_downloaded).performClick()
        assertEquals(E_MyDownloadActivity::class.java.name, started(activity).component!!.className)
        activity.findViewById<View>(R.id.iv_download_icon).performClick()
        assertEquals(E_MyDownloadActivity::class.java.name, started(activity).component!!.className)
        activity.findViewById<View>(R.id.nav_feedback).performClick()
        assertEquals(E_FeedbackActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun shareOffersTheStoreLinkOfShareIdOrOfTheAppItself() {
        // A shareID of a single space yields the app's own package, so a whitespace-only id is
        // treated like no id.
        for ((shareId, shared) in listOf("com.example.other" to "com.example.other", " " to "com.download.music.rrtyu3")) {
            val activity = E_Host.launch(settings { shareID = shareId })
            activity.findViewById<View>(R.id.nav_share).performClick()
            val chooser = started(activity)
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser carries the actual send intent in EXTRA_INTENT, and the store link is
            // that intent's text.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("https://play.google.com/store/apps/details?id=$shared", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun vipOpensTheStorePageOfVipIdOrOfTheAppInTheMarketAppWhereInstalled() {
        val app = RuntimeEnvironment.getApplication()
        // Here the empty vipID is the case that falls back to the app's own package.
        for ((vipId, opened) in listOf("com.example.vip" to "com.example.vip", "" to "com.download.music.rrtyu3")) {
            E_Host.launch(settings { vipID = vipId }).findViewById<View>(R.id.nav_vip).performClick()
            // With no market app installed yet, the store page opens as an https link.
            val web = shadowOf(app).nextStartedActivity
            assertEquals("https://play.google.com/store/apps/details?id=$opened", web.dataString)
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        E_Host.launch(settings { vipID = "com.example.vip" }).findViewById<View>(R.id.nav_vip).performClick()
        val market = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=com.example.vip", market.dataString)
        assertEquals("com.android.vending", market.`package`)
    }

    @Test
    fun theStoragePermissionIsAskedAndItsDenialClosesTheApp() {
        // grantStorage false leaves WRITE_EXTERNAL_STORAGE ungranted, so the launch ends with a
        // permission request.
        val activity = E_Host.launch(grantStorage = false)
        val request = started(activity)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Calling onRequestPermissionsResult directly with request code 1 and a denial plays the
        // user's refusal, and the activity must finish.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        // The same denial, delivered to each of the five page fragments in turn, also finishes its
        // hosting activity.
        for (index in 0..4) {
            val host = E_Host.launch()
            @Suppress("DEPRECATION")
            page(host, index).onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertTrue(host.isFinishing)
        }
    }

    @Test
    fun theUpdateDialogShowsThePromotionAndOpensItsStorePage() {
        val activity = E_Host.launch(settings {
            showUpdate = true; promotionHtml = "<p>New version</p>"; promotionID = "com.example.next"
        })
        // The latest dialog can only be the update dialog because settings() keeps the feedback
        // dialog and popup off.
        val dialog = ShadowDialog.getLatestDialog() as E_AppUpdateDialogHelper
        assertTrue(dialog.isShowing)
        // The promotion HTML reaches the WebView through loadDataWithBaseURL, whose last call the
        // shadow records.
        assertEquals("<p>New version</p>", shadowOf(dialog.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
        dialog.findViewById<View>(R.id.downloadButton).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.next", started(activity).dataString)
        dialog.findViewById<View>(R.id.cancel).performClick()
        assertFalse(dialog.isShowing)

        // With forcedUpdate set, the cancel button is GONE, so the update dialog offers no way to
        // dismiss it.
        E_Host.launch(settings { showUpdate = true; forcedUpdate = true })
        val forced = ShadowDialog.getLatestDialog() as E_AppUpdateDialogHelper
        assertEquals(View.GONE, forced.findViewById<View>(R.id.cancel).visibility)
    }

    @Test
    fun initStartsTheAdNetworksItsDigitsName() {
        MobileAds.appId = null
        UnityAds.gameId = null
        // Constants' interstitialAd is private, so reflection clears it now and reads it after the
        // launch.
        val facebook = Constants::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
        facebook.set(null, null)
        // With AdSelect2 "13", MobileAds gets its id, an interstitial request is made and the
        // Facebook ad is loaded, while UnityAds stays uninitialized.
        E_Host.launch(settings { AdSelect2 = "13" })
        assertEquals("YOUR_ADMOB_APP_ID", MobileAds.appId)
        assertNotNull(E_MyApplication.interstitialAd.lastRequest)
        assertFalse(UnityAds.isInitialized())
        assertNotNull((facebook.get(null) as com.facebook.ads.InterstitialAd).loadAdConfig)

        // Only MobileAds.appId is cleared again, so the null assertion below shows that "2" starts
        // UnityAds without touching AdMob.
        MobileAds.appId = null
        E_Host.launch(settings { AdSelect2 = "2" })
        assertEquals("YOUR_UNITY_GAME_ID", UnityAds.gameId)
        assertNull(MobileAds.appId)
    }
}
