/*
 * Runs one music download at a time as a bound service. A client binds, gets DownloadMusicBinder
 * from onBind and calls startDownload, which builds an E_DownloadTask wired to
 * downloadMusicListener and puts the service in the foreground under notification id 1. The task
 * reports back through that listener, which updates the id 1 notification with progress. Each end
 * callback clears downloadUrl and downloadTask so the next startDownload is accepted. The activity
 * passed to startDownload is kept in appCompatActivity; after a download ends it is used to finish
 * an e_WebActivity or to show the feedback dialog.
 */
package com.calnotra.bnewmusicplayer.adownload

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import com.calnotra.bnewmusicplayer.E_MyApplication
import com.calnotra.bnewmusicplayer.MainActivity
import com.calnotra.bnewmusicplayer.afeedback.E_FeedbackDialogFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.e_WebActivity
import com.calnotra.bnewmusicplayer.autil.E_LogHelper
import com.calnotra.bnewmusicplayer.autil.E_PreferencesUtils
import com.calnotra.bnewmusicplayer.autil.E_ProbabilityGenerateUtil

class E_DownloadMusicService : Service() {

    private val TAG = E_LogHelper.makeLogTag(E_DownloadMusicService::class.java)

    /**
     * The task now running, or null when idle; it is replaced on each accepted startDownload and
     * cleared by every listener callback except onProgress.
     */
    private var downloadTask: E_DownloadTask? = null

    /**
     * Busy flag as well as the address: while it is non-null, startDownload ignores new requests.
     */
    private var downloadUrl: String? = null

    private var context: Context? = null

    private var dialog: ProgressDialog? = null

    /**
     * The last activity passed to startDownload. It is overwritten on every call, even when a
     * download is already running and the call starts nothing.
     */
    private var appCompatActivity: AppCompatActivity? = null

    /**
     * Callbacks from E_DownloadTask. Each end of a download clears downloadUrl, so that
     * startDownload accepts another URL.
     */
    private val downloadMusicListener: E_ADownloadMusicListener = object : E_ADownloadMusicListener {

        override fun onProgress(progress: Int) {
            // Uses the same id 1 as startForeground, so each update replaces the foreground
            // notification in place rather than adding a new one.
            getNotificationManager().notify(1, getNotification("Downloading...", progress))
            if (dialog != null) {
            }
        }

        override fun onSuccess() {
            downloadTask = null
            downloadUrl = null
            if (appCompatActivity != null && !appCompatActivity!!.isFinishing) {
                if (dialog != null && dialog!!.isShowing) {
                }
            }
            stopForeground(true)
            Toast.makeText(this@E_DownloadMusicService, "Download Complete", Toast.LENGTH_SHORT)
                    .show()
            getNotificationManager().cancel(1)
            // Only an e_WebActivity that is neither finishing nor destroyed is closed; any other
            // activity stays open.
            if (appCompatActivity != null && !appCompatActivity!!.isFinishing) {
                if (!appCompatActivity!!.isDestroyed && appCompatActivity is e_WebActivity) {
                    (appCompatActivity as e_WebActivity).finish()
                }
            }
            // Two checks must both be true: generateProbability for the configured
            // feedbackProbability, and the stored preference read by isShowFeedbackDialog.
            val isShowFeedbackDialog: Boolean =
                    E_ProbabilityGenerateUtil.generateProbability(E_MyApplication.mFreeMusic.feedbackProbability) && E_PreferencesUtils.isShowFeedbackDialog(applicationContext)
            // The dialog needs an activity that is still on screen; a stopped or closed one saved its state.
            if (isShowFeedbackDialog && appCompatActivity?.supportFragmentManager?.isStateSaved == false) {
                val aaFeedbackDialogFragment = E_FeedbackDialogFragment()
                aaFeedbackDialogFragment.show(
                        appCompatActivity!!.supportFragmentManager,
                        "AAFeedbackDialogFragment"
                )
            }
        }

        override fun onFail() {
            downloadUrl = null
            downloadTask = null
            if (appCompatActivity != null && !appCompatActivity!!.isFinishing) {
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }
            stopForeground(true)
            // A progress of -1 fails the progress > 0 check, so this notification shows only the
            // title with no bar or percent. Its own id keeps it past the cancel of id 1 below.
            getNotificationManager().notify(2, getNotification("Download Failed", -1))
            Toast.makeText(
                    this@E_DownloadMusicService, "Download failed,please try again",
                    Toast.LENGTH_SHORT
            ).show()
            getNotificationManager().cancel(1)
            // Here an e_WebActivity is finished without the finishing or destroyed checks that
            // onSuccess makes.
            if (appCompatActivity is e_WebActivity) {
                (appCompatActivity as e_WebActivity).finish()
            }
        }

        // Clears the busy state only; the service stays in the foreground and the id 1
        // notification is left as it was.
        override fun onPaused() {
            downloadTask = null
            downloadUrl = null
            Toast.makeText(this@E_DownloadMusicService, "Paused", Toast.LENGTH_SHORT).show()
        }

        // Leaves the foreground and removes its notification, but posts no end notification as
        // onFail does.
        override fun onCanceled() {
            downloadTask = null
            downloadUrl = null
            stopForeground(true)
            Toast.makeText(this@E_DownloadMusicService, "Canceled", Toast.LENGTH_SHORT)
                    .show()
        }
    }

    private fun getNotificationManager() : NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Registers the low-importance download channel under E_MyApplication.CHANNEL_ID. On Android
     * this call with an id that already exists updates that channel rather than adding a second
     * one.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel(
                E_MyApplication.CHANNEL_ID,
                "MP3 Download",
                importance
        )
        notificationChannel.description = "MP3 Download"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
        return notificationChannel
    }

    /**
     * Builds the download notification. For example, a progress of 42 gives the text "42%" and a
     * bar at 42 of 100. A progress of 0 or -1 gives the title alone, so the first notification
     * from startDownload has no bar.
     */
    private fun getNotification(
            title: String,
            progress: Int
    ): Notification {
        // On Android O and later the channel is registered again with its sound cleared on every
        // call, before the builder uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel = createNotificationChannel()
            channel.setSound(null, null)
            getNotificationManager().createNotificationChannel(channel)
        }
        // Tapping the notification opens MainActivity.
        val intent = Intent(this, MainActivity::class.java)
        val pi =
                PendingIntent.getActivity(
                        this, 0, intent,
                        0
                )
        val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, E_MyApplication.CHANNEL_ID)
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
        builder.setContentIntent(pi)
        builder.setContentTitle(title)
        if (progress > 0) {
            builder.setContentText("$progress%")
            builder.setProgress(100, progress, false)
        }
        return builder.build()
    }

    /**
     * Handed to bound clients by onBind; service returns the enclosing service instance itself.
     */
    inner class DownloadMusicBinder : Binder() {
        val service: E_DownloadMusicService
            get() = this@E_DownloadMusicService

        fun startDownload(url: String, artistName: String, songName: String, suffix: String?, activity: AppCompatActivity?, albumCover: String?) {
            context = activity
            this@E_DownloadMusicService.appCompatActivity = activity
            // A request that arrives while downloadUrl is set is dropped, though context and
            // appCompatActivity have already been replaced above.
            if (downloadUrl == null) {
                downloadUrl = url
                downloadTask = E_DownloadTask(
                        downloadMusicListener,
                        artistName,
                        songName,
                        suffix,
                        activity,
                        albumCover
                )
                downloadTask!!.execute(downloadUrl)
                // Runs after execute has been called, and shows progress 0, so the first
                // foreground notification shows only "Downloading...".
                startForeground(1, getNotification("Downloading...", 0))
            }
        }
    }

    private val musicBinder = DownloadMusicBinder()

    override fun onBind(intent: Intent): IBinder {
        return musicBinder
    }

    override fun onDestroy() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        stopSelf()
        super.onDestroy()
    }

    val isDialogShowing: Boolean
        get() = dialog != null && dialog!!.isShowing

    fun dismissDialogWhenActivityDestroy() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }
}
