/*
 * Turns any subclass layout into a screen with a toolbar and a navigation drawer by overriding
 * setContentView to nest that layout inside a shared shell. After building the views it reads the
 * stored session, shapes the drawer header and menu for a signed-in user or a guest, and starts
 * two Retrofit requests: one marks the toolbar bell when more notifications exist than were
 * counted before, and one refreshes the donated total. Drawer taps and options-menu taps share one
 * routing method, which mostly starts the target screen and finishes this one. Subclasses can
 * override useDrawerToggle and useToolbar, and can call changeToolbarBG to switch between an
 * overlaid and a solid toolbar.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.PlayListsActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.font.CustomTypefaceSpan;
import com.zennono.onlinetv.login.DonationStoreActivity;
import com.zennono.onlinetv.login.LoginActivity;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.util.HashMap;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NavigationActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    public static final String TAG = NavigationActivity.class.getSimpleName();
    /**
     * Id of the drawer item chosen most recently; set in onNavigationItemSelected before the item
     * is routed.
     */
    int selectedNavItemId;
    AppBarLayout appBarLayout;
    LinearLayout activityContainer;
    public Toolbar toolbar;
    ProgressDialog pDialog;
    TextView navUsername;
    TextView userLogout;
    SessionManagement management;
    /**
     * Snapshot of the session taken in initialize; this class reads the keys "country", "id",
     * "name" and "total_donated" from it.
     */
    HashMap<String, String> hashMap;
    String user_id;
    String currency_symbol;
    TextView textView_donated;
    /**
     * Donated amount parsed from the server reply; it replaces the session value shown in
     * textView_donated.
     */
    String donatedAmtFromServer;
    /**
     * Donated amount stored in the session; it is shown straight away so the field is not blank
     * while the request runs.
     */
    String donatedSessionAmt;
    private NavigationView navigationView;
    private DrawerLayout fullLayout;
    RelativeLayout parentLayout;
    ImageView imageInToolbar;
    ImageView notification;
    String country_name;
    @Override
    public void setContentView(int layoutResID) {
        // The shell is inflated with no parent because it becomes the activity's root view through
        // super.setContentView below.
        parentLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_navigation, null);
        fullLayout = parentLayout.findViewById(R.id.drawer_layout);
        activityContainer = parentLayout.findViewById(R.id.activity_content);
        // attachToRoot is true, so the subclass layout is added as a child of the content
        // container instead of being returned alone.
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(parentLayout);
        // These lookups work only after super.setContentView has attached the shell to the window.
        toolbar = findViewById(R.id.toolbar);
        navigationView =  findViewById(R.id.nav_view);
        imageInToolbar = toolbar.findViewById(R.id.notification);
        setSupportActionBar(toolbar);
        if (!useToolbar()) {
            toolbar.setVisibility(View.GONE);
        }
        appBarLayout = findViewById(R.id.app_bar);
        rl_root = findViewById(R.id.rl_root);
        // Keeps the app bar drawn above the content, which matters when changeToolbarBG(true) lets
        // the content fill the whole parent underneath it.
        appBarLayout.bringToFront();
        setUpNavView();
        // Must run before the header views, management and hashMap are used further down, or those
        // fields are still null.
        initialize();
        // The dialog has to exist before doNotificationArrived calls show on it; it is closed by
        // that request's callbacks or by onDestroy.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        // Objects is available from API 19, so older devices take the branch that calls the action
        // bar directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Guest defaults for the header; the signed-in branch below overrides them.
        userLogout.setVisibility(View.GONE);
        navUsername.setText("Sign In");
        navUsername.setVisibility(View.GONE);

        // Guest tap opens login; for a signed-in user this listener is replaced by the profile
        // listener, since a view keeps only its last click listener.
        navUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NavigationActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });

        userLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog();
            }
        });

        Menu menu = navigationView.getMenu();
        MenuItem billingItem = menu.findItem(R.id.nav_billing);
        MenuItem profileItem = menu.findItem(R.id.nav_profile);
        MenuItem donatedItem = menu.findItem(R.id.nav_donated);
        MenuItem signInItem = menu.findItem(R.id.nav_sign_in);

        // Applies the donated style span to this one item before the loop below adds the font span
        // to every item.
        SpannableString s = new SpannableString(donatedItem.getTitle());
        s.setSpan(new TextAppearanceSpan(this, R.style.menu_item_donated), 0, s.length(), 0);
        donatedItem.setTitle(s);

        Typeface montserratRegular = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            // SpannableString copies any spans already on the title, so the donated item ends up
            // with both its style span and the font span.
            SpannableString spannableString = new SpannableString(mi.getTitle());
            spannableString.setSpan(new CustomTypefaceSpan("", montserratRegular), 0, spannableString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(spannableString);
        }

        navigationView.setNavigationItemSelectedListener(this);

        country_name = hashMap.get("country");

        textView_donated = navigationView.getMenu().findItem(R.id.nav_donated).getActionView().findViewById(R.id.textview_amount_donated);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.new_hamburger);

        navigationView.setNavigationItemSelectedListener(this);
        // Runs for guests and signed-in users alike, since the bell icon does not depend on login
        // state.
        doNotificationArrived();
        // group1 is hidden in both branches; the branches differ in the header, the sign-in,
        // billing and profile items, and the donated amount.
        if (management.isLoggedIn()) {
            navigationView.getMenu().setGroupVisible(R.id.group1, false);
            user_id = hashMap.get("id");
            userLogout.setVisibility(View.VISIBLE);
            navUsername.setVisibility(View.VISIBLE);
            navUsername.setText(hashMap.get("name"));
            donatedSessionAmt = hashMap.get("total_donated");

            navUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(getApplicationContext(), ProfileTabs.class);
                    startActivity(profileIntent);
                }
            });

            if (!management.isCountryIndia()) {
                currency_symbol = "$ ";
            } else {
                currency_symbol = getResources().getString(R.string.rs);
            }

            // Shows the cached session total first; updateTotalDonated overwrites it when the
            // server replies.
            textView_donated.setText(currency_symbol + " " + donatedSessionAmt);

            updateTotalDonated();
            billingItem.setVisible(true);
            profileItem.setVisible(true);
            signInItem.setVisible(false);
        } else {
            // Guests see the sign-in item, and the donated row is blanked by clearing both its
            // title and its amount text.
            signInItem.setVisible(true);
            navUsername.setVisibility(View.GONE);
            textView_donated.setText("");
            donatedItem.setTitle("");
            navigationView.getMenu().setGroupVisible(R.id.group1, false);
        }
    }

    /**
     * Asks the server for this user's donated total and shows it with the current currency_symbol,
     * so it must run after currency_symbol is set. On failure the session value stays on screen.
     */
    private void updateTotalDonated() {
        Log.d(TAG, "updateTotalDonated: user_id " + user_id);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getprice(String.valueOf(user_id));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // The reply is handled on the main looper because it changes a view.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expects a body such as {"total_donated":[{"donated":"50"}]} and
                            // reads only the first array element. A null body, a missing key or an
                            // empty array throws, lands in the catch, and shows a toast while the
                            // older value stays visible.
                            String jsonData = response.body().string();
                            Log.d(TAG, "run: response => "+jsonData);
                            JSONObject object = new JSONObject(jsonData);
                            JSONArray jsonArray = object.getJSONArray("total_donated");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            donatedAmtFromServer = jsonObject.getString("donated");
                            textView_donated.setText(currency_symbol + " " + donatedAmtFromServer);
                        } catch (Exception e) {
                            Log.d(TAG, "run: updateTotalDonated");
                            e.printStackTrace();
                            Config.showToast(NavigationActivity.this, "Something went wrong, please try again later");
                        }
                    }
                });

            }

            @Override
            public void onFailure(Call<ResponseBody> call, final Throwable t) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: updateTotalDonated");
                        t.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Fetches the full notification list and compares its size with the count stored in the
     * session, so the toolbar bell gets the marked icon when new items have arrived. The icon is
     * only ever set to the marked version here, never reset.
     */
    private void doNotificationArrived() {
        pDialog.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getAllNotificaiton();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before parsing so the dialog closes even if the body cannot be
                        // read or parsed.
                        pDialog.dismiss();
                        try {
                            String jsonData = response.body().string();
                            JSONObject responseObject = new JSONObject(jsonData);
                            JSONArray noficationarray = responseObject.getJSONArray("notification");
                            if (noficationarray.length() > 0) {
                                // A missing stored count counts as 0, so any non-empty list marks
                                // the bell. Example: 5 notifications from the server against a
                                // stored "3" gives 5 > 3, so the marked bell is shown; a stored
                                // "5" leaves the icon unchanged. A stored count that is not a
                                // number makes parseInt throw, and the catch skips the update.
                                if (noficationarray.length() > (management.getNotificationCount() == null ? 0 : Integer.parseInt(management.getNotificationCount()))) {
                                    imageInToolbar.setImageResource(R.drawable.new_bell_with_notification);
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "run: doNotificationArrived");
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, final Throwable t) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        t.printStackTrace();
                        pDialog.dismiss();
                    }
                });
            }
        });
    }


    private void initialize() {
        // Loads the session and its details once; setContentView depends on these for every later
        // login check.
        management = MyApplication.getSessionInstance();
        hashMap = management.getSessionDetails();
        notification = findViewById(R.id.notification);
        // The header is the first header view of the drawer; the username and logout views are
        // found inside it, not in the activity layout.
        View headerView = navigationView.getHeaderView(0);
        navUsername = headerView.findViewById(R.id.textView3);
        userLogout = headerView.findViewById(R.id.logout_option);
    }

    /**
     * Opens the notifications list; the View argument is not used.
     */
    public void showNotifications(View view) {
        Intent intent = new Intent(getApplicationContext(), NotificationsActivity.class);
        startActivity(intent);
    }


    protected void setUpNavView() {
        navigationView.setNavigationItemSelectedListener(this);
        // The toggle ties the drawer to the toolbar's navigation button, and syncState makes the
        // icon match whether the drawer is open or closed.
        if (useDrawerToggle()) { // use the hamburger menu
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, fullLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            fullLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        } else if (useToolbar() && getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);

        }
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer closes first, then the tap is routed through onOptionsItemSelected, so drawer
        // items and options-menu items share one switch.
        fullLayout.closeDrawer(GravityCompat.START);
        selectedNavItemId = menuItem.getItemId();
        return onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // The drawer is looked up again before use; the first back press closes an open drawer,
        // and a later one leaves with the push-down animation.
        fullLayout = findViewById(R.id.drawer_layout);
        if (fullLayout.isDrawerOpen(GravityCompat.START)) {
            fullLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.push_down_in,
                    R.anim.push_down_out);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Most handled cases start the target screen, finish this one so the back stack does not
        // keep drawer screens, then apply the push-up animation. The support item is the exception
        // and keeps this screen open. Ids not listed here go to the superclass.
        switch (item.getItemId()) {
            case R.id.nav_home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
                return true;
            // The book-service, sign-in and donated items all open the login screen.
            case R.id.nav_book_service:{
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_sign_in:{
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_profile:{
                intent = new Intent(this, ProfileTabs.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_billing:{
                intent = new Intent(this, BillingHistory.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_schedule: {
                intent = new Intent(this, ScheduleActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_view_schedule: {
                intent = new Intent(this, ViewScheduleActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_video_on_demand:{

                Intent playListsIntent = new Intent(NavigationActivity.this, PlayListsActivity.class);
                startActivity(playListsIntent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_live_tv:{

                intent = new Intent(this, LiveTVActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_contact_us1:{
                intent = new Intent(this, ContactUs.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_about_us:{
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            case R.id.nav_support:
                String url;
                // The donation link stored in the session is used when it is neither null nor
                // empty; otherwise a fixed default address is used.
                if (management.getKeySessionDonationLink() != null && !management.getKeySessionDonationLink().equals("")) {
                    url = management.getKeySessionDonationLink();
                } else {
                    url = "https://donations.example/donate.html";
                }
                Log.d(TAG, "onOptionsItemSelected: url => " + url);
                // Opens the address inside the donation store screen rather than an external
                // browser, and does not finish this activity.
                loadUrl(url);
            return true;
            case R.id.nav_donated:{
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                this.overridePendingTransition(R.anim.push_up_in,
                        R.anim.push_up_out);
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Passes the address to the donation store screen under the extra key "url"; this activity
     * stays in the back stack.
     */
    public void loadUrl(String url) {
        Log.d(TAG, "onOptionsItemSelected: url " + url);
        Intent intent = new Intent(NavigationActivity.this, DonationStoreActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void loadUrlFromBrowser(String url) {
        Log.d(TAG, "onOptionsItemSelected: url => " + url);
        // ACTION_VIEW lets the system choose an app, usually a browser, to open the parsed
        // address.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Asks for confirmation before signing out; the dialog cannot be cancelled, so only Yes or No
     * closes it.
     */
    private void logoutDialog() {

        TextView title = new TextView(NavigationActivity.this);
        title.setText("Are You Sure To Logout?");
        title.setTextColor(ContextCompat.getColor(this, R.color.new_toolbar_color));
        title.setPadding(20, 20, 20, 20);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(title)

                .setCancelable(false)

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // On API 16 and later finishAffinity closes every activity in this task's
                        // affinity, so back cannot return to signed-in screens; older versions can
                        // only finish this one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The session is cleared before the login screen opens, so that screen
                            // sees a signed-out state.
                            management.logoutUser();
                            startActivity(new Intent(NavigationActivity.this, LoginActivity.class));
                            finishAffinity();

                        } else {
                            management.logoutUser();
                            startActivity(new Intent(NavigationActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancelling only closes the dialog; the session is left untouched.
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();


        alert.show();

    }

    @Override
    protected void onDestroy() {
        // Closes the loading dialog if it is still up, so a request that has not answered yet does
        // not leave the dialog attached to a destroyed window.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * With isHome true the bar is transparent and the content fills the parent under the app bar,
     * which stays on top because of bringToFront. With false the toolbar gets its color and the
     * content is placed below app_bar. New layout params are built each time, so earlier rules are
     * not carried over.
     */
    public void changeToolbarBG(boolean isHome) {
        if (isHome) {
            appBarLayout.setBackgroundColor(Color.TRANSPARENT);
            toolbar.setBackground(null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.removeRule(RelativeLayout.BELOW);
            activityContainer.setLayoutParams(layoutParams);
        } else {
            appBarLayout.setBackground(null);
            toolbar.setBackgroundColor(getResources().getColor(R.color.new_toolbar_color));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.app_bar);
            activityContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Root view looked up in setContentView.
     */
    RelativeLayout rl_root;

    /**
     * Subclasses return false to skip the drawer toggle; setUpNavView then only enables the home
     * button.
     */
    protected boolean useDrawerToggle() {
        return true;
    }

    /**
     * Subclasses return false to hide the toolbar; it is still inflated and set as the action bar.
     */
    protected boolean useToolbar() {
        return true;
    }
}
