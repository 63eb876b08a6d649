/*
 * Drives the payment countdown. Each tick sends the remaining time through PaymentManager. The
 * tick that shows one second marks the payment ready and reports a "timeout" PaymentResult. When
 * the timer finishes, the state is set to 3 and the configured AID is reported with the true flag.
 */
package com.syvovex.wallet.payment;

import android.os.CountDownTimer;

import com.syvovex.wallet.object.domain.PaymentResult;

class PaymentCountdownTimer extends CountDownTimer {

    final PaymentManager owner;

    PaymentCountdownTimer(PaymentManager owner,
                          long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    public void onFinish() {
        PaymentManager.getInstance().setPaymentState(3);
        PaymentManager.getInstance().onAidReceived(
                ((com.calnelio.tsm.apdu.model.PaymentAppConfig) PaymentManager.getPaymentService(this.owner).getConfig()).getAid(),
                true);
    }

    /**
     * Amount holds the whole seconds left and currency holds one less, and currency is the value
     * forwarded. Example: 4500 ms left gives amount "4" and currency "3". At 1999 ms, amount is
     * "1", which triggers the timeout result.
     */
    public void onTick(long millisUntilFinished) {
        PaymentManager.setAmount(this.owner, String.valueOf(millisUntilFinished / 1000L));

        PaymentManager.setCurrency(this.owner, String.valueOf(Integer.parseInt(PaymentManager
                .getAmount(this.owner)) - 1));
        PaymentManager.forwardPaymentTimer(this.owner, PaymentManager.getCurrency(this.owner));
        PaymentManager.getLogger(this.owner).debug(
                new StringBuilder("Counting ")
                        .append(PaymentManager.getAmount(this.owner))
                        .append(" second(s) to go").toString());
        if (PaymentManager.getAmount(this.owner).equals("1")) {
            PaymentManager.setPaymentReady(this.owner, true);
            PaymentResult paymentResult = new PaymentResult();
            paymentResult
                    .setAid(((com.calnelio.tsm.apdu.model.PaymentAppConfig) PaymentManager.getPaymentService(this.owner).getConfig())
                            .getAid());
            paymentResult.setPymResult("timeout");
            PaymentManager.forwardPaymentEnd(this.owner, paymentResult);
        }
    }
}
