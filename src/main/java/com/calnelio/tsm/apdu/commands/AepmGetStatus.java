/*
 * Reads the payment applet's status as a code of 10, 20 or 30. When the configuration is
 * simulated, the code comes from the simulation store. Otherwise it comes from the reply to a
 * fixed command exchanged with the card. A rejected card reply calls applet.closeConnection(false)
 * and throws PayappException, so it never yields a code.
 */
package com.calnelio.tsm.apdu.commands;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.carddata.CardStateStore;
import com.calnelio.tsm.carddata.StatusWords;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.util.HexUtils;

public class AepmGetStatus implements StatusWords, AppletConstants {

	private final static Logger LOG = LogManager
			.getLogger(AepmGetStatus.class);

	/**
	 * Reads the applet status: 20 = activated, 30 = blocked, 10 = locked.
	 */
	public static int readStatus (PaymentApplet applet, SEConnection cardConn, PaymentAppConfig appConfig,
			CardStateStore simulationStore) throws PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException {
		String methodName = "[AEPM_GetStatus]";
		LOG.trace(methodName);

		int status = 0;
		String errorMsg = "";
		boolean error = true;

		// In simulation no command is sent, and the stored status is returned without checking
		// that it is one of the three codes.
		if (appConfig.isSimulated()) {
			status = simulationStore.getApplicationStatus();
			error = false;
		} else {
			byte[] response = ApduCommands.exchangeCommand(applet, cardConn,
					"90230000", true, methodName, false, true);

			// A reply is used only when isSuccess accepts it and it holds exactly three bytes, and
			// only its first byte is read; for example, a first byte of 0x01 yields 20.
			if (SEConnectionFactory.isSuccess(response)
					&& response.length == 3) {
				error = false;
				if (response[0] == 0x01) {
					status = 20;
				} else if (response[0] == 0x00) {
					status = 30;
				} else if (response[0] == (byte) 0x80) {
					status = 10;
				} else {
					error = true;
					errorMsg = "Unknown status";
					status = 20;
				}
			} else {
				error = true;
				errorMsg = "Unexpected APDU response "
						+ HexUtils.bytesToHexSeparated(response, "");
				status = 20;
			}
		}

		// errorMsg holds either "Unknown status" or the whole reply in hex.
		if (error) {
			applet.closeConnection(false);
			throw new PayappException(errorMsg);
		}

		return status;
	}

}
