/*
 * Signs a user in. On creation it warns when offline, resolves a local IPv4 address, and sends the
 * user straight to Services when the session reports a login. A valid login tap refreshes that
 * address and posts email, password, address and a fixed "2" through the Retrofit login call. The
 * JSON reply is handled on the main thread: an error shows the server's message, and a success
 * stores the first user record plus optional links in the session and opens Services. A redirect
 * flag only shows a notice. The progress dialog is shown before each request and dismissed in both
 * callbacks.
 */
package com.zennono.onlinetv.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.navigationDrawer.NavigationActivity;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the connectivity listener so that, once registered in onResume, network changes reach
 * onNetworkConnectionChanged.
 */
public class LoginActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener{

    public static final String TAG = "LoginActivity";

    TextInputEditText editText_email,editText_password;
    TextView forgot_password,sign_in;
    ProgressDialog pDialog;
    MaterialButton buttonLogin ,buttonSignUp;
    SessionManagement management;

    /**
     * Filled in onCreate and read again on every valid login tap, so a network change while this
     * screen is open is reflected in the request.
     */
    String ip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        changeToolbarBG(false);
        // Offline state is only reported through showSnack; the setup below continues either way.
        checkConnection();

        // Must run before the listener setup below, which dereferences buttonLogin and
        // buttonSignUp found here.
        initialize();
        ip = getDeviceIpAddress();
        // Not cancelable, so the user cannot dismiss it while a request is in flight; only the
        // callbacks in userLogin dismiss it.
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");


        // User Session Management
        management = MyApplication.getSessionInstance();

        // Check user login
        if (management.isLoggedIn()){

            // user is already logged in, take them to the services screen
            Intent servicesIntent = new Intent(LoginActivity.this, Services.class);
            startActivity(servicesIntent);
            // finish() does not return from onCreate, so the listeners below are still attached to
            // this closing screen.
            finish();
        }

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks stop at the first empty field, so only one error shows at a time: email
                // first, then password.
                if(Config.isEmptyString(editText_email)){
                    Config.setInputEditTextError(editText_email,"Enter Email");
                }else if (Config.isEmptyString(editText_password)){
                    Config.setInputEditTextErrorWithNullIcon(editText_password,"Enter Password");
                }else {
                    ip = getDeviceIpAddress();
                    userLogin();
                }
            }
        });

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent( LoginActivity.this, Registration.class );
                startActivity( in );
                // Finishing keeps this screen from staying beneath Registration in the back stack.
                finish();

            }
        });

    }

    // Local IP address of the device, falling back to 127.0.0.1
    private String getDeviceIpAddress() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        String deviceIpAddress = null;
        if (connectivityManager != null) {
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                deviceIpAddress = getWifiIp();
            }
        }
        if (TextUtils.isEmpty(deviceIpAddress)) {
            deviceIpAddress = getNetworkInterfaceIpAddress();
        }
        if (TextUtils.isEmpty(deviceIpAddress)) {
            deviceIpAddress = "127.0.0.1";
        }
        return deviceIpAddress;
    }

    /**
     * The Wi-Fi address arrives as an int whose lowest byte is the first octet, so octets are
     * taken from the low end upward. The & 0xff masks drop the sign bits that >> copies in from a
     * negative int. Example: 0x0101A8C0 gives 0xC0, 0xA8, 0x01, 0x01, i.e. 192.168.1.1. Returns
     * null when Wi-Fi is disabled.
     */
    private String getWifiIp() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "."
                    + (ip >> 24 & 0xff);
        }
        return null;
    }

    /**
     * Scans every interface and address in enumeration order and returns the first non-loopback
     * IPv4 address with non-empty text; IPv6 and loopback addresses are skipped. Any exception
     * during the scan is logged and yields null, so the caller falls back to 127.0.0.1.
     */
    public String getNetworkInterfaceIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            for (; networkInterfaceEnumeration.hasMoreElements(); ) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                Enumeration<InetAddress> networkAddresses = networkInterface.getInetAddresses();
                for (; networkAddresses.hasMoreElements(); ) {
                    InetAddress networkAddress = networkAddresses.nextElement();
                    if (!networkAddress.isLoopbackAddress()&& networkAddress instanceof Inet4Address){
                        String ip= networkAddress.getHostAddress();
                        if(!TextUtils.isEmpty(ip)){
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", "getLocalIpAddress", ex);
        }
        return null;
    }

    private void checkConnection(){
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    /**
     * Despite its name it delegates to Config.noConnection, and it does nothing while connected.
     */
    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(LoginActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen with the application so that later connectivity changes call
        // onNetworkConnectionChanged.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Callback will be triggered when there is change in
     * network connection
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }


    private void initialize() {

        editText_email = findViewById(R.id.editText_email);
        editText_password = findViewById(R.id.editText_password);
        forgot_password = findViewById(R.id.forgot_password);
        buttonLogin = findViewById(R.id.button_login);
        buttonSignUp = findViewById(R.id.button_signup);
        sign_in = findViewById(R.id.sign_in);

        Typeface font = Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf");
        forgot_password.setTypeface(font);

    }

    /**
     * Opens ForgotPassword and finishes; that flow ends in LoginPasswordChange, which starts a
     * fresh LoginActivity on success.
     */
    public void forgotPassword(View view) {

        startActivity(new Intent(LoginActivity.this,ForgotPassword.class));
        finish();
    }

    /**
     * Sends the login request asynchronously. The caller must have validated both fields and
     * refreshed ip first, as the click handler does. The dialog shown here is dismissed by
     * whichever callback runs.
     */
    public void userLogin() {
        pDialog.show();
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        retrofit2.Call<ResponseBody> call = apiService.getlogin(Config.isString(editText_email),Config.isString(editText_password),ip,"2");
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, final Response<ResponseBody> response) {
                String responseString = null;
                try {
                    // error responses carry no body
                    if (response.body() != null) {
                        // The body stream can be read only once, so it is copied to a string here;
                        // with no body or a read failure, responseString stays null.
                        responseString = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalResponseString = responseString;
                // Posting to the main looper keeps the dialog, toasts and activity launch on the
                // main thread, whichever thread delivered the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // A null string or non-JSON text makes this throw, and the catch below
                            // then shows the server-problem toast.
                            final JSONObject jsonObject = new JSONObject(finalResponseString);
                            if(jsonObject.getBoolean("error")){
                                Config.showToast(LoginActivity.this, jsonObject.getString("error_msg"));
                            } else if(!jsonObject.getBoolean("error") && !jsonObject.getBoolean("redirect")) {
                                // Only the first User_details entry is used, and each of the
                                // thirteen fields read below is required; a missing one throws
                                // before any session is created.
                                JSONObject User_detailsObject = (JSONObject) jsonObject.getJSONArray("User_details").get(0);
                                String id = User_detailsObject.getString("id");
                                String name = User_detailsObject.getString("name");
                                String email_id = User_detailsObject.getString("email_id");
                                String password = User_detailsObject.getString("password");
                                String country_code = User_detailsObject.getString("country_code");
                                String mobile = User_detailsObject.getString("mobile");
                                String address1 = User_detailsObject.getString("address1");
                                String address2 = User_detailsObject.getString("address2");
                                String city = User_detailsObject.getString("city");
                                String state = User_detailsObject.getString("state");
                                String country = User_detailsObject.getString("country");
                                String zipcode = User_detailsObject.getString("zipcode");
                                String totaldonated = User_detailsObject.getString("totaldonated");

                                // Both links are optional, are read from the top-level object
                                // rather than the user record, and default to empty strings.
                                String donationlink = "";
                                if(jsonObject.has("donationlink")) {
                                    donationlink = jsonObject.getString("donationlink");
                                }

                                String bookLink = "";
                                if(jsonObject.has("bookLink")) {
                                    bookLink = jsonObject.getString("bookLink");
                                }
                                Log.e(TAG, "bookLink " + bookLink);

                                Config.showToast(LoginActivity.this,"Login Successfully.");
                                // Written before Services is started, so the session already holds
                                // the login when Services opens.
                                management.createLoginSession(id,name,email_id,password,country_code,mobile,address1,address2,city, state,
                                        country,zipcode,totaldonated,donationlink,bookLink);

                                Intent intent = new Intent(LoginActivity.this, Services.class);
                                startActivity(intent);
                                finish();

                            } else if(jsonObject.getBoolean("redirect")) {
                                Config.showToast(LoginActivity.this, "Please login in browser for Foreign user");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "json issue ");
                            Config.showToast(LoginActivity.this, "Server Problem, please try again later");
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
                        Config.showToast(LoginActivity.this, "Something went wrong, please try again");
                    }
                });
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent =new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
