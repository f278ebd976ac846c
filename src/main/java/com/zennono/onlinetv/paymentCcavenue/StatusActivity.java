/*
 * Shows the result of a payment passed in through intent extras, reports it to the server and then
 * moves on. onCreate fills the status text and image from the extras and reads the user id from
 * the session. It sends the raw response with that id when both are present, then starts a 2.5
 * second timer that opens the main screen. Pressing back cancels that timer and opens the services
 * screen instead. A server reply only shows a toast when it carries an error or cannot be read.
 */
package com.zennono.onlinetv.paymentCcavenue;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatusActivity extends AppCompatActivity {

    private static final String TAG = StatusActivity.class.getSimpleName();

    /**
     * Comes from the session's "id" entry; when it is null, no server report is sent.
     */
    String user_id ;
    String html_string;
    String sendingTransStatus;

    String imageName;
    ImageView status_image;
    /**
     * Set by redirectToMainScreen, which onCreate always calls, so onBackPressed finds it
     * assigned.
     */
    Timer timer;

    SessionManagement management;
    HashMap<String, String> hashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        Intent mainIntent = getIntent();
        TextView textView1 = findViewById(R.id.textView1);
        TextView status = findViewById(R.id.status);
        TextView textView2 = findViewById(R.id.textView2);

        status_image = findViewById(R.id.status_image);

        textView1.setText(mainIntent.getStringExtra("transStatus"));

        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf");

        textView1.setTypeface(myCustomFont);
        status.setTypeface(myCustomFont);
        textView2.setTypeface(myCustomFont);

        /** init session manager **/
        management = MyApplication.getSessionInstance();
        hashMap =  management.getSessionDetails();
        user_id = hashMap.get("id");
        html_string = mainIntent.getStringExtra("response");
        sendingTransStatus = mainIntent.getStringExtra("transStatus");
        imageName = mainIntent.getStringExtra("imageName");

        // Only the exact name "status_success" shows the success image; a missing name or any
        // other name shows the failure image.
        if (imageName!=null && !imageName.equals("") && imageName.equals("status_success")){
            status_image.setImageResource(R.drawable.status_success);
        }else {
            status_image.setImageResource(R.drawable.status_failure);
        }

        /** Sends the payment response to the server when a user and a response are present */
        if (user_id!=null && html_string!=null && !html_string.equals(""))
            sendServiceDetails();

        redirectToMainScreen();
    }

    /** Reports the payment status of the current user to the server */
    private void sendServiceDetails(){

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // Sends the user id together with the raw payment response string from the intent.
        Call<ResponseBody> call = apiInterface.getpaymentstatus(user_id,html_string);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Stays null when the response has no body or reading the body fails.
                String string= null;
                try {
                    if (response.body() != null) {
                        string = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalString = string;
                // Parsing and the toast run on the main thread through a handler bound to the main
                // looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A body that is not a JSON object, or that lacks a boolean error
                            // field, ends in the catch and the generic server toast.
                            JSONObject jsonObject = new JSONObject(finalString);
                            boolean error = jsonObject.getBoolean("error");
                            // A reply with error set to false shows nothing.
                            if (error){
                                String errorMsg = jsonObject.getString("error_msg");
                                Config.showToast(StatusActivity.this,errorMsg);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            Config.showToast(StatusActivity.this,"Server Problem, please try again later");
                        }
                    }});
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failures show a generic toast, and the call is not
                // retried.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Config.showToast(StatusActivity.this,"Something went wrong, please try again");
                    }});
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back stops the redirect to the main screen, opens Services and closes this screen.
        timer.cancel();
        super.onBackPressed();
        startActivity(new Intent(StatusActivity.this, Services.class));
        finish();
    }

    public void redirectToMainScreen()
    {
        Log.d(TAG, "redirectToMainScreen: Called ");
        //redirect to main screen after 2.5 seconds
        timer = new Timer();

        // Runs on the timer's own thread, not the main thread, then opens MainActivity and closes
        // this screen.
        TimerTask redirectTask = new TimerTask () {
            @Override
            public void run () {
                Intent mainIntent = new Intent(StatusActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        };

        // Runs once after 2500 ms; cancelling the timer before then stops it.
        timer.schedule (redirectTask, 2500);
    }

}
