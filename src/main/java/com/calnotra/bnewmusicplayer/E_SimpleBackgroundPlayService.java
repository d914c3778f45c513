package com.calnotra.bnewmusicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.E_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.E_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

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
     * Plays the song at index of the play list, asking Kuwo and KuGou for a row's address first. A song
     * without an address is not played and the user is told so. Returns whether playing started.
     */
    public boolean play(int index) {
        if (index < 0 || index >= playList.size()) {
            return false;
        }
        Music music = playList.get(index);
        if (music.getPlayUrl() == null || music.getPlayUrl().isEmpty()) {
            return fetchPlayUrlAndPlay(music);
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

    /**
     * Kuwo and KuGou rows get their address from their servers when they are played; the song then plays if
     * it is still in the play list. Other songs without an address can't be played.
     */
    private boolean fetchPlayUrlAndPlay(Music music) {
        String request;
        if (music.getPlatform() == Music.Platform.KW) {
            request = "https://www.kuwo.cn/url?format=mp3&rid=" + music.getSongmid() + "&response=url&type=convert_url3&br=128kmp3&from=web";
        } else if (music.getPlatform() == Music.Platform.KG) {
            request = "http://trackercdn.kugou.com/i/v2/?hash=" + music.getHash() + "&key=" + Constants.getKey(music.getHash()) + "&pid=3&behavior=play&cmd=25&version=8990";
        } else {
            E_ToastUtils.commonToast(this, "This song can't be played");
            return false;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Constants.getOkhttp().newCall(new Request.Builder().url(request).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> E_ToastUtils.commonToast(E_SimpleBackgroundPlayService.this, "Please try again"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                mainHandler.post(() -> {
                    try {
                        JSONObject answer = new JSONObject(json);
                        music.setPlayUrl(music.getPlatform() == Music.Platform.KW
                                ? answer.getString("url") : answer.getJSONArray("url").getString(0));
                        play(playList.indexOf(music));
                    } catch (JSONException e) {
                        E_ToastUtils.commonToast(E_SimpleBackgroundPlayService.this, "Song does not exist");
                    }
                });
            }
        });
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
