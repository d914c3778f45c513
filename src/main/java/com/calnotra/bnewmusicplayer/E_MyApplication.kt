/*
 * Runs once per process at start-up to fill the companion fields that other classes read: the
 * application context for toasts without a page, an interstitial ad object, and FileDownloader's
 * setup.
 */
package com.calnotra.bnewmusicplayer

import android.app.Application
import android.content.Context
import com.calnotra.bnewmusicplayer.adownload.E_DownloadMusicService
import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.google.android.gms.ads.InterstitialAd
import com.liulishuo.filedownloader.FileDownloader

class E_MyApplication : Application() {

    companion object {
        /** The app's settings, with VideoDownload's defaults. */
        var mFreeMusic: VideoDownload = VideoDownload()
        /**
         * Set in onCreate; reading it any earlier throws UninitializedPropertyAccessException.
         */
        lateinit var mApplicationContext: Context
        lateinit var interstitialAd: InterstitialAd
        /** The download notification channel: MainActivity creates it, E_DownloadMusicService posts to it. */
        const val CHANNEL_ID = "downloadMusic"
        var downloadMusicBinder: E_DownloadMusicService.DownloadMusicBinder? = null
    }

    override fun onCreate() {
        super.onCreate()
        mApplicationContext = applicationContext
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "YOUR_ADMOB_INTERSTITIAL_ID"
        // FileDownloader needs this setup before it starts any download.
        FileDownloader.setup(this)
    }
}
