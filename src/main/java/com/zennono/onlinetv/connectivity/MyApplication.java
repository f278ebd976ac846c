package com.zennono.onlinetv.connectivity;

import android.app.Application;

import com.zennono.onlinetv.sessionManagement.SessionManagement;

/**
 * Application class: gives screens a static handle on the app, the one SessionManagement and the
 * connectivity listener of the screen currently in front.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;
    private static SessionManagement sessionManagement;

    /**
     * Set by each screen in onResume, so the last resumed screen hears connectivity changes.
     */
    private ConnectivityReceiver.ConnectivityReceiverListener connectivityListener;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Built once here, so the static preferences SessionManagement reads are ready before
        // any screen opens.
        sessionManagement = new SessionManagement(getApplicationContext());
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public static SessionManagement getSessionInstance() {
        return sessionManagement;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        this.connectivityListener = listener;
    }

    /**
     * Read by ConnectivityReceiver when the network changes; null until a screen has resumed.
     */
    ConnectivityReceiver.ConnectivityReceiverListener getConnectivityListener() {
        return connectivityListener;
    }
}
