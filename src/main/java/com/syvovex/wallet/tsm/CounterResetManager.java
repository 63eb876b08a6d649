/*
 * Drives a payment counter reset for one AID through the post-issuance client and holds the
 * collaborators its callback reports to. setContext, and normally setResetListener and
 * setPaymentHandler, are called on the shared instance before resetCounter. resetCounter marks the
 * wallet busy, announces the start, queues a request built by PipRequestConfiguration and attaches
 * a CounterResetCallback. That callback later reads the listener and handler through the
 * package-private getters and may write the aid field back here.
 */
package com.syvovex.wallet.tsm;

import android.content.Context;
import android.util.Log;

import com.calnelio.tsm.postIssuance.client.ClientHolder;
import com.syvovex.core.log.Logger;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexCounterResetListener;
import com.syvovex.wallet.payment.PaymentStateListener;

public class CounterResetManager {

	private static CounterResetManager instance = null;

	private Logger logger = Logger.getLogger(getClass());
	private Context context;
	private SyvovexCounterResetListener resetListener;
	private PaymentStateListener paymentHandler;
	private String aid;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static CounterResetManager getInstance() {
		if (instance == null) {
			instance = new CounterResetManager();
		}
		return instance;
	}

	// Accessors used by CounterResetCallback
	Logger getLogger() {
		return logger;
	}

	SyvovexCounterResetListener getResetListener() {
		return resetListener;
	}

	PaymentStateListener getPaymentHandler() {
		return paymentHandler;
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	public void setResetListener(SyvovexCounterResetListener managerListener) {
		this.resetListener = managerListener;
	}

	public void setPaymentHandler(PaymentStateListener paymentHandler) {
		this.paymentHandler = paymentHandler;
	}

	public final void setAid(String aid) {
		this.aid = aid;
	}

	public final String getAid() {
		return aid;
	}

	/**
	 * Only initialises the client holder with a debug-enabled config; it queues no request and
	 * changes no field here.
	 */
	public void clearCounters() {
		com.calnelio.tsm.postIssuance.client.ClientConfig config = new com.calnelio.tsm.postIssuance.client.ClientConfig();
		config.setDebug(true);
		ClientHolder.initialize(context, config);
	}

	public void resetCounter(String pimsUrl, String aid) {
		logger.info(Logger.PREFIX + "Counter reset with AID [" + aid + "] - START");
		WalletInfo.getInstance().setWalletBusy(true);
        // The start notification and startCounterReset both depend on a payment handler being set,
        // so with a listener but no handler the listener hears no start.
        if (paymentHandler != null) {
            if (resetListener != null) {
                resetListener.notifyPaymentCounterResetStart();
            }
    		paymentHandler.startCounterReset();
        }

		try {
			PipRequestConfiguration requestConfig = PipRequestConfiguration.create(aid, pimsUrl);
			com.calnelio.tsm.postIssuance.client.ClientConfig config = new com.calnelio.tsm.postIssuance.client.ClientConfig();
			final com.calnelio.tsm.postIssuance.client.PaymentClient paymentClient = ClientHolder.initialize(context, config);
			paymentClient.addRequest(requestConfig.getRequestConfig());
			paymentClient.setCallback(new CounterResetCallback(this, aid));
		} catch (Exception e) {
			logger.e("Exception occurred during counter reset: " + Log.getStackTraceString(e));
		} finally {
			// Runs whether setup succeeded or threw, so the busy flag is false again as soon as
			// this method returns; an exception is logged and not rethrown.
			WalletInfo.getInstance().setWalletBusy(false);
		}
	}

}
