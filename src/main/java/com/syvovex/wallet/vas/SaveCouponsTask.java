/*
 * Posts a save request for a list of coupon IDs in the background and turns the JSON reply into
 * SavedCoupon objects. doInBackground collects the device credentials from ValueAddServiceManager,
 * joins the IDs with commas and posts the form to the save URL. It keeps each entry of the reply's
 * coupons array whose downloadId is neither "0" nor "-1". Network and JSON failures are logged,
 * and the coupons parsed so far are returned, possibly none.
 */
package com.syvovex.wallet.vas;

import android.os.AsyncTask;

import com.syvovex.wallet.domain.SavedCoupon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SaveCouponsTask extends AsyncTask<Void, Void, List<SavedCoupon>> {
	final ValueAddServiceManager manager;
	/**
	 * Raw list; every element is cast to String while building the request, so elements must be
	 * Strings.
	 */
	private final List couponIds;

	SaveCouponsTask(ValueAddServiceManager valueAddServiceManager, List couponIds) {
		this.manager = valueAddServiceManager;
		this.couponIds = couponIds;
	}
	
	@Override
	protected List<SavedCoupon> doInBackground(Void... arg0) {
		ValueAddServiceManager.getLogger(manager).debug("ValueAddServiceManager In saveCoupons()...");
		
		String saveUrl;
		List<SavedCoupon> list = new ArrayList<SavedCoupon>();
		// Attributes for save API calling
		saveUrl = ValueAddServiceManager.getSaveUrl();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("iccid", ValueAddServiceManager.getIccid(manager));
		parameters.put("devid", ValueAddServiceManager.getDevId(manager));
		parameters.put("pwd", ValueAddServiceManager.getPwd(manager));
		parameters.put("imei", ValueAddServiceManager.getImei(manager));
		
		// Build array of coupon ID
		StringBuilder builder = new StringBuilder();
		// Joins IDs with no trailing comma, e.g. ["12","34","56"] gives "12,34,56"; an empty list
		// sends an empty couponid.
		for(int ii=0; ii < couponIds.size(); ii++) {
		    builder.append((String) couponIds.get(ii));
		    if (ii < couponIds.size()-1) {
		    	builder.append(",");
		    }
		}
		// Coupon ID 
		parameters.put("couponid", builder.toString());
		try {
			// Post save request
			String res = ValueAddServiceManager.postFormRequest(saveUrl,
					parameters);
			// Format from JSON
			JSONObject json = new JSONObject(res);
			// Check response
			JSONArray couponArray = (JSONArray) json.get("coupons");
			ValueAddServiceManager.getLogger(manager).debug("ValueAddService couponArray.length()="+couponArray.length());
			for (int i = 0; i < couponArray.length(); i++) {
				ValueAddServiceManager.getLogger(manager).debug("ValueAddService save coupon=" + couponArray.getJSONObject(i));
				// A missing downloadId, couponId or data key makes getString throw JSONException,
				// ending the loop with the coupons gathered so far.
				JSONObject response = couponArray.getJSONObject(i);
				// Build info from response
				SavedCoupon session = new SavedCoupon();
				// Check download ID of the save action
				if (!response.getString("downloadId").equals("0")
						&& !response.getString("downloadId").equals("-1")) {
					
					session.setCouponId(response.getString("couponId"));
					session.setDownloadId(response.getString("downloadId"));
					session.setCouponData(response.getString("data"));
					
					list.add(session);
					// Debug message
					ValueAddServiceManager.getLogger(manager).debug("save coupon Download ID: " + response.getString("downloadId"));
				}
			}

		} catch (ClientProtocolException e) {
			ValueAddServiceManager.getLogger(manager).error("ValueAddService ClientProtocolException: " + e);
		} catch (IOException e) {
			ValueAddServiceManager.getLogger(manager).error("ValueAddService IOException:" + e);
		} catch (JSONException e) {
			ValueAddServiceManager.getLogger(manager).error("ValueAddService JSONException: " + e);
		}
		
		return list;
	}
}
