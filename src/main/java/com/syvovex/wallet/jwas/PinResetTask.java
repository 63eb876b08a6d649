/*
 * Background task that sends a signed EncryptedDataRequest carrying the current and new PIN data
 * to the JWAS_PIN_RESET_URL endpoint. The URL is read from WALLET_PARAM only while the
 * JwasOperation static reached through getPinKeyUpdateUrl is blank, and that cached value is
 * reused after that. The remaining fields come from the WalletInfo singleton. The server reply, or
 * an error Bundle, is tagged Process 4 and handed to callback.dispatchMessage.
 */
package com.syvovex.wallet.jwas;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.syvovex.core.json.JsonSerializer;
import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.object.domain.WalletInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * AsyncTask responsible to send PIN reset request
 */
class PinResetTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final String pin;
	private final String newPin;
	private final SyvovexCallback callback;

	/**
	 * @param context
	 *            context
	 * @param pin
	 *            pin data
	 * @param newPin
	 *            new pin
	 * @param callback
	 *            callback
	 */
	PinResetTask(Context context, String pin, String newPin,
			SyvovexCallback callback) {
		this.context = context;
		this.pin = pin;
		this.newPin = newPin;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		Bundle result = null;
		JwasOperation.getLogger().info("In walletPinReset()......");
		try {
			// The database is consulted only while the cached static is blank; once set, every
			// later reset uses the stored value.
			if (Validator.isBlank(JwasOperation.getPinKeyUpdateUrl())) {
				WalletParamDao dao = new WalletParamDao(context);
				WalletParam param = dao.getByName("JWAS_PIN_RESET_URL");
				synchronized (JwasOperation.getPinKeyUpdateUrl()) {
					JwasOperation.setPinKeyUpdateUrl(param.getParamValue());
				}
			}

			String url = JwasOperation.getPinKeyUpdateUrl();

			WalletInfo walletInfo = WalletInfo.getInstance();
			EncryptedDataRequest request = new EncryptedDataRequest();
			request.setRawPayload(walletInfo.getJwasPasscode());
			request.setSeId(walletInfo.getSeId());
			request.setSeType(String.valueOf(walletInfo.getSeType()));
			request.setRefOwner(walletInfo.getBankCode());
			// pin goes into the key index field and newPin into the encrypted data field exactly
			// as given; nothing in this task transforms them.
			request.setKeyIndex(this.pin);
			request.setEncryptedData(this.newPin);

			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");
			String timestamp = dateFormatter.format(Calendar.getInstance()
					.getTime());
			request.setTimestamp(timestamp);
			// Signed after every setter and the timestamp, because computeSignature reads the
			// fields through buildSigningPrefix and combines them with a digest of rawPayload.
			request.setMac(request.computeSignature());

			String jsonStr = JsonSerializer.toJson(request);
			JwasOperation.getLogger().debug(
					Logger.TAG_PIN_RESET + "Request JSON = " + jsonStr);
			result = JwasOperation.delegateSendMessage(url, jsonStr, 2);
			result.putString("Timestamp", request.getTimestamp());
		} catch (Exception ex) {
			JwasOperation.getLogger().error(
					"Error during creating JWAS request, "
							+ Log.getStackTraceString(ex));
			// Any exception during lookup, signing or sending is turned into statusCode
			// "Exception" with Exception "RequestFormingException".
			result = new Bundle();
			result.putString("statusCode", "Exception");
			result.putString("Exception", "RequestFormingException");
		}
		// Process 4 lets the shared callback tell this PIN reset reply from the get-action (3),
		// key-update (5) and action-result (6) messages.
		result.putInt("Process", 4);
		Message msg = new Message();
		msg.setData(result);
		callback.dispatchMessage(msg);
		return null;
	}
}
