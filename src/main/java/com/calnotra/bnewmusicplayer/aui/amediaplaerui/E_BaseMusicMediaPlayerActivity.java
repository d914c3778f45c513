/*
 * Base for screens that play music. onCreate starts and binds the play service. The connection
 * registers the activity as a playback listener when it implements E_MediaPlayerPlayBack. start
 * relies on that binder, so it does nothing until the service has connected. The service must
 * already hold the play list, since start passes only the index.
 */
package com.calnotra.bnewmusicplayer.aui.amediaplaerui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calnotra.bnewmusicplayer.E_SimpleBackgroundPlayService;
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.E_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.model.Music;
import com.download.music.rrtyu3.R;

/**
 * Starts and binds the play service, and shows the playing screen (layout_playing of the activity's
 * layout) for the song that start plays.
 */
public class E_BaseMusicMediaPlayerActivity extends AppCompatActivity {

    private E_SimpleBackgroundPlayService.SimplePlayBinder simplePlayServiceBinder;

    private final ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            simplePlayServiceBinder = (E_SimpleBackgroundPlayService.SimplePlayBinder) service;
            // Only subclasses that implement E_MediaPlayerPlayBack get downloadCurrentMusic calls;
            // the service ignores a second add of the same listener.
            if (E_BaseMusicMediaPlayerActivity.this instanceof E_MediaPlayerPlayBack) {
                simplePlayServiceBinder.getService()
                        .addMediaPlayBackListener((E_MediaPlayerPlayBack) E_BaseMusicMediaPlayerActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            simplePlayServiceBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, E_SimpleBackgroundPlayService.class);
        // Starting as well as binding keeps the service running after this activity unbinds.
        startService(intent);
        bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
    }

    public E_SimpleBackgroundPlayService.SimplePlayBinder getSimplePlayServiceBinder() {
        return simplePlayServiceBinder;
    }

    /**
     * Has the service play the song at index of the list the page handed over, and shows the playing
     * screen when it plays.
     */
    public void start(Music music, int index) {
        // play returns true for a Kuwo or KuGou row while its address is still being fetched, so
        // the playing screen shows before sound starts.
        if (simplePlayServiceBinder == null || !simplePlayServiceBinder.getService().play(index)) {
            return;
        }
        ((TextView) findViewById(R.id.tv_playing_song)).setText(music.getSongName());
        ((TextView) findViewById(R.id.tv_playing_singer)).setText(music.getSingerName());
        // The download button goes through the service to every registered listener, this activity
        // among them when it implements the interface.
        findViewById(R.id.btn_playing_download).setOnClickListener(
                v -> simplePlayServiceBinder.getService().downloadCurrentMusic());
        findViewById(R.id.layout_playing).setVisibility(View.VISIBLE);
    }

    public boolean isPlayingFragmentShowed() {
        View playing = findViewById(R.id.layout_playing);
        // False too when the layout has no layout_playing view.
        return playing != null && playing.getVisibility() == View.VISIBLE;
    }

    public void hidePlayingFragment() {
        findViewById(R.id.layout_playing).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (simplePlayServiceBinder != null) {
            unbindService(playServiceConnection);
        }
        super.onDestroy();
    }
}
