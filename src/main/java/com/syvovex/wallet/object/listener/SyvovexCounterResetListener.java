/*
 * Callback marking the start of a payment counter reset and its end with an int result.
 */
package com.syvovex.wallet.object.listener;

public interface SyvovexCounterResetListener {
    void notifyPaymentCounterResetStart();

    void notifyPaymentCounterResetEnd(int result);
}
