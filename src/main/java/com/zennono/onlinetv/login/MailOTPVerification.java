/*
 * Receives registration details and an OTP through the launching Intent, checks the code the user
 * types against that OTP, and on a match posts the details to the register endpoint through
 * Retrofit. onCreate sets the layout, checks connectivity, reads the Intent extras into fields
 * through initialize and builds the progress dialog. submit then validates the input and calls
 * registerDetailsSend, whose callbacks parse the JSON reply on the main thread. A successful reply
 * opens LoginActivity and closes this screen, while an error reply shows the server's error_msg.
 * onResume registers this activity as the connectivity listener so later network changes reach
 * showSnack.
 */
package com.zennono.onlinetv.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MailOTPVerification extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Registration values copied from Intent extras in initialize; each stays null when its extra
     * is absent or the Intent is null.
     */
    String mob;
    String emailId;
    String name;
    String otp;
    String username;
    String pass;
    String country_code;
    String add1;
    String add2;
    String city;
    String zipcode;
    String country;
    String state;

    SessionManagement management;
    /**
     * Set in submit from the EMAIL extra and compared there with username, which initialize read
     * from the same extra key.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail__otp__verification);
        // The connection check does not return early, so setup continues whether or not a
        // connection is present.
        checkConnection();
        initialize();
        // pDialog is built after initialize; it must exist before submit can reach
        // registerDetailsSend, which shows it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
    }

    /**
     * Checking internet connection
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    /**
     * Showing toast if no internet connection
     *
     * @param isConnected Connection status
     */
    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(this);
        }
    }

    /**
     * Callback will be triggered when there is change in internet connection
     *
     * @param isConnected boolean
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        //showing snack unless internet connection available
        showSnack(isConnected);
    }


    /**
     * Setting internet connection status on resume
     */
    @Override
    protected void onResume() {
        super.onResume();

        //register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }

    ProgressDialog pDialog;
    TextInputEditText editText_otp;
    /**
     * Both are boxed Integers, so submit compares them with intValue; == would compare references,
     * which differ for equal values outside the small cached range.
     */
    Integer serverOtp, userOtp;
    public static final String TAG = MailOTPVerification.class.getSimpleName();

    private void initialize() {
        editText_otp = findViewById(R.id.editText_otp);

        management = MyApplication.getSessionInstance();  // Session class instance
        Intent intent=getIntent();
        // When there is no Intent, every registration field stays null and later use in submit
        // would fail.
        if(intent!=null)
        {
            name = intent.getStringExtra("name");
            mob = intent.getStringExtra("mobile");
            emailId = intent.getStringExtra("email_id");
            otp = intent.getStringExtra("otp");
            // The EMAIL extra feeds username for the match check, while email_id feeds emailId,
            // which is the value registerDetailsSend actually sends.
            username = intent.getStringExtra("EMAIL");
            country = intent.getStringExtra("country");
            state = intent.getStringExtra("state");
            add1 = intent.getStringExtra("address1");
            add2 = intent.getStringExtra("address2");
            pass = intent.getStringExtra("password");
            city = intent.getStringExtra("city");
            zipcode=intent.getStringExtra("zipcode");
            country_code= intent.getStringExtra("country_code");
        }
        Log.d(TAG, "initialize: username "+username+" name "+name+" email "+emailId+" country code "+country_code+" mob "+mob+
                " add1 "+add1+" add2 "+add2+" country "+country+" state "+state+" city "+city+" zipcode "+zipcode);
    }


    /**
     * Starts Registration anew and finishes this screen, so the entered OTP and the held details
     * are dropped rather than kept on the back stack.
     */
    public void back(View view)
    {
        startActivity(new Intent(this,Registration.class));
        finish();
    }

    /**
     * Called from the layout; the checks run in order (empty field, parsing, email match, OTP
     * match), and only passing all of them starts the network call.
     */
    public void submit(View view)
    {
        try {
            if(Config.isEmptyString(editText_otp))
            {
                Config.setInputEditTextError(editText_otp,"Enter Number");
            }
            else
            {
                // A non-numeric or too-long entry, for example the eleven digits 12345678901 which
                // exceed Integer.MAX_VALUE, throws NumberFormatException and ends in the
                // server-problem toast below.
                userOtp=Integer.parseInt(editText_otp.getText().toString());
                email=getIntent().getExtras().getString("EMAIL");
                // Integer.parseInt also throws NumberFormatException for a null otp extra. Because
                // both sides are parsed to int, leading zeros vanish: an otp of "0042" matches a
                // typed "42".
                serverOtp=Integer.parseInt(otp);
                Log.d(TAG, "submit: email "+email);

                if(username.equals(email))
                {
                    if(serverOtp.intValue()==userOtp.intValue())
                    {
                        registerDetailsSend();
                    }
                    else
                    {
                        Config.setInputEditTextError(editText_otp,"Please Enter Correct OTP");
                    }
                }
                else
                {
                    Config.showToast(this,"Email mismatch");
                }

            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            Config.showToast(this, "Server Problem, please try again later");
        }
    }

    /**
     * Shows the dialog, then sends the eleven registration values asynchronously; each outcome
     * handled by the callbacks below dismisses the dialog on the main thread.
     */
    public void registerDetailsSend()
    {
        pDialog.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);     // ApiInterFace for api files

        Call<ResponseBody> call = apiInterface.getregister(name, emailId, pass, country_code ,mob,add1,add2,country,state,city,zipcode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try
                    {
                        if (response.body() != null)
                        {
                            // Reading the body can throw IOException, which the outer catch turns
                            // into onFailure so the dialog is still dismissed.
                            final String responseText = response.body().string();
                            // Posts UI work to the main looper so that dismissing the dialog and
                            // showing toasts run on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    pDialog.dismiss();

                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject(responseText);
                                        // getBoolean throws JSONException when "error" is missing
                                        // or not boolean-like, and the catch below reports that as
                                        // a server problem.
                                        boolean error_status = jsonObject.getBoolean("error");  // error boolean
                                        if (!error_status)
                                        {
                                            Config.showToast(MailOTPVerification.this, "Registered Successfully.");
                                            Intent intent = new Intent(MailOTPVerification.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                        else
                                        {
                                            String error_message = jsonObject.getString("error_msg");  // error message
                                            Config.showToast(MailOTPVerification.this, error_message);
                                        }
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Config.showToast(MailOTPVerification.this, "Server Problem, please try again later");
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Retrofit gives a null body for unsuccessful replies; sending this
                            // case to onFailure reuses the same dismiss-and-toast path and puts
                            // the HTTP code in the exception.
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }catch (IOException e)
                    {
                        e.printStackTrace();
                        onFailure(call, e);
                    }

                }

                // Also called directly from onResponse, so it cannot assume a transport error; the
                // Throwable is not inspected, and every cause shows the same message.
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            pDialog.dismiss();
                            Config.showToast(MailOTPVerification.this, "Something went wrong, please try again");
                        }
                    });
                }
            });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only delegates to the superclass, so the system back press returns to whatever activity lies
     * below, unlike the back method, which always starts Registration.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
