/*
 * Callbacks for the end of a payment and for the start and end of a counter reset.
 */
package com.syvovex.wallet.payment;

public abstract interface PaymentStateListener
{
  public abstract void paymentEnd();
  
  public abstract void startCounterReset();
  
  public abstract void endCounterReset();
}
