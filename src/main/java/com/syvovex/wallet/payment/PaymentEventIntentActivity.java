/*
 * Short-lived activity for an NFC transaction-detected intent. It hex-encodes the AID extra, hands
 * it to a PaymentEventThread, and on every resume finishes whatever the intent's action.
 */
package com.syvovex.wallet.payment;

import android.app.Activity;
import android.os.Bundle;

import com.syvovex.core.log.Logger;
import com.syvovex.util.HexCodec;

public class PaymentEventIntentActivity extends Activity {

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Static accessor that lets TransactionDetectedTask log through this activity's logger.
     */
    static Logger getLogger(PaymentEventIntentActivity activity) {
        return activity.logger;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.trace(Logger.PREFIX + "In onResume() of PaymentEventIntentActivity...");
        if (this.getIntent().getAction() != null) {
            logger.trace(Logger.PREFIX + "getIntent().getAction() = "
                    + getIntent().getAction());
            if (getIntent().getAction().equals(
                    "android.nfc.action.TRANSACTION_DETECTED")) {
                String aid = HexCodec.toHexString((byte[]) getIntent()
                        .getExtras().get("android.nfc.extra.AID"));
                Thread paymentEventThread = new PaymentEventThread(this, aid);
                paymentEventThread.start();
            }
        }
        // finish is reached on every path, so the activity closes after each resume while the
        // started thread goes on working.
        finish();
    }

}
