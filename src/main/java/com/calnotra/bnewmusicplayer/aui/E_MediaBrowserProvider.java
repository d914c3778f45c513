/*
 * Gives callers the MediaBrowserCompat that an implementing class holds.
 */
package com.calnotra.bnewmusicplayer.aui;

import android.support.v4.media.MediaBrowserCompat;

public interface E_MediaBrowserProvider {
    MediaBrowserCompat getMediaBrowser();
}
