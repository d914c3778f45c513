package com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback

/**
 * What the play service asks of its listeners; the playing screen's download control reaches it.
 */
interface E_MediaPlayerPlayBack {
    fun downloadCurrentMusic()
}
