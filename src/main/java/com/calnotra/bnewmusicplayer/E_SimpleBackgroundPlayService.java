package com.calnotra.bnewmusicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.E_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Started and bound service that plays the songs of the list a page hands over, with MediaPlayer.
 */
public class E_SimpleBackgroundPlayService extends Service implements MediaPlayer.OnPreparedListener {

    private final SimplePlayBinder binder = new SimplePlayBinder();
    private final List<E_MediaPlayerPlayBack> mediaPlayBackListeners = new ArrayList<>();
    private ArrayList<Music> playList = new ArrayList<>();
    private Music currentPlayingMusic;
    private MediaPlayer mediaPlayer;

    public class SimplePlayBinder extends Binder {
        public E_SimpleBackgroundPlayService getService() {
            return E_SimpleBackgroundPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public ArrayList<Music> getPlayList() {
        return playList;
    }

    /**
     * Keeps a copy, so a page's next search doesn't move the songs under the indexes given to play.
     */
    public void setPlayList(ArrayList<Music> playList) {
        this.playList = new ArrayList<>(playList);
    }

    /**
     * Plays the song at index of the play list. A song without an address is not played and the user is
     * told so. Returns whether playing started.
     */
    public boolean play(int index) {
        if (index < 0 || index >= playList.size()) {
            return false;
        }
        Music music = playList.get(index);
        if (music.getPlayUrl() == null || music.getPlayUrl().isEmpty()) {
            E_ToastUtils.commonToast(this, "This song can't be played");
            return false;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(music.getPlayUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            E_ToastUtils.commonToast(this, "Please try again");
            return false;
        }
        currentPlayingMusic = music;
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    public Music getCurrentPlayingMusic() {
        return currentPlayingMusic;
    }

    public void addMediaPlayBackListener(E_MediaPlayerPlayBack listener) {
        if (!mediaPlayBackListeners.contains(listener)) {
            mediaPlayBackListeners.add(listener);
        }
    }

    public void downloadCurrentMusic() {
        for (E_MediaPlayerPlayBack listener : new ArrayList<>(mediaPlayBackListeners)) {
            listener.downloadCurrentMusic();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
