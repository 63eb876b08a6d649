/*
 * Runs a RedeemCouponTask to check coupon redemption until the check is marked complete. This
 * manager keeps at most one task alive by cancelling the previous one before starting another.
 */
package com.syvovex.wallet.vas;

import android.content.Context;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.api.Syvovex;

public class CouponRedeemManager
{
	private boolean checkCompleted = false;

	private static CouponRedeemManager instance = null;

	private Syvovex syvovex;
	private Context context;
	private Logger logger = Logger.getLogger(getClass());

	private RedeemCouponTask checkTask;
	
	public CouponRedeemManager(Context context)
	{
		this.context = context;
		ValueAddServiceManager.getInstance(this.context).config();
	}

	/**
	 * Created lazily; the Context given on the first call is the one kept.
	 */
	public static CouponRedeemManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new CouponRedeemManager(context);
		}

		return instance;
	}

	public void runCheckCouponService()
	{
		if (!checkCompleted)
		{
			if (checkTask != null)
			{
				checkTask.cancel(true);
				checkTask = null;
			}
			
			checkTask = new RedeemCouponTask(this);
			checkTask.execute();
		}
	}

	/**
	 * Package-private accessors let RedeemCouponTask, which receives this manager, read its state
	 * and set checkCompleted.
	 */
	Logger getLogger() {return logger;}

	Context getContext() {return context;}

	Syvovex getSyvovex() {return syvovex;}

	void setSyvovex(Syvovex syvovex) {this.syvovex = syvovex;}

	void setCheckCompleted(boolean checkCompleted) {this.checkCompleted = checkCompleted;}
}
