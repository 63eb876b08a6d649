/*
 * Wraps a single Syvovex wallet object for Android activities. The static factory either builds a
 * new controller (loading the wallet and service properties and attaching a fresh WalletListener)
 * or reuses the existing one and only rebinds it to the new activity. Slow SE calls such as the
 * startup check, SE validity, battery state and pending GCM actions run in AsyncTasks, and their
 * main-thread callbacks forward results to listeners registered through setters. An idle timer
 * posted on a Handler, together with a last-register timestamp in shared preferences, decides when
 * the idle-timeout listener fires. closeWallet resets the flags and drops the Syvovex object and
 * the timer, so the next getIntance call builds a new controller.
 */
package com.bea.wallet.unit;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.bea.ipay.unit.AppSharedPreferencesController;
import com.bea.wallet.listener.BatteryStateResponseListener;
import com.bea.wallet.listener.SeValidResponseListener;
import com.bea.wallet.listener.WalletIdleTimeoutListener;
import com.bea.wallet.listener.WalletListener;
import com.bea.wallet.listener.WalletStartUpListener;
import com.bea.wallet.pin.OnPinResetListener;
import com.bea.wallet.se.OnSEInitializationListener;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.api.Syvovex;
import com.syvovex.wallet.object.constant.SyvovexConstants;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.InitializeEndCommand;

import java.io.File;
import java.io.IOException;

/**
 * Implementing InitializeEndCommand lets the controller itself serve as a completion callback,
 * whose execute relays the SE initialization result to seInitListener on the UI thread.
 */
public class WalletController implements SyvovexConstants,InitializeEndCommand{

	// Developer >>>
	public static final boolean IS_ON_DEVELOPER_MODE = false;
	public static final boolean IS_ON_DEVELOPER_LOG_MODE = false;
	// <<< Developer
	
	private static final int SYVOVEX_WALLET_PROPERTIES = R.raw.wallet;
	private static final int SYVOVEX_SERVICE_PROPERTIES = R.raw.service;
	// Idle Timeout >>>
	public static final int IDLE_TIMEOUT_15MIN = 15;
	public static final int IDLE_TIMEOUT_30MIN = 30;
	public static final int IDLE_TIMEOUT_60MIN = 60;
	// <<< Idle Timeout
	// Check Values >>>
	public static final int WALLET_CHECK_OK = 2001;
	public static final int WALLET_CHECK_ERROR = 2002;
	public static final int WALLET_CHECK_DONE = 2003;
	// <<< Check Values
	public static final int			NOTIFICATION_TYPE_LIFE_CYCLE	= 3001;
	public static final int			NOTIFICATION_TYPE_NORMAL		= 3002;
	// Notify *** Use Wallet Defined Interface
	public static final int			BACKGROUND_NOTIFY_UPDATE_NONE				= 1000;		// Download Nothing to notify / no Lifecycle event
	public static final int			BACKGROUND_NOTIFY_UPDATE_SUSPENSION			= 1001;		// Suspension to notify
	public static final int			BACKGROUND_NOTIFY_UPDATE_TERMINATION		= 1002;		// Termination to notify
	public static final int			BACKGROUND_NOTIFY_UPDATE_RESUMPTION			= 1003;		// Resumption to notify
	public static final int			BACKGROUND_NOTIFY_UPDATE_DOWNLOAD_NOTIFICATION			= 1004;		// Download Notification

	// for user previous setting to PIN switch
	private static boolean isEnablePin = true;
	
	/**
	 * Static and recreated by each constructor with new Handler(), so it is bound to the Looper of
	 * the thread that builds the controller, and the idle runnable runs on that thread.
	 * closeWallet sets it to null.
	 */
	private static Handler walletIdleTimeout = null;

	private boolean isEnableWalletService =true;
	private boolean isAlertSEIDDifference =false;

	/**
	 * Reset to 45060 by the constructor and by setAllAttributeToDefault, set to 0 while an SE
	 * validity check runs, and then set to the check's result code; SeValidCheckAction treats
	 * 45060 as the failing result.
	 */
	private int lastCheckedSEDifference = 45060;

	private static WalletController instance = null;
	
	
	// clears the stored register time and notifies the idle-timeout listener
	private class IdleTimeoutRunnable implements Runnable
	{
		@Override
		public void run()
		{
			WLog.d("call walletIdleTimeout(isNotNull):"+(walletIdleTimeoutListener!=null));
			// Storing 0 makes checkIsTimeout return false until setUpCheckingValueTimeout stamps a
			// new time, so an idle timeout that has fired is not reported a second time.
			if(walletIdleTimeoutListener!=null)
			{
				WLog.d("call walletIdleTimeout");
				AppSharedPreferencesController.getInstance().setLastRegisterTimeoutMillisecond(0);
				walletIdleTimeoutListener.walletIdleTimeout();
			}
		}
	}
	private IdleTimeoutRunnable timeoutRunnable = null;
	
	protected Syvovex syvovex = null;
	protected WalletInfo walletInfo = null;
	/**
	 * Starts at -1 rather than 0 or 1, so both isPerSettedForOTI and isPerSettedForUICC return
	 * false until setPerSetSEType stores a value.
	 */
	private Integer seTypePerSet = -1;
	private boolean needRunPerformStartup = false;
	
	
	public static final long	DEFAULT_ASYNCRUN_MILLIS_IN_FUTURE				= 500l;
	public static final long	DEFAULT_ASYNCRUN_MILLIS_IN_FUTURE_SHORT			= 200l;
	public static final long	DEFAULT_ASYNCRUN_MILLIS_IN_FUTURE_LONG			= 2000l;
	public static final long	DEFAULT_ASYNCRUN_COUNT_DOWN_INTERVAL			= 500l;
	public static final long	DEFAULT_ASYNCRUN_COUNT_DOWN_INTERVAL_SHORT		= 200l;
	public static final long	DEFAULT_ASYNCRUN_COUNT_DOWN_INTERVAL_LONG		= 1000l;
	
	/**
	 * Set only by initWalletForStartUp and startUpWallet, and only while the service is enabled.
	 * execute, clearAllAppData and cancelAllNotificationWithLifeCycle do nothing while it is null.
	 */
	private Activity currentActivity = null;

	
	/*** implements InitializeEndCommand ***/
	
	@Override
	public void execute(final boolean isSuccessful)
	{
		// Posting through runOnUiThread puts the seInitListener call on the UI thread whatever
		// thread calls execute; with no activity set, the result is dropped.
		if(currentActivity!=null)
		{
			currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The listener is read when the runnable runs, not when it is posted, so one
					// cleared by unRegisterAllControlListener in the meantime is skipped.
					if(seInitListener!=null)
					{
						WLog.d("do seInitListener seInitializationResult:"+isSuccessful);
						seInitListener.seInitializationResult(isSuccessful);
					}
				}
			});		
		}

	}
	
	
	/*
	 *	Listener declarations
	 */
	private WalletListener					walletListener					= null;							// syvovex callback
	private WalletStartUpListener			startUpListener					= null;							// wallet start up listener
	private OnSEInitializationListener		seInitListener					= null;							// SE initialization listener
	private WalletIdleTimeoutListener		walletIdleTimeoutListener		= null;							// idle-timeout listener
	private SeValidResponseListener			seValidResponseListener			= null;							// SE valid check listener
	private BatteryStateResponseListener	batteryStateResponseListener	= null;
	
	/*
	 *	private task execute type:execute,cancel,getStatus
	 */
	private PerformStartupCheckAction			asyncPerformStartupCheckAction			= null;					// trigger startup check action
	private RunGCMPaddingAction					asyncRunGCMPaddingAction				= null;					// trigger gcm-pending action
	private SeValidCheckAction					asyncSeValidCheckAction					= null;					// trigger SE valid check action
	private BatteryStateCheckAction				asyncBatteryStateCheckAction			= null;					// trigger battery state check action

	/**
	 * Sets the same flag defaults as setAllAttributeToDefault and creates a new timer handler and
	 * runnable for this instance.
	 */
	public WalletController()
	{
		isEnableWalletService = true;
		isAlertSEIDDifference = false;
		isEnablePin = true;
		lastCheckedSEDifference = 45060;
		walletIdleTimeout = new Handler();
		timeoutRunnable = new IdleTimeoutRunnable();
	}

	/*-----------------Singleton Support-----------------*/

	public static WalletController getIntance(Activity activity)
	{
		// A controller is reused only while it still holds its Syvovex object. After closeWallet
		// that object is null, so a new controller is built and fully initialized instead.
		if(instance!=null&&instance.getCoreWalletObject()!=null)
		{
			instance.startUpWallet(activity);
		}
		else
		{
			instance = new WalletController();
			instance.initWalletForStartUp(activity);
		}
		return instance;
	}
	
	protected void initWalletForStartUp(Activity activity)
	{
		WLog.d("do initWalletForStartUp");
		if (isEnableWalletService)
		{
			currentActivity = activity;
			WLog.d("do Syvovex setWalletProperties");
			// Properties are set before Syvovex.getInstance is called. The instance then gets a
			// new WalletListener, and WalletInfo is cached into walletInfo by getWalletInfo.
			Syvovex.setWalletProperties(activity, SYVOVEX_WALLET_PROPERTIES, SYVOVEX_SERVICE_PROPERTIES);
			WLog.d("do Syvovex initWalletForStartUp- getInstance");
			syvovex = Syvovex.getInstance(activity.getApplicationContext());
			WLog.d("do setUpWalletListener");
			setUpWalletListener();
			WLog.d("do Syvovex setListener");
			syvovex.setListener(walletListener);
			WLog.d("do getWalletInfo()");
			getWalletInfo();
		}
	}
	
	/**
	 * Lighter path used on reuse: it rebinds the activity and fetches the Syvovex instance again,
	 * but does not reload properties, replace the listener or refresh walletInfo.
	 */
	protected void startUpWallet(Activity activity)
	{
		WLog.d("do startUpWallet");
		if (isEnableWalletService)
		{
			currentActivity = activity;
			WLog.d("do Syvovex initWalletForStartUp- getInstance");
			syvovex = Syvovex.getInstance(activity.getApplicationContext());
		}
	}
	
	/**
	 * Replaces any previous listener with a new one. Anything registered on the old listener, such
	 * as a pin reset listener, is not carried over, and the new listener still has to be handed to
	 * syvovex.setListener.
	 */
	protected void setUpWalletListener()
	{
		if (walletListener != null)
		{
			walletListener = null;
		}
		walletListener = new WalletListener();
	}

	protected WalletListener getWalletListener()
	{
		return walletListener;
	}

	@Deprecated
	public void startWallet()
	{
		WLog.d("do startWallet");
		WLog.d("do Syvovex isServiceConnected");
		// Only logs whether the service is connected; no connection is started here.
		if (!syvovex.isServiceConnected())
		{
			WLog.d("start Syvovex onServiceConnected");
			WLog.d("end Syvovex onServiceConnected");
		}
	}

	@Deprecated
	public void resumeWallet()
	{
		WLog.d("do resumeWallet");
		WLog.d("do Syvovex isServiceConnected:"+syvovex.isServiceConnected());
		WLog.d("start Syvovex onServiceConnected");
		WLog.d("end Syvovex onServiceConnected:");
	}

	/**
	 * Shuts the library down but keeps the Syvovex reference, unlike closeWallet, so getIntance
	 * still reuses this controller. Any exception is logged and swallowed.
	 */
	public void pauseWallet()
	{
		WLog.d("do pauseWallet");
		try
		{
			if (syvovex != null)
			{
				WLog.d("do Syvovex shutdown");
				syvovex.shutdown();
				WLog.d("end Syvovex shutdown");
			}
		}
		catch (Exception e)
		{
			WLog.e("pauseWallet-->Exception:" + e.toString());
		}
	}

	
	public void closeWallet()
	{
		WLog.d("do closeWallet");
		// The enable flag is read before setAllAttributeToDefault resets it. The idle callbacks
		// are removed before the handler and runnable are set to null, because
		// removeWalletIdleTimeout does nothing once either of them is null.
		if (isEnableWalletService)
		{
			setAllAttributeToDefault();
			shutDownWallet(true);
			
			removeWalletIdleTimeout();
			timeoutRunnable = null;
			walletIdleTimeout = null;
		}
	}

	public void onForegroundWalletAction()
	{
		WLog.d("do onForegroundWalletAction");
		if (syvovex != null)
		{
			// A NullPointerException thrown from the library call is swallowed, so the foreground
			// state change fails without any log.
			try
			{
				WLog.d("start syvovex setIsOnForeground: true");
				syvovex.setIsOnForeground(true);
				WLog.d("end syvovex setIsOnForeground: true");
			}
			catch (NullPointerException e)
			{
			}
		}
	}
	
	public void offForegroundWalletAction()
	{
		WLog.d("do offForegroundWalletAction");
		if (syvovex != null)
		{
			try
			{
				WLog.d("start syvovex setIsOnForeground: false");
				syvovex.setIsOnForeground(false);
				WLog.d("end syvovex setIsOnForeground: false");
			}
			catch (NullPointerException e)
			{
			}
		}
	}
	
	public void disConnectService()
	{
		WLog.d("do disConnectService");
		if (syvovex != null)
		{
			WLog.d("start syvovex onServiceDisconnected");
			syvovex.onServiceDisconnected();
			WLog.d("end syvovex onServiceDisconnected");
		}
	}

	public void unRegisterAllControlListener()
	{
		WLog.d("do unRegisterAllControlListener");
		// Clears four of the controller's listeners plus those held by the WalletListener.
		// batteryStateResponseListener is left in place.
		startUpListener = null;
		walletIdleTimeoutListener = null;
		seValidResponseListener = null;
		seInitListener = null;
		
		if (walletListener != null)
		{
			walletListener.unRegisterAllListener();
		}
	}

	public void clearAllAppData()
	{
		WLog.d("do clearAllAppData");
		// The guard checks the activity, not the Syvovex reference.
		if (currentActivity != null)
		{
			WLog.d("start Syvovex clearApplicationData");
			syvovex.clearApplicationData();
			WLog.d("end  Syvovex clearApplicationData");
		}
	}

	/**
	 * Cancels only the notification whose id is NOTIFICATION_TYPE_LIFE_CYCLE (3001). Cast and null
	 * failures while getting the service are ignored.
	 */
	public void cancelAllNotificationWithLifeCycle()
	{
		if (currentActivity != null)
		{
			try
			{
				((NotificationManager) currentActivity.getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE))
						.cancel(WalletController.NOTIFICATION_TYPE_LIFE_CYCLE);
			}
			catch (ClassCastException e)
			{
			}
			catch (NullPointerException e)
			{
			}
		}
	}

	public void checkWalletStartUp(InitializeEndCommand initCommand)
	{
		WLog.d("do checkWalletStartUp");
		if (syvovex != null && isEnableWalletService)
		{
			// Any running check is cancelled before a new one starts. A cancelled AsyncTask does
			// not call onPostExecute, so only the latest check reports to startUpListener.
			if (asyncPerformStartupCheckAction != null)
			{
				asyncPerformStartupCheckAction.cancel(true);
				asyncPerformStartupCheckAction = null;
			}
			WLog.d("do PerformStartupCheckAction");
			asyncPerformStartupCheckAction = new PerformStartupCheckAction();
			asyncPerformStartupCheckAction.setInitializeEndCommand(initCommand);
			asyncPerformStartupCheckAction.execute();
		}
	}

	private class PerformStartupCheckAction
			extends AsyncTask<String, Void, Integer>
	{
		private InitializeEndCommand listener = null;

		public void setInitializeEndCommand(InitializeEndCommand listener)
		{
			this.listener = listener;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			WLog.d("start Syvovex PerformStartupCheckAction()");
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			WLog.d("start Syvovex performStartupCheck");
			// Runs on the AsyncTask worker thread and passes the caller's InitializeEndCommand to
			// the library.
			int seInitStatusCode = syvovex.performStartupCheck(listener);
			WLog.d("end Syvovex performStartupCheck:"+seInitStatusCode);
			return seInitStatusCode;
		}

		@Override
		protected void onPostExecute(Integer seInitStatusCode)
		{
			boolean isSuccessful = false;
			// Every status code except 53255 counts as success, so 53255 gives false and anything
			// else gives true. The raw code is passed to the listener unchanged.
			if(seInitStatusCode!=53255)
			{
				isSuccessful = true;
			}
			if (startUpListener != null)
			{
				WLog.d("call walletStartUp");
				startUpListener.walletStartUp(isSuccessful, seInitStatusCode);
			}
		}
	}

	public void registerWalletIdleTimeout()
	{
		WLog.d("do registerWalletIdleTimeout");
		if (isEnableWalletService)
		{
			WLog.d("do WalletInfo getWalletIdleTimeout");
			// The delay is read in milliseconds from the WalletInfo singleton on each call. Any
			// earlier posting is removed first, so at most one timeout is pending; for example,
			// with 900000 the listener fires 15 minutes after the last registration.
			int _walletIdleTimeout = WalletInfo.getInstance().getWalletIdleTimeout();
			removeWalletIdleTimeout();
			WLog.d("do walletIdleTimeout postDelayed-(ms):"+_walletIdleTimeout);
			walletIdleTimeout.postDelayed(timeoutRunnable, _walletIdleTimeout);
		}
	}

	public void removeWalletIdleTimeout()
	{
		WLog.d("do removeWalletIdleTimeout");
		if (walletIdleTimeout != null&&timeoutRunnable!=null)
		{
			WLog.d("do walletIdleTimeout removeCallbacks");
			walletIdleTimeout.removeCallbacks(timeoutRunnable);
		}
	}

	public boolean checkIsTimeout()
	{
		WLog.d("do checkIsTimeout");
		boolean _result = false;
		if(walletInfo!=null&&isEnableWalletService)
		{
			long _lastRegTime = AppSharedPreferencesController.getInstance().getLastRegisterTimeoutMillisecond();
			long _newTime = System.currentTimeMillis();
			long _timeDiff = _newTime-_lastRegTime;
			WLog.d("do checkIsTimeout _lastRegTime:"+_lastRegTime);
			WLog.d("do checkIsTimeout _newTime:"+_newTime);
			WLog.d("do checkIsTimeout _timeDiff:"+_timeDiff);
			WLog.d("do checkIsTimeout _timeout:"+walletInfo.getWalletIdleTimeout());
			// Worked case: the stored time is 1000000 and now is 1900000, so the difference is
			// 900000; with a 900000 timeout this returns true. A stored 0 always gives false. The
			// timestamp is reset to now in every case, so an immediate second call returns false.
			if(_lastRegTime!=0&&(_timeDiff>=walletInfo.getWalletIdleTimeout()))
			{
				_result = true;
			}
			setUpCheckingValueTimeout();
		}
		
		WLog.d("do checkIsTimeout _result:"+_result);
		
		return _result;
		
	}
	
	/**
	 * Stamps the start of the idle window that checkIsTimeout measures against.
	 */
	public void setUpCheckingValueTimeout()
	{
		WLog.d("do setUpCheckingValueTimeout");
		AppSharedPreferencesController.getInstance().setLastRegisterTimeoutMillisecond(System.currentTimeMillis());
		WLog.d("do setUpCheckingValueTimeout RegTime:"+AppSharedPreferencesController.getInstance().getLastRegisterTimeoutMillisecond());
	}
	
	public void clearCheckingValueTimeout()
	{
		WLog.d("do clearCheckingValueTimeout");
		AppSharedPreferencesController.getInstance().setLastRegisterTimeoutMillisecond(0);
	}

	public void reRegisterWalletIdleTimeout()
	{
		WLog.d("do reRegisterWalletIdleTimeout");
		if (isEnableWalletService)
		{
			removeWalletIdleTimeout();
			registerWalletIdleTimeout();
		}
	}

	/**
	 * The milliseconds are handed to the library as a decimal string, and the idle listener is
	 * told that the value changed. The timer that is already posted keeps its old delay until it
	 * is registered again. Returns false without any call when there is no Syvovex object or the
	 * service is disabled.
	 */
	public boolean setIdleTimeout(long milliseconds)
	{
		WLog.d("do setIdleTimeout:"+milliseconds);
		if (syvovex != null && isEnableWalletService)
		{
			WLog.d("do Syvovex setWalletIdleTimeout:"+milliseconds);
			syvovex.setWalletIdleTimeout(String.valueOf(milliseconds));
			if(walletIdleTimeoutListener!=null)
			{
				WLog.d("call walletIdleTimeoutValueUpdated");
				walletIdleTimeoutListener.walletIdleTimeoutValueUpdated();
			}
			return true;
		}
		return false;
	}

	public long getIdleTimeoutInMilliseconds(int minutes)
	{
		// For example, 30 minutes becomes 30 * 60 * 1000 = 1800000 ms.
		int idleTimeoutInMillis = minutes * 60 * 1000;
		return idleTimeoutInMillis;
	}

	public int getIdleTimeoutInMinutes()
	{
		WLog.d("do getIdleTimeoutInMinutes");
		int _minTimeout = 0;
		if (walletInfo != null && isEnableWalletService)
		{
			int _msTimeout = walletInfo.getWalletIdleTimeout();
			WLog.d("do WalletInfo getWalletIdleTimeout:"+_msTimeout);
			// Integer division truncates, so 90000 ms gives 1 and 59999 ms gives 0. The result is
			// also 0 when walletInfo is null or the service is disabled.
			_minTimeout = ((_msTimeout / 60) / 1000);
		}
		return _minTimeout;
	}

	public WalletInfo getWalletInfo()
	{
		WLog.d("start Syvovex WalletInfo.getInstance()");
		// Refreshes the cached field from the singleton on every call. isSettedSE, the SE type
		// checks, isEnablePin and getCurrentAppLanguage all read through this method.
		walletInfo = WalletInfo.getInstance();
		WLog.d("end Syvovex WalletInfo.getInstance()");
		return walletInfo;
	}

	public String getTermsAndCondUrl()
	{
		WLog.d("do getTermsAndCondUrl");
		// An empty string is returned when there is no Syvovex object.
		String termsAndCondUrl = "";
		if (syvovex != null)
		{
			WLog.d("do Syvovex getTermsAndCondUrl");
			termsAndCondUrl = syvovex.getTermsAndCondUrl();
		}
		return termsAndCondUrl;
	}

	public String getQuesAndAnsUrl()
	{
		WLog.d("do getQuesAndAnsUrl");
		String quesAndAnsUrl = "";
		if (syvovex != null)
		{
			WLog.d("do Syvovex getQuesAndAnsUrl");
			quesAndAnsUrl = syvovex.getQuesAndAnsUrl();
		}
		return quesAndAnsUrl;
	}

	private class SeValidCheckAction
			extends AsyncTask<String, Void, Integer>
	{
		
		/**
		 * Echoed back to seValidResponseListener so the caller can tell which request a result
		 * answers; it stays -1 if never set.
		 */
		private int fromRequest = -1;
		
		public void setFromRequestCode(int fromRequestCode)
		{
			this.fromRequest = fromRequestCode;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			WLog.d("start Syvovex SeValidCheckAction()");
			// Cleared to 0 during the check so getLastCheckedSEDifference does not report the
			// previous result while the new one is pending.
			setLastCheckedSEDifference(0);
			if (seValidResponseListener != null)
			{
				WLog.d("call seValidResponseListener");
				seValidResponseListener.seValidResponseStart();
			}
			WLog.d("call SeValidCheckAction-doInBackground-isSeValid-start");
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			WLog.d("call SeValidCheckAction-doInBackground-isSeValid-do");
			return syvovex.isSeValid();
		}

		@Override
		protected void onPostExecute(Integer resultCode)
		{
			WLog.d("call SeValidCheckAction-onPostExecute-isSeValid-end");
			boolean isResultSuccessful = true;
			setLastCheckedSEDifference(resultCode);
			// The listener receives the inverted flag, which is true only for 45060. So a 45060
			// result sends true, and any other code sends false.
			if(resultCode==45060)
			{
				isResultSuccessful = false;
			}
			WLog.d("end Syvovex SeValidCheckAction() - " + resultCode);
			if (seValidResponseListener != null)
			{
				WLog.d("call seValidResponseListener");
				seValidResponseListener.seValidResponseResult(fromRequest,!isResultSuccessful);
			}
		}
	}
	
	private class BatteryStateCheckAction
			extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			WLog.d("start Syvovex BatteryStateCheckAction()");
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			WLog.d("start Syvovex getBatteryState");
			int _batteryStateCode = syvovex.getBatteryState();
			WLog.d("end Syvovex getBatteryState: " + _batteryStateCode);
			return _batteryStateCode;
		}

		@Override
		protected void onPostExecute(Integer batteryStateCode)
		{
			boolean _result = false;
			// Only code 1 maps to true; every other battery code gives false.
			if(batteryStateCode==1)
			{
				_result = true;
			}
			WLog.d("end Syvovex BatteryStateCheckAction() - " + _result);
			
			WLog.d("call batteryStateResponseListener");
			if(batteryStateResponseListener!=null)
			{
				batteryStateResponseListener.batteryStateResponseResult(_result);
			}
		}
	}

	public boolean havePendingGCMAction()
	{
		WLog.d("do havePendingGCMAction");
		boolean _result = false;
		if (syvovex != null)
		{
			WLog.d("start Syvovex hasPendingGcmAction()");
			// A synchronous call on the caller's thread, unlike the AsyncTask-based checks.
			_result = syvovex.hasPendingGcmAction();
			WLog.d("end Syvovex hasPendingGcmAction()" + _result);
		}
		return _result;
	}

	public boolean runPendingActionFromGCMForUICC()
	{
		WLog.d("do runPendingActionFromGCMForUICC");
		boolean _result = false;
		if (syvovex != null)
		{
			WLog.d("start Syvovex runPendingGcmAction()");
			// Runs the pending action synchronously on the caller's thread;
			// runPendingActionFromGCM runs the same call in the background instead.
			_result = syvovex.runPendingGcmAction();
			WLog.d("end Syvovex runPendingGcmAction()" + _result);
		}
		return _result;
	}
	
	public boolean runPendingActionFromGCM()
	{
		WLog.d("do runPendingActionFromGCM");
 		boolean _isSuccess = false;
		if (syvovex != null)
		{
			if (asyncRunGCMPaddingAction != null)
			{
				asyncRunGCMPaddingAction.cancel(true);
				asyncRunGCMPaddingAction = null;
			}
			WLog.d("do RunGCMPaddingAction");
			asyncRunGCMPaddingAction = new RunGCMPaddingAction();
			asyncRunGCMPaddingAction.execute();
			// True means only that the task was started. The action's own outcome is logged in
			// onPostExecute and never returned.
			_isSuccess = true;
		}
		return _isSuccess;
 	}

	private class RunGCMPaddingAction
			extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			WLog.d("start Syvovex runPendingGcmAction()");
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			boolean _result = syvovex.runPendingGcmAction();
			// The boolean is encoded as 1 or 0 to fit the task's Integer result type.
			return _result?1:0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			boolean _result = false;
			if(result==1)
			{
				_result = true;
			}
			WLog.d("end Syvovex runPendingGcmAction() - " + _result);
		}
	}

	public boolean isSuccessOnConnectionToSE()
	{
		WLog.d("do isSuccessOnConnectionToSE");
		boolean _result = false;
		if (syvovex != null)
		{
			WLog.d("start Syvovex isSuccessOnTestingConnectionToSe()");
			_result = syvovex.isSuccessOnTestingConnectionToSe();
			WLog.d("end Syvovex isSuccessOnTestingConnectionToSe()" + _result);
		}
		return _result;
	}

	public void checkSEValid(int fromRequest)
	{
		WLog.d("do isSEDifference");
		if (syvovex != null && isEnableWalletService)
		{
			// A previous check is cancelled so that only the newest request's onPostExecute
			// reaches the listener.
			if (asyncSeValidCheckAction != null)
			{
				asyncSeValidCheckAction.cancel(true);
				asyncSeValidCheckAction = null;
			}
			WLog.d("do asyncSeValidCheckAction");
			asyncSeValidCheckAction = new SeValidCheckAction();
			asyncSeValidCheckAction.setFromRequestCode(fromRequest);
			asyncSeValidCheckAction.execute();
		}
	}
	
	public boolean isNFCAvailable()
	{
		WLog.d("do isNFCAvailable");
		boolean _isAvailable = false;
		if (syvovex != null && isEnableWalletService)
		{
			WLog.d("start Syvovex isNfcAvailable");
			// Only the library code 53252 counts as available; every other code gives false.
			if(syvovex.isNfcAvailable() ==53252)
			{
				_isAvailable  = true;
			}
			WLog.d("end Syvovex isNfcAvailable:" + _isAvailable);
		}
		return _isAvailable;
	}
	
	public void checkBatteryStateLow()
	{
		WLog.d("do isBatteryStateLow");
		if (syvovex != null && isEnableWalletService)
		{
			// The result arrives later through batteryStateResponseListener, not as a return
			// value.
			if (asyncBatteryStateCheckAction != null)
			{
				asyncBatteryStateCheckAction.cancel(true);
				asyncBatteryStateCheckAction = null;
			}
			WLog.d("do asyncBatteryStateCheckAction");
			asyncBatteryStateCheckAction = new BatteryStateCheckAction();
			asyncBatteryStateCheckAction.execute();
		}
	}
	
	public Syvovex getCoreWalletObject()
	{
		return syvovex;
	}

	public boolean isSettedSE()
	{
		WLog.d("do isSettedSE");
		Integer _type = getWalletInfo().getSeType();
		WLog.d("do isSettedSE_type:" + _type);
		// A null SE type means none has been set; the 0 and 1 cases are checked by isSettedForOTI
		// and isSettedForUICC.
		return _type != null;
	}
	
	
	public boolean isSettedForOTI()
	{
		WLog.d("do isSettedForOTI");
		Integer _type = getWalletInfo().getSeType();
		WLog.d("do isSettedForOTI_type:" + _type);
		// The null check comes first because comparing the Integer with 0 unboxes it and would
		// throw on null.
		return _type != null&&_type == 0;
	}

	public boolean isSettedForUICC()
	{
		WLog.d("do isSettedForUICC");
		Integer _type = getWalletInfo().getSeType();
		WLog.d("do isSettedForOTI_type:" + _type);
		return _type != null&&_type == 1;
	}

	public void setPerSetSEType(Integer seType)
	{
		// Kept apart from WalletInfo's SE type; only isPerSettedForOTI and isPerSettedForUICC read
		// it.
		seTypePerSet = seType;
	}

	public boolean isPerSettedForOTI()
	{
		WLog.d("do isSettedForOTI");
		WLog.d("do isSettedForOTI_type:" + seTypePerSet);
		return seTypePerSet != null&&seTypePerSet == 0;
	}

	public boolean isPerSettedForUICC()
	{
		WLog.d("do isPerSettedForUICC");
		WLog.d("do isPerSettedForUICCI_type:" + seTypePerSet);
		return seTypePerSet != null&&seTypePerSet == 1;
	}
	
	public void setNeedRunPerformStartup(boolean needRun)
	{
		this.needRunPerformStartup = needRun;
	}
	
	public boolean isEnablePin()
	{
		WLog.d("do isEnablePin");
		WLog.d("start WalletInfo isWalletPinEnable");
		// Re-read from WalletInfo on every call, overwriting whatever setIsEnablePin stored.
		isEnablePin = getWalletInfo().isWalletPinEnable();
		WLog.d("end WalletInfo isWalletPinEnable:" + isEnablePin);
		return isEnablePin;
	}

	public void setIsEnablePin(boolean isEnablePin)
	{
		WLog.d("do setIsEnablePin");
		// The static field is updated even when the library call below is skipped, but the next
		// isEnablePin call replaces it with WalletInfo's value.
		WalletController.isEnablePin = isEnablePin;
		if (getCoreWalletObject() != null && isEnableWalletService)
		{
			WLog.d("start Syvovex enableWalletPin");
			getCoreWalletObject().enableWalletPin(isEnablePin);
			WLog.d("end Syvovex enableWalletPin");
		}
	}
	
	public String getCurrentAppLanguage()
	{
		WLog.d("do getCurrentAppLanguage");
		String language = null;
		// getWalletInfo runs twice here, and each call reassigns the cached walletInfo field.
		if (getWalletInfo() != null)
		{
			WLog.d("do WalletInfo getLanguage");
			language = getWalletInfo().getLanguage();
		}
		return language;
	}

	// en-US,zh-TW,zh-CN
	private final String LANG_ENGLISH					= "en";
	private final String LANG_ENGLISH_REGION_US			= "US";
	/**
	 * Traditional and simplified Chinese share the language "zh"; only the region, "TW" or "CN",
	 * tells them apart.
	 */
	private final String LANG_TRADITIONAL_CHINESE		= "zh";
	private final String LANG_TRADITIONAL_CHINESE_REGION_TW	= "TW";
	private final String LANG_SIMPLIFIED_CHINESE		= "zh";
	private final String LANG_SIMPLIFIED_CHINESE_REGION_CN	= "CN";

	public String setAppLanguageToEnglish()
	{
		WLog.d("do setAppLanguageToEnglish");
		if (syvovex != null && isEnableWalletService)
		{
			WLog.d("start Syvovex setLanguage:" + LANG_ENGLISH + "--" + LANG_ENGLISH_REGION_US);
			syvovex.setLanguage(LANG_ENGLISH, LANG_ENGLISH_REGION_US);
			WLog.d("end Syvovex setLanguage");
		}
		// The tag is built from the constants even when the library call is skipped, for example
		// "en-US".
		return LANG_ENGLISH + "-" + LANG_ENGLISH_REGION_US;
	}

	public String setAppLanguageToTraditionalChinese()
	{
		WLog.d("do setAppLanguageToTraditionalChinese");
		if (syvovex != null && isEnableWalletService)
		{
			WLog.d("start Syvovex setLanguage:" + LANG_TRADITIONAL_CHINESE + "--" + LANG_TRADITIONAL_CHINESE_REGION_TW);
			syvovex.setLanguage(LANG_TRADITIONAL_CHINESE, LANG_TRADITIONAL_CHINESE_REGION_TW);
			WLog.d("end Syvovex setLanguage");
		}
		return LANG_TRADITIONAL_CHINESE + "-" + LANG_TRADITIONAL_CHINESE_REGION_TW;
	}

	public String setAppLanguageToSimplifiedChinese()
	{
		WLog.d("do setAppLanguageToSimplifiedChinese");
		if (syvovex != null && isEnableWalletService)
		{
			WLog.d("start Syvovex setLanguage:" + LANG_SIMPLIFIED_CHINESE + "--" + LANG_SIMPLIFIED_CHINESE_REGION_CN);
			syvovex.setLanguage(LANG_SIMPLIFIED_CHINESE, LANG_SIMPLIFIED_CHINESE_REGION_CN);
			WLog.d("end Syvovex setLanguage");
		}
		return LANG_SIMPLIFIED_CHINESE + "-" + LANG_SIMPLIFIED_CHINESE_REGION_CN;
	}

	// log file name: wallet_logcat_{bankCode}_{seId}.txt
	private final String LOG_FILE_NAME_PX					= "wallet_logcat_";			// prefix
	private final String LOG_FILE_NAME_CONNECTOR_PX			= "_";						// between
	private final String LOG_FILE_TYPE						= ".txt";
	private final String LOG_FILE_SEND_TYPE					= "text/plain";
	
	private final String SEND_LOG_MAIL_SUBJECT_PX			= "Wallet Log (";			// mail subject
	private final String SEND_LOG_MAIL_SUBJECT_CONNECTOR_PX	= ")";						
	private final String SEND_LOG_MAIL_CONTENT				= "Wallet Log file";			// mail content
	
	/**
	 * The log file path is appended to this prefix. With logcat, -d dumps the buffer and exits,
	 * and -f writes the dump to the given file.
	 */
	private final String GET_LOG_FILE_KEY					= "logcat -d -f ";
	
	public Intent genApplicationLog()
	{
		WLog.d("do genApplicationLog");
		boolean _isSuccessful = true;
		Intent _intent = null;
		walletInfo = WalletInfo.getInstance();

		// For example, bank code 012 and SE id ABC give "wallet_logcat_012_ABC.txt" in the
		// external storage directory.
		String _fileName = LOG_FILE_NAME_PX + walletInfo.getBankCode() + LOG_FILE_NAME_CONNECTOR_PX + walletInfo.getSeId() + LOG_FILE_TYPE;
		File _outputFile = new File(Environment.getExternalStorageDirectory(), _fileName);
		boolean isDelete = true;
		try
		{
			if (_outputFile.exists())
			{
				isDelete = _outputFile.delete();
			}
			// If deleting the old file fails, no new file is created, but the logcat step still
			// runs against the same path.
			if (isDelete)
			{
				_outputFile.createNewFile();
			}
		} catch (IOException e)
		{
			_isSuccessful = false;
			WLog.e("genApplicationLog-->IOException-1:"+ e.toString());
		}
		WLog.d("start get Log");
		try
		{
			// waitFor blocks the calling thread until logcat exits. Only an IOException or an
			// interruption marks the run as failed.
			Runtime.getRuntime().exec(GET_LOG_FILE_KEY + _outputFile.getAbsolutePath()).waitFor();
		} catch (IOException e)
		{
			_isSuccessful = false;
			WLog.e("genApplicationLog-->IOException-2:"+ e.toString());
		} catch (InterruptedException e)
		{
			_isSuccessful = false;
			WLog.e("genApplicationLog-->InterruptedException:"+ e.toString());
		}
		WLog.d("end get Log:"+_isSuccessful);
		// output file to mail
		if (!_isSuccessful)
		{
			_intent = null;
		}
		else
		{
			// Reached only when both file steps succeeded. The mail subject joins the prefix, bank
			// code, ")" and SE id, so 012 and ABC give "Wallet Log (012)ABC".
			String _reportEmail = walletInfo.getReportEmail();
			// send by mail
			_intent = new Intent(Intent.ACTION_SEND);
			_intent.setType(LOG_FILE_SEND_TYPE);
			_intent.putExtra(Intent.EXTRA_EMAIL, new String[] {_reportEmail});
			_intent.putExtra(Intent.EXTRA_SUBJECT, SEND_LOG_MAIL_SUBJECT_PX+ walletInfo.getBankCode() + SEND_LOG_MAIL_SUBJECT_CONNECTOR_PX + walletInfo.getSeId());
			_intent.putExtra(Intent.EXTRA_TEXT, SEND_LOG_MAIL_CONTENT);
			// The log file is attached as a file URI in the stream extra.
			_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(_outputFile));
		}

		return _intent;
	}
 	
	public boolean isEnableSyvovexService()
	{
		return this.isEnableWalletService;
	}
	/*****Wallet Command Implements*****/
	//------------------------Basic Control------------------------//
	
	public void setEnableWalletService(boolean isEnable)
	{
		// Methods guarded by this flag do nothing while it is false. closeWallet sets it back to
		// true.
		this.isEnableWalletService = isEnable;
	}

	public void setisAlertSEIDDifference(boolean isAlertSEID)
	{
		isAlertSEIDDifference = isAlertSEID;
	}

	public boolean isAlertSEIDDifference()
	{
		return this.isAlertSEIDDifference;
	}

	private void setLastCheckedSEDifference(int type)
	{
		// Written only by SeValidCheckAction, before and after each check.
		this.lastCheckedSEDifference = type;
	}
	
	public int getLastCheckedSEDifference()
	{
		return this.lastCheckedSEDifference;
	}
	
	public void setWalletIdleTimeoutListener(WalletIdleTimeoutListener listener)
	{
		this.walletIdleTimeoutListener = listener;
	}

	public void setWalletStartUpListener(WalletStartUpListener listener)
	{
		this.startUpListener = listener;
	}
	
	public void setOnSEInitalizationListener(OnSEInitializationListener listener)
	{
		this.seInitListener = listener;
	}
	
	public void setOnPinResetListener(OnPinResetListener listener)
	{
		WLog.e("setOnPinResetListener-walletListener:"+(walletListener!=null)+" pinResetListener:"+(listener!=null));
		// Forwards to the current WalletListener. Before initialization the listener is dropped,
		// and a later setUpWalletListener call loses it.
		if (walletListener != null)
		{
			walletListener.setOnPinResetListener(listener);
		}
	}

	public void setSeValidResponseListener(SeValidResponseListener listener)
	{
		this.seValidResponseListener = listener;
	}
	
	public void setBatteryStateResponseListener(BatteryStateResponseListener listener)
	{
		this.batteryStateResponseListener = listener;
	}
	
	/**
	 * All the attribute should init when close wallet
	 * **/
	private void setAllAttributeToDefault()
	{
		WLog.d("do setAllAttributeToDefault");
		isEnableWalletService = true;
		isAlertSEIDDifference =false;
		isEnablePin = true;
		// Same values the constructor assigns; closeWallet calls this before shutting the library
		// down.
		lastCheckedSEDifference = 45060;
	}
	
	/**
	 * With isClose true, the Syvovex reference is dropped so getIntance builds a new controller;
	 * with false, it is kept as pauseWallet does. If shutdown throws, the exception is logged and
	 * the reference is not cleared.
	 */
	private void shutDownWallet(boolean isClose)
	{
		WLog.d("do shutDownWallet");
		try
		{
			if(syvovex!=null)
			{
				WLog.d("do Syvovex shutdown");
				syvovex.shutdown();
				WLog.d("end Syvovex shutdown");
				if(isClose)
				{
					WLog.d("set Syvovex to null");
					syvovex = null;
				}
			}
		}
		catch(Exception e)
		{
			WLog.e("shutDownWallet-->Exception:"+e.toString());
		}
	}

}
