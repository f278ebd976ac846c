/*
 * Lets a logged-in user change the password. The button handler copies the three fields into
 * strings and char arrays, then validatePassword checks them in a fixed order and compares the MD5
 * hex of the typed current password with the value stored in the session. On a match,
 * sendPasswordDetails posts the session email and the new password through Retrofit and parses the
 * JSON reply on the main thread. Success logs the user out and opens LoginActivity; otherwise the
 * server's error_msg is shown. Back navigation from this screen goes to ProfileTabs rather than
 * popping the stack.
 */
package com.zennono.onlinetv.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zennono.onlinetv.navigationDrawer.NotificationsActivity;
import com.zennono.onlinetv.navigationDrawer.ProfileTabs;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfilePasswordChange extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener{


    TextInputEditText currentPassword,newPassword,conformNewPassword;
    /**
     * Filled in onClick just before validatePassword, which compares their lengths; both are null
     * until the first click.
     */
    char[] newPassword_array, conformNewPassword_array;
    /**
     * password_md5 is compared in validatePassword with the lowercase hex returned by md5, so a
     * match needs the session value in that same form.
     */
    String password_md5,checkCurrentPassword,checkNewPassword,checkConformNewPassword,passWord,mailId;
    MaterialButton buttonChangePassword;
    TextView activityTitle;
    ProgressDialog pDialog;
    HashMap<String, String> hashMap;
    SessionManagement management;
    ImageView toolbarImageView;
    String TAG = ProfilePasswordChange.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_password_change);

        activityTitle = findViewById(R.id.activity_title);
        toolbarImageView = findViewById(R.id.toolbar_image);
        toolbarImageView.setVisibility(View.GONE);
        activityTitle.setVisibility(View.VISIBLE);
        activityTitle.setText(R.string.change_password);

        checkConnection();

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        management=MyApplication.getSessionInstance();  // Session class instance
        // Read once here, so a session change while the screen stays open is not seen by
        // validatePassword.
        hashMap=management.getSessionDetails();  // get session values
        password_md5=hashMap.get("password");  // get session password

        // get id
        currentPassword=findViewById(R.id.editText_current_password);
        newPassword=findViewById(R.id.editText_new_password);
        conformNewPassword=findViewById(R.id.editText_conform_new_password);
        buttonChangePassword=findViewById(R.id.button_change_password);

        // The field text is copied at click time, so validatePassword works on the values exactly
        // as they were when the button was pressed.
        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                checkCurrentPassword= currentPassword.getText().toString();
                checkNewPassword=newPassword.getText().toString();
                checkConformNewPassword=conformNewPassword.getText().toString();

                newPassword_array=checkNewPassword.toCharArray();
                conformNewPassword_array=checkConformNewPassword.toCharArray();


                validatePassword();
            }
        });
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


    /**
     * The checks form an else-if chain, so only the first failing rule shows a message; the old
     * password is compared with the session hash only after every local rule passes.
     */
    private void validatePassword() {

        boolean isCorrectPassword = true;

        if (Config.isEmptyString(currentPassword)) {
            isCorrectPassword = false;
            displayMessage("Please fill all fields");
        } else if (Config.isEmptyString(newPassword)) {
            isCorrectPassword = false;
            displayMessage("Please fill all fields");
        } else if (Config.isEmptyString(conformNewPassword)) {
            isCorrectPassword = false;
            displayMessage("Please fill all fields");
        }else if (Config.returnStringLength(newPassword) < 6 || Config.returnStringLength(newPassword) > 15) {
            isCorrectPassword = false;
            displayMessage("Password should be atleast 6 characters and maximum 15 characters");
        } else if (Config.returnStringLength(conformNewPassword) < 6 || Config.returnStringLength(conformNewPassword) > 15) {
            isCorrectPassword = false;
            displayMessage("Password should be atleast 6 characters and maximum 15 characters");
        } else if (newPassword_array.length != conformNewPassword_array.length) {
            isCorrectPassword = false;
            displayMessage("Password length mismatch");
        } else if (!checkNewPassword.equals(checkConformNewPassword)) {
            isCorrectPassword = false;
            displayMessage("New Password Characters Mismatch");
        }

        if (isCorrectPassword) {

            // If the session holds no password, password_md5 is null and equals returns false, so
            // the old password is reported incorrect.
            String user_entered_password=md5(checkCurrentPassword);
            if (user_entered_password.equals(password_md5))
            {
                mailId=hashMap.get("email_id");  // Session Email_Id
                passWord=Config.isString(newPassword);
                sendPasswordDetails();

            } else {
                displayMessage("Incorrect Old Password");
            }
        }
    }

    /**
     * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters, two per
     * digest byte.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte b : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // gives "ff" rather than "ffffffff".
                int i = (int) b & 0xFF;
                // Values below 0x10 give a single hex digit, so the added leading zero keeps every
                // byte at two characters; for example, 5 becomes "05".
                if (i < 0x10) {
                    hexString.append('0');
                }
                hexString.append(Integer.toHexString(i));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }


    private void sendPasswordDetails()
    {
        pDialog.show();

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);     // ApiInterFace for api files

        Call<ResponseBody> call = apiInterface.getprofilepasswordchange(mailId,passWord);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // Stays null when the body is missing or reading it fails; new JSONObject then
                // throws on null, so those cases end in the server-problem toast.
                String responseText = null;
                try {
                    // error responses carry no body
                    if (response.body() != null) {
                        responseText = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Copied into a final local so that the anonymous Runnable can capture it.
                final String finalResponseText = responseText;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        pDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(finalResponseText);
                            boolean error_status = jsonObject.getBoolean("error");  // error boolean

                            // On success, logoutUser runs before LoginActivity opens and this
                            // screen finishes, so the user returns to sign-in after the change.
                            if (!error_status) // for valid password
                            {

                                management.logoutUser();
                                Config.showToast(ProfilePasswordChange.this, "Password changed successfully");
                                Intent intent = new Intent(ProfilePasswordChange.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else // for invalid password
                            {
                                String error_message = jsonObject.getString("error_msg");  // error message
                                Config.showToast(ProfilePasswordChange.this, error_message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Config.showToast(ProfilePasswordChange.this, "Server Problem, please try again later");
                        }
                    }
                });

            }

            // Reached for transport failures; HTTP error codes arrive through onResponse with a
            // null body and are handled there.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                        Config.showToast(ProfilePasswordChange.this, "Something went wrong, please try again");
                    }
                });
            }
        });
    }


    /**
     * Starts ProfileTabs and finishes this screen instead of popping the back stack, the same as
     * changePasswordBack.
     */
    @Override
    public void onBackPressed() {

        startActivity(new Intent(this, ProfileTabs.class));
        finish();
    }

    /**
     * Opens NotificationsActivity without finishing this screen, so pressing back from
     * notifications returns here.
     */
    public void showNotifications(View view) {
        startActivity(new Intent(getApplicationContext(), NotificationsActivity.class));
    }

    public void changePasswordBack(View view) {
        startActivity(new Intent(this, ProfileTabs.class));
        finish();
    }

    // Shows a message in a Snackbar, falling back to a Toast without a focused view or on failure


    void displayMessage(String toastString) {
        try {
            if (getCurrentFocus() != null)
                Snackbar.make(getCurrentFocus(), toastString, Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            else
                Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
        }
    }
}
