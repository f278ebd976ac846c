/*
 * Shows the logged-in user's payment history as a table above an image slider. onCreate reads the
 * user id from the session map and starts two asynchronous requests: getBillingDetails for payment
 * rows and imageSlider for slides. Each callback reads the body as a string, then posts to the
 * main looper to parse JSON and touch views. Both requests show and dismiss the same progress
 * dialog, so the first callback to run closes it. Back presses and slide taps both open Services
 * and finish this screen.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingHistory extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener,
        BaseSliderView.OnSliderClickListener {
    /**
     * Shared by both requests; it is created in onCreate before either request can show it.
     */
    ProgressDialog pDialog;
    int i=1;
    TableLayout tableLayout;
    /**
     * Overwritten for each element of payment_details while rows are built; after the loop they
     * hold the last element's values.
     */
    String user_id,billing_order_id,billing_invoice_id,billing_name,billing_date,billing_time,
            billing_amount,billing_gateway,billing_invoice,billing_payment_status;

    SessionManagement management;
    /**
     * Session data from SessionManagement; the "id" entry supplies user_id for the billing
     * request.
     */
    HashMap<String, String> hashMap;
    private SliderLayout sliderLayout;
    /**
     * Empty-state message, shown in place of the table when the server reports no data.
     */
    private TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_history);
        tableLayout = findViewById(R.id.table_payment);
        changeToolbarBG(false);
        textView =  findViewById(R.id.no_notifications_billing);
        // Must exist before getBillingDetails and imageSlider run, since both call show() on it.
        pDialog = new ProgressDialog(BillingHistory.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        checkConnection();
        sliderLayout = findViewById(R.id.slider);
        management = MyApplication.getSessionInstance();
        hashMap = management.getSessionDetails();
        // user_id is read here, before getBillingDetails uses it as the request argument.
        user_id = hashMap.get("id");
        Log.d("bill user id : ", user_id);
        // Both calls only enqueue work, so their responses may arrive in either order.
        getBillingDetails();
        imageSlider();
        Log.d("oncreate billing", "");
    }

    public void imageSlider(){
        // Shown again even if getBillingDetails already showed it.
        pDialog.show();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> mService = apiService.getBillingPageSlider();
        mService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String output = null;
                try {
                    // An IOException is only logged and leaves output null before parsing.
                    output = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalOutput = output;
                // Parsing and all slider changes run on the main looper, because they create and
                // modify views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // Expects a top-level array of objects, each with "title" and
                            // "image_url"; a missing key throws JSONException.
                            JSONArray jsonArray = new JSONArray(finalOutput);
                            for(int i=0; i<jsonArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                                String name = jsonObject.getString("title");
                                String url = jsonObject.getString("image_url");
                                // A fresh map per element holds exactly one title-to-url pair, so
                                // the inner loop adds one slide. Elements with the same title
                                // therefore still give separate slides.
                                HashMap<String,String> file_maps = new HashMap<String, String>();
                                file_maps.put(name,url);
                                for(String s : file_maps.keySet()){

                                    // create a slide for this image
                                    TextSliderView textSliderView = new TextSliderView(BillingHistory.this);
                                    // The title becomes the caption and the URL the image source;
                                    // Fit scales the image to the slide bounds.
                                    textSliderView
                                            .description(s)
                                            .image(file_maps.get(s))
                                            .setScaleType(BaseSliderView.ScaleType.Fit);
                                    //add your extra information
                                    textSliderView.bundle(new Bundle());
                                    // Stores the title under "extra" in the slide's own bundle.
                                    textSliderView.getBundle()
                                            .putString("extra",s);



                                    sliderLayout.addSlider(textSliderView);
                                    //add onSlider click listener
                                    textSliderView.setOnSliderClickListener(BillingHistory.this);
                                }
                                // Set inside the per-element loop; if the array is empty, no slide
                                // is added and these settings are never applied.
                                sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
                                sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                                // Four seconds between automatic slide changes.
                                sliderLayout.setDuration(4000);
                            }

                        } catch (JSONException ex) {
                            // Slides added before the failing element stay in the slider.
                            ex.printStackTrace();
                            Toast.makeText(BillingHistory.this, "Server Problem, please try again later",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Posted to the main looper so the dismiss and the Toast run on the UI thread; the
                // Toast uses the application context.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(BillingHistory.this.getApplicationContext(), "Can't Load Images..",Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    //this method used to notify the user when there is no network connectivity
    private void showSnack(boolean isConnected) {
        if (!isConnected){
            Config.noConnection(BillingHistory.this);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setConnectivityListener(this);
    }

    /**
     * Fetches payments for user_id. The response is one JSON object. If "error" is true, the
     * server's error_msg is shown in a Toast. Otherwise, if "nodata" is true, the empty-state text
     * replaces the table. Otherwise, each element of payment_details becomes one table row.
     */
    public void getBillingDetails(){
        pDialog.show();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> mService = apiService.getbilling_dtls(user_id);
        mService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String output = null;
                try {
                    // As in imageSlider, a read failure is only logged and output stays null.
                    output = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalOutput = output;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        try {
                            // Any exception while parsing or building views, not only
                            // JSONException, is caught below and reported with the same Toast.
                            JSONObject jsonObject = new JSONObject(finalOutput);
                            boolean isError = jsonObject.getBoolean("error");
                            // When the server reports an error, "nodata" is never read.
                            if(isError == true){
                                Toast.makeText(BillingHistory.this, jsonObject.getString("error_msg"), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // getBoolean throws if "nodata" is absent, which lands in the
                                // catch and shows the server-problem Toast.
                                boolean isNodata = jsonObject.getBoolean("nodata");
                                if (isNodata) {
                                    textView.setVisibility(View.VISIBLE);
                                    // The table is hidden rather than emptied; rows it already
                                    // holds stay in it.
                                    tableLayout.setVisibility(View.GONE);
                                    textView.setText(R.string.no_transaction_details);
                                }
                                else {
                                    JSONArray payment_dtls = jsonObject.getJSONArray("payment_details");
                                    int size = payment_dtls.length();
                                    Log.d("array size > 0",""+size);
                                    // Every key read below must be present in each element,
                                    // because getString throws on a missing key. Rows appended
                                    // before a failing element remain in the table.
                                    for (int i = 0; i < size; i++) {
                                        JSONObject innerJson = payment_dtls.getJSONObject(i);
                                        billing_order_id = innerJson.getString("id");
                                        billing_invoice_id = innerJson.getString("invoice_number");
                                        billing_name = innerJson.getString("name");
                                        billing_date = innerJson.getString("date");
                                        billing_time = innerJson.getString("time");
                                        billing_amount = innerJson.getString("invoice_amount");
                                        billing_gateway = innerJson.getString("currency");
                                        billing_invoice = innerJson.getString("invoice");
                                        billing_payment_status = innerJson.getString("payment_status");
                                        // Each row gets six cells, in this order: invoice number,
                                        // name, date, amount, invoice link and payment status.
                                        TableRow row = new TableRow(BillingHistory.this);
                                        TextView label_sno = new TextView(BillingHistory.this);
                                        // Zero width with weight 1 splits the row width evenly
                                        // among the six cells; for example, a 600px row gives each
                                        // cell 100px.
                                        TableRow.LayoutParams firstParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,1f);
                                        label_sno.setLayoutParams(firstParam);
                                        label_sno.setText(billing_invoice_id);
                                        label_sno.setGravity(Gravity.CENTER);
                                        // getDimension already returns pixels, so COMPLEX_UNIT_PX
                                        // keeps the size from being scaled a second time.
                                        label_sno.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize));
                                        label_sno.setTextColor(getResources().getColor(R.color.grey_700));
                                        label_sno.setPadding(4, 4, 4, 4);
                                        // Each cell draws cell_shape as its own background, so
                                        // neighbouring cells together form the grid look.
                                        label_sno.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                        row.addView(label_sno);


                                        TextView label_name = new TextView(BillingHistory.this);
                                        TableRow.LayoutParams secondParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,1f);
                                        label_name.setLayoutParams(secondParam);
                                        label_name.setText(billing_name);
                                        label_name.setGravity(Gravity.CENTER);
                                        label_name.setTextColor(getResources().getColor(R.color.grey_700));
                                        label_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize));
                                        label_name.setPadding(4, 4, 4, 4);
                                        label_name.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                        row.addView(label_name);

                                        TextView label_date = new TextView(BillingHistory.this);
                                        TableRow.LayoutParams thirdParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,1f);
                                        label_date.setLayoutParams(thirdParam);
                                        label_date.setText(billing_date);
                                        label_date.setGravity(Gravity.CENTER);
                                        label_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize));
                                        label_date.setTextColor(getResources().getColor(R.color.grey_700));
                                        label_date.setPadding(4, 4, 4, 4);
                                        label_date.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                        row.addView(label_date);

                                        TextView label_amount = new TextView(BillingHistory.this);
                                        TableRow.LayoutParams fourthParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,1f);
                                        label_amount.setLayoutParams(fourthParam);
                                        label_amount.setText(billing_amount);
                                        label_amount.setGravity(Gravity.CENTER);
                                        label_amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize));
                                        label_amount.setTextColor(getResources().getColor(R.color.grey_700));
                                        label_amount.setPadding(4, 4, 4, 4);
                                        label_amount.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                        row.addView(label_amount);

                                        TextView download = new TextView(BillingHistory.this);
                                        TableRow.LayoutParams downloadParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,1f);
                                        download.setLayoutParams(downloadParam);
                                        download.setGravity(Gravity.CENTER);
                                        String text;
                                        // An invoice URL containing the substring invoiceid=0 gets
                                        // plain text instead of a link; for example,
                                        // ...?invoiceid=0 shows "No Invoice".
                                        if(billing_invoice.contains("invoiceid=0")){
                                            text =  "No Invoice";
                                            download.setText(text);
                                        }
                                        else {
                                            // Wraps the invoice URL in an HTML anchor whose
                                            // visible text is Download.
                                            text = "<a href=\"" + billing_invoice + "\"> Download</a>";
                                            download.setClickable(true);
                                            // Without LinkMovementMethod, the link would render
                                            // but tapping it would do nothing.
                                            download.setMovementMethod(LinkMovementMethod.getInstance());
                                            download.setText(Html.fromHtml(text));
                                        }

                                        download.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize));
                                        download.setTextColor(getResources().getColor(R.color.grey_700));
                                        download.setPadding(4, 4, 4, 4);
                                        download.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                        row.addView(download);


                                        TextView label_payment_status = new TextView(BillingHistory.this);
                                        TableRow.LayoutParams fifthParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,1f);
                                        label_payment_status.setLayoutParams(fifthParam);
                                        label_payment_status.setText(billing_payment_status);
                                        label_payment_status.setGravity(Gravity.CENTER);
                                        label_payment_status.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize));
                                        label_payment_status.setTextColor(getResources().getColor(R.color.grey_700));
                                        label_payment_status.setPadding(4, 4, 4, 4);
                                        label_payment_status.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                        row.addView(label_payment_status);

                                        // Appends to whatever the table already holds; nothing
                                        // here clears earlier rows.
                                        tableLayout.addView(row);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The same message covers a malformed body, a missing key and any view
                            // error.
                            Toast.makeText(BillingHistory.this, "Server Problem, please try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Posted to the main looper because it dismisses the dialog and shows a Toast.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(BillingHistory.this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    @Override
    public void onBackPressed() {
        // The default back handling runs first; then Services is started and this screen is
        // finished.
        super.onBackPressed();
        Intent intent = new Intent(this, Services.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent intent = new Intent(this, Services.class);
        startActivity(intent);
        finish();
    }
}
