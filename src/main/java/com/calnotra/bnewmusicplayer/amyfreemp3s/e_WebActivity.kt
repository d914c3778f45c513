package com.calnotra.bnewmusicplayer.amyfreemp3s

import androidx.appcompat.app.AppCompatActivity

/**
 * E_DownloadMusicService finishes this screen after a download; nothing in the app starts it.
 */
class e_WebActivity : AppCompatActivity()
