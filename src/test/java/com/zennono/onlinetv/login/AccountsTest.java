/*
 * Drives the account screens as a user would against a newly seeded StandInServer for each test,
 * and checks both the screens' messages and what ends up in the app's session. Each test opens a
 * screen with open, fills fields with type and choose, taps with click, clickText or clickView,
 * and follows the screen that tap started with next. clickView runs settle after every tap, so
 * assertions read the screen after the reply has been handled. Error paths run inside failing,
 * which wraps whileServerFails with status 500 and reports whether a given toast appeared.
 */
package com.zennono.onlinetv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.hbb20.CountryCodePicker;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.ServerTest;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.navigationDrawer.ProfileTabs;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.sessionManagement.SessionManagement;
import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The account jobs, run from the app's screens against the stand-in server: sign-in,
 * registration with OTP, forgotten password, profile and sign-out, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServerTest {

    /** Passwords and accounts change in these tests, so each starts from the seeded accounts. */
    @Before
    public void freshServer() throws Exception {
        useServer(new StandInServer(0));
    }

    /**
     * Sign-in from the drawer: empty fields are flagged one at a time, a wrong password only
     * toasts and leaves no session, and the right one stores id, name, country code and the
     * password's MD5 before the signed-in drawer of Services shows.
     */
    @Test
    public void signInFromDrawerStoresSessionAndShowsSignedInDrawer() {
        MainActivity main = open(MainActivity.class, null);
        assertTrue(drawer(main).findItem(R.id.nav_sign_in).isVisible());
        // performIdentifierAction returns true only when the entry was handled; signed out, the
        // book-service entry leads to the sign-in screen, which next then expects.
        assertTrue(drawer(main).performIdentifierAction(R.id.nav_book_service, 0));
        LoginActivity login = next(main, LoginActivity.class);

        // With both fields empty only the email error is set, so the email is checked before the
        // password.
        click(login, R.id.button_login);
        assertEquals("Enter Email", error(login, R.id.editText_email));
        type(login, R.id.editText_email, "john@example.com");
        click(login, R.id.button_login);
        assertEquals("Enter Password", error(login, R.id.editText_password));
        type(login, R.id.editText_password, "wrong-pass");
        click(login, R.id.button_login);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        // A refused sign-in must not leave a session behind.
        assertFalse(session().isLoggedIn());

        type(login, R.id.editText_password, "john1234");
        click(login, R.id.button_login);
        assertEquals("Login Successfully.", ShadowToast.getTextOfLatestToast());
        Map<String, String> user = session().getSessionDetails();
        assertEquals("2", user.get("id"));
        assertEquals("John Miller", user.get("name"));
        assertEquals("1", user.get("country_code"));
        // The session holds the MD5 of the password, computed here with the same helper the
        // profile password change uses; the later old-password check compares against this hash.
        assertEquals(ProfilePasswordChange.md5("john1234"), user.get("password"));

        // A successful sign-in moves on to Services, not back to the home screen.
        Services services = next(login, Services.class);
        NavigationView nav = services.findViewById(R.id.nav_view);
        assertEquals("John Miller", ((TextView) nav.getHeaderView(0).findViewById(R.id.textView3)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_profile).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_billing).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_sign_in).isVisible());
        // The donated amount sits in the action view of its drawer entry, not in the menu title.
        TextView donated = nav.getMenu().findItem(R.id.nav_donated).getActionView().findViewById(R.id.textview_amount_donated);
        // The amount price.php answers; a failed answer would have toasted over the sign-in's.
        assertEquals("$  0", donated.getText().toString());
        assertEquals("Login Successfully.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registration through the mail OTP: the state spinner holds only its first entry until a
     * country is chosen, and the OTP screen receives the form's values as extras, refuses a wrong
     * code without moving on and accepts the code it was given.
     */
    @Test
    public void registerWithOtpThenSignIn() {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.button_signup);
        Registration reg = next(login, Registration.class);
        Spinner country = reg.findViewById(R.id.spinner_country);
        Spinner state = reg.findViewById(R.id.spinner_state);
        assertEquals(5, country.getCount());
        assertEquals(1, state.getCount());
        fillRegistration(reg, "Anita Kumar", "anita@mail.example-tv.com");
        // As a user does: the phone code in its picker, then the country below it.
        ((CountryCodePicker) reg.findViewById(R.id.spinner_country_code)).setCountryForPhoneCode(1);
        // Choosing country entry 2 fills the state spinner with 5 entries; state entry 3 is what
        // arrives below as the state extra.
        choose(reg, R.id.spinner_country, 2);
        assertEquals(5, state.getCount());
        assertEquals("California", state.getItemAtPosition(1));
        choose(reg, R.id.spinner_state, 3);
        click(reg, R.id.buttonRegister);

        MailOTPVerification mail = next(reg, MailOTPVerification.class);
        Intent extras = mail.getIntent();
        assertEquals("anita@mail.example-tv.com", extras.getStringExtra("EMAIL"));
        assertEquals("United States", extras.getStringExtra("country"));
        assertEquals("New York", extras.getStringExtra("state"));
        assertEquals("1", extras.getStringExtra("country_code"));
        String otp = extras.getStringExtra("otp");
        // Builds a code that can never match: 1000, or 1001 when the real code is itself 1000.
        type(mail, R.id.editText_otp, otp.equals("1000") ? "1001" : "1000");
        clickText(mail, "Submit");
        assertEquals("Please Enter Correct OTP", error(mail, R.id.editText_otp));
        // A refused OTP starts no screen.
        assertNull(shadowOf(mail).getNextStartedActivity());

        type(mail, R.id.editText_otp, otp);
        clickText(mail, "Submit");
        assertEquals("Registered Successfully.", ShadowToast.getTextOfLatestToast());
        login = next(mail, LoginActivity.class);
        // The password fillRegistration always types is the one that signs the new account in.
        signIn(login, "anita@mail.example-tv.com", "anita123");
        next(login, Services.class);
        assertEquals("Anita Kumar", session().getSessionDetails().get("name"));
        assertEquals("United States", session().getSessionDetails().get("country"));
    }

    /**
     * Each field rule is met in form order, one bad value at a time while the others are valid,
     * and each must block registration; the country and state rules complain in a snackbar instead
     * of a field error.
     */
    @Test
    public void registrationValidationMessages() {
        Registration reg = open(Registration.class, null);
        fillRegistration(reg, "Anita", "anita@example.com");
        assertRegisterError(reg, R.id.editText_name, "Name should be atleast 6 Characters");
        type(reg, R.id.editText_name, "Anita Kumar");
        type(reg, R.id.editText_email_registration, "anita@example");
        assertRegisterError(reg, R.id.editText_email_registration, "Please Enter Valid Email id");
        type(reg, R.id.editText_email_registration, "anita@example.com");
        type(reg, R.id.editText_password, "abc");
        assertRegisterError(reg, R.id.editText_password, "Password must be atleast 6 characters");
        type(reg, R.id.editText_password, "anita123");
        type(reg, R.id.editText_mobile, "12345");
        assertRegisterError(reg, R.id.editText_mobile, "Mobile Number must be atleast 6 Number");
        type(reg, R.id.editText_mobile, "2125550199");
        type(reg, R.id.editText_address1, "Flat");
        assertRegisterError(reg, R.id.editText_address1, "Address must be atleast 6 characters!");
        type(reg, R.id.editText_address1, "77 Hudson Street");
        click(reg, R.id.buttonRegister);
        // Country and state are spinners, not text fields, so their messages come as snackbars
        // read from the view tree.
        assertEquals("Please Select Country", snackbar(reg));
        choose(reg, R.id.spinner_country, 2);
        click(reg, R.id.buttonRegister);
        assertEquals("Please Select State", snackbar(reg));
        choose(reg, R.id.spinner_state, 3);
        type(reg, R.id.editText_city, "NY");
        assertRegisterError(reg, R.id.editText_city, "City must be atleast 3 characters!");
        type(reg, R.id.editText_city, "New York");
        type(reg, R.id.editText_zipcode, "1");
        assertRegisterError(reg, R.id.editText_zipcode, "Zipcode must be atleast 2 characters!");
        // A registered e-mail passes the form and gets the server's refusal.
        type(reg, R.id.editText_zipcode, "10013");
        type(reg, R.id.editText_email_registration, "john@example.com");
        click(reg, R.id.buttonRegister);
        // This refusal comes from the server's reply, not from the form checks.
        assertEquals("Email already registered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    /**
     * Forgotten password: an unknown address is refused by the server; a known one is stored, an
     * OTP is handed to the verify screen, and after the right code the new password replaces the
     * old one.
     */
    @Test
    public void forgottenPasswordResetsWithOtp() {
        LoginActivity login = open(LoginActivity.class, null);
        clickView(login.findViewById(R.id.forgot_password));
        ForgotPassword forgot = next(login, ForgotPassword.class);
        type(forgot, R.id.editText_email_forgot, "nobody@example.com");
        click(forgot, R.id.button_submit_forgot);
        assertEquals("Email not registered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forgot).getNextStartedActivity());

        type(forgot, R.id.editText_email_forgot, "john@example.com");
        click(forgot, R.id.button_submit_forgot);
        // The address is kept in a static store of SessionManagement that is separate from the
        // signed-in session details.
        assertEquals("john@example.com", SessionManagement.getMail_temp_resetpassword().get("email_temp"));
        LoginOTPVerification verify = next(forgot, LoginOTPVerification.class);
        assertEquals("john@example.com", verify.getIntent().getStringExtra("email"));
        String otp = verify.getIntent().getStringExtra("otp");
        // Same never-matching code as in registration: 1000, or 1001 when the real code is 1000.
        type(verify, R.id.editText_otp_login, otp.equals("1000") ? "1001" : "1000");
        click(verify, R.id.button_submit);
        assertEquals("Please Enter Correct OTP", error(verify, R.id.editText_otp_login));
        assertNull(shadowOf(verify).getNextStartedActivity());
        type(verify, R.id.editText_otp_login, otp);
        click(verify, R.id.button_submit);

        LoginPasswordChange change = next(verify, LoginPasswordChange.class);
        type(change, R.id.editText_password1_reset, "fresh-pass");
        type(change, R.id.editText_password2_reset, "fresh-pass");
        click(change, R.id.button_reset_password);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        login = next(change, LoginActivity.class);
        signIn(login, "john@example.com", "john1234");
        // After the reset the old password is refused.
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        signIn(login, "john@example.com", "fresh-pass");
        next(login, Services.class);
        // The reset kept the same account: its id is still 2.
        assertEquals("2", session().getUserid());
    }

    /**
     * The xhdpi qualifier sets the screen density to 2, on which the text size check of the login
     * history rests.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void profileUpdateHistoryAndPasswordChange() {
        LoginActivity login = open(LoginActivity.class, null);
        signIn(login, "priya@example.com", "priya123");
        // The ip the sign-in screen sent with this first sign-in, kept to be compared with the
        // older history row after a second sign-in.
        String ip = login.ip;
        Services services = next(login, Services.class);
        NavigationView nav = services.findViewById(R.id.nav_view);
        // Tapping the name in the drawer header starts ProfileTabs, checked here by class name
        // only; the profile entry then starts it again and that start is the one next follows.
        clickView(nav.getHeaderView(0).findViewById(R.id.textView3));
        assertEquals(ProfileTabs.class.getName(), shadowOf(services).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_profile, 0));
        ProfileTabs tabs = next(services, ProfileTabs.class);

        // Update profile: prefilled from the session, saved, the answer kept in the session.
        assertEquals("Priya Raman", text(tabs, R.id.editText_update_name));
        assertEquals("priya@example.com", text(tabs, R.id.textview_update_email));
        assertEquals("91", ((CountryCodePicker) tabs.findViewById(R.id.spinner_update_country_code)).getSelectedCountryCode());
        assertEquals("Chennai", text(tabs, R.id.editText_update_city));
        assertEquals("India", ((Spinner) tabs.findViewById(R.id.spinner_update_country)).getSelectedItem().toString());
        assertEquals("Tamil Nadu", ((Spinner) tabs.findViewById(R.id.spinner_update_state)).getSelectedItem().toString());
        type(tabs, R.id.editText_update_address1, "3 Temple Street");
        type(tabs, R.id.editText_update_city, "Madurai");
        click(tabs, R.id.button_save);
        assertEquals("Profile Updated Successfully", ShadowToast.getTextOfLatestToast());
        Map<String, String> user = session().getSessionDetails();
        assertEquals("3 Temple Street", user.get("address1"));
        assertEquals("Madurai", user.get("city"));
        // Only address and city were edited, so the state comes back unchanged in the saved
        // answer.
        assertEquals("Tamil Nadu", user.get("state"));
        // Saving restarts the profile screen; the new one reads the session and so shows the saved
        // city.
        tabs = next(tabs, ProfileTabs.class);
        assertEquals("Madurai", text(tabs, R.id.editText_update_city));

        // Change password: reached from the profile screen, signs the user out.
        click(tabs, R.id.button_profile_change_password);
        ProfilePasswordChange change = next(tabs, ProfilePasswordChange.class);
        type(change, R.id.editText_current_password, "priya123");
        type(change, R.id.editText_new_password, "priya-new");
        type(change, R.id.editText_conform_new_password, "priya-new");
        click(change, R.id.button_change_password);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // A successful password change signs the user out at once.
        assertFalse(session().isLoggedIn());
        login = next(change, LoginActivity.class);
        signIn(login, "priya@example.com", "priya-new");
        services = next(login, Services.class);

        // Login history: one row per sign-in, newest first, with the ip the app sent.
        ((NavigationView) services.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        tabs = next(services, ProfileTabs.class);
        ((TabLayout) tabs.findViewById(R.id.profile_tabs)).getTabAt(1).select();
        // Selecting the second tab fetches the login history; settle lets the reply fill the
        // table.
        settle();
        TableLayout table = tabs.findViewById(R.id.table_login);
        // One header row plus one row per sign-in, and this user signed in twice here.
        assertEquals(1 + 2, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(1);
        // Row 1 is the newest sign-in and carries the number 1.
        assertEquals("1", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Priya Raman", ((TextView) row.getChildAt(1)).getText().toString());
        // 12sp at density 2, scaled once.
        assertEquals(24f, ((TextView) row.getChildAt(1)).getTextSize(), 0.01f);
        // The newest row holds the ip of the second sign-in, the row after it the ip kept from the
        // first.
        assertEquals(login.ip, ((TextView) row.getChildAt(3)).getText().toString());
        assertEquals(ip, ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(3)).getText().toString());
    }

    /**
     * Profile form rules in field order, each bad value blocking the save with a field error or a
     * toast; then the password change checks, none of which may sign the user out or start a
     * screen.
     */
    @Test
    public void profileRulesAndOldPasswordCheck() {
        LoginActivity login = open(LoginActivity.class, null);
        signIn(login, "john@example.com", "john1234");
        // Takes the Services start off the queue of started screens, so the later checks that
        // nothing was started see only the starts of the steps below.
        shadowOf(login).getNextStartedActivity();
        ProfileTabs tabs = open(ProfileTabs.class, null);
        type(tabs, R.id.editText_update_name, "John");
        click(tabs, R.id.button_save);
        assertEquals("Name cannot be less than 6 characters!", error(tabs, R.id.editText_update_name));
        type(tabs, R.id.editText_update_name, "John Miller");
        type(tabs, R.id.editText_update_mobile, "555");
        click(tabs, R.id.button_save);
        assertEquals("Mobile Number must be atleast 6 Number", error(tabs, R.id.editText_update_mobile));
        type(tabs, R.id.editText_update_mobile, "2125550143");
        type(tabs, R.id.editText_update_address1, "Park");
        click(tabs, R.id.button_save);
        assertEquals("Address must be atleast 6 characters!", error(tabs, R.id.editText_update_address1));
        type(tabs, R.id.editText_update_address1, "450 Park Avenue");
        // With the country still valid, clearing the state gives the state toast; clearing the
        // country too then gives the country toast, so the country is checked before the state.
        // Both toasts begin with a space, matched exactly.
        choose(tabs, R.id.spinner_update_state, 0);
        click(tabs, R.id.button_save);
        assertEquals(" Please Select State", ShadowToast.getTextOfLatestToast());
        choose(tabs, R.id.spinner_update_country, 0);
        click(tabs, R.id.button_save);
        assertEquals(" Please Select Country Name", ShadowToast.getTextOfLatestToast());
        // Country first, then state, since the state list follows the chosen country.
        choose(tabs, R.id.spinner_update_country, 2);
        choose(tabs, R.id.spinner_update_state, 4);
        type(tabs, R.id.editText_update_city, "NY");
        click(tabs, R.id.button_save);
        assertEquals("City must be atleast 3 characters!", error(tabs, R.id.editText_update_city));
        type(tabs, R.id.editText_update_city, "New York");
        type(tabs, R.id.editText_update_zipcode, "1");
        click(tabs, R.id.button_save);
        assertEquals("Zipcode must be atleast 2 characters!", error(tabs, R.id.editText_update_zipcode));
        // None of the refused saves started a screen.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // The old password is checked by its MD5 against the session before anything is sent.
        ProfilePasswordChange change = open(ProfilePasswordChange.class, null);
        // Each row is old password, new password, confirmation and the expected snackbar, in the
        // order the checks run: empty field, length 6 to 15, equal lengths, equal characters, then
        // the old password. For example new-pass against new-pass1 differ in length, 8 against 9,
        // while new-pasS has the same 8 characters and differs only in case.
        String[][] cases = {
                {"", "new-pass", "new-pass", "Please fill all fields"},
                {"john1234", "short", "short", "Password should be atleast 6 characters and maximum 15 characters"},
                {"john1234", "new-pass", "new-pass1", "Password length mismatch"},
                {"john1234", "new-pass", "new-pasS", "New Password Characters Mismatch"},
                {"john12345", "new-pass", "new-pass", "Incorrect Old Password"},
        };
        for (String[] c : cases) {
            type(change, R.id.editText_current_password, c[0]);
            type(change, R.id.editText_new_password, c[1]);
            type(change, R.id.editText_conform_new_password, c[2]);
            click(change, R.id.button_change_password);
            assertEquals(c[3], snackbar(change));
        }
        // No refused change signed the user out.
        assertTrue(session().isLoggedIn());
        assertNull(shadowOf(change).getNextStartedActivity());
    }

    /**
     * Sign-out asks first: cancelling keeps the session and the screen; confirming clears the
     * session, finishes Services and starts the sign-in screen twice, once from the screen and
     * once from the session with FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Test
    public void signOutAsksFirst() {
        LoginActivity login = open(LoginActivity.class, null);
        signIn(login, "john@example.com", "john1234");
        Services services = next(login, Services.class);
        // The logout option sits in the drawer header and is visible once signed in.
        View logout = ((NavigationView) services.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.logout_option);
        assertEquals(View.VISIBLE, logout.getVisibility());

        clickView(logout);
        // The negative button cancels; the latest dialog is taken to be the confirmation the tap
        // just opened.
        logoutDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(session().isLoggedIn());
        assertFalse(services.isFinishing());
        assertNull(shadowOf(services).getNextStartedActivity());

        clickView(logout);
        logoutDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(session().isLoggedIn());
        // After sign-out the user id reads as null, not as an empty string.
        assertNull(session().getUserid());
        assertTrue(services.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(services).getNextStartedActivity().getComponent().getClassName());
        // The session's own start of the sign-in screen, which clears the screens above it.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // Masking tests just this flag, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Each server call of these screens, under status 500, shows the failure toast and moves on to
     * no other screen.
     */
    @Test
    public void errorStatusesOnSignInRegistrationAndResetShowTheFailure() {
        // Opening Registration already calls the server, so the open alone shows the failure.
        assertTrue(failing(() -> open(Registration.class, null), SERVER_PROBLEM));

        Registration reg = open(Registration.class, null);
        fillRegistration(reg, "Anita Kumar", "anita@example.com");
        choose(reg, R.id.spinner_country, 2);
        choose(reg, R.id.spinner_state, 3);
        assertTrue(failing(() -> click(reg, R.id.buttonRegister), SERVER_PROBLEM));
        assertNull(shadowOf(reg).getNextStartedActivity());

        // The OTP screen is opened directly with a known code, so its submit reaches the server
        // without a registration first.
        Intent otp = new Intent().putExtra("EMAIL", "anita@example.com").putExtra("otp", "4321");
        MailOTPVerification mail = open(MailOTPVerification.class, otp);
        type(mail, R.id.editText_otp, "4321");
        // This screen has its own failure message, and its progress dialog must be closed
        // afterwards.
        assertTrue(failing(() -> clickText(mail, "Submit"), "Something went wrong, please try again"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LoginActivity login = open(LoginActivity.class, null);
        // A failed sign-in must store no session either.
        assertTrue(failing(() -> signIn(login, "john@example.com", "john1234"), SERVER_PROBLEM));
        assertFalse(session().isLoggedIn());

        LoginPasswordChange change = open(LoginPasswordChange.class, null);
        type(change, R.id.editText_password1_reset, "fresh-pass");
        type(change, R.id.editText_password2_reset, "fresh-pass");
        assertTrue(failing(() -> click(change, R.id.button_reset_password), SERVER_PROBLEM));
        assertNull(shadowOf(change).getNextStartedActivity());
    }

    /**
     * Profile failures on open, on the history tab and on save, then a save whose reply arrives
     * only after the screen was recreated.
     */
    @Test
    public void profileErrorStatusesAndLeavingBeforeTheReply() {
        LoginActivity login = open(LoginActivity.class, null);
        signIn(login, "john@example.com", "john1234");
        // Opening the profile already calls the server, so the open alone shows the failure.
        assertTrue(failing(() -> open(ProfileTabs.class, null), SERVER_PROBLEM));

        ProfileTabs tabs = open(ProfileTabs.class, null);
        assertTrue(failing(() -> {
            ((TabLayout) tabs.findViewById(R.id.profile_tabs)).getTabAt(1).select();
            settle();
        }, SERVER_PROBLEM));

        ProfileTabs again = open(ProfileTabs.class, null);
        assertTrue(failing(() -> click(again, R.id.button_save), SERVER_PROBLEM));
        // Even a failed save restarts the profile screen; next takes that start off the queue and
        // checks it.
        next(again, ProfileTabs.class);

        // Turned while the save is on its way: the reply finds the form gone and is let be.
        ActivityController<ProfileTabs> turned = Robolectric.buildActivity(ProfileTabs.class).setup();
        // Lets the requests made on opening finish before the save is tapped.
        settle();
        // Clears the starts from opening, so the final null check concerns only the save's reply.
        shadowOf(turned.get()).clearNextStartedActivities();
        // Tapped without settle, so the save's reply is still pending when the screen is
        // recreated.
        assertTrue(turned.get().findViewById(R.id.button_save).performClick());
        OkHttpClient client = (OkHttpClient) ApiClient.getClient().callFactory();
        // Waits until OkHttp has finished the call; the app's handling of the reply runs on the
        // main looper, which does not run it until the test idles the looper.
        while (client.dispatcher().runningCallsCount() > 0) {
            Thread.yield();
        }
        ProfileTabs old = turned.get();
        // Recreating destroys the old instance; settle then delivers the reply, which must start
        // no screen from the old one.
        turned.recreate();
        settle();
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    // ---- helpers: the screens as a user drives them ----

    private static final String SERVER_PROBLEM = "Server Problem, please try again later";

    /** Runs the steps against a server in trouble; true if they showed the toast. */
    private static boolean failing(Runnable steps, String toast) {
        // Clears earlier toasts, so showedToast sees only those shown during these steps.
        ShadowToast.reset();
        // Status 500 for every request made while the steps run.
        whileServerFails(500, steps);
        return ShadowToast.showedToast(toast);
    }

    private static SessionManagement session() {
        return MyApplication.getSessionInstance();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_password, password);
        click(login, R.id.button_login);
    }

    private static void fillRegistration(Registration reg, String name, String email) {
        type(reg, R.id.editText_name, name);
        type(reg, R.id.editText_email_registration, email);
        type(reg, R.id.editText_password, "anita123");
        type(reg, R.id.editText_mobile, "2125550199");
        type(reg, R.id.editText_address1, "77 Hudson Street");
        type(reg, R.id.editText_address2, "Tribeca");
        type(reg, R.id.editText_city, "New York");
        type(reg, R.id.editText_zipcode, "10013");
    }

    private static void assertRegisterError(Registration reg, int field, String message) {
        click(reg, R.id.buttonRegister);
        assertEquals(message, error(reg, field));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    /** Taps into the field (Robolectric tracks an activity's focus itself) and types the text. */
    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
        // Clears any earlier error, so error reports only what the next tap sets.
        field.setError(null);
        field.setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        CharSequence error = ((EditText) a.findViewById(id)).getError();
        // Null when the field carries no error; callers compare that null as it is.
        return error == null ? null : error.toString();
    }

    private static void click(Activity a, int id) {
        clickView(a.findViewById(id));
    }

    private static void clickView(View v) {
        // performClick returns false when the view has no click listener, which fails the test
        // instead of passing silently.
        assertTrue(v.performClick());
        settle();
    }

    private static void clickText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches views whose text contains the string, ignoring case; the first
        // match is tapped, and no match fails with an index error.
        clickView(found.get(0));
    }

    /** Chooses an entry of a spinner; the selection is reported on the next layout. */
    private static void choose(Activity a, int id, int position) {
        Spinner spinner = a.findViewById(id);
        spinner.setSelection(position);
        settle();
        // Fails if the spinner did not take the position, for instance one past its last entry.
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    private static Menu drawer(Activity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    private static AlertDialog logoutDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, which is true of the confirmation the last tap
        // opened.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** The text of the newest Snackbar in the screen. */
    private static String snackbar(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        // Snackbar text views are found by the Material library's id; several can be in the tree
        // at once.
        collect(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        assertNotEquals(0, found.size());
        // The last one found in depth-first order is taken as the newest.
        String text = ((TextView) found.get(found.size() - 1)).getText().toString();
        // Let it run out: one queued behind another is held only weakly and can be lost to GC.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return text;
    }

    private static void collect(View v, int id, ArrayList<View> found) {
        // Walks every view depth first and adds every match, without stopping at the first.
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }
}
