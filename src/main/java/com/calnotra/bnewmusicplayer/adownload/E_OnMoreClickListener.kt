/*
 * Reports a row's more tap, with its song and position.
 */
package com.calnotra.bnewmusicplayer.adownload

import com.calnotra.bnewmusicplayer.model.Music

interface E_OnMoreClickListener {
    fun onMoreClickListener(music: Music, position: Int)
}
