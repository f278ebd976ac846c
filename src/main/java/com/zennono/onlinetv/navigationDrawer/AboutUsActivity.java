/*
 * Loads the about text from the server and shows it in a justified TextView, and offers share and
 * rate actions. onCreate checks connectivity, shows a non-cancelable progress dialog and enqueues
 * getAbout. The callback reads the body, then posts parsing and view updates to the main looper. A
 * missing or unreadable body is routed into onFailure, which dismisses the dialog and hands off to
 * Config.intentActivity. Back navigation goes explicitly to MainActivity and finishes this screen.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.text.LineBreaker;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutUsActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Dismissed on every path: in onFailure, and in the posted Runnable before parsing begins.
     */
    ProgressDialog pDialog;
    TextView about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        changeToolbarBG(false);
        about =  findViewById(R.id.text_about);
        // Only notifies the user through showSnack; the request below is enqueued whether or not
        // the device is connected.
        checkConnection();
        pDialog = new ProgressDialog(AboutUsActivity.this);
        // Non-cancelable, so only a callback can close it.
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        pDialog.show();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> mService = apiService.getAbout();
        mService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String output = null;
                try {
                    if (response.body() != null) {
                        // string() reads the entire body into memory in one call.
                        output = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An error status (no body) or a body that cannot be read ends as a failed request.
                if (output == null) {
                    onFailure(call, null);
                    return;
                }
                // output is reassigned above, so it is not effectively final; the anonymous
                // Runnable needs this final copy.
                final String finalOutput = output;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing before parsing means a JSONException below still leaves the
                        // dialog closed.
                        pDialog.dismiss();
                        try {
                            // Expects a shape like {"about":[{"content":"..."}]}. Only element 0
                            // is read. An empty array or a missing key throws JSONException, which
                            // is only logged, so the text keeps its layout default.
                            JSONObject jsonObject = new JSONObject(finalOutput);
                            JSONArray content = jsonObject.getJSONArray("about");
                            JSONObject head = content.getJSONObject(0);
                            String dataContent = head.getString("content");
                            about.setText(dataContent);
                            // setJustificationMode exists only from API 26 (O), which is why the check
                            // is above N_MR1.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                about.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
               // Also called directly from onResponse with a null throwable, so t can be null; it
               // is not read here.
               pDialog.dismiss();
               Config.intentActivity(AboutUsActivity.this);
            }
        });
    }

    //this method used to check the network connectivity
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    //this method used to notify the user when there is no network connectivity
    private void showSnack(boolean isConnected) {
        if (!isConnected){
            Config.noConnection(AboutUsActivity.this);
        }
    }
    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly instead of taking the default back behaviour, then
        // finishes this screen so it is removed from the stack.
        Intent i =new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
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

    /**
     * Public and takes a View, which is the signature a layout onClick handler needs. It sends a
     * plain-text subject and a store link through the system chooser and plays a slide-up
     * transition.
     */
    public void ShareUs(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Madha TV (Open it in Google Play Store to Download the Application)");
        sendIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=com.zennono.onlinetv");

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    public void RateUs(View view) {
        rateApp();
    }
    /**
     * Tries the market: scheme first; if no installed app handles it, ActivityNotFoundException
     * triggers the https store page instead.
     */
    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY keeps the store screen off the back stack. On API 21 and above, MULTIPLE_TASK
        // combined with NEW_DOCUMENT opens it as a separate document task; older versions use
        // CLEAR_WHEN_TASK_RESET instead.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }
}
