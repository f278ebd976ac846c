/*
 * Collects an e-mail address and checks that it is present and looks like an address, then sends
 * it to the reset endpoint and parses the JSON reply. On success it stores the address in the
 * session and opens OTP verification with the e-mail and the returned OTP as extras, then closes
 * itself. On a server error it toasts the server's message instead. A progress dialog covers the
 * request and is dismissed from a main-looper task on the response and failure paths. Back returns
 * to LoginActivity, from both the button and the system key.
 */
package com.zennono.onlinetv.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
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

/**
 * First step of the password reset: asks resetpassword.php for an OTP for the typed e-mail, keeps
 * the e-mail in the session for LoginPasswordChange and hands both to LoginOTPVerification.
 */
public class ForgotPassword extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    TextInputEditText editText_email;
    MaterialButton buttonSubmit, buttonBack;
    /**
     * Not cancellable, so input is blocked until the request's callback dismisses it.
     */
    ProgressDialog pDialog;
    SessionManagement management;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        checkConnection();

        editText_email = findViewById(R.id.editText_email_forgot);
        buttonSubmit = findViewById(R.id.button_submit_forgot);
        buttonBack = findViewById(R.id.button_back_forgot);
        pDialog = new ProgressDialog(ForgotPassword.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");

        // The single SessionManagement built in MyApplication.onCreate.
        management = MyApplication.getSessionInstance();

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before the emptiness check; the pattern test runs only when the
                // field is not empty.
                String email_id = Config.isString(editText_email);
                if (Config.isEmptyString(editText_email)) {
                    Config.setInputEditTextError(editText_email, "Enter Email");
                } else if (!email_id.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")) {
                    Config.setInputEditTextError(editText_email, "Please Enter Valid Email id");
                } else {
                    resetPassword(email_id);
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed below, so the button and the back key both open
                // LoginActivity.
                onBackPressed();
            }
        });
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(ForgotPassword.this);
        }
    }

    /**
     * Callback will be triggered when there is change in
     * network connection
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Expects {"error":false,"OTP":...} for a known e-mail and {"error":true,"error_msg":...}
     * otherwise.
     */
    private void resetPassword(final String email_id) {
        pDialog.show();
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getresetpassword(email_id);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                String responseString = null;
                try {
                    // An unreadable body is only logged and leaves responseString null for the
                    // parse below.
                    responseString = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalResponseString = responseString;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // A parse problem or a missing key ends in the catch with the generic
                            // server toast. If a success reply lacks "OTP", the e-mail is already
                            // saved and the success toast already shown before that catch runs.
                            final JSONObject jsonObject = new JSONObject(finalResponseString);
                            if (jsonObject.getBoolean("error")) {
                                Config.showToast(ForgotPassword.this, jsonObject.getString("error_msg"));
                            } else {
                                // LoginPasswordChange reads the e-mail back as "email_temp".
                                management.mail_temp_resetpassword(email_id);
                                Config.showToast(ForgotPassword.this, "OTP Sent to your email id, please check your Inbox/spam");
                                Intent intent = new Intent(ForgotPassword.this, LoginOTPVerification.class);
                                intent.putExtra("email", email_id);
                                intent.putExtra("otp", jsonObject.getString("OTP"));
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Config.showToast(ForgotPassword.this, "Server Problem, please try again later");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, final Throwable t) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        // Failure shows a fixed message; t is neither logged nor shown.
                        Config.showToast(ForgotPassword.this, "Something went wrong, please try again");
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starts a fresh LoginActivity rather than returning through the back stack, then closes
        // this screen, so back leads to the same place however this screen was reached.
        startActivity(new Intent(ForgotPassword.this, LoginActivity.class));
        finish();
    }
}
