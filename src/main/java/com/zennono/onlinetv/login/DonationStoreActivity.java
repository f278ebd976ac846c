/*
 * Shows the caller's web page in a WebView that keeps navigation inside the screen, with a
 * progress bar visible from each page start until that page finishes. It checks connectivity once
 * on create and registers as the connectivity listener on resume. The back key walks the WebView's
 * history before it closes the screen with a push-down animation.
 */
package com.zennono.onlinetv.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;

/**
 * Donation page inside the app: loads the "url" extra in a WebView whose links also open here.
 * Back steps back through the pages, then returns to the screen that opened it.
 */
public class DonationStoreActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation_store);
        checkConnection();

        webView = findViewById(R.id.webview_donation);
        progressBar = findViewById(R.id.progress_donation);

        // JavaScript and DOM storage are switched on for the loaded page; a new WebView has both
        // off by default.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link in this WebView instead of a browser.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Loading starts only after the client is set, so the first page already triggers
        // onPageStarted and shows the progress bar.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(DonationStoreActivity.this);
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
        // canGoBack turns true once a page inside the WebView has been followed, so each back
        // press undoes one page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
    }
}
