/*
 * Sums service amounts for an Indian user and adds an 18 percent tax on top. Every instance shares
 * one static total. calculatePayment first stores the untaxed sum there and then the taxed total.
 * calculateServicePrice overwrites it with an untaxed sum, so getTotalAmount returns whatever ran
 * last.
 */
package com.zennono.onlinetv.User;

import java.util.ArrayList;

public class IndianUser extends UserObject {
    private static double totalAmount=0;


    public static double getTotalAmount(){
        return IndianUser.totalAmount;
     }


    private static void setTotalAmount(double totalAmount){
        IndianUser.totalAmount=totalAmount;
    }


    @Override
    public double calculatePayment(ArrayList<Double> menuItem) {
        //Current price without gst
         double totalPrice=0;
        for (double serviceAmount : menuItem) {
            totalPrice += serviceAmount;

        }
        setTotalAmount(totalPrice);
        //GST price to be added and set to current price
        double GSTPrice=calculateGST(totalPrice);
        totalPrice=totalPrice+GSTPrice;
        totalAmount=totalPrice;

    return  totalAmount;
    }

    public static double calculateServicePrice(ArrayList<Double> menuItem){
        //Current price without gst
        totalAmount=0.0;
        for (double serviceAmount : menuItem) {
            totalAmount += serviceAmount;

        }

        return  totalAmount;
    }

    public static double calculateGST(double totalPrice){
        // 18 percent GST
        double gstValue=0;
        double percent=18;

        // For a total of 200, the tax is 200 * 18 / 100 = 36, so calculatePayment returns 236.
        gstValue=(totalPrice*percent)/100;

        return gstValue;
    }

}
