/*
 * Runs off the UI thread to record a coupon that the secure element reports as redeemed, then
 * clear it. The background step configures ValueAddServiceManager and reads the coupon status.
 * Only for REDEEMED does it go on: it queues a LogRedeemedCoupon built from the attached coupon's
 * download ID and CTRD data, sends every queued log when the device is online, and then deletes
 * the saved coupon and resets it. The manager's check-completed flag is true while the task runs.
 */
package com.syvovex.wallet.vas;

import android.os.AsyncTask;

import com.syvovex.wallet.api.Syvovex;
import com.syvovex.wallet.domain.LogRedeemedCoupon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class RedeemCouponTask extends AsyncTask<String, Void, String> {
	final CouponRedeemManager manager;

	public RedeemCouponTask(CouponRedeemManager couponRedeemManager) {
		manager = couponRedeemManager;
	}
	
	@Override
	protected String doInBackground(String... urls) {
		manager.getLogger().debug("In doInBackground() of LoadServices @ CouponRedeemManager...");
		
		String downloadId;
		String ctrdData;
		MCVASOfferStatus status;
		// Initialize manager
		ValueAddServiceManager vasManager = ValueAddServiceManager.getInstance(manager.getContext());
		// Configured before the status query and every coupon call below goes through this
		// manager.
		vasManager.config();
		// Status
		status = vasManager.getSeCouponStatus();
		// Debug
		manager.getLogger().debug("Redeem coupon: " + status);
		
		// Any other status, FAILED included, skips logging and cleanup; the task still returns
		// "Executed".
		if (status.equals(MCVASOfferStatus.REDEEMED)){
			try {
				// Get Download ID
				downloadId = vasManager.getAttachedCoupon().getDownloadId();
				ctrdData = vasManager.getCtrdData();
				
				// Initialize new log
				LogRedeemedCoupon log = new LogRedeemedCoupon();
				log.setDownloadId(downloadId);
				log.setCtrd(ctrdData);
				
				// Debug
				manager.getLogger().debug("Redeemed download ID: " + log.getDownloadId());
				manager.getLogger().debug("Redeemed download ctrdData: " + log.getCtrd());
				
				// Queue the redeemed coupon for logging
				vasManager.addRedeemedCouponToQueue(log);
				
				// Check network condition
				manager.setSyvovex(Syvovex.getInstance(manager.getContext()));
				// Offline, the new log only stays queued for a later run, yet the saved coupon is
				// still deleted and reset below.
				if(manager.getSyvovex().isOnline()){
					manager.getLogger().debug("There is network. Start log to OMS...");
					List<LogRedeemedCoupon> logList = vasManager.getAllRedeemedCoupon();
					manager.getLogger().debug("There is " + logList.size() + " coupon(s) going to be logged");
					for(LogRedeemedCoupon couponLog : logList){
						// Prepare hash map
						Map<String, String> couponLogHash = new HashMap<String, String>();
						// Log
						couponLogHash = vasManager.logRedeemCoupon(couponLog);
						// Loop returned key value
						for(Object key: couponLogHash.keySet()){
							// Debug
							manager.getLogger().debug("Key : " + key.toString() + " Value : " + couponLogHash.get(key));
							// Get code
							if(couponLogHash.get(key).equals("0")){
								// Remove Log
								manager.getLogger().debug("Logged. Remove " + key.toString() + " from queue.");
								// Only keys whose returned code is "0" leave the queue; any other
								// code keeps that log for the next online run.
								vasManager.removeRedeemedCouponFromQueue(key.toString());
							}
						}
					}
				}
				// Delete from saved coupon
				vasManager.deleteSavedCouponByDownloadId(downloadId);
				// Reset coupon
				vasManager.resetCoupon();
				
			} catch (InterruptedException e) {
				manager.getLogger().debug("Redeem coupon interrupted: " + e);
				// Restores the interrupt status cleared by catching the exception; the delete and
				// reset after the failing call are skipped.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				manager.getLogger().debug("Redeem coupon failed: " + e);
			}
		}
		// Fixed result; onPostExecute does not use it.
		return "Executed";
	}

	@Override
	protected void onPostExecute(String result) {
		// Clears the flag set in onPreExecute, whether or not a coupon was redeemed.
		manager.getLogger().debug("In onPostExecute() of LoadServices...");
		// Set finish process
		manager.setCheckCompleted(false);
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
	}

	@Override
	protected void onPreExecute() {
		// Set process
		manager.setCheckCompleted(true);
	}
}
