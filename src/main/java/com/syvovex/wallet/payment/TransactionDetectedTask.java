/*
 * Runnable that logs a detected transaction's AID through the activity's logger and passes it to
 * PaymentManager.onAidReceived with the false flag.
 */
package com.syvovex.wallet.payment;

import com.syvovex.core.log.Logger;

class TransactionDetectedTask implements Runnable {
    final PaymentEventThread thread;
    private final String aid;

    TransactionDetectedTask(PaymentEventThread thread,
                            String aid) {
        this.thread = thread;
        this.aid = aid;
    }

    public void run() {
        PaymentEventIntentActivity.getLogger(this.thread.activity).trace(new StringBuilder(
                String.valueOf(Logger.PREFIX)).append("Transaction detected with AID [").append(this.aid)
                .append("]").toString());
        PaymentManager.getInstance().onAidReceived(this.aid, false);
    }
}
