/*
 * Builds the home screen on the drawer shell, then fetches the dashboard slider list from the API
 * and turns each entry into a slide whose tap opens booking. A progress dialog is shown before the
 * request and dismissed from a task posted to the main looper on the response and failure paths.
 * The screen registers itself as the app's connectivity listener on each resume and warns through
 * Config.noConnection when the network is down at start or later.
 */
package com.zennono.onlinetv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.navigationDrawer.NavigationActivity;
import com.zennono.onlinetv.navigationDrawer.Services;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen: the drawer shell with a transparent toolbar over the dashboard slider. Tapping a
 * slide opens booking with that slide's service preselected.
 */
public class MainActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener,
        BaseSliderView.OnSliderClickListener {
    /**
     * Created in onCreate before imageSlider runs, because imageSlider shows it straight away; it
     * is not cancellable, so the user waits until a callback dismisses it.
     */
    ProgressDialog pDialog;
    private SliderLayout sliderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Home mode: the app bar is transparent and the slider runs under it.
        changeToolbarBG(true);
        sliderLayout = findViewById(R.id.slider);
        pDialog = new ProgressDialog(MainActivity.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        // The check only warns: the slider request below is sent even when offline, and if it
        // fails, onFailure closes the dialog.
        checkConnection();
        imageSlider();
    }

    public void imageSlider() {
        pDialog.show();
        // ApiClient.getClient hands back one shared Retrofit, so only the service proxy is created
        // on each call.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> mService = apiService.getDashboardSlider();
        mService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String output = null;
                try {
                    // A failed read is only logged; output then stays null and is still passed on
                    // to the parse.
                    output = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalOutput = output;
                // Posting to the main looper keeps the dialog, the toast and the slider views on
                // the UI thread, whatever thread delivered the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // Expects a top-level array of {title, image_url}, like the billing
                            // slider; a missing key stops at the catch and keeps earlier slides.
                            JSONArray jsonArray = new JSONArray(finalOutput);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                TextSliderView textSliderView = new TextSliderView(MainActivity.this);
                                textSliderView
                                        .description(jsonObject.getString("title"))
                                        .image(jsonObject.getString("image_url"))
                                        .setScaleType(BaseSliderView.ScaleType.Fit);
                                // The slide keeps its index, which onSliderClick turns into the
                                // service to preselect.
                                textSliderView.bundle(new Bundle());
                                textSliderView.getBundle().putInt("position", i);
                                textSliderView.setOnSliderClickListener(MainActivity.this);
                                sliderLayout.addSlider(textSliderView);
                            }
                            // Transformer, indicator and the 4000 ms interval are set once, after
                            // all slides are added; if parsing throws midway, they are not set and
                            // the slides added so far remain.
                            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
                            sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                            sliderLayout.setDuration(4000);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Toast.makeText(MainActivity.this, "Server Problem, please try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network or conversion failure no slides are added; the dialog is closed and
                // a short toast is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Can't Load Images..", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Slide n opens booking with spinner entry n + 1 selected, since entry 0 of the price list is
     * the "Select Service" placeholder.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        Services.startServiceActivity(this, slider.getBundle().getInt("position") + 1);
        // finish closes the home screen after booking has been started, and the push-up transition
        // set next applies to that switch.
        finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    /**
     * Only the offline case reacts; regaining a connection shows nothing.
     */
    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(MainActivity.this);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called by ConnectivityReceiver while this screen is the registered listener.
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }
}
