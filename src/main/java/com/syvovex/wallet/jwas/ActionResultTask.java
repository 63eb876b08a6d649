/*
 * Background task that reports the result of an action to the server. doInBackground picks the
 * endpoint by action prefix, caching it in a JwasOperation static on first use from WALLET_PARAM.
 * It then builds and signs an SeActionResult from the WalletInfo singleton and sends it along with
 * the loaded certificate. Whatever the outcome, it tags the resulting Bundle with Process 6,
 * resultCode and action and passes it to callback.dispatchMessage from the background thread.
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
 * AsyncTask responsible to send action result request
 */
class ActionResultTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final int resultCode;
	private final String action;
	private final SyvovexCallback callback;
	private final String result;
	private final String resultDesc;

	/**
	 * @param action
	 *            action of the JWAS request
	 * @param context
	 *            context
	 * @param result
	 *            result of the action, "S" or "F"
	 * @param resultDesc
	 *            description of the result
	 * @param resultCode
	 *            result code
	 * @param callback
	 *            callback
	 */
	ActionResultTask(String action, Context context, String result,
			String resultDesc, int resultCode, SyvovexCallback callback) {
		this.action = action;
		this.context = context;
		this.result = result;
		this.resultDesc = resultDesc;
		this.resultCode = resultCode;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		Bundle result = null;
		JwasOperation.getLogger().info("In actionResult()......");
		try {
			String url;
			// Actions starting with "SDN" report to the jwasServiceDownloadResultUrl value, kept
			// through getActionUrl; every other action uses jwasActionResultUrl, kept through
			// getWalletPinUrl. The database is read only while the cached value is blank.
			if (action.startsWith("SDN")) {
				if (Validator.isBlank(JwasOperation.getActionUrl())) {
					WalletParamDao dao = new WalletParamDao(context);
					WalletParam param = dao
							.getByName("jwasServiceDownloadResultUrl");
					synchronized (JwasOperation.getActionUrl()) {
						JwasOperation.setActionUrl(param.getParamValue());
					}
				}

				url = JwasOperation.getActionUrl();
			} else {
				if (Validator.isBlank(JwasOperation.getWalletPinUrl())) {
					WalletParamDao dao = new WalletParamDao(context);
					WalletParam param = dao.getByName("jwasActionResultUrl");
					synchronized (JwasOperation.getWalletPinUrl()) {
						JwasOperation.setWalletPinUrl(param.getParamValue());
					}
				}

				url = JwasOperation.getWalletPinUrl();
			}

			WalletInfo walletInfo = WalletInfo.getInstance();
			SeActionResult request = new SeActionResult();
			request.setRawPayload(walletInfo.getJwasPasscode());
			request.setRefOwner(walletInfo.getBankCode());
			request.setAction(action);
			request.setSeId(walletInfo.getSeId());
			request.setSeType(String.valueOf(walletInfo.getSeType()));
			request.setResult(this.result);
			request.setResultDesc(this.resultDesc);

			// yyyyMMddHHmmssSSS gives 17 digits of local time down to milliseconds; a new
			// formatter is built on each run.
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");
			String timestamp = dateFormatter.format(Calendar.getInstance()
					.getTime());
			request.setTimestamp(timestamp);
			// computeSignature digests buildSigningPrefix() together with a digest of rawPayload,
			// so it runs only after every field and the timestamp are set.
			request.setMac(request.computeSignature());

			String jsonStr = JsonSerializer.toJson(request);
			JwasOperation.getLogger().debug(
					Logger.TAG_ACTION_RESULT + "Request JSON = " + jsonStr);
			result = JwasOperation.delegateSendMessageWithCert(
					JwasOperation.delegateLoadCertificate(context), url,
					jsonStr, 2);
			result.putString("Timestamp", request.getTimestamp());
		} catch (Exception ex) {
			JwasOperation.getLogger().error(
					"Error during creating JWAS request, "
							+ Log.getStackTraceString(ex));
			// Any exception during lookup, signing or sending yields a bundle with statusCode
			// "Exception" and Exception "RequestFormingException" in place of a server response.
			result = new Bundle();
			result.putString("statusCode", "Exception");
			result.putString("Exception", "RequestFormingException");
		}
		// Process 6 marks this task's messages in the shared callback, while the sibling tasks use
		// 3, 4 and 5; resultCode and action are echoed from the constructor.
		result.putInt("Process", 6);
		result.putInt("resultCode", resultCode);
		result.putString("action", action);
		Message msg = new Message();
		msg.setData(result);
		callback.dispatchMessage(msg);
		return null;
	}
}
