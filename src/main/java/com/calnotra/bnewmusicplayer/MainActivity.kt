/*
 * Runs the app's main screen. onCreate sets up a toolbar, a ViewPager fed by a fragment adapter, a
 * bottom navigation bar kept in step with the pager through the page-change callbacks, and a side
 * drawer whose entries open downloads, feedback, sharing and a store page. It also creates
 * notification channels, asks for storage permission, binds the download service and publishes its
 * binder to E_MyApplication, and starts the ad networks named in a configuration string. Tabs, the
 * update dialog, the feedback prompt and ads all depend on the shared E_MyApplication.mFreeMusic
 * settings. As a playback listener it registers with the play service on each resume and can
 * download the song that service is currently playing.
 */
package com.calnotra.bnewmusicplayer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.calnotra.bnewmusicplayer.adownload.E_DownloadMusicService
import com.calnotra.bnewmusicplayer.adownload.E_MyDownloadActivity
import com.calnotra.bnewmusicplayer.afeedback.E_FeedbackActivity
import com.calnotra.bnewmusicplayer.afeedback.E_FeedbackDialogFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.E_MyFreeMp3sFragment
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.E_MediaPlayerPlayBack
import com.calnotra.bnewmusicplayer.asearch.E_SearchMusicFragment
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.E_BaseMusicMediaPlayerActivity
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.Downloader
import com.calnotra.bnewmusicplayer.autil.E_AppUpdateDialogHelper
import com.calnotra.bnewmusicplayer.autil.E_GooglePlayUtils
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.autil.E_PreferencesUtils
import com.calnotra.bnewmusicplayer.autil.E_ProbabilityGenerateUtil
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils
import com.download.music.rrtyu3.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.gyf.barlibrary.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds

/**
 * Builds on the base player activity, whose simplePlayServiceBinder, isPlayingFragmentShowed and
 * hidePlayingFragment are used below, and handles pager page changes itself.
 */
class MainActivity : E_BaseMusicMediaPlayerActivity() , E_MediaPlayerPlayBack ,
    ViewPager.OnPageChangeListener{

    private lateinit var viewPager: ViewPager
    private val mMyFreeMp3sFragment = E_MyFreeMp3sFragment()
    private val searchMusicFragment = E_SearchMusicFragment()
    /**
     * Created once per activity instance and passed to the pager adapter as its first page.
     */
    private val mainFragment = MainFragment()
    private lateinit var mBottomNavigationView: BottomNavigationView
    /**
     * The bottom menu item that onPageSelected last checked; it stays null until the first page
     * selection.
     */
    private var menuItem: MenuItem? = null
    private lateinit var mNavigationView: NavigationView
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var ivNavMenu: ImageView
    private lateinit var ivdownload: ImageButton
    private lateinit var title: TextView
    private lateinit var nav_download : LinearLayout
    private lateinit var nav_feedback : LinearLayout
    private lateinit var nav_share : LinearLayout
    private lateinit var nav_vip : LinearLayout
    /**
     * Set when the download service connects, and checked in onDestroy before unbinding.
     */
    private var downloadMusicBinder: E_DownloadMusicService.DownloadMusicBinder? = null
    private val TAG = E_LogHelper.makeLogTag(MainActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.e_activity_main)
        // Channels are created before anything can post to them. On API 26 and later, creating a
        // channel with an existing id is allowed, so running this on every onCreate does not fail.
        createNotificationChannel()
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.setTitle("") //设置标题
        setSupportActionBar(toolbar)
        initNotificationChannel()
        createDownloadNotificationChannel()
        title = findViewById<View>(R.id.iv_title) as TextView
        // Pages shown in the ViewPager
        val fragments = ArrayList<Fragment>()
        fragments.add(mainFragment)
        // Drawer entries
        nav_download = findViewById(R.id.nav_downloaded)
        nav_feedback = findViewById(R.id.nav_feedback)
        nav_share = findViewById(R.id.nav_share)
        nav_vip = findViewById(R.id.nav_vip)
        nav_download.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                startActivity(Intent(this@MainActivity, E_MyDownloadActivity::class.java))
            }
        })
        nav_feedback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                startActivity(Intent(this@MainActivity, E_FeedbackActivity::class.java))
            }
        })
        nav_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Uses this app's own package id when no share id is configured, whether it is
                // null or blank.
                if (E_MyApplication.mFreeMusic.shareID == null || E_MyApplication.mFreeMusic.shareID.isNullOrBlank()) {
                    shareApp("com.download.music.rrtyu3")
                } else {
                    shareApp(E_MyApplication.mFreeMusic.shareID!!)
                }
            }
        })
        nav_vip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // This check uses isNullOrEmpty, so a whitespace-only vipID counts as set here,
                // unlike the isNullOrBlank check in the bottom tab handler.
                if (E_MyApplication.mFreeMusic.vipID == null || E_MyApplication.mFreeMusic.vipID.isNullOrEmpty()
                ) {
                    E_GooglePlayUtils.goToGooglePlay(
                        applicationContext,
                        "com.download.music.rrtyu3"
                    )
                } else {
                    E_GooglePlayUtils.goToGooglePlay(
                        applicationContext,
                        E_MyApplication.mFreeMusic.vipID
                    )
                }
            }
        })
        // The adapter gets the same list that the bottom-tab handler measures, so the size guards
        // there reflect the real page count.
        val bottomPagerAdapter =
            E_BottomViewFragmentAdapter(
                supportFragmentManager,
                fragments
            )
        viewPager = findViewById<View>(R.id.viewpager) as ViewPager
        viewPager.setAdapter(bottomPagerAdapter)
        // The activity receives page changes so that onPageSelected can move the bottom-bar check
        // mark.
        viewPager.addOnPageChangeListener(this)
        // Bottom tabs switch the pager pages
        mBottomNavigationView =
            findViewById<View>(R.id.bottom_nav) as BottomNavigationView
        mBottomNavigationView.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {

                // Returning true marks the tapped item as selected; returning false leaves the
                // current selection unchanged.
                when (item.getItemId()) {
                    R.id.bottom_tab_nav_qq_search -> {
                        // Tab switching requires at least two pages, since index 1 would not exist
                        // otherwise.
                        if (fragments.size < 2) {
                            return false
                        }
                        viewPager.currentItem = 0
                        return true
                    }
                    R.id.bottom_tab_nav_web_search -> {
                        if (fragments.size < 2) {
                            return false
                        }
                        viewPager.currentItem = 1
                        return true
                    }
                    R.id.bottom_tab_nav_vip_app -> {
                        if (fragments.size < 2) {
                            return false
                        }
                        // The vip tab opens a store page instead of switching pages, and it
                        // refuses the selection when no vipID is set.
                        if (E_MyApplication.mFreeMusic.vipID == null || E_MyApplication.mFreeMusic.vipID.isNullOrBlank()
                        ) {
                            return false
                        }
                        E_GooglePlayUtils.goToGooglePlay(
                            this@MainActivity,
                            E_MyApplication.mFreeMusic.vipID
                        )
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }
        })
        // When the web tab is hidden, the first bottom item is checked explicitly.
        if (!E_MyApplication.mFreeMusic.isShowWebTab) {
            val item = mBottomNavigationView.getMenu().getItem(0)
            item.isChecked = true
        }
        requestPermission()
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives asynchronously in
        // serviceConnection, after onCreate has returned.
        bindService(Intent(this, E_DownloadMusicService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        // Side drawer
        mDrawerLayout =
            findViewById<View>(R.id.drawer_layout) as DrawerLayout
        mNavigationView = findViewById<View>(R.id.navigation_view) as NavigationView
        ivNavMenu = findViewById<View>(R.id.iv_lf_icon) as ImageView
        ivNavMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mDrawerLayout.openDrawer(
                    mNavigationView,
                    true
                )
            }
        })
        ivdownload = findViewById<View>(R.id.iv_download_icon) as ImageButton
        ivdownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@MainActivity, E_MyDownloadActivity::class.java))
            }
        })


        MobclickAgent.setScenarioType(
            getApplicationContext(),
            MobclickAgent.EScenarioType.E_UM_NORMAL
        )
        if (E_MyApplication.mFreeMusic.showUpdate) {
            E_AppUpdateDialogHelper(this).show()
        }
        // Feedback dialog is shown with a configured probability
        if (E_ProbabilityGenerateUtil.generateProbability(E_MyApplication.mFreeMusic.feedbackProbability)) {
            // The random roll must pass first, and then the stored preference decides whether the
            // dialog may appear.
            if (E_PreferencesUtils.isShowFeedbackDialog(this)) {
                showFeedbackDialog()
            }
        }
        // Constants.init runs before Init, whose third branch calls Constants.initFacebookad.
        Constants.init(this)
        Init(E_MyApplication.mFreeMusic.AdSelect2)
    }
    /**
     * Does the same thing as the toolbar menu icon, made public for callers outside this class.
     */
    fun openMenu(){
        mDrawerLayout.openDrawer(
            mNavigationView,
            true
        )
    }
    fun openDownload(){
        startActivity(Intent(this@MainActivity, E_MyDownloadActivity::class.java))

    }
    /**
     * The final false turns off Unity Ads test mode.
     */
    private fun initUnityAds() {
        UnityAds.initialize(
            this, "YOUR_UNITY_GAME_ID", UnityAdsListener(),
            false
        )
    }
    // Initializes the ad networks listed in the selection string
    fun Init(select: String) {
        // Each digit is matched anywhere in the string, so "13" starts the first and third
        // networks, "123" starts all three, and an empty string starts none.
        if (select.contains("1")) {
            initAdmob()
        }
        if (select.contains("2")) {
            initUnityAds()
        }
        if (select.contains("3")) {
            Constants.initFacebookad(this)
        }
    }
    /**
     * Only errors are acted on, by logging the message; ready, start and finish events are
     * ignored.
     */
    private inner class UnityAdsListener : IUnityAdsListener {
        override fun onUnityAdsReady(placementId: String) {}
        override fun onUnityAdsStart(placementId: String) {}
        override fun onUnityAdsFinish(
            placementId: String,
            finishState: UnityAds.FinishState
        ) {
        }

        override fun onUnityAdsError(
            error: UnityAds.UnityAdsError,
            message: String
        ) {
            Log.e("\u52a0\u8f7d\u9519\u8bef", message)
        }
    }
    fun initAdmob(){
        MobileAds.initialize(this,"YOUR_ADMOB_APP_ID")
        // The SDK is always initialised here, but the shared interstitial is loaded only when
        // showAD is set.
        if (E_MyApplication.mFreeMusic.showAD) {
            E_MyApplication.interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }
    override fun onStart() {
        super.onStart()
    }
    // Notification channel for downloads
    private fun createDownloadNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "downloadMusic"
            val description = "download"
            val importance = NotificationManager.IMPORTANCE_LOW
            // Registered under the fixed id "download", separate from the
            // E_MyApplication.CHANNEL_ID channel made in createNotificationChannel.
            val channel =
                NotificationChannel("download", name, importance)
            channel.description = description
            val notificationManager =
                getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Copied to a local so the null check and the call use the same binder read. Registering
        // again on each resume covers a service that connected after onCreate.
        val service = simplePlayServiceBinder
        if (service?.service != null)
            service.service!!.addMediaPlayBackListener(this)
        // Closes the drawer without animation, so returning from a screen opened from the drawer
        // shows the main content.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START,false)
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
    override fun onStop() {
        super.onStop()
        E_LogHelper.d(TAG, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
        E_LogHelper.d(TAG, "onDestroy")
        // Unbinding happens only once onServiceConnected has stored a binder.
        if (downloadMusicBinder != null)
            unbindService(serviceConnection)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * On later calls it re-checks the previous item; on the first call it unchecks item 0. It then
     * checks the menu item at the new page index. Menu order must match page order: for example,
     * page 1 checks menu item 1.
     */
    override fun onPageSelected(position: Int) {
        if (menuItem != null)
            menuItem!!.setChecked(true)
        else {
            val item = mBottomNavigationView.getMenu().getItem(0)
            item.isChecked = false
        }
        menuItem = mBottomNavigationView.getMenu().getItem(position)
        menuItem!!.setChecked(true)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
    private fun requestPermission() {
        // Runtime permission requests exist only from API 23; below that, the manifest grant
        // applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }
    // The app closes when a required permission is denied
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty result array means the request was interrupted, so it is not treated as a
            // denial and the activity stays open.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
            2 -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
            else -> { }
        }
    }
    // Notification channel used by the download service
    private fun createNotificationChannel() {
        // Uses the shared constant E_MyApplication.CHANNEL_ID as the channel id rather than a
        // literal, so code elsewhere can post to the same channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence =
                "downloadmusic"
            val description = "download"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel =
                NotificationChannel(
                    E_MyApplication.CHANNEL_ID,
                    name,
                    importance
                )
            channel.description = description
            val notificationManager =
                getSystemService(
                    NotificationManager::class.java
                )!!
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "BackPlayer"
            val description = "Player"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel =
                NotificationChannel("CHANELL", name, importance)
            channel.description = description

            val notificationManager = getSystemService(
                NotificationManager::class.java
            )!!
            notificationManager.createNotificationChannel(channel)

        }
    }

    /**
     * The tag lets the fragment manager find this dialog again later.
     */
    private fun showFeedbackDialog() {
        val dialogFragment = E_FeedbackDialogFragment()
        dialogFragment.show(supportFragmentManager, "AAFeedbackDialogFragment")
    }

    // Goes to the home screen instead of finishing the activity
    override fun onBackPressed() {
        // Back first closes the playing view if the base class is showing it, and stops there.
        if (isPlayingFragmentShowed) {
            hidePlayingFragment()
            return
        }

        // Starting the home intent moves the user to the launcher without calling finish, so this
        // activity is not closed by Back.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
        return
    }
    /**
     * Sends a store link built from the given package id as plain text through the system chooser,
     * so the user picks the target app.
     */
    private fun shareApp(packagename: String) {
        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Share App"
        )
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=$packagename"
        )
        intent.setType("text/plain")
        startActivity(Intent.createChooser(intent, "Share App"))
    }
    /**
     * Reads the song from the playback service. If there is no binder, no service or no current
     * song, it shows a toast and returns.
     */
    override fun downloadCurrentMusic() {
        val music = simplePlayServiceBinder?.service?.currentPlayingMusic
        if (music == null) {
            E_ToastUtils.commonToast(this@MainActivity, "No songs are playing")
            return
        }
        // The download uses the song's play URL as its source and the song name as its title.
        Downloader().setContext(this@MainActivity)
            .setDownloadUrl(music.playUrl)
            .setTitle(music.songName)
            .download()
    }
    /**
     * Kept in a property so that the same instance is passed to both bindService and
     * unbindService, which unbinding requires.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName,
                                        service: IBinder) {
            this@MainActivity.downloadMusicBinder =
                    service as E_DownloadMusicService.DownloadMusicBinder
            // Also stored app-wide, so other components can reach the download service through
            // E_MyApplication.
            E_MyApplication.downloadMusicBinder = this@MainActivity.downloadMusicBinder
        }

        // Both binder references keep their last value after a disconnect.
        override fun onServiceDisconnected(name: ComponentName) {

        }
    }


}
