package com.calnotra.bnewmusicplayer.asearch

import android.view.View

/**
 * Taps on a result row's play and download icons, with the row's position.
 */
interface E_OnMusicListItemSubItemClickListener {
    fun onPlayIconClick(v: View, position: Int)
    fun onDownIconClick(v: View, position: Int)
}
