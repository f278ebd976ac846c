/*
 * Lets a user send a message to the server: onCreate builds the form, fills it from the session
 * when someone is signed in, and wires the send button to onSend. onSend checks the fields and
 * calls sendMessage only when all of them pass. sendMessage shows a blocking dialog, posts the
 * five values through Retrofit, then on the main thread dismisses the dialog and toasts the
 * server's message or an error. user_id is set once in onCreate and read by every send, and
 * connectivity is checked at start and afterwards through the listener registered on each resume.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zennono.onlinetv.MainActivity;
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

/**
 * Contact form sent with getcontact_us. A signed-in user's name, mobile and e-mail are filled in
 * from the session, and the user id goes with the message ("" when signed out).
 */
public class ContactUs extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    TextInputEditText editText_name, editText_mobile, editText_email, editText_message;
    MaterialButton buttonSend;
    ProgressDialog pDialog;
    String user_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        changeToolbarBG(false);
        checkConnection();

        editText_name = findViewById(R.id.editText_contact_name);
        editText_mobile = findViewById(R.id.editText_contact_mobile);
        editText_email = findViewById(R.id.editText_contact_email);
        editText_message = findViewById(R.id.editText_contact_message);
        buttonSend = findViewById(R.id.button_contact_send);

        // The dialog cannot be cancelled by the user, so it stays up until one of the two
        // callbacks in sendMessage dismisses it.
        pDialog = new ProgressDialog(ContactUs.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");

        SessionManagement sessionManagement = MyApplication.getSessionInstance();
        if (sessionManagement.isLoggedIn()) {
            HashMap<String, String> details = sessionManagement.getSessionDetails();
            // A session without an id sends "" instead, so the request never gets a null user id.
            user_id = details.get("id") == null ? "" : details.get("id");
            editText_name.setText(details.get("name"));
            editText_mobile.setText(details.get("mobile"));
            editText_email.setText(details.get("email_id"));
        }

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
    }

    /**
     * Checks the fields in screen order and marks the first that fails; the e-mail pattern is the
     * one Registration uses.
     */
    public void onSend() {
        // Read before the checks but only used by the e-mail branch.
        String email_id = Config.isString(editText_email);
        if (Config.isEmptyString(editText_name)) {
            Config.setInputEditTextError(editText_name, "Please Enter Name");
        } else if (Config.isEmptyString(editText_mobile) || Config.returnStringLength(editText_mobile) < 6) {
            Config.setInputEditTextError(editText_mobile, "Mobile Number must be atleast 6 Number");
        } else if (Config.isEmptyString(editText_email) || !email_id.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")) {
            Config.setInputEditTextError(editText_email, "Please Enter Valid Email id");
        } else if (Config.isEmptyString(editText_message)) {
            Config.setInputEditTextError(editText_message, "Please Enter Message");
        } else {
            // The else-if chain means a tap marks at most one field, and the request is sent only
            // when none was marked.
            sendMessage();
        }
    }

    private void sendMessage() {
        pDialog.show();
        // A new service object is created from ApiClient's client on every send.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getcontact_us(user_id, Config.isString(editText_name),
                Config.isString(editText_mobile), Config.isString(editText_email), Config.isString(editText_message));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String responseString = null;
                // If reading the body throws, responseString stays null and the JSON parse below
                // fails, which ends in the server-problem toast.
                try {
                    responseString = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalResponseString = responseString;
                // The UI work (dialog, toasts, clearing the field) is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // Expects {"error":bool,"message":...}; the message is shown either
                            // way, and a sent message clears the message field.
                            JSONObject jsonObject = new JSONObject(finalResponseString);
                            Config.showToast(ContactUs.this, jsonObject.getString("message"));
                            // Name, mobile and e-mail are left as typed, so the user can send
                            // another message straight away.
                            if (!jsonObject.getBoolean("error")) {
                                editText_message.setText("");
                            }
                        } catch (Exception e) {
                            // Reached for a body that is not JSON or lacks "message" or "error";
                            // the dialog has already been dismissed above.
                            e.printStackTrace();
                            Config.showToast(ContactUs.this, "Server Problem, please try again later");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed request leaves every field as it was, so pressing send again retries
                // with the same text.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Config.showToast(ContactUs.this, "Something went wrong, please try again");
                    }
                });
            }
        });
    }

    /**
     * Runs once from onCreate; later changes arrive through onNetworkConnectionChanged, and both
     * paths only react when offline.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(ContactUs.this);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume so this screen receives the connectivity changes while
        // it is in front.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back opens a new MainActivity and finishes this screen instead of returning through the
        // back stack; the slide-down animation is set after finish.
        Intent intent = new Intent(ContactUs.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }
}
