// Stand-in, not the real service: part of the replacement server in stubs/ for the app's server,
// YouTube's Data API and the payment gateways, which can't be had here (see README.md).
package com.zennono.onlinetv.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import static com.zennono.onlinetv.stubs.StandInServer.error;
import static com.zennono.onlinetv.stubs.StandInServer.obj;
import static com.zennono.onlinetv.stubs.StandInServer.str;

/**
 * The stand-in server's bookings and the stand-ins for the payment gateways: the price lists,
 * orders (held in memory, unpaid until a gateway says otherwise), the CCAvenue gateway with its RSA
 * key and response page, the Braintree client token and configuration behind PayPal, the status
 * report and the billing history.
 */
final class Payments {

    private static final DateTimeFormatter FORM_DATE =
            DateTimeFormatter.ofPattern("d/M/uuuu", Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern ORDER_ID = Pattern.compile("order_id=(\\w+)");
    private static final Pattern ORDER_STATUS = Pattern.compile("order_status=(\\w+)");
    private static final String RESPONSE_PATH = "/android/ccavenue/ccavResponseHandler.php";

    /**
     * One booking. status is "Unpaid" until a gateway answers, then "Success" or "Failure".
     */
    private static final class Order {
        String id;
        String userId;
        String currency;
        String services;
        double total;
        LocalDateTime created = LocalDateTime.now();
        String status = "Unpaid";
        String message = "";
        String trackingId;
        String invoice;
        String fingerprint;
        KeyPair key;
    }

    private final StandInServer server;
    private final JsonObject prices;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastOrder = 10000;

    Payments(StandInServer server, JsonObject prices) {
        this.server = server;
        this.prices = prices;
    }

    private JsonArray priceList(boolean india) {
        return prices.getAsJsonArray(india ? "services_ind" : "services_for");
    }

    private String merchant(String gateway, String key) {
        return str(prices.getAsJsonObject(gateway), key);
    }

    /**
     * The sum of that user's paid orders, in the currency each was paid in.
     */
    String donated(String userId) {
        double sum = 0;
        for (Order o : orders.values()) {
            if (o.userId.equals(userId) && o.status.equals("Success")) {
                sum += o.total;
            }
        }
        return plain(sum);
    }

    /**
     * price.php: both price lists and what that user has paid so far.
     */
    StandInServer.Reply price(StandInServer.Request r) {
        JsonArray donated = new JsonArray();
        donated.add(obj("donated", donated(r.get("userid"))));
        return StandInServer.Reply.json(obj("error", false, "services_ind", priceList(true),
                "services_for", priceList(false), "total_donated", donated));
    }

    /**
     * payment.php: checks the ordered services (one row per card, then the totals row) against the
     * price list and records an unpaid order. India answers the CCAvenue merchant and access code,
     * elsewhere a Braintree client token.
     */
    StandInServer.Reply order(StandInServer.Request r) {
        JsonObject user = server.accounts.byId(r.get("user_id"));
        if (user == null) {
            return StandInServer.Reply.json(error("Unknown user"));
        }
        boolean india = str(user, "country").equals("India");
        if (!r.get("payment_type").equals(india ? "0" : "1")) {
            return StandInServer.Reply.json(error("The payment type does not match the account's country"));
        }
        JsonArray rows;
        try {
            rows = new JsonParser().parse(r.get("ordered_services")).getAsJsonArray();
        } catch (RuntimeException e) {
            return StandInServer.Reply.json(error("Invalid order details"));
        }
        if (rows.size() < 2 || rows.size() > 6) {
            return StandInServer.Reply.json(error("An order holds one to five services"));
        }
        JsonArray list = priceList(india);
        double sum = 0;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size() - 1; i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            String problem = checkService(row, list);
            if (problem != null) {
                return StandInServer.Reply.json(error(problem));
            }
            sum += Double.parseDouble(str(row, "amount"));
            names.add(str(row, "services"));
        }
        JsonObject totals = rows.get(rows.size() - 1).getAsJsonObject();
        Order o = new Order();
        if (india) {
            // As IndianUser: the sum plus 18% GST; the app sends the total cut to whole rupees.
            o.total = sum + sum * 18 / 100;
            if (!near(str(totals, "total_amount_with_tax"), (int) o.total, 1)) {
                return StandInServer.Reply.json(error("The total does not match the services ordered"));
            }
        } else {
            // As ForeignUser: the sum rounded up to one decimal.
            o.total = BigDecimal.valueOf(sum).setScale(1, RoundingMode.CEILING).doubleValue();
            if (!near(str(totals, "total_amount"), o.total, 0.01)) {
                return StandInServer.Reply.json(error("The total does not match the services ordered"));
            }
        }
        o.id = String.valueOf(++lastOrder);
        o.userId = str(user, "id");
        o.currency = india ? "INR" : "USD";
        o.services = String.join(", ", names);
        orders.put(o.id, o);
        if (india) {
            return StandInServer.Reply.json(obj("error", false, "order_id", o.id,
                    "accessCode", merchant("ccavenue", "access_code"), "merchant_id", merchant("ccavenue", "merchant_id"),
                    "amount", plain(o.total), "currency", o.currency));
        }
        o.fingerprint = hex(24);
        JsonObject token = obj("version", 2, "authorizationFingerprint", o.fingerprint,
                "configUrl", server.url() + "/client_api/v1/configuration", "environment", "development",
                "merchantId", merchant("braintree", "merchant_id"));
        return StandInServer.Reply.json(obj("error", false, "order_id", o.id,
                "client_credentials", Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8)),
                "amount", plain(o.total), "currency", o.currency));
    }

    /**
     * The first rule a service row breaks, in the order Services.validateBookService tests them,
     * or null.
     */
    private static String checkService(JsonObject row, JsonArray list) {
        int id;
        try {
            id = Integer.parseInt(str(row, "service_id"));
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (id < 1 || id >= list.size()) {
            return "Please Select a Service";
        }
        JsonObject service = list.get(id).getAsJsonObject();
        if (!str(row, "services").equals(str(service, "service")) || !near(str(row, "amount"),
                Double.parseDouble(str(service, "price")), 0.001)) {
            return "The price of " + str(service, "service") + " is " + str(service, "price");
        }
        if (str(row, "dedicated_to").trim().length() < 3) {
            return "Please Enter Dedicated To";
        }
        if (str(row, "intention").trim().length() < 3) {
            return "Please Enter Dedicated by | Message";
        }
        if (service.has("date") && formDate(str(row, "additional_date")) == null) {
            return "Please Select Birthday/Marriage Date";
        }
        LocalDate telecast = formDate(str(row, "telecaste_date"));
        if (telecast == null || telecast.isBefore(LocalDate.now())) {
            return "Please Select Telescaste Date";
        }
        if (service.has("image") && (str(row, "image").isEmpty() || str(row, "image").equals("default"))) {
            return "Please Select an image";
        }
        return null;
    }

    /**
     * GetRSA.php (the rsa_key_url): the public half of this order's key pair, Base64 of its X.509
     * form as RSAUtility.encrypt reads it. The pair is made on the first request of the order.
     */
    StandInServer.Reply rsaKey(StandInServer.Request r) throws Exception {
        Order o = orders.get(r.get("order_id"));
        if (!r.get("access_code").equals(merchant("ccavenue", "access_code"))) {
            return StandInServer.Reply.text(200, "!ERROR!Invalid access code");
        }
        if (o == null || !o.currency.equals("INR") || o.status.equals("Success")) {
            return StandInServer.Reply.text(200, "!ERROR!Invalid order id");
        }
        if (o.key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            o.key = generator.generateKeyPair();
        }
        return StandInServer.Reply.text(200, Base64.getEncoder().encodeToString(o.key.getPublic().getEncoded()));
    }

    /**
     * Constants.TRANS_URL: decrypts enc_val with the private half of the order's key, checks the
     * amount and currency against the order, records the attempt and sends the browser to the
     * order's redirect URL on this server, whose page carries the status.
     */
    StandInServer.Reply initTrans(StandInServer.Request r) {
        Order o = orders.get(r.get("order_id"));
        if (!r.get("merchant_id").equals(merchant("ccavenue", "merchant_id"))
                || !r.get("access_code").equals(merchant("ccavenue", "access_code"))) {
            return StandInServer.Reply.html(400, page("Error", "Invalid merchant id or access code"));
        }
        if (o == null || o.key == null) {
            return StandInServer.Reply.html(400, page("Error", "Invalid order id"));
        }
        // The request under whichever of its usual names the page used.
        String encrypted = r.get("enc_val") + r.get("encRequest") + r.get("enc_request");
        Map<String, String> fields = new HashMap<>();
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, o.key.getPrivate());
            // Base64.DEFAULT wraps lines, and a '+' not escaped in the form arrives as a space.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted.replace(' ', '+')));
            for (String pair : new String(plain, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        } catch (Exception e) {
            fields.clear();
        }
        String amount = fields.containsKey("amount") ? fields.get("amount") : "";
        String currency = fields.containsKey("currency") ? fields.get("currency") : "";
        if (fields.isEmpty()) {
            settle(o, false, "The request could not be decrypted");
        } else if (!near(amount, o.total, 0.01) || !currency.equals(o.currency)) {
            settle(o, false, "The amount or currency does not match the order");
        } else {
            settle(o, server.paymentMade(o.id, Double.parseDouble(amount), currency), "Payment not made");
        }
        String path = RESPONSE_PATH;
        try {
            path = URI.create(r.get("redirect_url")).getRawPath();
        } catch (RuntimeException e) {
            // no usable redirect_url: the default response page
        }
        return StandInServer.Reply.seeOther(server.url() + path + "?order_id=" + o.id + "&tracking_id=" + o.trackingId);
    }

    private void settle(Order o, boolean paid, String declined) {
        o.trackingId = String.valueOf(100000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000L);
        o.status = paid ? "Success" : "Failure";
        o.message = paid ? "Transaction approved" : declined;
        if (paid) {
            o.invoice = "INV" + o.id;
        }
    }

    /**
     * The redirect URL's page (ccavResponseHandler.php): the outcome the gateway recorded for that
     * attempt, with the response fields as "order_id=..&order_status=..", which paymentstatus.php
     * reads back. Only the status word of the outcome ("Success" or "Failure") is on the page.
     */
    StandInServer.Reply responsePage(StandInServer.Request r) {
        Order o = orders.get(r.get("order_id"));
        if (o == null || o.trackingId == null || !o.trackingId.equals(r.get("tracking_id"))) {
            return StandInServer.Reply.html(404, page("Error", "No such transaction"));
        }
        String response = "order_id=" + o.id + "&tracking_id=" + o.trackingId + "&order_status=" + o.status
                + "&status_message=" + o.message + "&amount=" + plain(o.total) + "&currency=" + o.currency;
        return StandInServer.Reply.html(200, page(o.status, response));
    }

    private static String page(String heading, String text) {
        return "<html><head><title>Payment response</title></head><body><h3>" + heading + "</h3><p>"
                + text.replace("&", "&amp;") + "</p></body></html>";
    }

    /**
     * paymentstatus.php: takes the status report carried in payment_response (the response page),
     * whose status must be the one the gateway recorded for that user's order.
     */
    StandInServer.Reply paymentStatus(StandInServer.Request r) {
        Matcher id = ORDER_ID.matcher(r.get("payment_response"));
        Matcher status = ORDER_STATUS.matcher(r.get("payment_response"));
        Order o = id.find() ? orders.get(id.group(1)) : null;
        if (o == null || !o.userId.equals(r.get("user_id")) || !status.find()) {
            return StandInServer.Reply.json(error("No order in the payment response"));
        }
        if (!status.group(1).equals(o.status)) {
            return StandInServer.Reply.json(error("The payment response does not match the gateway's record"));
        }
        return StandInServer.Reply.json(obj("error", false, "message", "Payment status recorded", "order_status", o.status));
    }

    /**
     * billing_dtls.php: that user's orders, newest first; nodata when there are none.
     */
    StandInServer.Reply billing(StandInServer.Request r) {
        if (server.accounts.byId(r.get("userid")) == null) {
            return StandInServer.Reply.json(error("Unknown user"));
        }
        JsonArray rows = new JsonArray();
        List<Order> list = new ArrayList<>(orders.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Order o = list.get(i);
            if (o.userId.equals(r.get("userid"))) {
                rows.add(obj("id", o.id, "invoice_number", o.invoice == null ? "-" : o.invoice, "name", o.services,
                        "date", o.created.format(StandInServer.DATE), "time", o.created.format(StandInServer.TIME_12),
                        "invoice_amount", plain(o.total), "currency", o.currency,
                        "invoice", server.url() + "/android/invoice.php?invoiceid=" + (o.invoice == null ? "0" : o.invoice),
                        "payment_status", o.status));
            }
        }
        if (rows.size() == 0) {
            return StandInServer.Reply.json(obj("error", false, "nodata", true));
        }
        return StandInServer.Reply.json(obj("error", false, "nodata", false, "payment_details", rows));
    }

    /**
     * invoice.php: the invoice of a paid order.
     */
    StandInServer.Reply invoice(StandInServer.Request r) {
        for (Order o : orders.values()) {
            if (o.invoice != null && o.invoice.equals(r.get("invoiceid"))) {
                JsonObject user = server.accounts.byId(o.userId);
                return StandInServer.Reply.html(200, "<html><head><title>Invoice " + o.invoice + "</title></head><body>"
                        + "<h3>Invoice " + o.invoice + "</h3><p>Order " + o.id + " of " + o.created.format(StandInServer.DATE)
                        + " for " + str(user, "name") + "</p><p>" + o.services + "</p><p>Total paid: " + plain(o.total)
                        + " " + o.currency + "</p></body></html>");
            }
        }
        return StandInServer.Reply.html(404, page("Error", "No such invoice"));
    }

    /**
     * The Braintree configuration at the client token's configUrl. PayPal is not enabled, so
     * PayPal.requestOneTimePayment reports "PayPal is not enabled" to the app.
     */
    StandInServer.Reply braintreeConfiguration(StandInServer.Request r) {
        Order o = null;
        for (Order each : orders.values()) {
            if (r.get("authorizationFingerprint").equals(each.fingerprint)) {
                o = each;
            }
        }
        if (o == null) {
            return StandInServer.Reply.json(401, obj("error", obj("message", "Authorization fingerprint is invalid")));
        }
        return StandInServer.Reply.json(obj("clientApiUrl", server.url() + "/client_api", "environment", "development",
                "merchantId", merchant("braintree", "merchant_id"), "challenges", new JsonArray(),
                "paypalEnabled", false, "threeDSecureEnabled", false));
    }

    /**
     * paypal_transaction.php: records the attempt to settle the nonce for that order. Declined,
     * unless a test's subclass settles it.
     */
    StandInServer.Reply payPal(StandInServer.Request r) {
        Order o = orders.get(r.get("order_id"));
        if (o == null || !o.userId.equals(r.get("user_id")) || !o.currency.equals("USD")) {
            return StandInServer.Reply.json(error("Invalid order id"));
        }
        if (o.status.equals("Success")) {
            return StandInServer.Reply.json(error("This order is already paid"));
        }
        if (r.get("payment_method_nonce").isEmpty() || !near(r.get("amount"), o.total, 0.01)) {
            return StandInServer.Reply.json(error("The payment does not match the order"));
        }
        settle(o, server.payPalSettled(o.id, r.get("payment_method_nonce"), o.total), "Payment declined");
        if (!o.status.equals("Success")) {
            return StandInServer.Reply.json(error(o.message));
        }
        return StandInServer.Reply.json(obj("error", false, "message", "Payment successful", "transaction_id", o.trackingId));
    }

    private static LocalDate formDate(String text) {
        try {
            return LocalDate.parse(text.trim(), FORM_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean near(String number, double expected, double tolerance) {
        try {
            return Math.abs(Double.parseDouble(number.trim()) - expected) <= tolerance;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 1180.0 as "1180", 25.5 as "25.5".
     */
    private static String plain(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }
}
