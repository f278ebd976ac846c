/*
 * Callbacks that pass a string of data back to the implementer.
 */
package com.zennono.onlinetv.paymentCcavenue;

public interface Communicator    {
    public void respond(String data);
    public void actionSelected(String data);
}
