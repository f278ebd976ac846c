/*
 * Robolectric tests that drive the app's home screen, navigation drawer, notification bell and
 * smaller drawer screens through real activity instances, asserting on views, started intents,
 * toasts, dialogs and the session kept by MyApplication. The static helpers read the bell's
 * drawable resource, read view text, tap drawer entries in id/class pairs and click buttons by
 * label. Each test builds screens with the inherited home() and next() and follows the intent each
 * screen starts. Session state set early in a test, such as sign-in or the seen notification
 * count, shapes what later screens in that test show. useServer and whileServerFails swap in other
 * server behaviour to reach the empty and failure paths.
 */
package com.zennono.onlinetv.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.PlayListsActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.connectivity.NoConnection;
import com.zennono.onlinetv.login.DonationStoreActivity;
import com.zennono.onlinetv.login.LoginActivity;
import com.zennono.onlinetv.navigationDrawer.AboutUsActivity;
import com.zennono.onlinetv.navigationDrawer.BillingHistory;
import com.zennono.onlinetv.navigationDrawer.ContactUs;
import com.zennono.onlinetv.navigationDrawer.LiveTVActivity;
import com.zennono.onlinetv.navigationDrawer.NotificationsActivity;
import com.zennono.onlinetv.navigationDrawer.ProfileTabs;
import com.zennono.onlinetv.navigationDrawer.ScheduleActivity;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.navigationDrawer.ViewScheduleActivity;
import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home, its drawer and bell, and the small drawer screens: notifications, about us, contact us,
 * support, and the no-connection screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Screens {

    /** Signs Priya in with what the server's login.php hands out for her. */
    static void signIn() {
        // Creates a signed-in session with fixed profile values. The first of the two trailing
        // URLs is the one signedInDrawerAndSupport expects the donation web view to load once
        // signed in.
        MyApplication.getSessionInstance().createLoginSession("1", "Priya Raman", "priya@example.com",
                "48467d2cc726e8847fbc51f5b0bdc1d1", "91", "9876543210", "12 Lake View Road", "Mylapore", "Chennai",
                "Tamil Nadu", "India", "600004", "0", "https://secure.tvpay.example/android/donate.php",
                "https://secure.tvpay.example/android/book.php");
    }

    static int bell(Activity screen) {
        // Compares resource ids rather than images: the shadow records which drawable resource the
        // bell's ImageView was built from, so new_bell_with_notification and notification_bell can
        // be told apart with a plain equals.
        return shadowOf(((ImageView) screen.findViewById(R.id.notification)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity screen, int id) {
        // The cast requires id to name a TextView or a subclass; the contact fields read this way
        // are TextInputEditText, which qualifies.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps each drawer entry in turn and checks the screen it starts. */
    static void opens(Activity screen, Object... entries) {
        // Entries alternate menu item id and expected activity class, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1. getNextStartedActivity consumes the queued
        // intent, so each check sees only the intent its own tap started; a tap that starts
        // nothing yields null and fails with a NullPointerException.
        for (int i = 0; i < entries.length; i += 2) {
            drawer(screen, (Integer) entries[i]);
            assertEquals(((Class<?>) entries[i + 1]).getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    static void click(Activity screen, String label) {
        // Finds the MaterialButton with this label anywhere under the decor view, so dialogs and
        // screens need no id for their buttons; idle() runs after each click, before any assertion
        // reads the result.
        find(screen.getWindow().getDecorView(), MaterialButton.class, label).performClick();
        idle();
    }

    /**
     * The launcher opens the drawer shell with a see-through toolbar over the six slides; a slide
     * opens booking with its service chosen, each drawer entry its screen.
     */
    @Test
    public void homeShowsSlidesBellAndDrawer() {
        MainActivity main = home();
        View appBar = main.findViewById(R.id.app_bar);
        // A transparent app bar and a toolbar without a background let the slider show through.
        // getRule returns 0 for an unset rule, so the content is not placed below the app bar and
        // lies underneath it.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) appBar.getBackground()).getColor());
        assertNull(main.findViewById(R.id.toolbar).getBackground());
        assertEquals(0, ((RelativeLayout.LayoutParams) main.findViewById(R.id.activity_content).getLayoutParams())
                .getRule(RelativeLayout.BELOW));
        // On a fresh session the bell is expected lit: the server lists three notifications, and
        // bellComparesTheCountSeen shows the bell lights while fewer than that have been seen.
        assertEquals(R.drawable.new_bell_with_notification, bell(main));

        SliderLayout slider = main.findViewById(R.id.slider);
        // Its cycle runs on a real-time timer, which moves the slides on under a slow run.
        slider.stopAutoCycle();
        // Starting from position 0 fixes the order; moveNextPosition(false) steps without
        // animation, so the six reads visit each slide once.
        slider.setCurrentPosition(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            titles.add(slider.getCurrentSlider().getDescription());
            slider.moveNextPosition(false);
        }
        assertEquals(Arrays.asList("Prayer Intention", "Weekday Service Offering", "Birthday Wishes",
                "Wedding Anniversary Wishes", "Remembrance", "Live Prayer Request"), titles);
        // Position 2 is the third slide, Birthday Wishes; tapping it starts Services with
        // spinnerSelection 3. Because getIntExtra defaults to 0 here, a missing extra would also
        // fail the check.
        slider.setCurrentPosition(2);
        slider.getCurrentSlider().getView().performClick();
        Intent booking = shadowOf(main).getNextStartedActivity();
        assertEquals(Services.class.getName(), booking.getComponent().getClassName());
        assertEquals(3, booking.getIntExtra("spinnerSelection", 0));
        // Home finishes itself when a slide starts booking, so the drawer checks below need a new
        // home.
        assertTrue(main.isFinishing());

        main = home();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Signed out, Sign In is shown while Profile and Billing are both hidden; the || makes
        // either one visible fail the check.
        assertTrue(menu.findItem(R.id.nav_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.nav_profile).isVisible() || menu.findItem(R.id.nav_billing).isVisible());
        // Book Service while signed out leads to LoginActivity, the same screen Sign In opens, and
        // Home reopens MainActivity itself.
        opens(main, R.id.nav_home, MainActivity.class, R.id.nav_book_service, LoginActivity.class,
                R.id.nav_sign_in, LoginActivity.class, R.id.nav_schedule, ScheduleActivity.class,
                R.id.nav_view_schedule, ViewScheduleActivity.class, R.id.nav_video_on_demand, PlayListsActivity.class,
                R.id.nav_live_tv, LiveTVActivity.class, R.id.nav_contact_us1, ContactUs.class,
                R.id.nav_about_us, AboutUsActivity.class, R.id.nav_support, DonationStoreActivity.class);
    }

    /**
     * Signed in, the drawer trades Sign In for Profile and Billing; Support opens the session's
     * donation link in the app's web view, and without one the fixed donation page.
     */
    @Test
    public void signedInDrawerAndSupport() {
        MainActivity main = home();
        drawer(main, R.id.nav_support);
        DonationStoreActivity store = next(main, DonationStoreActivity.class);
        // Unlike a slide, Support leaves home open underneath.
        assertFalse(main.isFinishing());
        // With no session link, the donation web view loads the fixed donation page.
        assertEquals("https://donations.example/donate.html",
                shadowOf((WebView) store.findViewById(R.id.webview_donation)).getLastLoadedUrl());

        signIn();
        // A new home is built after signIn so its drawer is drawn from the signed-in session.
        main = home();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_sign_in).isVisible());
        assertTrue(menu.findItem(R.id.nav_profile).isVisible() && menu.findItem(R.id.nav_billing).isVisible());
        // Even signed in, the nav_donated entry leads to LoginActivity.
        opens(main, R.id.nav_profile, ProfileTabs.class, R.id.nav_billing, BillingHistory.class,
                R.id.nav_donated, LoginActivity.class);
        drawer(main, R.id.nav_support);
        store = next(main, DonationStoreActivity.class);
        assertEquals("https://secure.tvpay.example/android/donate.php",
                shadowOf((WebView) store.findViewById(R.id.webview_donation)).getLastLoadedUrl());
    }

    /**
     * The bell lists each notification's title, message and time and stores how many were seen,
     * so the next screen shows the plain bell.
     */
    @Test
    public void bellOpensNotificationsAndMarksThemSeen() {
        MainActivity main = home();
        main.findViewById(R.id.notification).performClick();
        NotificationsActivity notifications = next(main, NotificationsActivity.class);
        ListView list = notifications.findViewById(R.id.list_notifications);
        // The server holds three notifications; row 1 is the second, and getView with a null
        // convertView inflates a fresh row to read.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Live event", ((TextView) row.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Watch the festival celebration live on Sunday at 10 AM.",
                ((TextView) row.findViewById(R.id.notification_message)).getText().toString());
        assertEquals("2024-05-05 09:00:00", ((TextView) row.findViewById(R.id.notification_time)).getText().toString());
        // Opening the list stores the number shown, as the string "3", which is why the
        // notifications screen's own bell is already the plain one.
        assertEquals("3", MyApplication.getSessionInstance().getNotificationCount());
        assertEquals(R.drawable.notification_bell, bell(notifications));

        notifications.onBackPressed();
        // Back from notifications starts a new MainActivity; with 3 seen against 3 on the server,
        // its bell stays plain.
        main = next(notifications, MainActivity.class);
        assertEquals(R.drawable.notification_bell, bell(main));

        // A server in trouble: an empty list and a message.
        MainActivity home = main;
        home.findViewById(R.id.notification).performClick();
        // While the server returns 500 the list comes up empty instead of failing, and afterwards
        // a toast explains it.
        whileServerFails(500, () -> assertEquals(0, ((ListView) next(home, NotificationsActivity.class)
                .findViewById(R.id.list_notifications)).getAdapter().getCount()));
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
    }

    /** The bell lights only for more notifications than seen; the seen count never goes down. */
    @Test
    public void bellComparesTheCountSeen() {
        // Seen 2 against the server's 3 lights the bell; seen 3 equals 3 and does not.
        MyApplication.getSessionInstance().setNotificationCount("2");
        assertEquals(R.drawable.new_bell_with_notification, bell(home()));
        MyApplication.getSessionInstance().setNotificationCount("3");
        assertEquals(R.drawable.notification_bell, bell(home()));
        // Seen 5 is more than the server's 3, and the bell stays plain, so the bell lights only
        // when the server has more, not merely a different number.
        MyApplication.getSessionInstance().setNotificationCount("5");
        MainActivity main = home();
        assertEquals(R.drawable.notification_bell, bell(main));
        main.findViewById(R.id.notification).performClick();
        next(main, NotificationsActivity.class);
        // Opening the list with 5 seen keeps 5 rather than lowering it to the 3 shown, so the
        // stored count never decreases.
        assertEquals("5", MyApplication.getSessionInstance().getNotificationCount());
    }

    /** With no notifications on the server the screen says so. */
    @Test
    public void noNotifications() throws Exception {
        // The stub data is copied to a temporary directory so the shared files stay untouched;
        // listFiles returns null if stubs/data is absent, which would throw here.
        Path data = Files.createTempDirectory("stubs");
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        JsonObject content = new JsonParser().parse(new String(Files.readAllBytes(data.resolve("content.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // add replaces the existing notifications member with an empty array, leaving the rest of
        // content.json as it was.
        content.add("notifications", new JsonArray());
        Files.write(data.resolve("content.json"), content.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.data", data.toString());
        try {
            // The server is created only after stubs.data points at the copy.
            useServer(new StandInServer(0));
            MainActivity main = home();
            // With no notifications at all, the bell is plain even though none have been seen.
            assertEquals(R.drawable.notification_bell, bell(main));
            main.findViewById(R.id.notification).performClick();
            NotificationsActivity notifications = next(main, NotificationsActivity.class);
            assertEquals(0, ((ListView) notifications.findViewById(R.id.list_notifications)).getAdapter().getCount());
            assertEquals(View.VISIBLE, notifications.findViewById(R.id.no_notifications).getVisibility());
            // An empty list is not left blank: a visible message replaces it.
            assertEquals("No notifications yet", text(notifications, R.id.no_notifications));
        } finally {
            // Clearing the property and installing a new server in finally restores the original
            // data for later tests even when an assertion above fails.
            System.clearProperty("stubs.data");
            useServer(new StandInServer(0));
        }
    }

    /**
     * About us shows the server's text, or starts over on a server in trouble; Share offers the
     * app's store link; Rate opens the store app, or the store's web page when no store app answers.
     */
    @Test
    public void aboutUsSharesAndRates() {
        MainActivity main = home();
        drawer(main, R.id.nav_about_us);
        whileServerFails(500, () -> {
            AboutUsActivity failed = next(main, AboutUsActivity.class);
            // On a server error About us finishes and starts another AboutUsActivity, starting the
            // screen over.
            assertTrue(failed.isFinishing());
            assertEquals(AboutUsActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
        });
        drawer(main, R.id.nav_about_us);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        // Only the opening of the server's text is checked, so longer text does not break the
        // test.
        assertTrue(text(about, R.id.text_about).startsWith("We are a television channel that brings prayer"));

        click(about, "Share");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the store link
        // travels as its EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zennono.onlinetv",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity resolves; this is what makes Rate's fallback reachable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.zennono.onlinetv";
        String store = "market://details?id=com.zennono.onlinetv";
        // Only the web page resolves at first, so Rate's store-app attempt fails and it falls back
        // to the web address.
        answer(web);
        click(about, "Rate Us");
        assertEquals(web, shadowOf(about).getNextStartedActivity().getDataString());
        // Resolve entries accumulate, so the web one stays registered; once the market address
        // also resolves, Rate opens the store app first. Reversing these two steps would never
        // reach the fallback.
        answer(store);
        click(about, "Rate Us");
        assertEquals(store, shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** Lets an app answer VIEW of this address. */
    static void answer(String url) {
        // An ActivityInfo with a package and class name is enough for the package manager to
        // report an activity that handles the intent.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "viewer";
        app.activityInfo.name = "viewer.View";
        // Registers the entry for exactly ACTION_VIEW on this parsed address; any other action or
        // address still resolves to nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
    }

    /**
     * Contact us: empty fields are refused one by one, a signed-in user's details are filled in,
     * and a sent message shows the server's answer and clears the message.
     */
    @Test
    public void contactUsSendsTheMessage() {
        MainActivity main = home();
        drawer(main, R.id.nav_contact_us1);
        ContactUs contact = next(main, ContactUs.class);
        click(contact, "Send");
        // Signed out, every field is empty, and only the name error is checked: fields are
        // validated in order and the first failure stops the send.
        assertEquals("Please Enter Name", ((TextInputEditText) contact.findViewById(R.id.editText_contact_name)).getError());

        signIn();
        main = home();
        drawer(main, R.id.nav_contact_us1);
        contact = next(main, ContactUs.class);
        TextInputEditText email = contact.findViewById(R.id.editText_contact_email);
        TextInputEditText message = contact.findViewById(R.id.editText_contact_message);
        // Signed in, name, mobile and email are filled from the session created by signIn.
        assertEquals("Priya Raman", text(contact, R.id.editText_contact_name));
        assertEquals("9876543210", text(contact, R.id.editText_contact_mobile));
        assertEquals("priya@example.com", email.getText().toString());
        // An address with no dot after the @ is refused as invalid.
        email.setText("priya@example");
        click(contact, "Send");
        assertEquals("Please Enter Valid Email id", email.getError());
        email.setText("priya@example.com");
        click(contact, "Send");
        assertEquals("Please Enter Message", message.getError());
        message.setText("Please repeat the evening talk.");
        click(contact, "Send");
        // settle() runs before the toast and the cleared message are checked.
        settle();
        // The reply addresses the sender by the session's name, and only the message field is
        // cleared afterwards.
        assertEquals("Thank you Priya Raman, we have received your message.", ShadowToast.getTextOfLatestToast());
        assertEquals("", message.getText().toString());
    }

    /**
     * Offline, a screen opens NoConnection; Retry stays there until a connection is back and then
     * opens home, as does the connectivity broadcast; Back asks before leaving.
     */
    @Test
    public void noConnectionWaitsForTheNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored; null from setActiveNetworkInfo stands
        // for being offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = home();
        // With no active network, opening home starts NoConnection instead of staying on home.
        NoConnection offline = next(main, NoConnection.class);
        offline.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are You Sure To?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Back raises a confirm dialog, and its positive button finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(offline.isFinishing());

        offline = Robolectric.buildActivity(NoConnection.class).setup().get();
        click(offline, "Retry");
        // Retry while still offline starts nothing, so the user stays on this screen.
        assertNull(shadowOf(offline).getNextStartedActivity());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(offline, "Retry");
        // Once the network is back, Retry starts MainActivity and finishes NoConnection.
        assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // This screen is built while offline, so it does not go straight home before the broadcast
        // is sent.
        offline = Robolectric.buildActivity(NoConnection.class).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network alone does not move the screen on; the CONNECTIVITY_ACTION
        // broadcast, delivered by idle(), is what starts MainActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }
}
