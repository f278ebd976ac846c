/*
 * Shows the channel's live stream in a YouTube player. onCreate registers the player listener,
 * creates the orientation detector and starts the getLive request at once, so two independent
 * events follow: the player's onReady stores the player, and the reply stores videoId and the
 * title. Each event then calls playLive, which does nothing until both fields are set, so playback
 * starts from whichever comes last. The detector runs only between onResume and onPause, and each
 * of its four callbacks pins the activity to one fixed orientation. Back returns to a new
 * MainActivity.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.orientation.OrientationDetector;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays the channel's live stream. The video id comes from getLive(); the player and the reply
 * may be ready in either order, so whichever comes second starts playback. While the screen is in
 * front, the OrientationDetector turns it to whichever side of the device is up.
 */
public class LiveTVActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener,
        OrientationDetector.OrientationListener {
    ProgressDialog pDialog;
    TextView liveTitle;
    /**
     * Null until a reply has been parsed; stays null if the reply lacks a usable "live" entry, so
     * nothing is ever played.
     */
    String videoId;
    /**
     * Null until onReady; set once per player view.
     */
    YouTubePlayer player;
    OrientationDetector orientationDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv);
        changeToolbarBG(false);
        checkConnection();

        liveTitle = findViewById(R.id.live_title);
        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_live_view);

        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NotNull YouTubePlayer youTubePlayer) {
                // Stored before playLive so the reply handler can also start playback if it
                // arrives later.
                player = youTubePlayer;
                playLive();
            }

            @Override
            public void onError(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerError playerError) {
                // Player errors are only shown, by their enum name; nothing retries.
                Toast.makeText(LiveTVActivity.this, playerError.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        pDialog = new ProgressDialog(LiveTVActivity.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        // Created here but not started; onResume starts it, so it never runs before the screen is
        // in front.
        orientationDetector = new OrientationDetector(this);
        // Started right away, so the reply may arrive before or after the player is ready.
        getLiveVideo();
    }

    /**
     * Expects {"live":[{"video_id":...,"title":...}]} and uses the first element.
     */
    private void getLiveVideo() {
        pDialog.show();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> mService = apiService.getLive();
        mService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String output = null;
                try {
                    output = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalOutput = output;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // Only the first element of "live" is used; a missing or empty array
                            // throws and ends in the server-problem toast with videoId left null.
                            JSONObject live = new JSONObject(finalOutput).getJSONArray("live").getJSONObject(0);
                            videoId = live.getString("video_id");
                            // When the reply has no title, the label keeps the text it already
                            // had.
                            liveTitle.setText(live.optString("title", liveTitle.getText().toString()));
                            // Covers the case where the player became ready before this reply
                            // arrived.
                            playLive();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(LiveTVActivity.this, "Server Problem, please try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(LiveTVActivity.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Starts the live video at second 0 once both the player and the id are known; an empty id
     * shows the same toast as PlayerActivity.
     */
    private void playLive() {
        // Whichever of the two events comes first returns here. For example, onReady first: player
        // is set, videoId is null, so it returns; when the reply later sets videoId, this second
        // call loads the video.
        if (player == null || videoId == null) {
            return;
        }
        // An empty id reaches the player only as a toast, never as a load.
        if (!videoId.equals(""))
            player.loadVideo(videoId, 0);
        else
            Toast.makeText(LiveTVActivity.this, "empty video id", Toast.LENGTH_SHORT).show();
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected)
            Config.noConnection(LiveTVActivity.this);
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
        // Starting on every resume pairs with the stop in onPause, so the sensors are only
        // listened to while the screen is visible.
        orientationDetector.start(this);
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so no orientation callback arrives while the activity is
        // being paused.
        orientationDetector.stop();
        super.onPause();
    }

    @Override
    public void onTopSideUp() {
        // Each of these four callbacks sets a fixed orientation: top side up gives portrait,
        // bottom side up reverse portrait, left side up reverse landscape and right side up
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBottomSideUp() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    @Override
    public void onLeftSideUp() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    @Override
    public void onRightSideUp() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        // Like the other drawer screens, back starts MainActivity and finishes this one, which
        // also ends the player view with the activity.
        Intent intent = new Intent(LiveTVActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }
}
