/*
 * Shared string constants for building the payment gateway request: key-value separators and the
 * transaction endpoint.
 */
package com.zennono.onlinetv.paymentCcavenue.Utility;

public class Constants {
    public static final String PARAMETER_SEP = "&";
    public static final String PARAMETER_EQUALS = "=";
    public static final String TRANS_URL = "https://secure.ccavenue.com/transaction/initTrans";
}
