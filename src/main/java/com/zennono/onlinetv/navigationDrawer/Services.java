/*
 * Lets the user book one or more paid services and pay for them through one of two payment flows.
 * It loads a price list from the server and adds the first ServiceDetails fragment, tagged
 * "numericField" plus a running number. Each time a fragment calls onMessageRead, the totals are
 * recomputed. Tapping pay checks every fragment, turns the entries and a totals map into JSON, and
 * posts it to get an order id. The order then goes either to a Braintree PayPal one-time payment,
 * whose nonce is posted back to the server before StatusActivity opens, or to WebViewActivity with
 * order and billing extras. The choice depends on management.isCountryIndia(). All three network
 * calls share pDialog, and orderId and the total strings carry state from one step to the next.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.User.ForeignUser;
import com.zennono.onlinetv.User.IndianUser;
import com.zennono.onlinetv.User.UserObject;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.fragments.ServiceDetails;
import com.zennono.onlinetv.model.ServiceModel;
import com.zennono.onlinetv.paymentCcavenue.StatusActivity;
import com.zennono.onlinetv.paymentCcavenue.Utility.ServiceUtility;
import com.zennono.onlinetv.paymentCcavenue.WebViewActivity;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides the fragment and connectivity callbacks, the activity takes Braintree's error, nonce and
 * cancel callbacks. Braintree reaches them because the BraintreeFragment is created with this
 * activity in sendServiceDetails.
 */
public class Services extends NavigationActivity implements ServiceDetails.OnMessageReadListener,
        ConnectivityReceiver.ConnectivityReceiverListener, BraintreeErrorListener,
        PaymentMethodNonceCreatedListener, BraintreeCancelListener {

    private static final String TAG = Services.class.getSimpleName();
    /**
     * Number for the next fragment to add. onCreate resets it to 1 and getAmountFromApi increments
     * it after each add. It is static, so one value is shared by every instance of the class.
     */
    public static int numericFragmentCount;
    /**
     * Set by validateBookService and read by getDataFromFragment, so validation must run before
     * data collection in the same tap.
     */
    private int fragment_size;
    ImageButton image;
    /**
     * Assigned in onCreate. Because they are static, they always point at the views of the most
     * recently created instance.
     */
    public static TextView textView_amount_view, textView_tax_amount_view, textView_total_amount_view;
    TableRow linear_amount_without_tax, linear_amount_tax;

    String orderId;
    /**
     * The access code and merchant id start as "" and are overwritten only when the order response
     * carries them. If they are missing, the empty-string check in startPaymentCcavenue stops the
     * hand-off.
     */
    private String user_id, accessCode = "", merchantId = "";
    /**
     * Scratch values for one fragment at a time, overwritten on each pass of the
     * getDataFromFragment loop.
     */
    private String service_spinner_string = null, person_image_string = null,
            editText_dedicated_string = null, editText_intention_string = null,
            textView_telecast_date_string = null, textView_amount_string = null,
            textView_optionalDate_string = null, service_id = null;
    /**
     * The three total strings are written by calculateAmountPaypal or calculateAmountIndia. They
     * stay null until the first onMessageRead, and later steps skip or fail while they are null.
     */
    public String totalAllServiceAmounts = null;
    public static String totalAllServiceAmountsWithTax = null;
    public String totalAllServiceTax = null;
    String arrayList, fragTag;
    /**
     * Holds one map per service fragment, followed by a single totals map. paymentButton clears it
     * so a repeated tap does not add the previous attempt's entries again.
     */
    ArrayList<HashMap<String, String>> arrayList1;
    private HashMap<String, String> hashMap;
    private SessionManagement management;
    /**
     * Initial spinner position handed to the first ServiceDetails fragment. It stays 0 unless the
     * starting intent carries "spinnerSelection".
     */
    private int serviceSelection = 0;
    /**
     * Filled from the price response in getAmountFromApi, one ServiceModel per JSON entry and in
     * server order.
     */
    public ArrayList<ServiceModel> serviceList = new ArrayList<>();


    /**
     * These three endpoints are passed unchanged to WebViewActivity as the redirect_url,
     * cancel_url and rsa_key_url extras.
     */
    private static final String redirectUrl = "https://secure.tvpay.example/android/ccavenue/ccavResponseHandler.php";
    private static final String cancelUrl = "https://secure.tvpay.example/android/ccavenue/ccavResponseHandler.php";
    private static final String rsaKeyUrl = "https://secure.tvpay.example/android/ccavenue/GetRSA.php";

    /**
     * Sent as the currency extra in the web-view flow only. The PayPal request sets "USD" itself.
     */
    private static String currency = "INR";

    /**
     * Prefix for every total shown on screen. onCreate sets it to currency_foriegn or to the
     * R.string.rs resource, depending on the country.
     */
    public String currency_symbol;
    private static final String currency_foriegn = "$ ";

    private String country_name;
    /**
     * Totals map built in getDataFromFragment. Inside that method's loop, a local map of the same
     * name hides this field.
     */
    private HashMap<String, String> hashMap1;
    /**
     * Created only when a non-India order succeeds in sendServiceDetails.
     * setupBraintreeAndStartExpressCheckout depends on it being set.
     */
    BraintreeFragment mBraintreeFragment;

    LinearLayout ll, fragContainer;
    RelativeLayout rlTotalPayment, rlServiceRoot, rlPayNow;
    /**
     * Replaced by a new dialog in getAmountFromApi and in sendServiceDetails. sendNonceToServer
     * and the Braintree callbacks use whichever instance is current.
     */
    private ProgressDialog pDialog;


    /**
     * Returns the service names in list order, for example two models give a two-element list.
     * When nothing has loaded yet it returns null rather than an empty list, so callers must check
     * for null.
     */
    public ArrayList<String> getServiceNames() {

        if (serviceList == null || serviceList.isEmpty())
            return null;

        ArrayList<String> service_names = new ArrayList<>();

        for (int i = 0; i < serviceList.size(); i++)
            service_names.add(serviceList.get(i).getServiceName());

        return service_names;
    }

    /**
     * The spinnerValue arrives in onCreate as the "spinnerSelection" extra and becomes
     * serviceSelection.
     */
    public static void startServiceActivity(Activity act, int spinnerValue) {
        Intent intent = new Intent(act, Services.class);
        intent.putExtra("spinnerSelection", spinnerValue);
        act.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);

        changeToolbarBG(false);

        Intent intent = getIntent();

        // Without the extra, serviceSelection keeps its default of 0.
        if (intent.hasExtra("spinnerSelection")) {
            serviceSelection = intent.getIntExtra("spinnerSelection", 0);   // Spinner value passed by the starting activity
            Log.d(TAG, "onCreate: serviceSelection " + serviceSelection);
        }

        // Created here so paymentButton can clear it. If this block were skipped, clear() would
        // fail.
        arrayList1 = new ArrayList<>();
        textView_amount_view = findViewById(R.id.amount_final_view);
        textView_tax_amount_view = findViewById(R.id.amount_tax);
        textView_total_amount_view = findViewById(R.id.amount_total_view);
        image = findViewById(R.id.button_payment);
        linear_amount_without_tax = findViewById(R.id.linear_amt_without_tax);
        linear_amount_tax = findViewById(R.id.linear_tax);


        fragContainer = findViewById(R.id.container_frame);       //Fragment Container on which Dynamic Fragment will add

        rlTotalPayment = findViewById(R.id.relative3);       //Relative layout of Total Payment (Need to show after getting response from Server)
        rlServiceRoot = findViewById(R.id.relative1);       //Root layout of the services section (Need to show after getting response from Server)
        rlPayNow = findViewById(R.id.rl_pay_now);       //Relative layout of PayNow Button (Need to show after getting response from Server)


        // Only a placeholder: getAmountFromApi replaces this dialog as soon as it runs.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");

        management = MyApplication.getSessionInstance();

        // fetching user details from session
        hashMap = management.getSessionDetails();

        // Both a connection and a logged-in session are required. Otherwise checkLogin is called,
        // and user_id and hashMap1 stay null and no fragment is ever added.
        if (checkConnection() && management.isLoggedIn()) {

            Log.d(TAG, "onCreate: management userId " + management.getUserid());
            // The order request uses the session map's "id" entry, while the price and nonce
            // requests use management.getUserid().
            user_id = hashMap.get("id");

            // Resetting to 1 makes the first fragment's tag "numericField1", which is where the
            // validation and collection loops start.
            numericFragmentCount = 1;

            // The request is asynchronous. The branch below runs before any fragment exists, and
            // the service fragment appears only when the response arrives.
            getAmountFromApi();

            hashMap1 = new HashMap<>();

            // Outside India, a PayPal button and a foreign symbol are shown. The tax rows are
            // hidden because calculateAmountPaypal fills in only the total view.
            if (!management.isCountryIndia()) {
                image.setImageResource(R.drawable.paypal_btn);

                currency_symbol = currency_foriegn;

                linear_amount_without_tax.setVisibility(View.GONE);
                linear_amount_tax.setVisibility(View.GONE);


            } else {
                // For India, the rupee symbol comes from resources and the tax rows stay visible
                // for calculateAmountIndia to fill.
                currency_symbol = getResources().getString(R.string.rs);

                image.setImageResource(R.drawable.ccavenue_btn);

            }

        } else {
            management.checkLogin();
        }
    }


    // Method to manually check connection status
    private boolean checkConnection() {
        // Shows the no-connection notice as a side effect when offline, and returns the status so
        // onCreate can decide whether to load data.
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
        return isConnected;
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(this);
        }
    }

    /**
     * The receiver calls this only after onResume has registered this activity as its listener.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Takes a View so it has the signature of a click handler. It starts a fresh pay attempt with
     * an empty list and then runs validation.
     */
    public void paymentButton(View view) {

        arrayList1.clear();
        validateBookService();
    }

    @Override
    public void onBackPressed() {

        // After the default back handling, MainActivity is opened explicitly and this activity is
        // finished.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();

    }

    // Validates every service fragment; stops at the first invalid one
    private void validateBookService() {

        // Becomes true when a fragment passes. Any failing fragment returns early, so reaching the
        // end with true means every fragment passed. With zero fragments it stays false and
        // nothing is sent.
        boolean dataValidated = false;

        // Counts every fragment in the support manager. The loop assumes these fragments carry the
        // tags numericField1 to numericFieldN.
        fragment_size = getSupportFragmentManager().getFragments().size();

        for (int i = 1; i <= fragment_size; i++) {
            String tag = "numericField" + i;
            Log.d(TAG, "validateBookService: spinner_services.getSelectedItemId " + ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId());


            // The spinner's placeholder text "Select Service" counts as no selection.
            if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItem().toString().equals("Select Service") ||
                    (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItem().toString()).equals(null)) {

                displayMessage(this, "Please Select a Service");
                return;

            } else if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).editText_dedicated.getText().toString().equals("") ||
                    Config.returnLength(((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).editText_dedicated.getText().toString()) < 3) {

                displayMessage(this, "Please Enter Dedicated To");
                return;

            } else if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).editText_intention.getText().toString().equals("") ||
                    Config.returnLength(((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).editText_intention.getText().toString()) < 3) {

                displayMessage(this, "Please Enter Dedicated by | Message");
                return;


            } else if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("3") ||
                    ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("4")) {

                if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).textView_optionalDate.getText().toString().isEmpty()) {
                    displayMessage(this, "Please Select Birthday/Marriage Date");
                    return;

                } else {

                    if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).textView_datePicker.getText().toString().isEmpty()) {
                        displayMessage(this, "Please Select Telescaste Date");
                        return;

                    } else {

                        if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("3") ||
                                ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("4") ||
                                ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("5")) {
                            // For ids 3, 4 and 5 an image must have been inserted in the fragment.
                            // Other ids pass without one.
                            if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).isImgInserted) {

                                dataValidated = true;
                            } else {

                                displayMessage(this, "Please Select an image");
                                return;
                            }
                        } else {

                            dataValidated = true;

                        }
                    }
                }

            } else if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).textView_datePicker.getText().toString().isEmpty()) {
                displayMessage(this, "Please Select Telescaste Date");
                return;


            } else {

                if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("3") ||
                        ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("4") ||
                        ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("5")) {
                    if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).isImgInserted) {

                        dataValidated = true;
                    } else {

                        displayMessage(this, "Please Select an image");
                        return;
                    }
                } else {

                    dataValidated = true;

                }
            }

        }

        // Data is collected and sent only after every fragment has passed.
        if (dataValidated) {
            getDataFromFragment();
        }
    }

    private void getDataFromFragment() {

        String tag;
        // Reuses the fragment_size that validateBookService just computed, so the same fragments
        // are read.
        for (int i = 1; i <= fragment_size; i++) {
            tag = "numericField" + i;
            // The service id is the spinner's selected item id as a string, so an id of 3 becomes
            // "3" and matches the string tests below.
            service_id = String.valueOf(((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId());
            Log.d(TAG, "getDataFromFragment: service_id " + service_id + " ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId()==Integer.parseInt(\"3\") " + (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("3")));

            service_spinner_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItem().toString();
            editText_dedicated_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).editText_dedicated.getText().toString();
            editText_intention_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).editText_intention.getText().toString();
            textView_telecast_date_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).textView_datePicker.getText().toString();
            textView_amount_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).textView_amount.getText().toString();
            // The additional date is read only for ids 3 and 4, the same ids that validation
            // required it for.
            if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("3") ||
                    ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("4")) {
                textView_optionalDate_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).textView_optionalDate.getText().toString();
            }
            if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("3") ||
                    ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("5") ||
                    ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).spinner_services.getSelectedItemId() == Integer.parseInt("4")) {
                // The Base64 image is read only for ids 3, 4 and 5, the ids that must have an
                // inserted image.
                person_image_string = ((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)).image_base64;
            }

            // A new map for each fragment keeps every list entry separate. This local map hides
            // the hashMap1 field.
            HashMap<String, String> hashMap1 = new HashMap<>();

            hashMap1.put("service_id", service_id);
            hashMap1.put("services", service_spinner_string);
            hashMap1.put("dedicated_to", editText_dedicated_string);
            hashMap1.put("intention", editText_intention_string);
            hashMap1.put("telecaste_date", textView_telecast_date_string);
            hashMap1.put("amount", textView_amount_string);


            // Ids without an image send the literal "default" in the image field.
            if (service_id.equals("3") || service_id.equals("5") || (service_id.equals("4"))) {
                hashMap1.put("image", person_image_string);
            } else {
                hashMap1.put("image", "default");
            }

            if (service_id.equals("3") || service_id.equals("4")) {
                hashMap1.put("additional_date", textView_optionalDate_string);
            } else {
                // Services without an additional date send "0000/00/00".
                hashMap1.put("additional_date", "0000/00/00");
            }

            arrayList1.add(hashMap1);

            // Cleared so an image or date from one fragment cannot carry over into the next one.
            person_image_string = null;
            textView_optionalDate_string = null;
        }

        // The totals map is always added last, after all the service maps.
        hashMap1 = new HashMap<>();
        if (!management.isCountryIndia()) {

            // Outside India only total_amount is sent. If no total was computed yet, an empty map
            // is added.
            if (totalAllServiceAmounts != null) {
                hashMap1.put("total_amount", totalAllServiceAmounts);
            }

        } else {

            // For India all three totals must exist. Both amounts are cut to whole numbers, so
            // "1180.0" becomes "1180" and "1180.9" also becomes "1180". The tax string is sent as
            // computed.
            if (totalAllServiceAmounts != null && totalAllServiceTax != null &&
                    totalAllServiceAmountsWithTax != null) {

                String total_amount_without_tax_string = String.valueOf(Double.valueOf(totalAllServiceAmounts).intValue());
                String total_amount_with_tax_string = String.valueOf(Double.valueOf(totalAllServiceAmountsWithTax).intValue());

                DecimalFormat df = new DecimalFormat("#####.#");
                df.format(Double.parseDouble(totalAllServiceTax));
                hashMap1.put("total_amount", total_amount_without_tax_string);
                hashMap1.put("tax", totalAllServiceTax);
                hashMap1.put("total_amount_with_tax", total_amount_with_tax_string);
            }
        }
        arrayList1.add(hashMap1);

        // Gson writes the list as a JSON array of objects. The last object holds the totals.
        arrayList = new Gson().toJson(arrayList1);
        Log.d(TAG, "getDataFromFragment: arrayList ");
        Config.printLongMessages(arrayList);

        sendServiceDetails(arrayList);

    }

    private void sendServiceDetails(String arrayData) {

        // The payment type sent to the server is "0" for India and "1" otherwise.
        String country_selection = management.isCountryIndia() ? "0" : "1";

        // A new dialog is shown for the order request. The price-request dialog was already
        // dismissed in its own callback.
        pDialog = new ProgressDialog(Services.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        pDialog.show();
        Log.d(TAG, "sendServiceDetails: user_id " + user_id + " paymentType " + country_selection);

        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<ResponseBody> call = apiService.getpayment(user_id, arrayData, country_selection);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed before the body is read, so even a response that fails
                // to parse leaves no dialog on screen.
                pDialog.dismiss();

                String result = null;
                try {
                    // When there is no body (an error status) or it cannot be read, result stays
                    // null. Parsing it below then throws and ends in the generic error message.
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalResult = result;
                // Parsing and the follow-up UI work are posted to the main thread's Handler,
                // because they touch views, fragments and activities.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResult = new JSONObject(finalResult);


                            // A missing "error" key throws and falls through to the generic
                            // message in the catch block.
                            Boolean error = jsonResult.getBoolean("error");

                            if (error) {
                                String error_msg = jsonResult.getString("error_msg");

                                Config.showToast(Services.this, error_msg);

                            } else {

                                // order_id is required: getString throws if it is absent. Both
                                // payment paths read the value stored here.
                                orderId = jsonResult.getString("order_id");
                                // If the optional keys are absent, accessCode and merchantId keep
                                // their previous values, which start as "".
                                if (jsonResult.has("accessCode")) {
                                    accessCode = jsonResult.getString("accessCode");
                                }
                                if (jsonResult.has("merchant_id")) {
                                    merchantId = jsonResult.getString("merchant_id");
                                }

                                Log.d(TAG, "run: orderId " + orderId);

                                if (!management.isCountryIndia()) {
                                    String clientTokenString = jsonResult.getString("client_credentials");
                                    Log.d(TAG, "clientTokenString received");
                                    // The client token from the response starts the Braintree
                                    // session. The PayPal request below needs the fragment created
                                    // here.
                                    mBraintreeFragment = BraintreeFragment.newInstance(Services.this, clientTokenString);
                                    startPaymentPaypal();

                                } else {

                                    startPaymentCcavenue();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            displayMessage(Services.this, "Something went wrong, please try again later");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        displayMessage(Services.this, "Something went wrong, please try again");
                    }
                });
            }

        });
    }

    private void startPaymentCcavenue() {
        // Does nothing when no order id was stored.
        if (orderId != null) {
            String vAccessCode = ServiceUtility.chkNull(accessCode).toString().trim();
            String vMerchantId = ServiceUtility.chkNull(merchantId).toString().trim();
            String vCurrency = ServiceUtility.chkNull(currency).toString().trim();
            // Uses the untruncated total with tax, for example "1180.0", not the whole-number form
            // sent in the order JSON.
            String vAmount = ServiceUtility.chkNull(totalAllServiceAmountsWithTax).toString().trim();
            String vOrderId = ServiceUtility.chkNull(orderId).toString().trim();


            Log.d(TAG, "onPostExecute: " + hashMap.get("name")
                    + " " + hashMap.get("address1")
                    + " " + hashMap.get("address2")
                    + " " + hashMap.get("city")
                    + " " + hashMap.get("state")
                    + " " + hashMap.get("zipcode")
                    + " " + hashMap.get("country")
                    + " " + hashMap.get("country_code")
                    + " " + hashMap.get("email_id"));


            Log.d(TAG, "startPaymentCcavenue: accessCode present => " + !vAccessCode.equals(""));

            // All five payment values must be non-empty after chkNull and trim. Otherwise no
            // activity opens and a message is shown.
            if (!(vAccessCode.equals("")) && !(vMerchantId.equals("")) && !(vCurrency.equals("")) && !(vAmount.equals("")) && !(vOrderId.equals(""))) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("access_code", ServiceUtility.chkNull(accessCode).toString().trim());
                intent.putExtra("merchant_id", ServiceUtility.chkNull(merchantId).toString().trim());
                intent.putExtra("order_id", ServiceUtility.chkNull(orderId).toString().trim());
                intent.putExtra("currency", ServiceUtility.chkNull(currency).toString().trim());
                intent.putExtra("amount", ServiceUtility.chkNull(totalAllServiceAmountsWithTax).toString().trim());

                intent.putExtra("redirect_url", ServiceUtility.chkNull(redirectUrl).toString().trim());
                intent.putExtra("cancel_url", ServiceUtility.chkNull(cancelUrl).toString().trim());
                intent.putExtra("rsa_key_url", ServiceUtility.chkNull(rsaKeyUrl).toString().trim());

                intent.putExtra("billing_name", ServiceUtility.chkNull(hashMap.get("name")).toString().trim());
                // The billing address joins address1 and address2 with one space.
                intent.putExtra("billing_address", ServiceUtility.chkNull(hashMap.get("address1")).toString().trim()
                        + " " + ServiceUtility.chkNull(hashMap.get("address2")).toString().trim());
                intent.putExtra("billing_city", ServiceUtility.chkNull(hashMap.get("city")).toString().trim());
                intent.putExtra("billing_state", ServiceUtility.chkNull(hashMap.get("state")).toString().trim());
                intent.putExtra("billing_zip", ServiceUtility.chkNull(hashMap.get("zipcode")).toString().trim());
                intent.putExtra("billing_country", ServiceUtility.chkNull(hashMap.get("country")).toString().trim());
                // The phone number comes from the session's "mobile" entry.
                intent.putExtra("billing_tel", ServiceUtility.chkNull(hashMap.get("mobile")).toString().trim());
                intent.putExtra("billing_email", ServiceUtility.chkNull(hashMap.get("email_id")).toString().trim());

                Log.e("input info onclick", " merchantId: " + merchantId.trim() + " currency: " + currency.trim()
                        + " amount: " + totalAllServiceAmountsWithTax.trim() + " orderId: " + orderId);
                startActivity(intent);
                // Finishing removes this screen, so going back from the web view does not return
                // to the booking form.
                finish();
            } else {
                displayMessage(this, "All parameters are mandatory.");
            }
        }
    }

    private void startPaymentPaypal() {

        // The PayPal amount is the total without tax, since only that value is computed outside
        // India.
        Log.d(TAG, "startPaymentPaypal: textView_total_amount " + totalAllServiceAmounts);
        setupBraintreeAndStartExpressCheckout(totalAllServiceAmounts);
    }

    @Override
    public void onMessageRead() {

        try {

            if (!management.isCountryIndia()) {
                calculateAmountPaypal();

            } else {
                calculateAmountIndia();
            }

        } catch (NumberFormatException nfe) {

            Log.d(TAG, "onMessageRead: " + nfe.toString());

            displayMessage(this, nfe.toString());
        }
    }

    private void calculateAmountPaypal() {

        UserObject user = new ForeignUser();

        ArrayList<Double> amounts = new ArrayList<>();
        double totalAmount;

        // This local count hides the fragment_size field, so the field is left as validation set
        // it.
        int fragment_size = getSupportFragmentManager().getFragments().size();

        for (int i = 1; i <= fragment_size; i++) {
            String tag = "numericField" + i;

            String a = "";
            // Fragments that are missing or have no amount view yet contribute "", which is
            // skipped below.
            if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)) != null) {
                if (((ServiceDetails) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(tag))).textView_amount != null) {
                    a = ((ServiceDetails) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(tag))).textView_amount.getText().toString();
                }
            }
            Log.d(TAG, "calculateAmountPaypal: i " + i + " a " + a);

            if (!a.equals("")) {

                // Texts such as "10" and "25.5" become 10.0 and 25.5 and go to
                // ForeignUser.calculatePayment in fragment order.
                amounts.add(Double.parseDouble(a));
            }
        }
        totalAmount = user.calculatePayment(amounts);
        totalAllServiceAmounts = String.valueOf(totalAmount);
        Log.d(TAG, "calculateAmountPaypal: totalAllServiceAmounts " + totalAllServiceAmounts);

        textView_total_amount_view.setText(currency_symbol + " " + totalAllServiceAmounts);

    }

    private void calculateAmountIndia() {

        UserObject user = new IndianUser();
        ArrayList<Double> amounts = new ArrayList<>();

        int fragment_size = getSupportFragmentManager().getFragments().size();

        for (int i = 1; i <= fragment_size; i++) {
            String tag = "numericField" + i;
            // Each fragment has its own try block, so one bad amount is skipped while the others
            // are still counted.
            try {

                String amountFragment = "";
                if (((ServiceDetails) getSupportFragmentManager().findFragmentByTag(tag)) != null) {
                    if (((ServiceDetails) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(tag))).textView_amount != null) {
                        amountFragment = ((ServiceDetails) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(tag))).textView_amount.getText().toString();
                    }
                }

                Log.d(TAG, "calculateAmountIndia: i " + i + " amountFragment " + amountFragment);

                if (!amountFragment.equals("")) {

                    amounts.add(Double.parseDouble(amountFragment));
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        // calculatePayment supplies the total with tax. The base amount and the tax come from
        // separate IndianUser static calls.
        double totalAmount = user.calculatePayment(amounts);

        totalAllServiceAmounts = String.valueOf(IndianUser.calculateServicePrice(amounts));
        // The tax is computed from a second call to calculateServicePrice on the same list.
        totalAllServiceTax = String.valueOf(IndianUser.calculateGST(IndianUser.calculateServicePrice(amounts)));
        totalAllServiceAmountsWithTax = String.valueOf(totalAmount);

        textView_amount_view.setText(currency_symbol + " " + totalAllServiceAmounts);
        textView_tax_amount_view.setText(currency_symbol + " " + totalAllServiceTax);
        textView_total_amount_view.setText(currency_symbol + " " + totalAllServiceAmountsWithTax);

    }


    void displayMessage(Activity toastContext, String toastStr) {
        try {

            // Shows a Snackbar on the content view for 2000 ms. If anything throws, a toast is
            // shown instead.
            Snackbar.make(toastContext.getWindow().getDecorView().findViewById(android.R.id.content), toastStr, 2000).show();
        } catch (Exception e) {
            Config.showToast(this, toastStr);
        }
    }

    public void setupBraintreeAndStartExpressCheckout(String amount) {

        Log.d(TAG, "setupBraintreeAndStartExpressCheckout: amount " + amount);
        PayPalRequest request;
        // The one-time payment is requested in USD with the "authorize" intent. The amount string
        // is passed as given.
        request = new PayPalRequest(amount)
                .currencyCode("USD")
                .intent("authorize");

        // mBraintreeFragment must already exist, so this only works after a successful non-India
        // order response.
        PayPal.requestOneTimePayment(mBraintreeFragment, request);
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {

        // pDialog may be null or hidden here, so it is checked before dismissing.
        if (pDialog != null && pDialog.isShowing()) {

            pDialog.dismiss();
        }

        String nonce = paymentMethodNonce.getNonce();
        Log.d(TAG, "onPaymentMethodNonceCreated: nonce " + nonce);

        // The extra PayPal account fields are only logged. Only the nonce is sent to the server.
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;

            // Access additional information
            String email = payPalAccountNonce.getEmail();
            String firstName = payPalAccountNonce.getFirstName();
            String lastName = payPalAccountNonce.getLastName();
            String phone = payPalAccountNonce.getPhone();
            String clientMetadataId = payPalAccountNonce.getClientMetadataId();
            String description = payPalAccountNonce.getDescription();
            String payerId = payPalAccountNonce.getPayerId();
            String typeLabel = payPalAccountNonce.getTypeLabel();
            Log.d(TAG, "email " + email + " firstName " + firstName + " lastName " + lastName
                    + " phone " + phone
                    + " clientMetadataId " + clientMetadataId + " description " + description
                    + " payerId " + payerId + " typeLabel " + typeLabel);

            PostalAddress billingAddress = payPalAccountNonce.getBillingAddress();
            PostalAddress shippingAddress = payPalAccountNonce.getShippingAddress();
            Log.d(TAG, "billingAddress" + billingAddress + "shippingAddress" + shippingAddress);

        }

        Log.d(TAG, "sendNonceToServer: nonce " + nonce + " userId " + management.getUserid()
                + " amount " + totalAllServiceAmounts + " order_id " + orderId);
        // The nonce goes to the server together with the untaxed total and the order id stored
        // earlier.
        sendNonceToServer(nonce);

    }

    private void sendNonceToServer(String nonce) {

        // Shows whichever dialog sendServiceDetails last created.
        pDialog.show();
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<ResponseBody> call = apiService.sendNonceToServer(nonce, management.getUserid(),
                totalAllServiceAmounts, orderId);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                String result = null;
                try {
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            JSONObject jsonResult = new JSONObject(finalResult);

                            Intent intent = new Intent(Services.this, StatusActivity.class);

                            boolean error = jsonResult.getBoolean("error");

                            // Both outcomes open StatusActivity with an empty response. Success
                            // gets the "status_success" image and "Success". Failure gets
                            // "status_failure" and the server's error_msg.
                            if (!error) {

                                intent.putExtra("response", "");
                                intent.putExtra("imageName", "status_success");
                                intent.putExtra("transStatus", "Success");


                            } else {
                                intent.putExtra("response", "");
                                intent.putExtra("imageName", "status_failure");
                                String error_msg = jsonResult.getString("error_msg");
                                intent.putExtra("transStatus", error_msg);

                            }
                            startActivity(intent);
                            // The booking screen is finished once the status screen opens.
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                            displayMessage(Services.this, "Something went wrong, please try again later");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        displayMessage(Services.this, "Something went wrong, please try again");
                    }
                });
            }

        });

    }

    @Override
    public void onCancel(int requestCode) {
        Log.d(TAG, "onCancel: requestCode " + requestCode);

        if (pDialog != null && pDialog.isShowing()) {

            pDialog.dismiss();
        }
        // A cancelled PayPal flow shows the request code in a toast. The order id is kept, so
        // paying again starts over from the pay button.
        Config.showToast(this, "onCancel requestCode  " + requestCode);
    }

    @Override
    public void onError(Exception error) {
        if (pDialog != null && pDialog.isShowing()) {

            pDialog.dismiss();
        }

        Log.d(TAG, "onError: error.getMessage " + error.getMessage());

        // Braintree errors show the exception message in a toast once any dialog is dismissed.
        Config.showToast(this, "onError error " + error.getMessage());

    }

    // Loads the service price list and adds the first service fragment
    private void getAmountFromApi() {
        // A new dialog is shown for the price request and dismissed in either callback.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        pDialog.show();

        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        // The price list is requested for the session user id. Its response decides whether the
        // booking layouts are ever shown.
        Call<ResponseBody> call = apiService.getprice(management.getUserid());

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (pDialog != null) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
                String result = null;
                try {
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An error status (no body) or a body that cannot be read ends as a failed request.
                if (result == null) {
                    // An empty or unreadable body goes through onFailure with a null Throwable.
                    // onFailure never reads its argument.
                    onFailure(call, null);
                    return;
                }

                Log.d(TAG, "onResponse: java " + result);
                final String finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject jsonObject = new JSONObject(finalResult);

                            JSONArray jsonArray;
                            // The response holds separate arrays, "services_for" and
                            // "services_ind", and the region decides which one is read.
                            if (!management.isCountryIndia()) {

                                jsonArray = jsonObject.getJSONArray("services_for");
                            } else {
                                jsonArray = jsonObject.getJSONArray("services_ind");
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                String service = jsonObject1.getString("service");
                                String price = jsonObject1.getString("price");
                                // telecast_time is optional and defaults to "". When present, each
                                // U+0096 character in it is replaced with an en dash (U+2013).
                                String telecast_time = "";
                                if (jsonObject1.has("telecast_time")) {
                                    telecast_time = jsonObject1.getString("telecast_time");
                                    telecast_time = telecast_time.replaceAll("\\u0096", "\u2013");
                                }
                                String serviceId = "";
                                // serviceid is also optional and defaults to "".
                                if (jsonObject1.has("serviceid")) {
                                    serviceId = jsonObject1.getString("serviceid");
                                }

                                serviceList.add(new ServiceModel(service, price, telecast_time, serviceId));
                            }

                            // On the first load the counter is 1, so the tag is "numericField1".
                            // After the increment below, the next fragment would get number 2.
                            fragTag = "numericField" + numericFragmentCount;
                            ll = new LinearLayout(Services.this);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            fragContainer.addView(ll);

                            // The fragment receives its number and the initial spinner position.
                            // commit only schedules the transaction, so the fragment is not
                            // attached yet when this method returns.
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container_frame, ServiceDetails.newInstance(numericFragmentCount, serviceSelection), fragTag)
                                    .commit();

                            numericFragmentCount++;

                            // The total, services and pay layouts are shown only after the price
                            // list has been parsed.
                            rlTotalPayment.setVisibility(View.VISIBLE);
                            rlServiceRoot.setVisibility(View.VISIBLE);
                            rlPayNow.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Config.showToast(Services.this, "Server Problem, please try again later");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Handles a network failure or a null body: the dialog is dismissed if it is
                // showing and a retry toast appears.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                        Config.showToast(Services.this, "Something went wrong, please try again");
                    }
                });
            }

        });


    }

}
