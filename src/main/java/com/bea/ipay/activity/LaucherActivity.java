/*
 * Runs the launch screen that decides how the wallet starts up. On resume it registers a receiver
 * for the registration-finished broadcast. It then does one of three things: starts a one-second
 * timer that runs the wallet setup check, first asks the user to confirm volume use for an OTI
 * device, or starts secure-element selection when none is set. WalletSEChooserController and the
 * wallet report back through the listener callbacks below, which show error dialogs, check battery
 * or NFC, or call checkSEValid. A successful registration broadcast queues the PIN page.
 */
package com.bea.ipay.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.ipay.unit.device.OTIDeviceSpecialController;
import com.bea.wallet.dialog.WalletDialogHandleListener;
import com.bea.wallet.listener.BatteryStateResponseListener;
import com.bea.wallet.listener.WalletStartUpListener;
import com.bea.wallet.se.OnSEInitializationListener;
import com.bea.wallet.se.SEStartUpErrorActionListener;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletSEChooserController;
import com.belvelio.app.ipay.R;

public class LaucherActivity extends BaseActivity
	implements WalletStartUpListener, OnSEInitializationListener, SEStartUpErrorActionListener, WalletDialogHandleListener, BatteryStateResponseListener
{
	/**
	 * With the total time equal to the tick interval, the timer fires onFinish once after about
	 * 1000 ms and onTick does no work.
	 */
	private final int LAUCHER_WAITING_TIME = 1000;
	private final int LAUCHER_COUNTDOWN_TIME = 1000;

	/**
	 * Set in onResume when the SE is already set for OTI, so that otiVolumeChangeHandleAction
	 * starts the timer instead of choosing an SE type; onPause clears it.
	 */
	private boolean haveSESetted = false;
	private CountDownTimer timer = null;
	private IntentFilter seVialidIntentFilter = null;
	private WalletSEChooserController seController = null;
	private SEVialidBoardcastReceiver seVialidBoardcastReceiver = null;
	private ProgressBar loading = null;
	/**
	 * Holds the last type-15 dialog so that showing it again dismisses the earlier copy first.
	 */
	private AlertDialog changeVolumeForOTIDialog = null;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bea_activity_launcher);
		
		getSupportedWallet().setBatteryStateResponseListener(this);
		getDialogController().setWalletDialogHandleListener(this);
		BaseActivity.isExit = false;
		seController = new WalletSEChooserController(this, this.getSupportedWallet());
		seController.setWalletStartUpListener(this);
		seController.setOnSEInitializationListener(this);
		seController.setSEStartUpErrorActionListener(this);
		seController.initCheckSEConfig(false);

		//init receiver
		this.seVialidBoardcastReceiver = new SEVialidBoardcastReceiver();
		this.seVialidIntentFilter = new IntentFilter();
		// This is the only action the receiver listens for, and only between onResume and onPause.
		this.seVialidIntentFilter.addAction("com.syvovex.wallet.gcm.actions_GCM_AND_JWAS_REG_FINISHED");
		
		//set loading indicator
		this.loading = (ProgressBar) this.findViewById(R.id.pbloading);
		
		//set timer
		this.setTimer(new CountDownTimer(LAUCHER_WAITING_TIME, LAUCHER_COUNTDOWN_TIME)
		{
			public void onTick(long millisUntilFinished)
			{
				
			}
			
			public void onFinish()
			{
				// The setup check is posted to the UI thread because it can lead to dialogs.
				LaucherActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						LaucherActivity.this.checkWalletStartUp();						
					}
				});
			}
		});
	}
	
	protected void onStart()
	{
		super.onStart();
		// Marks this screen as page 1, the value goToIPayPINPage passes as BK_FORMPAGE.
		currentPageIndex = 1;
	}
	
	protected void onResume()
	{
		super.onResume();
		WLog.e("call registerReceiver(this.seVialidBoardcastReceiver, seVialidIntentFilter)");
		// From API 33 the overload with a flag is used, so the receiver is not exported to other
		// apps.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(seVialidBoardcastReceiver, this.seVialidIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(seVialidBoardcastReceiver, this.seVialidIntentFilter);
		if(getSupportedWallet().isSettedSE())
		{
			getSupportedWallet().setNeedRunPerformStartup(false);
			if(getSupportedWallet().isSettedForOTI())
			{
				this.haveSESetted = true;
				// The timer is not started here; otiVolumeChangeHandleAction starts it after the
				// user confirms with button 7.
				seController.getSEDialogHandler().displayConfirmChangeVolumeForOTIDialog();
			}
			else
				this.timer.start();
		}
		else
		{
			// With no SE chosen yet, the chooser runs, and haveSESetted stays false so a later OTI
			// confirmation sets the SE type instead of starting the timer.
			getSupportedWallet().setNeedRunPerformStartup(true);
			haveSESetted = false;
			chooseSupportSE();
		}
	}
	
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		if(_requestCode == 2)
			checkWalletStartUp();
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	public void onBackPressed()
	{
		// Back is ignored, so this screen is left only through the exit paths in the dialog
		// handlers.
		;//do nothing
	}
	
	protected void onPause()
	{
		super.onPause();
		WLog.e("call unregisterReceiver(this.seVialidBoardcastReceiver)");
		// Pairs with the registration in onResume. Cancelling the timer keeps a pending check from
		// firing while paused, and the next onResume runs the decision again.
		this.unregisterReceiver(seVialidBoardcastReceiver);
		this.haveSESetted = false;
		if(this.timer != null)
			this.timer.cancel();
	}
	
	protected void onDestroy()
	{
		// Cleared so the wallet no longer calls back into a destroyed activity.
		getSupportedWallet().setBatteryStateResponseListener(null);
		super.onDestroy();
	}
	
	private void setTimer(CountDownTimer countDownTimer)
	{
		this.timer = countDownTimer;
	}
	
	private void checkWalletStartUp()
	{
		this.seController.startCheckWalletSetup();
	}
	
	private void chooseSupportSE()
	{
		WLog.e("do chooseSupportSE");
		this.seController.startChooseSupportSE();
	}
	
	private void goToIPayPINPage()
	{
		Bundle _bundle = new Bundle();
		_bundle.putBoolean("BK_ENABLE_EXITAPP", true);
		_bundle.putInt("BK_FORMPAGE", 1);
		_bundle.putInt("BK_TOPAGE", 3);
		_bundle.putInt("BK_ACTION", 1);
		_bundle.putBoolean("BK_ISBACKPAGE_FINISH", false);
		_bundle.putBoolean("BK_ENABLE_BACK_FEATURE", true);
		// Registers InputPinActivity as page 2 with this bundle, which that page reads.
		PaggerController.getInstance().putPage(2, InputPinActivity.class, _bundle);
	}
	
	public void dialogActionHandleBeforeDisplay(AlertDialog dialog, int type)
	{
		if(type == 15)
		{
			if(this.changeVolumeForOTIDialog != null)
				this.changeVolumeForOTIDialog.dismiss();
			this.changeVolumeForOTIDialog = dialog;
		}
	}
	
	/**
	 * Only types 17, 4 and 18 are handled here, each for a single button value; other types fall
	 * through to BaseActivity, and other buttons on those types do nothing.
	 */
	public void dialogActionHandleReturn(int type, int ok)
	{
		if(type == 17)
		{
			if(ok == 3)
			{
				this.getSupportedWallet().checkSEValid(-1);
			}
		}
		else if(type == 4)
		{
			if(ok == 2)
				this.exitApp(false);
		}
		else if(type == 18)
		{
			if(ok == 3)
				this.exitApp(false);
		}
		else
			super.dialogActionHandleReturn(type, ok);
	}
	
	private class SEVialidBoardcastReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Assumes the broadcast always carries extras; a missing bundle would throw here.
			boolean isSuccess = intent.getExtras().getBoolean("isRegistrationSuccess");
			WLog.e("SEVialidBoardcastReceiver onReceive:" + isSuccess);
			if(isSuccess)
			{
				goToIPayPINPage();
			}
			else
			{
				int errorResultCode = intent.getExtras().getInt("resultCode");
				WLog.e("SEVialidBoardcastReceiver-onReceive-resultCode:" + errorResultCode);
				// Code 45058 gets the SE initialization error dialog, and any other failure code
				// gets the registration error dialog.
				if(errorResultCode == 45058)
					LaucherActivity.this.seController.getSEDialogHandler().handleErrorInitializationFalse(getDefaultExitActionListener(false));
				else
					LaucherActivity.this.getDialogController().handleErrorGCMRegisterFalse(getDefaultExitActionListener(false));
			}
		}
	}

	//WalletStartUpListener	
	public void walletStartUp(boolean isSuccessful, int resultCode)
	{
		// On failure only code 53255 returns to SE selection, and on success only code 53265 shows
		// the OTI-not-plugged dialog; other codes do nothing.
		if(!isSuccessful)
		{
			if(resultCode == 53255)
				this.chooseSupportSE();
		}
		else
		{
			if(resultCode == 53265)
				this.seController.getSEDialogHandler().handleErrorOTINotPugged(this.getDefaultExitActionListener(false));
		}
	}
	
	//OnSEInitializationListener
	public void seInitializationStart()
	{
		this.showLoadingPopUp();
	}
	
	public void seInitializationPreCheckError(int resultCode)
	{
		this.closeLoadingPopUp();
		if(resultCode == 53253)
			this.seController.getSEDialogHandler().handleErrorNFCNotEnable(this.getDefaultExitActionListener(false));
	}
	
	public void seInitializationResult(boolean pay)
	{
		this.closeLoadingPopUp();
		this.loading.setVisibility(View.VISIBLE);
		if(pay)
		{
			// For OTI the battery is checked first, and its answer arrives in
			// batteryStateResponseResult. For UICC, NFC must be on before checkSEValid. If neither
			// is set, nothing further happens.
			if(getSupportedWallet().isSettedForOTI())
				getSupportedWallet().checkBatteryStateLow();
			else if(getSupportedWallet().isSettedForUICC())
			{
				if(!getSupportedWallet().isNFCAvailable())
					this.seController.getSEDialogHandler().handleErrorNFCNotEnable(this.getDefaultExitActionListener(false));
				else
					getSupportedWallet().checkSEValid(-1);
			}
		}
		else
			this.seController.getSEDialogHandler().handleErrorInitializationFalse(this.getDefaultExitActionListener(false));
	}
	
	public void seInitializationCancel()
	{
		this.closeLoadingPopUp();
		this.exitApp(false);
	}
	
	//BatteryStateResponseListener
	public void batteryStateResponseResult(boolean result)
	{
		// True means the battery is low, so startup stops at an error dialog; false continues to
		// SE validation.
		if(result)
			getDialogController().handleErrorBatteryStateLowFalse(this.getDefaultExitActionListener(false));
		else
			getSupportedWallet().checkSEValid(-1);
	}
	
	public void networkNotConnectHandleAction(int buttonType)
	{
		// Button 2 retries the setup check and button 1 opens system settings; this is the same
		// mapping as nfcNotEnableHandleAction.
		if(buttonType == 2)
			this.checkWalletStartUp();
		else if(buttonType == 1)
			this.goToAndroidSetting();
	}
	
	public void nfcNotEnableHandleAction(int buttonType)
	{
		if(buttonType == 2)
			this.checkWalletStartUp();
		else if(buttonType == 1)
			this.goToAndroidSetting();
	}
	
	public void seInitializationHandleAction(int buttonType)
	{
		if(buttonType == 2)
			this.checkWalletStartUp();
	}
	
	public void otiNotPuggedHandleAction(int buttonType)
	{
		if(buttonType == 2)
		{
			// The retry goes ahead only if the OTI device is now available; otherwise the same
			// dialog is shown again until it is plugged in or the user exits.
			if(isOTIAvaliable(false))
			{
				this.setUpWalletHeadsetPluggedForOTIStartUp();
				this.checkWalletStartUp();
			}
			else
				seController.getSEDialogHandler().handleErrorOTINotPugged(this.getDefaultExitActionListener(false));
		}
	}
	
	public void otiVolumeChangeHandleAction(int buttonType)
	{
		// Button 7 confirms volume use; any other button exits the app.
		if(buttonType == 7)
		{
			OTIDeviceSpecialController.getInstance().setIsUserConfirmedUseVolume(true);
			if(this.isOTIAvaliable(false))
			{
				this.setUpWalletHeadsetPluggedForOTIStartUp();
				// Coming from the chooser (haveSESetted false), the SE type is set to OTI. Coming
				// from onResume (true), the flag is cleared and the timer starts, so the setup
				// check runs about one second later.
				if(!this.haveSESetted)
					seController.setSupportSEToOTIType();
				WLog.e("check otiVolumeChangeHandleAction:" + haveSESetted);
				if(this.haveSESetted)
				{
					this.haveSESetted = false;
					this.timer.start();
				}
			}
			else
				seController.getSEDialogHandler().handleErrorOTINotPugged(this.getDefaultExitActionListener(false));
		}
		else
			this.exitApp(false);
	}
}
