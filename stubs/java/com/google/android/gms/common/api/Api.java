// Stand-in, not the real library: Google Play services is not served here, yet the JVM's verifier
// loads these types when Braintree's BraintreeFragment is linked (its Google Pay code names them).
// Nothing in the PayPal flow runs them. Test class path only.
package com.google.android.gms.common.api;

/**
 * The one nested type the verifier asks for.
 */
public final class Api {

    public interface ApiOptions {

        interface HasOptions extends ApiOptions {
        }
    }
}
