/*
 * Static helpers shared across screens, plus the app's endpoint addresses and string keys. The
 * helpers clear the cache directory recursively, restart the current activity or open the offline
 * screen, and read trimmed text from input widgets. Others post toasts and field errors onto the
 * main thread, log long text in chunks, and decode Base64 images. The helpers keep no state. The
 * only shared state is the public static fields, and three of them (title, content, imageUrl) are
 * not final, so any caller can reassign them.
 */
package com.zennono.onlinetv.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;
import com.zennono.onlinetv.connectivity.NoConnection;

import java.io.File;

public class Config {

    /**
     * Any exception thrown during the recursive delete is swallowed, and deleteDir's boolean
     * result is ignored, so the caller never learns whether the delete succeeded.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete fails on
     * a non-empty directory. It stops at the first child that cannot be deleted, so later children
     * stay. It returns false for null or for a path that is neither a file nor a directory, such
     * as a missing one.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            // If list() returns null after an I/O error, the loop throws NullPointerException, and
            // deleteCache catches it.
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
            // This removes the directory itself as well, so deleteCache deletes the cache folder,
            // not only its contents.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException. The launching
     * intent is read before finish(), so the restarted screen gets the same action and extras.
     */
    public static void intentActivity(Context context) {
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        activity.finish();
        context.startActivity(intent);
    }

    public static void noConnection(Context context) {
        try {
            // Only the intent is built from the application context; the passed context starts it,
            // so any failure, such as a missing task flag, is silently dropped.
            context.startActivity(new Intent(context.getApplicationContext(), NoConnection.class));
        }catch (Exception e){
        }
    }

    public static String isString(TextInputEditText textInputEditText) {
        return textInputEditText.getText().toString().trim();
    }

    public static boolean isEmptyString(TextInputEditText textInputEditText) {
        return textInputEditText.getText().toString().trim().isEmpty();
    }

    /**
     * Counts characters after trimming, so "  ab " gives 2.
     */
    public static int returnLength(String s){
       return s.trim().length();
    }

    public static int returnStringLength(TextInputEditText textInputEditText){
        return textInputEditText.getText().toString().trim().length();
    }


    public static String returnStringSpinner(Spinner spinner) {

        // A null spinner yields an empty string. A spinner with no selected item still throws,
        // because getSelectedItem() returns null.
        if (spinner == null) {
            return "";
        } else {
            return spinner.getSelectedItem().toString().trim();
        }
    }

    public static String returnCountryCode(CountryCodePicker countryCodePicker) {
        return countryCodePicker.getSelectedCountryCode().trim();
    }

    // Shows short toast in background thread
    public static void backgroundThreadShortToast(final Context context, final String msg) {
        // Posting to the main looper lets worker threads show a toast, since Toast needs a looper
        // thread. A null context or message makes the call a no-op.
        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, msg);
                }
            });
        }
    }

    public static void setInputEditTextError(final TextInputEditText textInputEditText, final String msg){
        if (textInputEditText != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The field is re-enabled before requestFocus because a disabled view cannot
                    // take focus, and the error then shows on the focused field. View calls must
                    // run on the main thread, hence the post.
                    textInputEditText.setEnabled(true);
                    textInputEditText.requestFocus();
                    textInputEditText.setError(msg);
                }
            });
        }
    }

    public static void setInputEditTextErrorWithNullIcon(final TextInputEditText textInputEditText, final String msg){
        if (textInputEditText != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    textInputEditText.setEnabled(true);
                    textInputEditText.requestFocus();
                    // Passing a null drawable shows the error message without the default error
                    // icon.
                    textInputEditText.setError(msg, null);
                }
            });
        }
    }


    public static void setSpinnerError(Spinner spinner, TextView errorText, String errorMessage){
        // Unlike the field helpers, this runs on the caller's thread, so it must be called from
        // the main thread. getSelectedView() must return a TextView, or the cast fails, and it
        // must not be null.
        if (spinner != null && errorMessage != null) {
            TextView spinnerTextError = (TextView) spinner.getSelectedView();
            spinnerTextError.setError("anything here, just to add the icon");
            spinnerTextError.setTextColor(Color.RED);//just to highlight that this is an error
            spinnerTextError.setText(errorMessage);//changes the selected item text to this
        }
    }


    // Prints long log messages
    public static void printLongMessages(String message) {
        // Splits the message into 2000-character pieces so long text is logged in full across
        // several entries. For a length of 4500, i runs 0..2 and logs [0,2000), [2000,4000) and
        // [4000,4500). For exactly 4000, the last pass logs an empty string.
        for(int i = 0; i <= message.length() / 2000; i++) {
            int start = i * 2000;
            int end = (i+1) * 2000;
            // Clamps the last chunk's end to the message length so substring never goes out of
            // range.
            end = end > message.length() ? message.length() : end;
            Log.d("Config", message.substring(start, end));
        }
    }


    /**
     * Must run on a thread with a looper; worker threads should use backgroundThreadShortToast
     * instead.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }


    public static Bitmap decodeBase64(String input) {
        // Malformed Base64 throws IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }


    // Base folder for API related calls
    private static final String BASE = "https://secure.tvchannel.example/android/";

    public static final String SEND_TOKEN = BASE + "firebase.php";
    public static final String NEW_APP_VERSION_URL = BASE + "tv_latest_version.json";
    public static final String NEW_APP_VERSION_URL_AMAZON = BASE + "tv_latest_version_amzn.json";


    public static final String SEND_PASSWORD_API = BASE + "profilepasswordchange.php";
    public static final String RESET_PASSWORD_API = BASE + "resetpassword.php";
    public static final String LOGIN_API = BASE + "login.php";
    public static final String REGISTER_API = BASE + "register.php";
    public static final String LOGIN_OVERVIEW = BASE + "loginaudit.php";
    public static final String CONTACT_US = BASE + "contact_us.php";
    public static final String PROFILE_UPDATE = BASE + "profileupdate.php";
    public static final String ABOUT_US = BASE + "menu_contents.php?action=about&flag=0";
    public static final String PAYMENT_DETAILS = BASE + "billing_dtls.php";
    public static final String OTP_API = BASE + "otp.php";
    public static final String AMOUNT_API = BASE + "price.php";
    public static final String LIVE_URL = BASE + "menu_contents.php?action=live&flag=0";
    public static final String SCHEDULE_URL = BASE + "menu_contents.php?action=schedule&flag=0";
    /**
     * Ends with "playlistId=", so callers append a playlist id to get a complete request.
     */
    public static final String VIDEOS_URL = "https://www.googleapis.com/youtube/v3/playlistItems?part=contentDetails,snippet&maxResults=50&key=YOUR_API_KEY&playlistId=";
    public static final String ALL_LISTS_URL = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails&channelId=YOUR_CHANNEL_ID&maxResults=50&key=YOUR_API_KEY";
    public static final String DASHBOARD_IMAGES_URL = BASE + "dashboard_slider/slider.php";
    public static final String BILLING_IMAGES_URL = BASE + "billing_slider/slider_billing_page.json";
    public static final String COUNTRY_STATE_URL = BASE + "country_state.json";
    public static final String ALL_NOTIFICATION_URL = "https://secure.tvchannel.example/android/all_notifications.php";


    /**
     * Ends with "id=", so callers append one or more video ids.
     */
    public static final String VIEW_COUNT_URL = "https://www.googleapis.com/youtube/v3/videos?part=contentDetails,statistics&key=YOUR_API_KEY&id=";


    public static final String PAYPAL_TRANSACTION = BASE + "paypal_transaction.php";
    public static final String PAYMENT = BASE + "payment.php";
    public static final String PAYMENT_STATUS = BASE + "paymentstatus.php";


    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOPIC_GLOBAL = "global";
    public static final String SHARED_PREF = "Madha_TV_Firebase";


    // Json keys for notification payloads
    public static String title = "title";
    /**
     * Non-final, so these key names can be changed at run time by any class.
     */
    public static String content = "message";
    public static String imageUrl = "image";


    public static final String LIVE_URL_AMAZON = BASE + "menu_contents_amzn.php?action=live&flag=0";


    public static final String API_MADHATV = "https://secure.tvchannel.example/android/";

    /**
     * Two distinct ids, 100 and 101.
     */
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;


}
