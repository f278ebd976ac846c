/*
 * Keeps the signed-in user's profile and a few app values in one private SharedPreferences file,
 * and sends the user to LoginActivity when no login is recorded. The constructor binds the file
 * and an editor. Writer methods stage values on that shared editor and commit them; readers fetch
 * single keys or build maps. createLoginSession sets the login flag and the full profile,
 * updateLoginSession rewrites the name and address fields, and logoutUser clears the file before
 * redirecting. The preferences handle is static, so the static getMail_temp_resetpassword needs
 * some instance to have been constructed first.
 */
package com.zennono.onlinetv.sessionManagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zennono.onlinetv.login.LoginActivity;

import java.util.HashMap;

public class SessionManagement {
    public static String NOTIFICATION_COUNT = "notification_count";
    private static final String TAG = "SessionManagement"; // LogCat tag
    private static final String PREF_NAME = "Madha_Login"; // Shared Preferences file name
    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_SESSION_ID = "id";
    public static final String KEY_SESSION_NAME = "name";
    public static final String KEY_SESSION_EMAIL_ID = "email_id";
    public static final String KEY_SESSION_PASSWORD = "password";
    public static final String KEY_SESSION_COUNTRY_CODE = "country_code";
    public static final String KEY_SESSION_MOBILE = "mobile";
    public static final String KEY_SESSION_ADDRESS1 = "address1";
    public static final String KEY_SESSION_ADDRESS2 = "address2";
    public static final String KEY_SESSION_COUNTRY = "country";
    public static final String KEY_SESSION_STATE = "state";
    public static final String KEY_SESSION_CITY = "city";
    public static final String KEY_SESSION_ZIPCODE = "zipcode";
    public static final String KEY_SESSION_TOTAL_DONATED = "total_donated";
    public static final String KEY_SESSION_DONATION_LINK = "donation_link";
    public static final String KEY_SESSION_BOOK_URL = "book_link";
    public static final String KEY_EMAIL_TEMP = "email_temp";

    public static final String IS_NOTIFICATION_ARRIVED = "IsNotificationArrived";

    /**
     * Static, so every instance and the static reader share whichever handle a constructor
     * assigned last.
     */
    private static SharedPreferences pref; // Shared Preferences
    /**
     * Per instance; every writer method stages its values here and commits them together.
     */
    private SharedPreferences.Editor editor; // Editor for Shared preferences
    private Context _context; // Context

    public SessionManagement(Context context) {
        this._context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();

        editor.apply();
    }


    /**
     * commit writes synchronously and its boolean result is not checked, so a failed write goes
     * unnoticed by the caller.
     */
    public void mail_temp_resetpassword(String mail_id) {
        // Storing temporary mail id for password reset
        editor.putString(KEY_EMAIL_TEMP, mail_id);
        // commit changes
        editor.commit();
    }

    /**
     * Returns a one-entry map keyed by KEY_EMAIL_TEMP; the value is null if no reset email was
     * saved or logoutUser has cleared the file.
     */
    public static HashMap<String, String> getMail_temp_resetpassword() {
        HashMap<String, String> user = new HashMap<String, String>();
        // email id
        user.put(KEY_EMAIL_TEMP, pref.getString(KEY_EMAIL_TEMP, null));

        return user;
    }

    /**
     * Sets the login flag again and rewrites only these nine fields; id, email, password, donation
     * total and both links keep their stored values. The parameters run country, state, city, the
     * reverse of createLoginSession's city, state, country.
     */
    public void updateLoginSession(String name, String countrycode, String mobile, String address1, String address2, String country, String state, String city, String zipcode) {

        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_SESSION_NAME, name);
        editor.putString(KEY_SESSION_COUNTRY_CODE, countrycode);
        editor.putString(KEY_SESSION_MOBILE, mobile);
        editor.putString(KEY_SESSION_ADDRESS1, address1);
        editor.putString(KEY_SESSION_ADDRESS2, address2);
        editor.putString(KEY_SESSION_COUNTRY, country);
        editor.putString(KEY_SESSION_STATE, state);
        editor.putString(KEY_SESSION_CITY, city);
        editor.putString(KEY_SESSION_ZIPCODE, zipcode);
        editor.commit();
    }

    /**
     * Sets the flag and all fifteen profile values in one commit; note that city comes before
     * state and country here, unlike updateLoginSession.
     */
    public void createLoginSession(String id, String name, String emailid, String password, String countrycode, String mobile, String address1, String address2, String city, String state, String country, String zipcode, String total_donated, String donation_link, String book_link) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_SESSION_ID, id);
        editor.putString(KEY_SESSION_NAME, name);
        editor.putString(KEY_SESSION_EMAIL_ID, emailid);
        editor.putString(KEY_SESSION_PASSWORD, password);
        editor.putString(KEY_SESSION_COUNTRY_CODE, countrycode);
        editor.putString(KEY_SESSION_MOBILE, mobile);
        editor.putString(KEY_SESSION_ADDRESS1, address1);
        editor.putString(KEY_SESSION_ADDRESS2, address2);
        editor.putString(KEY_SESSION_COUNTRY, country);
        editor.putString(KEY_SESSION_STATE, state);
        editor.putString(KEY_SESSION_CITY, city);
        editor.putString(KEY_SESSION_ZIPCODE, zipcode);
        editor.putString(KEY_SESSION_TOTAL_DONATED, total_donated);
        editor.putString(KEY_SESSION_DONATION_LINK, donation_link);
        editor.putString(KEY_SESSION_BOOK_URL, book_link);


        editor.commit();
    }

    //Get stored session data
    public HashMap<String, String> getSessionDetails() {
        //Use hashmap here to store the user data
        HashMap<String, String> user = new HashMap<String, String>();
        // user id
        user.put(KEY_SESSION_ID, pref.getString(KEY_SESSION_ID, null));
        //user name
        user.put(KEY_SESSION_NAME, pref.getString(KEY_SESSION_NAME, null));
        //user email id
        user.put(KEY_SESSION_EMAIL_ID, pref.getString(KEY_SESSION_EMAIL_ID, null));
        //user password
        user.put(KEY_SESSION_PASSWORD, pref.getString(KEY_SESSION_PASSWORD, null));
        // country code
        user.put(KEY_SESSION_COUNTRY_CODE, pref.getString(KEY_SESSION_COUNTRY_CODE, null));
        // mobile
        user.put(KEY_SESSION_MOBILE, pref.getString(KEY_SESSION_MOBILE, null));
        // address1
        user.put(KEY_SESSION_ADDRESS1, pref.getString(KEY_SESSION_ADDRESS1, null));
        // address2
        user.put(KEY_SESSION_ADDRESS2, pref.getString(KEY_SESSION_ADDRESS2, null));
        // country
        user.put(KEY_SESSION_COUNTRY, pref.getString(KEY_SESSION_COUNTRY, null));
        // state
        user.put(KEY_SESSION_STATE, pref.getString(KEY_SESSION_STATE, null));
        // city
        user.put(KEY_SESSION_CITY, pref.getString(KEY_SESSION_CITY, null));
        // zipcode
        user.put(KEY_SESSION_ZIPCODE, pref.getString(KEY_SESSION_ZIPCODE, null));
        // TOTAL donated
        user.put(KEY_SESSION_TOTAL_DONATED, pref.getString(KEY_SESSION_TOTAL_DONATED, null));
        // donation link
        user.put(KEY_SESSION_DONATION_LINK, pref.getString(KEY_SESSION_DONATION_LINK, null));
        // book link
        user.put(KEY_SESSION_BOOK_URL, pref.getString(KEY_SESSION_BOOK_URL, null));


        // Every key is present in the map; a preference never written appears as a null value, not
        // as a missing key.
        return user;
    }

    /**
     * Check login method will check user login status If false it will redirect
     * user to login page Else do nothing
     */
    public void checkLogin() {
        // Check login status
        if (!isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);

            // CLEAR_TOP drops activities above an existing LoginActivity in the task; NEW_TASK is
            // needed when _context is not an Activity, such as an application context.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(i);
        }

    }

    /**
     * Clears every key in the file, including the notification count, links and reset email, not
     * just the login fields, then opens the login screen with the same flags as checkLogin.
     */
    public void logoutUser() {


        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Loing Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Staring Login Activity
        _context.startActivity(i);

    }

    /**
     * Null until createLoginSession or setDonationLink stores a link, and again after logoutUser.
     */
    public String getKeySessionDonationLink() {
        return pref.getString(KEY_SESSION_DONATION_LINK, null);
    }

    public String getKeySessionBookLink() {
            return pref.getString(KEY_SESSION_BOOK_URL, null);
    }

    /**
     * False when the flag was never written or after logoutUser cleared it.
     */
    public boolean isLoggedIn() {

        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getUserid() {

        return pref.getString(KEY_SESSION_ID, null);
    }

    public boolean isCountryIndia(){
        // A missing country defaults to an empty string, so this returns false rather than
        // throwing; the match is exact and case-sensitive, so "india" also gives false.
        return pref.getString(KEY_SESSION_COUNTRY,"").equals("India");
    }

    /**
     * Stored as a string in whatever format the caller passes; getNotificationCount returns null
     * until this has been called.
     */
    public void setNotificationCount(String notificationCount) {
        editor.putString(NOTIFICATION_COUNT, notificationCount);
        editor.commit();
    }

    public String getNotificationCount(){
        return pref.getString(NOTIFICATION_COUNT,null);
    }
    // for Donation Link
    // update into session
    public void setDonationLink(String donation_link) {
        // Overwrites just the link; the login flag and profile fields are left as they were.
        editor.putString(KEY_SESSION_DONATION_LINK,donation_link);
        editor.commit();
    }

    // for Book Url
    // update into session
    public void setBookLink(String book_link){
        // Overwrites just the book link, which getKeySessionBookLink and getSessionDetails then
        // read back.
        editor.putString(KEY_SESSION_BOOK_URL,book_link);
        editor.commit();
    }


}
