/*
 * Follows a signed-in user with a United States address through booking two services and paying by
 * PayPal, end to end. The class swaps in a server whose PayPal check accepts one nonce and one
 * amount. It drives the screens with the BookingScreens steps. Between steps it points the app at
 * a failing server, to check that each failed request leaves the user on the same screen. The test
 * ends on the billing history row the paid order produced.
 */
package com.zennono.onlinetv.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.google.gson.JsonArray;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.fragments.ServiceDetails;
import com.zennono.onlinetv.navigationDrawer.BillingHistory;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.paymentCcavenue.StatusActivity;
import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Booking and paying as a signed-in user outside India: dollar prices rounded up, PayPal through
 * Braintree.
 */
@RunWith(RobolectricTestRunner.class)
public class ElsewhereBookingTest extends BookingScreens {

    /**
     * Empty billing history and its slide to Services; a home slide's service, the total rounded
     * up, a camera photo; the order; the SDK's PayPal error; then a nonce the server settles, the
     * status screen and the paid order with its invoice in billing history. Prices, order and nonce
     * on a server in trouble, and a camera result without a picture, leave the user where they were.
     */
    @Test
    public void bookAndPayWithPayPal() throws Exception {
        // useServer stops the class's server and starts this one, so every request in this test
        // goes to a server that can settle PayPal.
        useServer(new StandInServer(0) {
            @Override
            protected boolean payPalSettled(String orderId, String nonce, double amount) {
                // Only the nonce built below with the rounded total 19.8 makes payPalSettled true;
                // the unrounded 19.75 or any other nonce gives false.
                return nonce.equals("fake-paypal-nonce") && amount == 19.8;
            }
        });
        // The session's country is United States; the assertions below show this gives dollar
        // prices and no tax row.
        MyApplication.getSessionInstance().createLoginSession("2", "John Miller", "john@example.com", "x", "1",
                "2125550143", "450 Park Avenue", "Apt 7", "New York", "New York", "United States", "10022", "0", "", "");
        MainActivity main = start(MainActivity.class);
        drawer(main, R.id.nav_billing);
        BillingHistory billing = next(BillingHistory.class);
        // A user with no orders sees the empty-state text and no table.
        assertEquals("No transactions yet", text(billing.getWindow().getDecorView(), R.id.no_notifications_billing));
        assertEquals(View.GONE, billing.findViewById(R.id.table_payment).getVisibility());
        // Slide 1 of the empty billing screen starts Services; only that start is checked, the
        // screen is not built.
        slide(billing, 1);
        assertEquals(Services.class.getName(), shadowOf(billing).getNextStartedActivity().getComponent().getClassName());

        // A server in trouble: no prices, so no card, and the screen says so.
        slide(main, 4);
        // While every request answers 500, Services gets no price list and so builds no first
        // card; the toast checked next comes from that failure.
        whileServerFails(500, () -> assertNull(card(next(Services.class), 1)));
        assertTrue(ShadowToast.showedToast("Something went wrong, please try again"));
        // The same slide with the working server opens Services with its first card preset to that
        // slide's service.
        slide(main, 4);
        Services s = next(Services.class);
        ServiceDetails first = card(s, 1);
        assertEquals("Remembrance", first.spinner_services.getSelectedItem());
        // The dollar form of a card: a $ amount label, a photo card, no exact-date field, and on
        // the screen no tax row.
        assertEquals("12.5", first.textView_amount.getText().toString());
        assertEquals("Amount ($)", text(first.getView(), R.id.amount_type));
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.cardImage).getVisibility());
        assertEquals(View.GONE, first.getView().findViewById(R.id.exactDate).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.linear_tax).getVisibility());
        // One card, no tax: the total is its amount.
        assertEquals("$  12.5", Services.textView_total_amount_view.getText().toString());
        tap(first, R.id.imageview_add);
        ServiceDetails second = card(s, 2);
        // Position 6 is Live Prayer Request at 7.25, so 12.5 + 7.25 = 19.75, which the total shows
        // rounded up to one decimal as 19.8.
        choose(second, 6);
        assertEquals("$  19.8", Services.textView_total_amount_view.getText().toString());

        // Both cards need names, a message and a telecast date; nine days ahead is picked on each
        // card's telecast picker.
        for (ServiceDetails card : new ServiceDetails[]{first, second}) {
            card.editText_dedicated.setText("Grandpa Joe");
            card.editText_intention.setText("In loving memory");
            pick(picker(card, card.textView_datePicker, "DatePickerDialog1"), inDays(9));
        }
        // With text and dates filled in, Pay Now stops at the first card's missing photo.
        assertEquals("Please Select an image", payNow(s));
        // A camera result with no data intent leaves the card without an image.
        photo(s, first, 1, MediaStore.ACTION_IMAGE_CAPTURE, null);
        assertFalse(first.isImgInserted);
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The camera hands back its thumbnail in the data extra; the card then holds it as base64.
        photo(s, first, 1, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", thumbnail));
        assertTrue(first.isImgInserted);
        assertFalse(first.image_base64.isEmpty());

        // A 500 on the order request gives the "try again later" Snackbar instead of placing the
        // order.
        whileServerFails(500, () -> assertEquals("Something went wrong, please try again later", payNow(s)));
        s.findViewById(R.id.button_payment).performClick();
        settle();
        // The JSON sent to payment.php has one object per card, then a totals object; in dollars
        // the totals hold only total_amount, already rounded to 19.8.
        JsonArray order = orderedServices(s);
        assertEquals(first.image_base64, order.get(0).getAsJsonObject().get("image").getAsString());
        assertEquals("7.25", order.get(1).getAsJsonObject().get("amount").getAsString());
        assertEquals("{\"total_amount\":\"19.8\"}", order.get(2).toString());
        // Placing the order adds the Braintree fragment to start PayPal.
        BraintreeFragment braintree = (BraintreeFragment) s.getFragmentManager()
                .findFragmentByTag("com.braintreepayments.api.BraintreeFragment");
        assertTrue(braintree.isAdded());
        // The SDK answers that PayPal is not enabled, which the app shows as a toast beginning
        // with onError.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onError"));
        assertEquals("onError error PayPal is not enabled", ShadowToast.getTextOfLatestToast());
        // That error starts no activity and leaves Services open.
        assertNull(shadowOf(s).getNextStartedActivity());
        assertFalse(s.isFinishing());

        // What PayPal hands the app once the buyer approves; a server in trouble keeps the user here.
        PayPalAccountNonce nonce = PayPalAccountNonce.fromJson("{\"paypalAccounts\":[{\"nonce\":\"fake-paypal-nonce\","
                + "\"type\":\"PayPalAccount\",\"description\":\"PayPal\",\"details\":{\"email\":\"john@example.com\"}}]}");
        // Handing in the nonce while the server fails gives the error Snackbar, and Services stays
        // open.
        whileServerFails(500, () -> assertEquals("Something went wrong, please try again later",
                snackbarAfter(s, () -> s.onPaymentMethodNonceCreated(nonce))));
        assertFalse(s.isFinishing());
        // With the server back, the nonce and 19.8 settle and the app starts the status screen.
        s.onPaymentMethodNonceCreated(nonce);
        settle();
        StatusActivity status = next(StatusActivity.class);
        assertEquals("Success", text(status.getWindow().getDecorView(), R.id.textView1));
        assertEquals(R.drawable.status_success, imageOf(status, R.id.status_image));

        // home drops earlier starts and waits for the status screen to open the home screen; the
        // drawer then opens billing history.
        TableRow row = lastBill(home());
        String[] bill = cells(row);
        // Cells are invoice number, service names joined by commas, an unchecked cell, amount,
        // link text and status.
        assertArrayEquals(new String[]{bill[0], "Remembrance, Live Prayer Request", bill[2], "19.8", "Download", "Success"}, bill);
        assertTrue(bill[0].startsWith("INV"));
        Spanned link = (Spanned) ((TextView) row.getChildAt(4)).getText();
        // The Download cell links to the invoice page for that same invoice number.
        assertTrue(link.getSpans(0, link.length(), URLSpan.class)[0].getURL().endsWith("/android/invoice.php?invoiceid=" + bill[0]));
        // The table holds two rows in all, where before this order billing history showed none.
        assertEquals(2, ((TableLayout) row.getParent()).getChildCount());
    }
}
