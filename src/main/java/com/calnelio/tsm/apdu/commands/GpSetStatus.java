/*
 * Sets the applet status to blocked (30) or activated (20). In simulation it writes the new status
 * to the simulation store; otherwise it sends a command to the card built from the configured AID.
 * Any other status value only logs a warning and returns, with no change and no exception. Each
 * failed write or rejected card reply calls applet.closeConnection(false) and then throws
 * PayappException.
 */
package com.calnelio.tsm.apdu.commands;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.carddata.CardStateStore;
import com.calnelio.tsm.carddata.StatusWords;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;

public class GpSetStatus implements StatusWords, AppletConstants {

	private final static Logger LOG = LogManager
			.getLogger(GpSetStatus.class);

	/**
	 * Sets the applet status to activated (20) or blocked (30).
	 * 
	 * @param applet
	 *            Applet object
	 * @param cardConn
	 *            Connection to the card.
	 * @param appConfig
	 *            Application data
	 * @param simulationStore
	 *            Buffered data
	 * @param status
	 *            Applet state (20 = activated, 30 = blocked)
	 */
	public static void setStatus (PaymentApplet applet, SEConnection cardConn, PaymentAppConfig appConfig,
			CardStateStore simulationStore, int status) throws PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException {
		String command = "";
		String methodName = "[GP_amdtC_SetStatus]";
		boolean error = true;
		String errorMsg = "";
		// Logging happens before the switch, so unsupported status values are logged by name too.
		LOG.debug(methodName + " - status = " + ApduCommands.getStatusName(status));

		switch (status) {
		case 30:
			if (appConfig.isSimulated()) {
				// block() stores "30" and returns SW_SUCCESS when the preference write succeeds,
				// or -1 when it fails, so any failed write takes the error branch.
				int sw = simulationStore.block();
				if (sw == SW_SUCCESS) {
					error = false;
				} else {
					error = true;
					errorMsg = "Error in " + methodName
							+ " : Status word != 0x9000";
				}
			} else {
				// The AID is wrapped by withLengthPrefix, "4F" is put in front, and that result is
				// wrapped again before being appended to the fixed header.
				command = "80F00100"
						+ ApduCommands.withLengthPrefix("4F"
								+ ApduCommands.withLengthPrefix(appConfig.getAid()));
				byte[] response = ApduCommands.exchangeCommand(applet, cardConn,
						command, true, methodName, false, true);
				// Only the success check decides the outcome; no reply data is read.
				if (SEConnectionFactory.isSuccess(response)) {
					error = false;
				} else {
					error = true;
					errorMsg = "Error in " + methodName
							+ " : Status word != 0x9000";
				}
			}
			break;

		case 20:
			if (appConfig.isSimulated()) {
				// activate() stores "20" and, like block(), returns SW_SUCCESS or -1.
				int sw = simulationStore.activate();
				if (sw == SW_SUCCESS) {
					error = false;
				} else {
					error = true;
					errorMsg = "Error in " + methodName
							+ " : Status word != 0x9000";
				}
			} else {
				// This header differs from the blocking one only in its last hex pair, 01 instead
				// of 00; the AID part is built the same way.
				command = "80F00101"
						+ ApduCommands.withLengthPrefix("4F"
								+ ApduCommands.withLengthPrefix(appConfig.getAid()));
				byte[] response = ApduCommands.exchangeCommand(applet, cardConn,
						command, true, methodName, false, true);
				if (SEConnectionFactory.isSuccess(response)) {
					error = false;
				} else {
					error = true;
					errorMsg = "Error in " + methodName
							+ " : Status word != 0x9000";
				}
			}
			break;

		// error is cleared here, so callers passing for example 10 get no exception and the status
		// stays as it was.
		default:
			LOG.warn(methodName + " - Wrong parameters.");
			error = false;
			break;
		}

		// Both cases reach this point with errorMsg naming the method.
		if (error) {
			applet.closeConnection(false);
			throw new PayappException(errorMsg);
		}
	}
}
