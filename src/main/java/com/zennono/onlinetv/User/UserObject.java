/*
 * Abstract base for the user types. Each subclass supplies calculatePayment, which turns a list of
 * amounts into a payment. This class holds display fields that start as null and zero, and
 * displayUserDetails prints them to standard output. The constructor is package-private, so only
 * classes in this package can extend it.
 */
package com.zennono.onlinetv.User;

import java.util.ArrayList;

public abstract class UserObject {
    private String navigationMoneyIcon;
    private String payNowButtonImage;
    private String currencySymbol;
    private long totalAmount;


    UserObject(){
        this.navigationMoneyIcon=null;
        this.payNowButtonImage=null;
        this.currencySymbol=null;
        this.totalAmount=0;

    }

    public abstract double calculatePayment(ArrayList<Double> menuItem);

    void invalidateSession(){

    }

    public void displayUserDetails() {
        System.out.println(
                "Navigation Money Icon : " + this.navigationMoneyIcon);
        System.out.println(
                "Pay now Button Image : " + this.payNowButtonImage);
        System.out.println(
                "Currency Symbol : " + this.currencySymbol);
        System.out.println(
                "Total Amount : " + this.totalAmount);

        System.out.println(
                "Display amount : " + currencySymbol + "." + totalAmount);
    }
}
