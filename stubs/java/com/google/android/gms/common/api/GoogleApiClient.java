// Stand-in, not the real library: see Api.java. Test class path only.
package com.google.android.gms.common.api;

/**
 * The listener types BraintreeFragment's Google Pay code hands to the client.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
