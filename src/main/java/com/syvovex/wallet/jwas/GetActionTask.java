/*
 * Background task that sends a signed SeReferenceRequest to the get-action endpoint. It loads the
 * JWAS_GET_ACTION_URL value into the JwasOperation static reached through getPinResetUrl while
 * that static is blank. It fills the request from the WalletInfo singleton and sends it through
 * delegateSendMessage, without the certificate that ActionResultTask loads. It then passes the
 * resulting Bundle, tagged Process 3, to callback.dispatchMessage.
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
 * AsyncTask responsible to send the get action request
 */
class GetActionTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final SyvovexCallback callback;

	/**
	 * @param context
	 *            context
	 * @param callback
	 *            callback
	 */
	GetActionTask(Context context, SyvovexCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		Bundle result = null;
		JwasOperation.getLogger().info("In getAction()......");
		try {
			// The database is read only while the cached URL is blank; later runs reuse the static
			// value.
			if (Validator.isBlank(JwasOperation.getPinResetUrl())) {
				WalletParamDao dao = new WalletParamDao(context);
				WalletParam param = dao.getByName("JWAS_GET_ACTION_URL");
				synchronized (JwasOperation.getPinResetUrl()) {
					JwasOperation.setPinResetUrl(param.getParamValue());
				}
			}

			String url = JwasOperation.getPinResetUrl();

			WalletInfo walletInfo = WalletInfo.getInstance();
			SeReferenceRequest request = new SeReferenceRequest();
			request.setRawPayload(walletInfo.getJwasPasscode());
			request.setSeId(walletInfo.getSeId());
			request.setSeType(String.valueOf(walletInfo.getSeType()));
			request.setRefOwner(walletInfo.getBankCode());

			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");
			String timestamp = dateFormatter.format(Calendar.getInstance()
					.getTime());
			request.setTimestamp(timestamp);
			// computeSignature reads the request's fields through buildSigningPrefix, so it is
			// called only after every setter, including the timestamp.
			request.setMac(request.computeSignature());

			String jsonStr = JsonSerializer.toJson(request);
			JwasOperation.getLogger().debug(
					Logger.TAG_GET_ACTION + "Request JSON = " + jsonStr);
			result = JwasOperation.delegateSendMessage(url, jsonStr, 2);
			result.putString("Timestamp", request.getTimestamp());
		} catch (Exception ex) {
			JwasOperation.getLogger().error(
					"Error during creating JWAS request, "
							+ Log.getStackTraceString(ex));
			// Any exception during lookup, signing or sending is reported as statusCode
			// "Exception" with Exception "RequestFormingException", so the callback gets a message
			// either way.
			result = new Bundle();
			result.putString("statusCode", "Exception");
			result.putString("Exception", "RequestFormingException");
		}
		// Process 3 tells the shared callback that this message answers the get-action request.
		result.putInt("Process", 3);
		Message msg = new Message();
		msg.setData(result);
		callback.dispatchMessage(msg);
		return null;
	}
}
