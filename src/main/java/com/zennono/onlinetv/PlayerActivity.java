/*
 * Plays one YouTube video full screen, taking its id from the "video_id" intent extra. The player
 * view's listener loads the video once the player reports ready, and shows a toast for an empty id
 * or a player error. The activity reports loss of connection at creation and, once onResume
 * registers it, on later changes. onDestroy releases the player.
 */
package com.zennono.onlinetv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.navigationDrawer.NavigationActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.jetbrains.annotations.NotNull;

public class PlayerActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Read once in onCreate. A null or empty value means nothing is played.
     */
    String videoId;

    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make the activity on full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        checkConnection();

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_view);

        intent = getIntent();
        // getStringExtra returns null when the extra is absent; onReady handles that case.
        videoId = intent.getStringExtra("video_id");

        // The video is only loaded from onReady, because the player accepts commands only after it
        // reports ready. Playback starts at 0 seconds.
        youTubePlayerView.addYouTubePlayerListener(new YouTubePlayerListener() {
            @Override
            public void onReady(@NotNull YouTubePlayer youTubePlayer) {
                if(videoId != null && !videoId.equals(""))
                    youTubePlayer.loadVideo(videoId, 0);
                else
                    Toast.makeText(PlayerActivity.this,"empty video id",Toast.LENGTH_SHORT).show();
            }

            // The listener interface requires every callback. Only onReady and onError act; the
            // rest are left empty.
            @Override
            public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState playerState) {
            }

            @Override
            public void onPlaybackQualityChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlaybackQuality playbackQuality) {
            }

            @Override
            public void onPlaybackRateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlaybackRate playbackRate) {
            }

            @Override
            public void onError(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerError playerError) {
                // Shows the error constant's name as a short toast and leaves the player as it is.
                Toast.makeText(PlayerActivity.this,playerError.toString(),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCurrentSecond(@NotNull YouTubePlayer youTubePlayer, float v) {
            }

            @Override
            public void onVideoDuration(@NotNull YouTubePlayer youTubePlayer, float v) {
            }

            @Override
            public void onVideoLoadedFraction(@NotNull YouTubePlayer youTubePlayer, float v) {
            }

            @Override
            public void onVideoId(@NotNull YouTubePlayer youTubePlayer, @NotNull String s) {
            }

            @Override
            public void onApiChange(@NotNull YouTubePlayer youTubePlayer) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the player's web view, which would otherwise outlive the screen.
        ((YouTubePlayerView) findViewById(R.id.youtube_view)).release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged (newConfig);
    }

    /**
     * One check at creation. Later changes come through onNetworkConnectionChanged after onResume
     * registers this activity.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if(!isConnected)
            Config.noConnection(PlayerActivity.this);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }
}
