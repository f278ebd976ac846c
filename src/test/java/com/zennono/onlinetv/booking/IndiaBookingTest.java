/*
 * Follows users with Indian addresses through booking services and paying by CCAvenue against the
 * class's server. One test signs in from the drawer and checks how cards are added, removed and
 * capped, and how the rupee totals and 18% tax follow them. Another fills a card step by step to
 * walk Pay Now's checks in order, then sends the order. It plays the WebView's part of the gateway
 * by hand and follows the declined payment to the status screen and billing history. A third
 * checks how dollar totals are rounded and what a refused encryption key gives.
 */
package com.zennono.onlinetv.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.User.ForeignUser;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.fragments.ServiceDetails;
import com.zennono.onlinetv.login.LoginActivity;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.paymentCcavenue.StatusActivity;
import com.zennono.onlinetv.paymentCcavenue.Utility.RSAUtility;
import com.zennono.onlinetv.paymentCcavenue.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Booking and paying as a signed-in user in India: rupee prices with 18% GST, CCAvenue.
 */
@RunWith(RobolectricTestRunner.class)
public class IndiaBookingTest extends BookingScreens {

    /** Book Service from the drawer, signing in on the way; the cards, their limits and totals. */
    @Test
    public void bookServiceFillsCardsAndTotals() {
        // Book Service with nobody signed in starts LoginActivity first; after login the app goes
        // on to Services.
        drawer(start(MainActivity.class), R.id.nav_book_service);
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editText_email)).setText("priya@example.com");
        ((EditText) login.findViewById(R.id.editText_password)).setText("priya123");
        login.findViewById(R.id.button_login).performClick();
        // Lets the login request finish and its callback start Services.
        settle();
        Services s = next(Services.class);
        ServiceDetails first = card(s, 1);
        // The spinner lists the server's services after the Select Service placeholder at position
        // 0, so position n is the nth service.
        assertEquals(Arrays.asList("Select Service", "Prayer Intention", "Weekday Service Offering", "Birthday Wishes",
                "Wedding Anniversary Wishes", "Remembrance", "Live Prayer Request"), s.getServiceNames());
        assertEquals(7, first.spinner_services.getCount());
        // With no service chosen yet, the total is 0.0.
        assertEquals("₹  0.0", Services.textView_total_amount_view.getText().toString());

        // Position 3 is Birthday Wishes at 750; it shows a telecast time, a photo card and an
        // exact-date field labelled Birthday.
        choose(first, 3);
        View v = first.getView();
        assertEquals("750", first.textView_amount.getText().toString());
        assertEquals("Telecast timing: 12:30 PM – 01:00 PM", text(v, R.id.tv_telecast_timing));
        assertEquals(View.VISIBLE, v.findViewById(R.id.cardImage).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.exactDate).getVisibility());
        assertEquals("Birthday", text(v, R.id.textview_exact_day));
        assertEquals("Dedicated by | Wishes", first.editText_intention.getHint().toString());
        // Tax is 18% of the amount: 750 × 0.18 = 135, total 885.
        assertTotals("750.0", "135.0", "885.0");

        // Adding a card hides the add button on the card it was tapped on.
        tap(first, R.id.imageview_add);
        assertEquals("Service Added!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v.findViewById(R.id.imageview_add).getVisibility());
        ServiceDetails second = card(s, 2);
        assertEquals("2", text(second.getView(), R.id.service_counting));
        // Position 6 is Live Prayer Request: no telecast time, no photo. It costs 300, so 750 +
        // 300 = 1050, 1050 × 0.18 = 189, total 1239.
        choose(second, 6);
        assertEquals(View.GONE, second.getView().findViewById(R.id.tv_telecast_timing).getVisibility());
        assertEquals(View.GONE, second.getView().findViewById(R.id.cardImage).getVisibility());
        assertEquals("Dedicated by | Prayer", second.editText_intention.getHint().toString());
        assertTotals("1050.0", "189.0", "1239.0");

        // Removing card 2 drops its fragment and brings back card 1's add button. The totals on
        // screen, and the fields Services keeps for payment, go back to one card.
        tap(second, R.id.imageview_remove);
        assertEquals("Service Removed!!", ShadowToast.getTextOfLatestToast());
        assertNull(card(s, 2));
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageview_add).getVisibility());
        assertTotals("750.0", "135.0", "885.0");
        assertEquals("750.0", s.totalAllServiceAmounts);
        assertEquals("135.0", s.totalAllServiceTax);
        // The only card left cannot be removed.
        tap(first, R.id.imageview_remove);
        assertEquals("Minimum limit reached", ShadowToast.getTextOfLatestToast());

        // Adding from cards 1 to 4 makes five cards, the limit; a sixth add is refused and the
        // count stays five.
        for (int n = 1; n < 5; n++) {
            tap(card(s, n), R.id.imageview_add);
        }
        assertEquals(5, s.getSupportFragmentManager().getFragments().size());
        tap(card(s, 5), R.id.imageview_add);
        assertEquals("Maximum limit reached", ShadowToast.getTextOfLatestToast());
        assertEquals(5, s.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Checks the three rupee lines Services shows, amount, tax and total, each after the "₹" sign
     * and two spaces.
     */
    private static void assertTotals(String amount, String tax, String total) {
        assertEquals("₹  " + amount, Services.textView_amount_view.getText().toString());
        assertEquals("₹  " + tax, Services.textView_tax_amount_view.getText().toString());
        assertEquals("₹  " + total, Services.textView_total_amount_view.getText().toString());
    }

    /**
     * From a home slide: Pay Now's checks in their order, the date pickers and a gallery photo,
     * the order, CCAvenue declining it, the status screen and the order in billing history.
     */
    @Test
    public void payNowChecksCardsThenCcavenueDeclines() throws Exception {
        // Signs in directly with an India session, so no login screen comes between.
        MyApplication.getSessionInstance().createLoginSession("1", "Priya Raman", "priya@example.com", "x", "91",
                "9876543210", "12 Lake View Road", "Mylapore", "Chennai", "Tamil Nadu", "India", "600004", "0", "", "");
        // Slide 2 presets the first card to Birthday Wishes.
        slide(start(MainActivity.class), 2);
        Services s = next(Services.class);
        ServiceDetails first = card(s, 1);
        assertEquals("Birthday Wishes", first.spinner_services.getSelectedItem());
        // Pay Now shows the first check that fails. Filling one field at a time walks them in
        // order: dedicated to, message, birthday date, telecast date, image.
        assertEquals("Please Enter Dedicated To", payNow(s));
        // Two letters with spaces around them are still refused.
        first.editText_dedicated.setText(" ab ");
        assertEquals("Please Enter Dedicated To", payNow(s));
        first.editText_dedicated.setText("Amma");
        assertEquals("Please Enter Dedicated by | Message", payNow(s));
        first.editText_intention.setText("Happy birthday, love Priya");
        assertEquals("Please Select Birthday/Marriage Date", payNow(s));
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MAY, 12);
        // The birthday picker has tag DatePickerDialog, the telecast one DatePickerDialog1. The
        // date shows as day/month/year without padding, with MAY as 5: 12/5/1990.
        pick(picker(first, first.textView_optionalDate, "DatePickerDialog"), birthday);
        assertEquals("12/5/1990", first.textView_optionalDate.getText().toString());
        assertEquals("Please Select Telescaste Date", payNow(s));
        DatePickerDialog dpd = picker(first, first.textView_datePicker, "DatePickerDialog1");
        // Finds the first Sunday at least five days away. The picker refuses four days ahead and
        // allows that Sunday for a birthday card.
        Calendar sunday = inDays(5);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DATE, 1);
        }
        assertTrue(outOfRange(dpd, inDays(4)));
        assertFalse(outOfRange(dpd, sunday));
        pick(dpd, sunday);
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.exactDate).getVisibility());
        assertEquals("Please Select an image", payNow(s));

        // Serves a 4×4 PNG for this content URI, so the gallery result can be read and encoded.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(s.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        photo(s, first, 0, Intent.ACTION_PICK, new Intent().setData(picture));
        assertEquals("Image Selected!", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isImgInserted);
        // The stored base64 decodes to a non-empty byte array.
        assertTrue(Base64.decode(first.image_base64, Base64.DEFAULT).length > 0);

        tap(first, R.id.imageview_add);
        ServiceDetails second = card(s, 2);
        // A new card with no service chosen is refused before its fields are checked.
        assertEquals("Please Select a Service", payNow(s));
        // Position 2 is Weekday Service Offering at 1000. Its picker refuses the Sunday allowed
        // above and accepts the Monday after.
        choose(second, 2);
        second.editText_dedicated.setText("Parish");
        second.editText_intention.setText("For the sick");
        assertEquals("Please Select Telescaste Date", payNow(s));
        dpd = picker(second, second.textView_datePicker, "DatePickerDialog1");
        assertTrue(outOfRange(dpd, sunday));
        Calendar monday = (Calendar) sunday.clone();
        monday.add(Calendar.DATE, 1);
        assertFalse(outOfRange(dpd, monday));
        pick(dpd, monday);
        // 750 + 1000 = 1750; tax 1750 × 0.18 = 315; total 2065.
        assertTotals("1750.0", "315.0", "2065.0");

        s.findViewById(R.id.button_payment).performClick();
        settle();
        JsonArray order = orderedServices(s);
        assertEquals(3, order.size());
        // The birthday row holds the telecast date as day/month/year, the photo's base64 and the
        // birthday as additional_date.
        JsonObject birthdayRow = order.get(0).getAsJsonObject();
        assertEquals("3", birthdayRow.get("service_id").getAsString());
        assertEquals("Birthday Wishes", birthdayRow.get("services").getAsString());
        assertEquals("Amma", birthdayRow.get("dedicated_to").getAsString());
        assertEquals(dmy(sunday), birthdayRow.get("telecaste_date").getAsString());
        assertEquals("750", birthdayRow.get("amount").getAsString());
        assertEquals(first.image_base64, birthdayRow.get("image").getAsString());
        assertEquals("12/5/1990", birthdayRow.get("additional_date").getAsString());
        // A card without photo or exact date sends "default" as image and a zeroed date.
        JsonObject weekdayRow = order.get(1).getAsJsonObject();
        assertEquals("2", weekdayRow.get("service_id").getAsString());
        assertEquals("default", weekdayRow.get("image").getAsString());
        assertEquals("0000/00/00", weekdayRow.get("additional_date").getAsString());
        // The totals send the amounts as whole numbers, while the tax keeps its decimal.
        JsonObject totals = order.get(2).getAsJsonObject();
        assertEquals(3, totals.size());
        assertEquals("1750", totals.get("total_amount").getAsString());
        assertEquals("315.0", totals.get("tax").getAsString());
        assertEquals("2065", totals.get("total_amount_with_tax").getAsString());

        // Once the order is placed, the app starts WebViewActivity. Its intent carries the total
        // with tax, INR, an access code and the two address lines joined by a space. Its post data
        // carries the merchant and order ids.
        WebViewActivity web = next(WebViewActivity.class);
        Intent extras = web.getIntent();
        assertEquals("2065.0", extras.getStringExtra("amount"));
        assertEquals("INR", extras.getStringExtra("currency"));
        assertEquals("AVSTANDIN0001", extras.getStringExtra("access_code"));
        assertEquals("12 Lake View Road Mylapore", extras.getStringExtra("billing_address"));
        assertNotNull(web.getPostData());
        assertTrue(web.getPostData().contains("merchant_id=100001&order_id=" + extras.getStringExtra("order_id") + "&"));
        WebView view = web.findViewById(R.id.webview_payment);
        // A progress dialog shows while the payment page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The WebView's part: post the form to the gateway, follow it to the redirect page.
        HttpURLConnection gateway = (HttpURLConnection) new URL(server.url() + "/transaction/initTrans").openConnection();
        gateway.setDoOutput(true);
        gateway.getOutputStream().write(web.getPostData().getBytes(StandardCharsets.UTF_8));
        String page = new String(gateway.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Payment not made"));
        // Telling the client the page finished hides the dialog and loads JavaScript that hands
        // the page's HTML to the HTMLOUT interface.
        shadowOf(view).getWebViewClient().onPageFinished(view, gateway.getURL().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        Object htmlOut = shadowOf(view).getJavascriptInterface("HTMLOUT");
        // Calls processHTML as that JavaScript would, with the page inside a head tag;
        // setAccessible lets the call reach it even if its class is not public.
        Method processHtml = htmlOut.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(htmlOut, "<head>" + page.replaceAll("</?html>", "") + "</head>");
        shadowOf(Looper.getMainLooper()).idle();

        // Counts toasts so far; the status screen must add none, which the assertion message reads
        // as paymentstatus.php accepting the report.
        int toasts = ShadowToast.shownToastCount();
        StatusActivity status = next(StatusActivity.class);
        assertEquals("Transaction Declined!", text(status.getWindow().getDecorView(), R.id.textView1));
        assertEquals(R.drawable.status_failure, imageOf(status, R.id.status_image));
        // The gateway's reply reaches the status screen in the response extra, with
        // order_status=Failure.
        assertTrue(status.getIntent().getStringExtra("response").contains("order_status=Failure"));
        assertEquals("paymentstatus.php took the report", toasts, ShadowToast.shownToastCount());

        // A declined order is still listed: no invoice number, No Invoice in place of a link,
        // total 2065, status Failure.
        String[] bill = cells(lastBill(home()));
        assertArrayEquals(new String[]{"-", "Birthday Wishes, Weekday Service Offering", bill[2], "2065", "No Invoice", "Failure"}, bill);
    }

    /**
     * Asks the picker whether the day falls outside its allowed dates.
     */
    private static boolean outOfRange(DatePickerDialog dpd, Calendar day) {
        return dpd.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Day/month/year without padding and with months counted from 1, as the order's telecaste_date
     * is written.
     */
    private static String dmy(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    /** Rounding up to one decimal at its edges, and a key that the server refused. */
    @Test
    public void roundingAndRefusedKey() {
        // calculatePayment rounds the sum up to one decimal: 10.01 becomes 10.1, an exact 10 stays
        // 10.0, and an empty list gives 0.0.
        assertEquals(10.1, new ForeignUser().calculatePayment(list(10.01)), 1e-9);
        assertEquals(10.0, new ForeignUser().calculatePayment(list(10)), 1e-9);
        assertEquals(0.0, new ForeignUser().calculatePayment(list()), 1e-9);
        // A key string beginning with !ERROR!, as a refused request returns, makes encrypt return
        // null.
        assertNull(RSAUtility.encrypt("amount=1&currency=INR", "!ERROR!Invalid order id"));
    }

    /**
     * Boxes the amounts into the ArrayList that calculatePayment takes.
     */
    private static java.util.ArrayList<Double> list(double... amounts) {
        java.util.ArrayList<Double> list = new java.util.ArrayList<>();
        for (double a : amounts) {
            list.add(a);
        }
        return list;
    }
}
