/*
 * Sums a list of service amounts for a foreign user and returns the total rounded up to one
 * decimal place. It does the rounding by formatting the sum as text with a ceiling pattern and
 * parsing that text back into a double.
 */
package com.zennono.onlinetv.User;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ForeignUser extends UserObject {
    private final static String TAG = ForeignUser.class.getSimpleName();

    @Override
    public double calculatePayment(ArrayList<Double>menuItem) {
        double totalAmount = 0;
        Log.d(TAG, "calculatePayment: services array " + menuItem);
        for (double serviceAmount : menuItem) {
            Log.d(TAG, "calculatePayment: services single amount " + serviceAmount);
            totalAmount += serviceAmount;
            Log.d(TAG, "calculatePayment: totalAmount " + totalAmount);

        }

        Log.d(TAG, "calculatePayment: roundToNDigits(totalAmount) " + roundToNDigits(totalAmount));
        return Double.parseDouble(roundToNDigits(totalAmount));
    }

    private String roundToNDigits(double amount) {

        // rounds up to one decimal place
        DecimalFormat df = new DecimalFormat("#.#");
        // Ceiling rounding moves upward to the next tenth: 12.01 becomes "12.1", and 12.0 stays
        // "12". An empty list gives "0", which parses as 0.0.
        df.setRoundingMode(RoundingMode.CEILING);
        Log.d(TAG, "roundToNDigits: ");

        return df.format(amount);
    }
}
