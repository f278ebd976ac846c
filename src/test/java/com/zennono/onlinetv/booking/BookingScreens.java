package com.zennono.onlinetv.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.ServerTest;
import com.zennono.onlinetv.fragments.ServiceDetails;
import com.zennono.onlinetv.navigationDrawer.BillingHistory;
import com.zennono.onlinetv.navigationDrawer.Services;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the booking tests: following the screens as the app starts them, and doing by
 * hand what a user does on a card.
 */
abstract class BookingScreens extends ServerTest {

    /** The next activity the app started of that type, built as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " was started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return open(type, intent);
    }

    static <T extends Activity> T start(Class<T> type) {
        return open(type, null);
    }

    static void drawer(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps slide n of the activity's slider. */
    static void slide(Activity a, int n) {
        SliderLayout slider = a.findViewById(R.id.slider);
        slider.setCurrentPosition(n, false);
        slider.getCurrentSlider().getView().performClick();
    }

    static ServiceDetails card(Services s, int n) {
        return (ServiceDetails) s.getSupportFragmentManager().findFragmentByTag("numericField" + n);
    }

    static void choose(ServiceDetails card, int service) {
        card.spinner_services.setSelection(service);
        settle();
    }

    static void tap(ServiceDetails card, int id) {
        card.getView().findViewById(id).performClick();
        settle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens a card's date picker (tag as ServiceDetails shows it) and returns it. */
    static DatePickerDialog picker(ServiceDetails card, TextView field, String tag) {
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) card.getParentFragmentManager().findFragmentByTag(tag);
    }

    /** Picks the day and taps OK. */
    static void pick(DatePickerDialog dpd, Calendar day) {
        dpd.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dpd.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }

    /** Taps the card's photo, picks the dialog's item (0 gallery, 1 camera) and returns its result. */
    static void photo(Services s, ServiceDetails card, int item, String action, Intent result) {
        card.getView().findViewById(R.id.display_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Intent asked = shadowOf(s).getNextStartedActivity();
        assertEquals(action, asked.getAction());
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pay Now, then the text of the Snackbar it shows. */
    static String payNow(Services s) {
        return snackbarAfter(s, () -> s.findViewById(R.id.button_payment).performClick());
    }

    /**
     * The text of the Snackbar the step shows. The Snackbar before it is let run out first: one
     * queued behind another is held only weakly and can be lost to the garbage collector.
     */
    static String snackbarAfter(Services s, Runnable step) {
        TextView[] found = new TextView[1];
        for (int i = 0; i < 50 && snackbar(s, found) != null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        step.run();
        settle();
        return snackbar(s, found) == null ? null : found[0].getText().toString();
    }

    private static TextView snackbar(Services s, TextView[] found) {
        found[0] = null;
        find(s.getWindow().getDecorView(), found);
        return found[0];
    }

    private static void find(View v, TextView[] found) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) {
            found[0] = (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /** The ordered_services Services sent to payment.php. */
    static JsonArray orderedServices(Services s) throws Exception {
        Field f = Services.class.getDeclaredField("arrayList");
        f.setAccessible(true);
        return new JsonParser().parse((String) f.get(s)).getAsJsonArray();
    }

    static int imageOf(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits the 2.5 s until StatusActivity opens the home screen. */
    static MainActivity home() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drops what was started before
        }
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(MainActivity.class);
    }

    /** Opens billing history from the drawer and returns its last row. */
    static TableRow lastBill(Activity from) {
        drawer(from, R.id.nav_billing);
        TableLayout table = next(BillingHistory.class).findViewById(R.id.table_payment);
        return (TableRow) table.getChildAt(table.getChildCount() - 1);
    }

    static String[] cells(TableRow row) {
        String[] cells = new String[row.getChildCount()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = ((TextView) row.getChildAt(i)).getText().toString().trim();
        }
        return cells;
    }
}
