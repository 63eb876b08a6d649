/*
 * Background thread that, when run, posts a TransactionDetectedTask carrying the given message
 * onto the activity's UI thread.
 */
package com.syvovex.wallet.payment;

class PaymentEventThread extends Thread
{
  final PaymentEventIntentActivity activity;
  private final String message;
  
  PaymentEventThread(PaymentEventIntentActivity activity, String message)
  {
    this.activity = activity;
    this.message = message;
  }
  
  @Override
  public void run()
  {
    this.activity.runOnUiThread(new TransactionDetectedTask(this, this.message));
  }
}
