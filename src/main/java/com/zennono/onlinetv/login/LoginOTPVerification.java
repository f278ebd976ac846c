/*
 * Checks an entered one-time code against the otp extra of the launching intent. Submit rejects an
 * empty field, then verifyOTP parses both values as ints. On a match it opens LoginPasswordChange
 * with no extras and finishes; a mismatch only flags the field. Back returns to ForgotPassword.
 */
package com.zennono.onlinetv.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

public class LoginOTPVerification extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    private static final String TAG = LoginOTPVerification.class.getSimpleName();

    MaterialButton buttonBack,submitButton;
    TextInputEditText editText_otp;
    Integer otp_editText_Integer;
    SessionManagement management;
    String f_mail,otp;
    Integer forgot_otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login__otp__verification);
        checkConnection();

        editText_otp = findViewById(R.id.editText_otp_login);
        buttonBack = findViewById(R.id.button_back);
        submitButton = findViewById(R.id.button_submit);

        management= MyApplication.getSessionInstance();

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent back = new Intent(LoginOTPVerification.this, ForgotPassword.class);
                startActivity(back);
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Config.isEmptyString(editText_otp)){
                    Config.setInputEditTextError(editText_otp, "Please Enter OTP");
                }else{
                    verifyOTP();
                }

            }
        });
    }

    private void checkConnection(){
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(LoginOTPVerification.this);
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

    private void verifyOTP() {
        try {
            // Both sides are compared as numbers, so leading zeros are ignored: an extra of "0123"
            // matches an entry of "123". Text that is not a whole number within int range, such as
            // "12a" or "9999999999", throws NumberFormatException.
            otp_editText_Integer = Integer.parseInt(editText_otp.getText().toString());
            // The round trip back to a string serves only the debug log.
            String otp_editText = Integer.toString(otp_editText_Integer);
            Log.d(TAG, otp_editText);
            Bundle extras = getIntent().getExtras();
            f_mail = extras.getString("email");
            otp = extras.getString("otp");
            // A missing otp extra also ends in NumberFormatException, since parseInt rejects null.
            forgot_otp = Integer.parseInt(otp);
            // intValue() compares the numbers themselves; == on two Integer objects compares
            // references and can fail for equal values outside the cached range -128 to 127.
            if (forgot_otp.intValue() == otp_editText_Integer.intValue()) {
                Intent loginpassword_change = new Intent(LoginOTPVerification.this, LoginPasswordChange.class);
                startActivity(loginpassword_change);

                finish();
            } else {
                Config.setInputEditTextError(editText_otp, "Please Enter Correct OTP");
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            Config.showToast(this, "Server Problem, please try again later");
        }

    }
}
