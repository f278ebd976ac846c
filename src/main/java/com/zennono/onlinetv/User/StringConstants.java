package com.zennono.onlinetv.User;

/**
 * Class for storing the static variables in the project
 */
public class StringConstants {
    /**
     * Each value equals its own name, so it can be used as a lookup key.
     */
    public static final String NAVIGATION_MONEY_ICON = "NAVIGATION_MONEY_ICON";
    public static final String PAY_NOW_BUTTON_IMAGE = "PAY_NOW_BUTTON_IMAGE";
    public static final String CURRENCY_SYMBOL = "CURRENCY_SYMBOL";
}
