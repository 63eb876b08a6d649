/*
 * A lazily created singleton that keeps the context of its first caller. config must run before
 * getSeCouponStatus, getAttachedCoupon, getCtrdData and resetCoupon, because it is the only place
 * the controller is set. Saved coupons are stored through SavedCouponDbHelper. The queue of
 * redeemed coupons lives in LogDatabase, where coupons are inserted, listed and deleted by
 * download id. The developer id and password come from WalletParamDao under vasDevId and
 * vasDevPwd, while the ICCID and IMEI come from WalletInfo.
 */
package com.syvovex.wallet.vas;

import android.content.Context;

import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.LogDatabase;
import com.syvovex.wallet.cache.SavedCouponDbHelper;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.domain.LogRedeemedCoupon;
import com.syvovex.wallet.domain.SavedCoupon;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.object.domain.WalletInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupons (value-added services): the coupon attached to the SE's VAS applet, the saved coupons
 * and the queue of redeemed coupons still to be logged with the coupon server. No wallet setting
 * carries the coupon server's URLs, so they stay blank.
 */
public class ValueAddServiceManager {

	private static ValueAddServiceManager instance;
	/**
	 * saveUrl is handed to other classes of the package through getSaveUrl, and logUrl is the
	 * target of logRedeemCoupon's POST.
	 */
	private static String saveUrl = "";
	private static String logUrl = "";

	private final Context context;
	private final Logger logger = Logger.getLogger(ValueAddServiceManager.class);
	/**
	 * Null until config runs.
	 */
	private MCVASController controller;

	private ValueAddServiceManager(Context context) {
		this.context = context;
	}

	public static ValueAddServiceManager getInstance(Context context) {
		// The first call's context is kept, and later calls return the same object whatever
		// context they pass.
		if (instance == null) {
			instance = new ValueAddServiceManager(context);
		}
		return instance;
	}

	/** Configures the VAS applet controller with the developer id and password of the settings. */
	public void config() {
		controller = MCVASController.getInstance();
		String devId = getDevId(this);
		String pwd = getPwd(this);
		// Configuration is skipped when Validator.isBlank reports either setting as blank, and
		// getParam returns null when a setting is absent.
		if (!Validator.isBlank(devId) && !Validator.isBlank(pwd)) {
			try {
				// getBytes uses the platform's default charset. If the controller refuses the
				// values, the refusal is only logged and the controller stays assigned.
				MCVASController.configureDevice(devId.getBytes(), pwd.getBytes());
			} catch (IllegalArgumentException e) {
				logger.error("VAS configuration refused: " + e.getMessage());
			}
		}
	}

	public MCVASOfferStatus getSeCouponStatus() {
		return controller.getOfferStatus();
	}

	public SavedCoupon getAttachedCoupon() {
		// Looks up the saved coupon whose coupon id matches the applet's current offer id.
		return SavedCouponDbHelper.getInstance(context).getSavedCouponByCouponId(controller.getOfferId());
	}

	/** The transaction record of the attached coupon, as the applet returns it. */
	public String getCtrdData() {
		controller.readOfferTransaction();
		return controller.getLastResponse();
	}

	public void addRedeemedCouponToQueue(LogRedeemedCoupon log) {
		LogDatabase.getInstance(context).insertRedeemedCoupon(log);
	}

	public List<LogRedeemedCoupon> getAllRedeemedCoupon() {
		return LogDatabase.getInstance(context).getAllRedeemedCoupons();
	}

	/** Logs a redeemed coupon with the coupon server; answers its download id → result code ("0" = logged). */
	public Map<String, String> logRedeemCoupon(final LogRedeemedCoupon log) throws InterruptedException, ExecutionException {
		// The HTTP call runs on a new thread, which keeps it off the calling thread because
		// Android rejects network use on the main thread. task.get still blocks the caller until
		// the call finishes.
		FutureTask<Map<String, String>> task = new FutureTask<Map<String, String>>(new Callable<Map<String, String>>() {
			public Map<String, String> call() {
				Map<String, String> result = new HashMap<String, String>();
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("iccid", getIccid(ValueAddServiceManager.this));
				parameters.put("devid", getDevId(ValueAddServiceManager.this));
				parameters.put("pwd", getPwd(ValueAddServiceManager.this));
				parameters.put("imei", getImei(ValueAddServiceManager.this));
				parameters.put("downloadid", log.getDownloadId());
				parameters.put("ctrd", log.getCtrd());
				try {
					// The reply has to be a JSON object with a string "code". On an IO or JSON
					// failure the error is logged and the map stays empty, so the caller finds no
					// entry for that download id.
					JSONObject json = new JSONObject(postFormRequest(logUrl, parameters));
					result.put(log.getDownloadId(), json.getString("code"));
				} catch (IOException | JSONException e) {
					logger.error("ValueAddService log coupon: " + e);
				}
				return result;
			}
		});
		new Thread(task).start();
		// IO and JSON errors are caught inside call, so ExecutionException only carries unchecked
		// exceptions thrown by the task.
		return task.get();
	}

	public void removeRedeemedCouponFromQueue(String downloadId) {
		LogDatabase.getInstance(context).deleteRedeemedCoupon(downloadId);
	}

	public void deleteSavedCouponByDownloadId(String downloadId) {
		SavedCouponDbHelper.getInstance(context).deleteByDownloadId(downloadId);
	}

	public void resetCoupon() {
		controller.resetOffer();
	}

	public List<SavedCoupon> saveCoupons(List<String> couponIds) throws InterruptedException, ExecutionException {
		// get blocks until the save task's result is available.
		return new SaveCouponsTask(this, couponIds).execute().get();
	}

	public void addSavedCouponToDb(List<SavedCoupon> coupons) {
		SavedCouponDbHelper helper = SavedCouponDbHelper.getInstance(context);
		for (SavedCoupon coupon : coupons) {
			helper.saveCoupon(coupon);
		}
	}

	/**
	 * These package-level accessors let other classes of this package reach the manager's logger
	 * and settings.
	 */
	static Logger getLogger(ValueAddServiceManager manager) {
		return manager.logger;
	}

	static String getSaveUrl() {
		return saveUrl;
	}

	static String getIccid(ValueAddServiceManager manager) {
		return WalletInfo.getInstance().getSeId();
	}

	static String getDevId(ValueAddServiceManager manager) {
		return getParam(manager, "vasDevId");
	}

	static String getPwd(ValueAddServiceManager manager) {
		return getParam(manager, "vasDevPwd");
	}

	static String getImei(ValueAddServiceManager manager) {
		return WalletInfo.getInstance().getImei();
	}

	private static String getParam(ValueAddServiceManager manager, String name) {
		WalletParam param = WalletParamDao.getInstance(manager.context).getByName(name);
		// Returns null when no setting of that name is stored.
		return param == null ? null : param.getParamValue();
	}

	/** POSTs the parameters as an HTML form and returns the reply body. */
	static String postFormRequest(String url, Map<String, String> parameters) throws ClientProtocolException, IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field, and a HashMap gives the fields no set order.
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(url);
		// Names and values are form-encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = client.execute(post);
			try {
				// The body is read before the response and the client close, and the inner finally
				// closes the response before the outer one closes the client.
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
