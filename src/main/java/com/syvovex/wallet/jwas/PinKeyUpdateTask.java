/*
 * Background task that sends a signed KeyIndexRequest carrying keyData to the JWAS_KEY_UPDATE_URL
 * endpoint. That URL is read from WALLET_PARAM only while the JwasOperation static reached through
 * getPinUpdateUrl is blank, and is reused afterwards. The request takes the passcode, SE id, SE
 * type and bank code from the WalletInfo singleton. The response, or an error Bundle, goes to
 * callback.dispatchMessage tagged Process 5.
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
 * AsyncTask responsible to update the PIN key
 */
class PinKeyUpdateTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final String keyData;
	private final SyvovexCallback callback;

	/**
	 * @param context
	 *            context
	 * @param keyData
	 *            key data
	 * @param callback
	 *            callback
	 */
	PinKeyUpdateTask(Context context, String keyData, SyvovexCallback callback) {
		this.context = context;
		this.keyData = keyData;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		Bundle result = null;
		JwasOperation.getLogger().info("In walletPinKeyUpdate()......");
		try {
			// Loads the URL only when the cached static is blank, so later tasks skip the database
			// lookup.
			if (Validator.isBlank(JwasOperation.getPinUpdateUrl())) {
				WalletParamDao dao = new WalletParamDao(context);
				WalletParam param = dao.getByName("JWAS_KEY_UPDATE_URL");
				synchronized (JwasOperation.getPinUpdateUrl()) {
					JwasOperation.setPinUpdateUrl(param.getParamValue());
				}
			}

			String url = JwasOperation.getPinUpdateUrl();

			WalletInfo walletInfo = WalletInfo.getInstance();
			KeyIndexRequest request = new KeyIndexRequest();
			request.setRawPayload(walletInfo.getJwasPasscode());
			request.setSeId(walletInfo.getSeId());
			request.setSeType(String.valueOf(walletInfo.getSeType()));
			request.setRefOwner(walletInfo.getBankCode());
			// keyData goes into the key index field exactly as passed, and it is set before
			// computeSignature, which reads the fields through buildSigningPrefix.
			request.setKeyIndex(this.keyData);

			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");
			// 17 digits of local time, year through milliseconds, stored as the request timestamp
			// before signing.
			String timestamp = dateFormatter.format(Calendar.getInstance()
					.getTime());
			request.setTimestamp(timestamp);
			request.setMac(request.computeSignature());

			String jsonStr = JsonSerializer.toJson(request);
			JwasOperation.getLogger().debug(
					Logger.TAG_PIN_KEY_UPDATE + "Request JSON = " + jsonStr);
			result = JwasOperation.delegateSendMessage(url, jsonStr, 2);
			result.putString("Timestamp", request.getTimestamp());
		} catch (Exception ex) {
			JwasOperation.getLogger().error(
					"Error during creating JWAS request, "
							+ Log.getStackTraceString(ex));
			// Any exception in lookup, signing or sending becomes statusCode "Exception" with
			// Exception "RequestFormingException", so the callback always gets a message.
			result = new Bundle();
			result.putString("statusCode", "Exception");
			result.putString("Exception", "RequestFormingException");
		}
		// Process 5 marks this as the key-update reply for the shared callback.
		result.putInt("Process", 5);
		Message msg = new Message();
		msg.setData(result);
		callback.dispatchMessage(msg);
		return null;
	}
}
