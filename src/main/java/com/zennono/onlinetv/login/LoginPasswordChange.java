/*
 * Lets the user set a new password once the reset code has been checked. The click handler
 * captures both fields and their char arrays, then validatePassword applies its checks in order.
 * If all pass, sendResetedPassword posts the email held in the temporary reset map together with
 * the new password. A reply with error false shows a toast and opens a fresh LoginActivity. Server
 * errors, failures and validation messages go through displayMessage, which prefers a Snackbar and
 * falls back to a toast.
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
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPasswordChange extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    String TAG = "LoginPasswordChange";

    MaterialButton resetPassword;
    SessionManagement management;
    ProgressDialog pDialog;
    TextInputEditText newPassword, conformNewPassword;

    String mailId, passWord, checkNewPassword, checkConformNewPassword;
    char[] newPassword_array, conformNewPassword_array;
    /**
     * Read once in onCreate from SessionManagement; its "email_temp" entry supplies the account
     * whose password is changed.
     */
    HashMap<String, String> hashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password_change);

        checkConnection();
        newPassword = findViewById(R.id.editText_password1_reset);
        conformNewPassword = findViewById(R.id.editText_password2_reset);
        pDialog = new ProgressDialog(LoginPasswordChange.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        resetPassword = findViewById(R.id.button_reset_password);

        management = MyApplication.getSessionInstance();
        hashMap = SessionManagement.getMail_temp_resetpassword();

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These four fields must be set before validatePassword runs, since it compares
                // the arrays' lengths and the two strings captured here.
                checkNewPassword = newPassword.getText().toString();
                checkConformNewPassword = conformNewPassword.getText().toString();
                newPassword_array = checkNewPassword.toCharArray();
                conformNewPassword_array = checkConformNewPassword.toCharArray();
                validatePassword();
            }
        });
    }

    private void checkConnection(){
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(LoginPasswordChange.this);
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

    private void validatePassword() {
        // The checks run in a fixed order and stop at the first failure: empty, length range,
        // equal length, then equal content.
        if (Config.isEmptyString(newPassword) || Config.isEmptyString(conformNewPassword)) {
            displayMessage("Please fill all fields");
        } else if(Config.returnStringLength(newPassword)>=6 && Config.returnStringLength(newPassword)<=15 && Config.returnStringLength(conformNewPassword)>=6
                && Config.returnStringLength(conformNewPassword)<=15) {

            // With "abcdef" and "abcdefg", both in range, lengths 6 and 7 differ and "Password
            // length mismatch" is shown. With "abcdef" and "abcdeg" the lengths match but the
            // strings differ, giving "Characters mismatch".
            if(newPassword_array.length == conformNewPassword_array.length) {
                if(!checkNewPassword.equals(checkConformNewPassword)) {
                    displayMessage("Characters mismatch");
                } else {
                    // If the map has no "email_temp" entry, mailId is null.
                    mailId = hashMap.get("email_temp");
                    passWord = Config.isString(newPassword);
                    sendResetedPassword();
                }

            } else {
                displayMessage("Password length mismatch");
            }
        } else {
            // Reached when either field is shorter than 6 or longer than 15, as measured by
            // Config.returnStringLength.
            displayMessage("Password should be atleast 6 characters and maximum 15 characters");
        }
    }

    /**
     * Follows the same request pattern as login: the dialog is shown here and dismissed in either
     * callback, and UI work is posted to the main looper.
     */
    private void sendResetedPassword(){
        pDialog.show();
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        retrofit2.Call<ResponseBody> call = apiService.getprofilepasswordchange(mailId, passWord);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, final Response<ResponseBody> response) {
                String responseString = null;
                try {
                    // error responses carry no body
                    if (response.body() != null) {
                        // The body is read once into a string. A missing body or a read error
                        // leaves it null, which then fails JSON parsing and shows the
                        // server-problem toast.
                        responseString = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalResponseString = responseString;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            final JSONObject jsonObject = new JSONObject(finalResponseString);
                            // There is no redirect flag here: any reply with error false counts as
                            // success, while a missing error key throws into the catch.
                            if(jsonObject.getBoolean("error")){
                                displayMessage(jsonObject.getString("error_msg"));
                            } else {
                                Config.showToast(LoginPasswordChange.this, "Password changed successfully");
                                Intent managePassword = new Intent(LoginPasswordChange.this, LoginActivity.class);
                                startActivity(managePassword);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Config.showToast(LoginPasswordChange.this, "Server Problem, please try again later");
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
                        // Failures go through displayMessage, so they appear as a Snackbar when a
                        // view has focus.
                        displayMessage("Something went wrong, please try again");
                    }
                });
            }
        });
    }

    /**
     * A Snackbar needs a view to attach to, so the focused view is used when there is one. With no
     * focus, or if building the Snackbar throws, the message falls back to a toast.
     */
    void displayMessage(String toastString){
        try {
            View v = this.getCurrentFocus();
            if(v != null) {
                Snackbar.make(v, toastString, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            } else {
                Config.showToast(this, toastString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Config.showToast(this, toastString);
        }
    }

}
