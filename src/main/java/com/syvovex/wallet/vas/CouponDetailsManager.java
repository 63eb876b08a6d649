/*
 * Saves coupons by id through ValueAddServiceManager and records the saved coupons in its
 * database. The instance is created lazily on the first getInstance call and keeps that first
 * Context. Construction configures the manager before it is used.
 */
package com.syvovex.wallet.vas;

import android.content.Context;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.api.Syvovex;
import com.syvovex.wallet.domain.SavedCoupon;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class CouponDetailsManager
{
	private static CouponDetailsManager instance = null;

	private Syvovex syvovex;
	private Context context;
	private Logger logger = Logger.getLogger(getClass());
	
	public CouponDetailsManager(Context context)
	{
		this.context = context;
		ValueAddServiceManager.getInstance(this.context).config();
	}

	public static CouponDetailsManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new CouponDetailsManager(context);
		}

		return instance;
	}
	
	public void runSaveCouponService(List<String> couponIdList)
	{
		ValueAddServiceManager vasManager = ValueAddServiceManager
				.getInstance(context);

		List<SavedCoupon> vasCouponList;
		
		try
		{
			// If saving throws, the database step is skipped and the failure is only logged.
			vasCouponList = vasManager.saveCoupons(couponIdList);
			
			logger.info("saveCoupons: couponIdList count = "
					+ couponIdList.size());

			// add to database
			logger.info("Add to saveCoupon database");
			vasManager.addSavedCouponToDb(vasCouponList);
		} catch (InterruptedException | ExecutionException e)
		{
			logger.info("saveCoupons failed: " + e);
			if (e instanceof InterruptedException)
			{
				// Restores the interrupt flag that catching InterruptedException cleared, so
				// callers up the stack can still see it.
				Thread.currentThread().interrupt();
			}
		}

	}
}
