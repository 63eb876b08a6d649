/*
 * Waits in the background for a contactless tap on the secure element, then reads payment context
 * and reports the outcome through PaymentManager, which holds all shared state behind static
 * accessors. doInBackground polls SeManager.performTap until a tap is seen, the payment-ready flag
 * is set or the payment state reaches 0. On a tap it stops the timeout timer and sends a select
 * and two read commands as one batch. While the state is still 2, it sets the state to 1 and
 * passes the AID on. onPostExecute then either starts a TSM counter reset or reports a
 * counter-reset end code directly.
 */
package com.syvovex.wallet.payment;

import android.os.AsyncTask;

import com.syvovex.util.Validator;
import com.syvovex.wallet.common.WalletProperties;
import com.syvovex.wallet.secureelement.SeManager;
import com.syvovex.wallet.tsm.CounterResetManager;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.CopniInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ContactlessTapTask extends AsyncTask<Void, Void, String> {

    final PaymentManager owner;
    /**
     * Set at construction and read only in onPostExecute, where it decides whether a counter reset
     * may use the network.
     */
    private final boolean dataNetworkAvailable;

    ContactlessTapTask(PaymentManager owner,
                       boolean dataNetworkAvailable) {
        this.owner = owner;
        this.dataNetworkAvailable = dataNetworkAvailable;
    }

    /**
     * Returns the configured AID only when a tap was seen, the batch ran without an exception and
     * the state was still 2. Otherwise it returns null, first turning state 2 into 3.
     */
    protected String doInBackground(Void... params) {
        PaymentManager.getLogger(this.owner).info(
                "In wait for contactless tap()......");
        SeManager seManager = SeManager.getInstance();
        String appLabel = ((com.calnelio.tsm.apdu.model.PaymentAppConfig) PaymentManager.getPaymentService(this.owner).getConfig())
                .getAid();
        boolean isTxnDetected = false;
        // Poll the secure element until a tap is detected or waiting is stopped
        while ((!PaymentManager.isPaymentReady(this.owner))
                && (PaymentManager.getPaymentState(PaymentManager.getInstance()) != 0)) {
            try {
                // Any result other than DidNotEnter counts as a detected transaction; an exception
                // leaves the flag false and polling goes on.
                isTxnDetected = !seManager.performTap((short) 2, (short) 1).equals(
                        CopniInterface.TapResult.DidNotEnter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isTxnDetected)
                continue;
            break;
        }
        PaymentManager.getLogger(this.owner).debug(
                new StringBuilder("isPaymentTimeout = ")
                        .append(PaymentManager.isPaymentReady(this.owner))
                        .append("; isTxnDetected = ")
                        .append(isTxnDetected).toString());
        // The ready flag is checked again because the countdown can set it after the last poll; a
        // tap that arrives after that is not read.
        if ((!PaymentManager.isPaymentReady(this.owner))
                && isTxnDetected) {
            PaymentManager.forwardPaymentProgress(this.owner);
            // The countdown is stopped once a tap is seen so it cannot report a timeout during the
            // read; the time-end notice is sent only if a timer exists.
            if (PaymentManager.getTimeoutTimer(this.owner) != null) {
                PaymentManager.getTimeoutTimer(this.owner).cancel();
                PaymentManager.forwardPaymentTimeEnd(this.owner);
            }

            PaymentManager.forwardPaymentWait(this.owner);
            try {
                byte[] vSelectApdu = seManager.buildSelectApdu(appLabel);
                // GET DATA command
                byte[] vReadCtxApdu1 = new byte[5];
                vReadCtxApdu1[0] = -128;
                vReadCtxApdu1[1] = -54;
                vReadCtxApdu1[2] = -33;
                vReadCtxApdu1[3] = 81;
                // READ RECORD command
                byte[] vReadCtxApdu2 = new byte[5];
                vReadCtxApdu2[1] = -78;
                vReadCtxApdu2[2] = 1;
                vReadCtxApdu2[3] = 92;
                // The batch runs in order: select, then the two reads. The select returns only its
                // status word and the reads return full responses; no failure stops the batch.
                List<BatchApduRequest> batchApduRequests = new ArrayList<BatchApduRequest>();
                batchApduRequests.add(new BatchApduRequest(
                        BatchApduRequest.ReturnOptions.SW_Only,
                        BatchApduRequest.StopCondition.Dont_Stop, vSelectApdu));
                batchApduRequests.add(new BatchApduRequest(
                        BatchApduRequest.ReturnOptions.Full,
                        BatchApduRequest.StopCondition.Dont_Stop, vReadCtxApdu1));
                batchApduRequests.add(new BatchApduRequest(
                        BatchApduRequest.ReturnOptions.Full,
                        BatchApduRequest.StopCondition.Dont_Stop, vReadCtxApdu2));
                PaymentManager.setApduResponses(this.owner,
                        seManager.transmitBatch(batchApduRequests));
                // Read context counts as obtained only when exactly three responses come back, one
                // per request; a null list gives false.
                PaymentManager.setReadContext(this.owner,
                        ((PaymentManager.getApduResponses(this.owner) != null) && (PaymentManager.getApduResponses(this.owner)
                                .size() == 3)));

                if (PaymentManager.getPaymentState(PaymentManager.getInstance()) == 2) {
                    PaymentManager.getLogger(this.owner).info(
                            new StringBuilder("Transaction detected with AID [")
                                    .append(appLabel).append("]")
                                    .toString());
                    PaymentManager.getInstance().setPaymentState(1);
                    PaymentManager.getInstance().onAidReceived(appLabel, false);
                    return appLabel;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after no tap, a timeout, an exception, or when the state was not 2 after the
        // read. State 2 becomes 3 and a null AID is reported with the true flag.
        if (PaymentManager.getPaymentState(PaymentManager.getInstance()) == 2) {
            PaymentManager.getInstance().setPaymentState(3);
            PaymentManager.getInstance().onAidReceived(null, true);
        }
        return null;
    }

    /**
     * Runs with the result of doInBackground, and each path ends in a counter-reset signal. 53273
     * is sent for a blank AID, 53251 without a data network and 57350 when no reset is required.
     * Any other case starts a reset through CounterResetManager.
     */
    protected void onPostExecute(String aid) {
        PaymentManager.getLogger(this.owner).debug(
                new StringBuilder("paymentTransaction - onPostExecute aid = ")
                        .append(aid).toString());
        if (!Validator.isBlank(aid)) {
            if (PaymentManager.getTimeoutTimer(this.owner) != null) {
                PaymentManager.getTimeoutTimer(this.owner).cancel();
                PaymentManager.forwardPaymentTimeEnd(this.owner);
            }
            SeManager seManager = SeManager.getInstance();

            if (this.dataNetworkAvailable) {
                Map<String, String> aidStatusMap = seManager.getAidStatusMap();
                String aidStatus = aidStatusMap == null ? null : aidStatusMap.get(aid);
                PaymentManager.getLogger(this.owner).debug(
                        new StringBuilder("Check counter reset [AID = ")
                                .append(aid)
                                .append("; status = ")
                                .append(aidStatus)
                                .append("; resetCounter = ")
                                .append(PaymentManager.isCounterResetNeeded(this.owner))
                                .append("]").toString());
                // A reset runs when the status map marks this AID "01" or PaymentManager flagged
                // one as needed. A null map or a missing entry gives a null status, so only the
                // flag counts. Example: status "00" with the flag false sends 57350.
                if ((!"01".equals(aidStatus))
                        && (!PaymentManager.isCounterResetNeeded(this.owner))) {
                    PaymentManager.getLogger(this.owner).debug("No counter reset needed");
                    PaymentManager.forwardCounterResetEnd(this.owner,
                            57350);
                } else {
                    // The flag is cleared before the request starts, so this tap uses up a pending
                    // reset whatever the reset's outcome.
                    PaymentManager.setCounterResetNeeded(this.owner, false);
                    PaymentManager.forwardCounterResetStart(this.owner);
                    String counterResetUrl = WalletProperties.getInstance()
                            .getTsmCounterResetUrl();
                    CounterResetManager counterResetManager = CounterResetManager
                            .getInstance();
                    // The listener is set before resetCounter so the reset's result reaches
                    // PaymentManager's counter reset listener.
                    counterResetManager.setResetListener(PaymentManager
                            .getCounterResetListener(this.owner));
                    counterResetManager.resetCounter(counterResetUrl, aid);
                }
            } else {
                PaymentManager.getLogger(this.owner).debug(
                        "Skip counter reset due to data network not available");
                PaymentManager.forwardCounterResetEnd(this.owner,
                        53251);
            }
        } else {
            PaymentManager.forwardCounterResetEnd(this.owner,
                    53273);
        }
    }

}
