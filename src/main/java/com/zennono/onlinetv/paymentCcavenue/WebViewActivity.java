package com.zennono.onlinetv.paymentCcavenue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.navigationDrawer.Services;
import com.zennono.onlinetv.paymentCcavenue.Utility.Constants;
import com.zennono.onlinetv.paymentCcavenue.Utility.LoadingDialog;
import com.zennono.onlinetv.paymentCcavenue.Utility.RSAUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CCAvenue checkout. Fetches the RSA key for this order, encrypts amount and currency with it,
 * posts the order to the gateway in a WebView, and once the WebView reaches the redirect (or
 * cancel) URL reads that page's HTML to open StatusActivity.
 */
public class WebViewActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Extras that go to the gateway unchanged; amount and currency only travel inside enc_val.
     */
    private static final String[] POST_PARAMS = {"access_code", "merchant_id", "order_id", "redirect_url",
            "cancel_url", "billing_name", "billing_address", "billing_city", "billing_state", "billing_zip",
            "billing_country", "billing_tel", "billing_email"};

    Intent mainIntent;
    WebView webView;
    String redirectUrl, cancelUrl;
    private String postData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        checkConnection();

        mainIntent = getIntent();
        redirectUrl = mainIntent.getStringExtra("redirect_url");
        cancelUrl = mainIntent.getStringExtra("cancel_url");
        webView = findViewById(R.id.webview_payment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new HtmlReader(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                LoadingDialog.cancelLoading();
                // The result page is handed back through HTMLOUT.processHTML.
                if (isResultPage(url)) {
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }
        });

        LoadingDialog.showLoadingDialog(this, "Loading...");
        getRsaKey();
    }

    /**
     * Asks rsa_key_url for this order's public key; the reply body is the Base64 key itself.
     */
    private void getRsaKey() {
        String url = mainIntent.getStringExtra("rsa_key_url")
                + "?access_code=" + encode(mainIntent.getStringExtra("access_code"))
                + "&order_id=" + encode(mainIntent.getStringExtra("order_id"));
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getUrl(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String key = null;
                try {
                    if (response.body() != null) {
                        key = response.body().string().trim();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String finalKey = key;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startPayment(finalKey);
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cancelPayment("Something went wrong, please try again");
                    }
                });
            }
        });
    }

    /**
     * Encrypts "amount=..&currency=.." with the key and posts the order to the gateway. An empty
     * key, an "ERROR" reply or a key that does not encrypt stops the payment.
     */
    private void startPayment(String rsaKey) {
        String encVal = null;
        if (rsaKey != null && !rsaKey.equals("") && !rsaKey.contains("ERROR")) {
            String plain = "amount" + Constants.PARAMETER_EQUALS + mainIntent.getStringExtra("amount")
                    + Constants.PARAMETER_SEP + "currency" + Constants.PARAMETER_EQUALS + mainIntent.getStringExtra("currency");
            encVal = RSAUtility.encrypt(plain, rsaKey);
        }
        if (encVal == null) {
            cancelPayment("Payment could not be started, please try again later");
            return;
        }
        StringBuilder params = new StringBuilder();
        for (String name : POST_PARAMS) {
            params.append(name).append(Constants.PARAMETER_EQUALS)
                    .append(encode(mainIntent.getStringExtra(name))).append(Constants.PARAMETER_SEP);
        }
        params.append("enc_val").append(Constants.PARAMETER_EQUALS).append(encode(encVal));
        postData = params.toString();
        Log.d(TAG, "startPayment: posting order " + mainIntent.getStringExtra("order_id"));
        try {
            webView.postUrl(ApiClient.redirect(Constants.TRANS_URL), postData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The form body posted to the gateway, null until the RSA key has arrived.
     */
    public String getPostData() {
        return postData;
    }

    /**
     * Matches by path, so the redirect also counts when a stand-in server answers in its place.
     */
    boolean isResultPage(String url) {
        String path = pathOf(url);
        return path != null && (path.equals(pathOf(redirectUrl)) || path.equals(pathOf(cancelUrl)));
    }

    private static String pathOf(String url) {
        return url == null ? null : Uri.parse(url).getPath();
    }

    /**
     * Reads the status from the result page's HTML and opens StatusActivity with it; the HTML goes
     * along as "response" for StatusActivity to report.
     */
    public void processHTML(String html) {
        String status;
        String imageName = "status_failure";
        if (html.contains("Failure")) {
            status = "Transaction Declined!";
        } else if (html.contains("Success")) {
            status = "Transaction Successful!";
            imageName = "status_success";
        } else if (html.contains("Aborted")) {
            status = "Transaction Cancelled!";
        } else {
            status = "Status Not Known!";
        }
        Intent intent = new Intent(WebViewActivity.this, StatusActivity.class);
        intent.putExtra("transStatus", status);
        intent.putExtra("response", html);
        intent.putExtra("imageName", imageName);
        startActivity(intent);
        finish();
    }

    /**
     * Bridge named HTMLOUT in the page; JavaScript calls it off the main thread.
     */
    class HtmlReader {
        @JavascriptInterface
        public void processHTML(final String html) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.processHTML(html);
                }
            });
        }
    }

    private void cancelPayment(String message) {
        LoadingDialog.cancelLoading();
        Config.showToast(this, message);
        startActivity(new Intent(this, Services.class));
        finish();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(WebViewActivity.this);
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

    @Override
    public void onBackPressed() {
        // Leaving the checkout returns to the booking form, which Services finished on the way in.
        LoadingDialog.cancelLoading();
        startActivity(new Intent(this, Services.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        LoadingDialog.cancelLoading();
        super.onDestroy();
    }
}
