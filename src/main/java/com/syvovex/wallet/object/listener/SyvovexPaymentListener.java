/*
 * Callback for payment stages: countdown text, waiting, progress, timer end and the final
 * PaymentResult.
 */
package com.syvovex.wallet.object.listener;

import com.syvovex.wallet.object.domain.PaymentResult;

public interface SyvovexPaymentListener {

	void notifyPaymentTimer(String time);

	void notifyPaymentWait();

	void notifyPaymentProgress();

	void notifyPaymentEnd(PaymentResult paymentResult);

	void notifyPaymentTimeEnd();

}
