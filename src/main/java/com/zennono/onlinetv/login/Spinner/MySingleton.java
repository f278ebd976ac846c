/*
 * Declares an empty public class with no declared members.
 */
package com.zennono.onlinetv.login.Spinner;

public class MySingleton {
}
