/*
 * Receives the asynchronous result of one counter reset request and reports it through the
 * CounterResetManager that created it. Each callback is bound to one AID. It reads the manager's
 * logger, reset listener and payment handler when each event fires, and skips the listener and
 * handler when they are null. onSuccess and onProgress only log. onError and onCancel end the
 * reset by notifying the listener and, when the SE type is 0, the payment handler.
 */
package com.syvovex.wallet.tsm;

import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.secureelement.SeManager;

class CounterResetCallback implements com.calnelio.tsm.postIssuance.callback.ResultCallback {

	private final String aid;
	final CounterResetManager subject;

	CounterResetCallback(CounterResetManager subject, String aid) {
		this.subject = subject;
		this.aid = aid;
	}

	// Progress notification
	@Override
	public void onSuccess(int actionCode, Object arg1) {
		subject.getLogger().info(Logger.PREFIX + "PROGRESS: [" + actionCode + "]");
	}

	// Error result
	@Override
	public void onError(int errorCode, Object arg1, Exception e) {
		// The listener receives the library's own errorCode unchanged, and the payment handler is
		// told only when the SE type is 0.
		subject.getLogger().info(Logger.PREFIX + "Counter reset with AID [" + aid + "] - END");
		subject.getLogger().e(Logger.PREFIX + "Counter reset result = ERROR: [" + errorCode + "]");
		subject.getLogger().e(Log.getStackTraceString(e));

        if (subject.getResetListener() != null) {
            subject.getResetListener().notifyPaymentCounterResetEnd(errorCode);
        }
		if (WalletInfo.getInstance().getSeType().intValue() == 0 &&
			subject.getPaymentHandler() != null) {
			subject.getPaymentHandler().endCounterReset();
		}
	}

	// Pending notification
	@Override
	public void onProgress(int progressCode, Object arg1) {
		subject.getLogger().info(Logger.PREFIX + "PENDING: [" + progressCode + "]");
	}

	// Successful result
	@Override
	public void onCancel(int actionCode, Object arg1) {
		// Treated as the completion path: it logs SUCCESS and, for any action code other than
		// 33024, stores this AID on the manager.
		subject.getLogger().info(Logger.PREFIX + "Counter reset with AID [" + aid + "] - END");
		subject.getLogger().info(Logger.PREFIX + "Counter reset result = SUCCESS: [" + actionCode + "]");
		// 33024 is the result code for "no action required"
		if (actionCode == 33024) {
			subject.getLogger().info(Logger.PREFIX + "No action required with AID [" + aid + "]");
		} else {
			subject.getLogger().info(Logger.PREFIX + "Reset counters with AID [" + aid + "]");
            subject.setAid(aid);
		}

		// With SE type 1 and a non-blank AID, the service status is updated and the manager's AID
		// is cleared, so getAid() returns null after this branch whatever the action code was.
		// With other SE types, the AID set above stays.
		if (WalletInfo.getInstance().getSeType().intValue() == 1 &&
			! Validator.isBlank(aid)) {
			subject.getLogger().info(Logger.PREFIX + "Updating service status...");
			SeManager.getInstance().updateServiceStatus(aid, "02");
            subject.setAid(null);
		}

        if (subject.getResetListener() != null) {
            // Reports the end with the fixed code 57351 rather than actionCode, so the listener
            // gets the same value after either branch above.
            subject.getResetListener().notifyPaymentCounterResetEnd(57351);
        }
		if (WalletInfo.getInstance().getSeType().intValue() == 0 &&
			subject.getPaymentHandler() != null) {
			subject.getPaymentHandler().endCounterReset();
		}
	}
}
