/*
 * Receives each stage of a payment: pre-start, start, countdown, POS connection, completion with
 * result, amount and currency, OCR check, end, error or cancel.
 */
package com.bea.wallet.payment;

public interface OnPaymentListener {
    public void onPaymentCancel();
    public void onPaymentStart();
    public void onPaymentCountDown(long seconds);
    public void onPaymentError(int errorID);
    public void onPaymentCountDownEnd();
    public void onPaymentPOSConnected();
    public void onPaymentComplete();
    public void onPaymentCompleted(String result, String amount, String currency);
    public void onPaymentCheckOCR();
    public void onPaymentEnd(int result);
    public void onPaymentPerStart();
}
