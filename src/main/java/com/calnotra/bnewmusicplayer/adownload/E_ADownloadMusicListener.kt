package com.calnotra.bnewmusicplayer.adownload

/**
 * What E_DownloadTask reports to E_DownloadMusicService.
 */
interface E_ADownloadMusicListener {
    fun onProgress(progress: Int)
    fun onSuccess()
    fun onFail()
    fun onPaused()
    fun onCanceled()
}
