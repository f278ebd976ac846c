package com.zennono.onlinetv.paymentCcavenue.Utility;

public class ServiceUtility {
    /**
     * Returns "" for null and the value itself otherwise, so callers can always call toString().
     */
    public static Object chkNull(Object pData) {
        return (pData == null) ? "" : pData;
    }
}
