/*
 * Base activity that ties page navigation through PaggerController, the wallet's idle timeout and
 * SE validity checks, a headset-attached reader and a background lifecycle broadcast receiver into
 * the Android activity lifecycle. onCreate builds the receiver, its filter and the headset
 * controller. onStart wires the wallet listeners and the headset receiver. onResume registers the
 * broadcast receiver, checks the idle timeout and runs pending actions, and onPause detaches what
 * onResume attached. The start overrides finish the current activity after launching the next one.
 * The static isExit flag, set by exitApp, makes onPause, onDestroy and onActivityResult clear
 * shared controllers and unwind the chain of activities. Dialog callbacks map integer dialog types
 * and button actions to a retry, the settings screen, a restart or an exit.
 */
package com.bea.ipay;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bea.ipay.activity.InputPinActivity;
import com.bea.ipay.activity.LaucherActivity;
import com.bea.ipay.activity.MainIPayActivity;
import com.bea.ipay.unit.AppSharedPreferencesController;
import com.bea.ipay.unit.PaggerController;
import com.bea.ipay.unit.broadcastreceiver.OTIHeadsetBroadcastController;
import com.bea.ipay.unit.broadcastreceiver.OTIHeadsetEventListener;
import com.bea.ipay.unit.device.OTIDeviceNotifyControlListener;
import com.bea.ipay.unit.device.OTIDeviceSpecialController;
import com.bea.wallet.activity.WalletActivity;
import com.bea.wallet.creditcard.OnCardUpdateListener;
import com.bea.wallet.dialog.WalletDialogHandleListener;
import com.bea.wallet.listener.SeValidResponseListener;
import com.bea.wallet.listener.WalletIdleTimeoutListener;
import com.bea.wallet.pin.OnPinResetListener;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletCreditCardController;
import com.belvelio.app.ipay.R;

/**
 * Implements the wallet, dialog, headset and device listener interfaces so those controllers can
 * call back into whichever page is current; subclasses react through the onOTIComeBack and
 * onCardUpdate hooks.
 */
public class BaseActivity extends WalletActivity implements OTIHeadsetEventListener, OnPinResetListener, 
WalletIdleTimeoutListener, WalletDialogHandleListener, OnCardUpdateListener, OTIDeviceNotifyControlListener, SeValidResponseListener {
	//bundle key
	public static final String BUNDLE_KEY_ISENABELPIN = "BK_ISENABELPIN";
	public static final String BUNDLE_KEY_RESULT = "BK_RESULT";

	//paggerController
	public static final String BUNDLE_KEY_FORMPAGE = "BK_FORMPAGE";
	/**
	 * goToPinPage and onPinReseted put these page keys into a bundle before passing it to
	 * PaggerController.putPage.
	 */
	public static final String BUNDLE_KEY_TOPAGE = "BK_TOPAGE";
	public static final String BUNDLE_KEY_ACTION = "BK_ACTION";
	public static final String BUNDLE_KEY_CARD_AID = "BK_CARD_AID";
	public static final String BUNDLE_KEY_ISBACKPAGEFINISH = "BK_ISBACKPAGE_FINISH";
	public static final String BUNDLE_KEY_ENABLE_BACK_FEATURE = "BK_ENABLE_BACK_FEATURE";
	public static final String BUNDLE_KEY_ENABLE_EXITAPP = "BK_ENABLE_EXITAPP";
	public static final String BUNDLE_KEY_CARDDATA_OBJ = "BK_CARDDATA_OBJ";
	public static final String BUNDLE_KEY_CURRENCY = "BK_CURRENCY";
	public static final String BUNDLE_KEY_AMOUNT = "BK_AMOUNT";
	public static final String BUNDLE_KEY_CONFIRM_CODE = "BK_CONFIRM_CODE";
	public static final String BUNDLE_KEY_CREDITCARD_AID = "BK_CREDITCARD_AID";

	/**
	 * REQUESTCODE_ANDROID_SETTING is the only request code for which startActivityForResult keeps
	 * this activity alive, so the page is still there when the user returns from system settings.
	 */
	public static final int REQUESTCODE_ENTERNEWPAGE = 1;
	public static final int REQUESTCODE_ANDROID_SETTING = 2;
	public static final int REQUESTCODE_INPUTPINPAGE = 3;

	/**
	 * exitApp sets this as the activity result, and onActivityResult in the calling activity
	 * answers it by backing out, so one exit cascades down the whole chain of activities waiting
	 * for results.
	 */
	public static final int RESULTCODE_EXITAPP = RESULT_FIRST_USER;
	public static final int  RESULTCODE_INPUTPIN_VERIFY_SUCCESSFUL = 7;
	public static final int  RESULTCODE_INPUTPIN_VERIFY_FALSE = 8;

	public static final String STR_LINE_BREAK_FOR_LABEL = "\n";
	
	/**
	 * Static, so it is shared by every instance; once exitApp or onPause sets it, each later pause
	 * or destroy in this chain clears the shared controllers.
	 */
	public static boolean isExit = false;

	private TextView pageTitle = null;

	private ProgressDialog loadingDialog = null;

    private AlertDialog seNotFindDialog = null;
    private AlertDialog seDevicePluggedDialog = null; 
    private AlertDialog seIdInValidDialog = null; 

    /**
     * Becomes true only when setPageTitle finds the title view in the current layout.
     */
    private boolean isExistHeaderBar = false;
    /**
     * Set to true only by startActivityForLinkedApp, so that onPause treats leaving for another
     * app as an exit; onBackPressed and the start overrides clear it.
     */
    private boolean isExitWhenPauseApp = false;
    /**
     * Copied from PaggerController in onStart. Pages 1 and 2 and the unset value -1 get special
     * handling in onResume and headsetPlugChange.
     */
    protected int currentPageIndex = -1; //default set is unknow
	
	private IntentFilter bgLifeCycleIntentFilter = null;
	private BackgroundLifeCycleActionBoardcastReceiver bgBoardcastReceiver = null;

	/**
	 * True from onPause until the next onResume; headsetPlugChange checks it so the sound
	 * notification is not restarted while the page is in the background.
	 */
	private boolean isGoToBGLocatlControl = false;
	protected boolean isGoToBG = false; 

	protected boolean isOTIAvaliable = false;
	protected OTIHeadsetBroadcastController otiHeadsetBroadcastController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WLog.e(this.getClass().getName() + "--onCreate");
		
		//init Util
    	PaggerController.getInstance().setActivity(this);

		// The filter lists the three lifecycle actions the receiver handles; the receiver itself
		// is registered only in onResume and unregistered in onPause.
		bgLifeCycleIntentFilter = new IntentFilter();
		bgLifeCycleIntentFilter.addAction("com.syvovex.wallet.gcm.actions_BROARDCAST_LIFECYCLE_STARTED");
		bgLifeCycleIntentFilter.addAction("com.syvovex.wallet.gcm.actions_LIFECYCLE_FINISHED");
		bgLifeCycleIntentFilter.addAction("com.syvovex.wallet.gcm.actions_BROARDCAST_SIM_CHANGED_DETECTED");

		bgBoardcastReceiver = new BackgroundLifeCycleActionBoardcastReceiver();
		
		// Created here, but its headset receiver is registered in onStart and unregistered in
		// onDestroy.
		otiHeadsetBroadcastController = new OTIHeadsetBroadcastController();
	}

	@Override
	protected void onStart() {
		WLog.e(this.getClass().getName() + "--onStart");
		
		// Read on every start, so the index reflects the page PaggerController reports as current
		// when this activity becomes visible.
		currentPageIndex = PaggerController.getInstance().getCurrentPageIndex();
		//init Util
		AppSharedPreferencesController.getInstance().setActivity(this);
		//cache dependent object and init
		OTIDeviceSpecialController.getInstance().setActivity(this);
		// setActivity comes first so that initSetUp runs with this activity attached.
		OTIDeviceSpecialController.getInstance().initSetUp();
		//wallet listener
		otiHeadsetBroadcastController.registerOTIHeadsetReceiver(this);

		//register wallet Idle Timeout - start
		getSupportedWallet().setWalletIdleTimeoutListener(this);
		getSupportedWallet().setSeValidResponseListener(this);
		
		// Registered after both listeners are set, so timeout and SE-valid callbacks have this
		// activity to reach.
		getSupportedWallet().registerWalletIdleTimeout();
		//register wallet Idle Timeout - end

		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before anything else so that headset plug events during this resume may restart
		// the sound notification.
		isGoToBGLocatlControl = false;

		WLog.e(this.getClass().getName() + "--onResume-s");

		//cancel the notification - start
		getSupportedWallet().cancelAllNotificationWithLifeCycle();
		//cancel the notification - end
		//start - Background Life Cycle
		getSupportedWallet().onForegroundWalletAction();
		//end - Background Life Cycle
		
		//dialog action handle 
		getDialogController().setWalletDialogHandleListener(this);
		// These listeners are set here and cleared in onPause, so only the foreground activity
		// receives PIN reset, dialog and device notifications.
		getSupportedWallet().setOnPinResetListener(this);
		otiHeadsetBroadcastController.setOTIHeadsetEventListener(this);

		OTIDeviceSpecialController.getInstance().setOTIDeviceNotifyControlListener(this);

		// From API 33 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so it
		// accepts only broadcasts sent from within this app; older versions use the two-argument
		// overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(bgBoardcastReceiver, bgLifeCycleIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(bgBoardcastReceiver, bgLifeCycleIntentFilter);

		WLog.e("walletIdleTimeout--currentPageIndex:"+currentPageIndex);
		//page 1 only starts the timeout check; other pages check whether it has expired
		if(currentPageIndex != 1){
			// On any page other than 1, for example page 3, an expired timeout first clears the
			// checking value and then raises the idle-timeout dialog through walletIdleTimeout.
			if(getSupportedWallet().checkIsTimeout()){
				getSupportedWallet().clearCheckingValueTimeout();
				walletIdleTimeout();
			}
		}else{
			getSupportedWallet().setUpCheckingValueTimeout();
		}

		if(getSupportedWallet().isSettedForOTI()){
			// When getPerHaveHeadsetPlugged is false and a sound notification was playing before,
			// the notification is reopened with the current plug state; otherwise the stop
			// handling in onNotifySoundStop runs.
			if(!otiHeadsetBroadcastController.getPerHaveHeadsetPlugged() && OTIDeviceSpecialController.getInstance().isSoundNotifyPlayingBefore()) //current have headset unplugged, was ever have headset plugged
				OTIDeviceSpecialController.getInstance().openSoundNotify(otiHeadsetBroadcastController.haveHeadsetPlugged());
			else
				onNotifySoundStop();
		}

		//run the pending GCM action --start 
		if(currentPageIndex != 1 && currentPageIndex != 2){ 
			// Pending GCM actions for a UICC wallet run only on pages other than 1 and 2, which
			// includes the unset index -1.
			if(getSupportedWallet().isSettedForUICC() && getSupportedWallet().havePendingGCMAction()){
				getSupportedWallet().runPendingActionFromGCMForUICC();
			}
		}
		//run the pending GCM action --end
		WLog.e(this.getClass().getName() + "--onResume-e");
	}



	@Override
	public void onBackPressed() {
		// Cleared so that the pause following back navigation is not treated as leaving for
		// another app; backToPreviousPage exits when there is no page to pop.
		isExitWhenPauseApp = false;
		backToPreviousPage(null);
	}

	@Override
	protected void onPause() {
		WLog.e(this.getClass().getName() + "--onPause-s");
		
		isGoToBG =true;
		isGoToBGLocatlControl = true;

		getSupportedWallet().offForegroundWalletAction();

		getDialogController().setWalletDialogHandleListener(null);
		OTIDeviceSpecialController.getInstance().pauseSoundNotify();
		OTIDeviceSpecialController.getInstance().setOTIDeviceNotifyControlListener(null);
		getSupportedWallet().setOnPinResetListener(null);

		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException, so
			// the error is logged instead of crashing the pause.
			unregisterReceiver(bgBoardcastReceiver);
		}catch(IllegalArgumentException iae){
			WLog.e("onPause unregisterReceiver-->IllegalArgumentException:"+iae.toString());
		}

		// Leaving for a linked app counts as exiting: the global flag is set and this activity
		// finishes.
		if(isExitWhenPauseApp){
			isExit = true;
			finish();
		}

		// Covers both the linked-app case and an earlier exitApp call; the shared pager is cleared
		// and the not-found dialog is closed before super.onPause runs.
		if(isExit){
			//clear Panggercontroller
			PaggerController.getInstance().clearAll();
			closedAlertForSeDeviceNotFind();
		}

		super.onPause();
		
		WLog.e(this.getClass().getName() + "--onPause-s");
	}

	@Override
    protected void onDestroy() {
		WLog.e(this.getClass().getName() + "--onDestroy-s");
        
		try{
	        // Guarded like the receiver in onPause, since a receiver that is no longer registered
	        // would throw IllegalArgumentException.
	        otiHeadsetBroadcastController.unRegisterOTIHeadsetReceiver(this);
		}catch(IllegalArgumentException iae){
			WLog.e("isHeadsetForOTIDevice-->IllegalArgumentException:"+iae.toString());
		}
        
        // The full teardown happens only on exit; a normal page-to-page finish keeps the shared
        // singletons and the card list for the next page.
        if(isExit){

    		closeLoadingPopUp();

    		//clear Panggercontroller
    		PaggerController.getInstance().clearAll();

			WalletCreditCardController.clearCardList();

			otiHeadsetBroadcastController.clearAll();
			OTIDeviceSpecialController.getInstance().clearAll();
			
    		//clear appShared
    		AppSharedPreferencesController.getInstance().clearDataWhenExitApp();
    		// The parent's onCloseAll runs only after this class has cleared its own controllers
    		// and preferences.
    		super.onCloseAll();
    	}
        WLog.e(this.getClass().getName() + "--onDestroy-s");
        super.onDestroy();
	}

	/**
	 * Appends the code in brackets with a space before and after, e.g. ("Wallet error", 7) gives
	 * "Wallet error [7] "; a null message yields "null [7] ".
	 */
	public static String combineResultCode(String message,int resultCode) {
		String result = message+" ["+resultCode+"] ";
		return result;
	}
	
	/**
	 * Same format as the int overload, for codes that are already strings.
	 */
	public static String combineResultCode(String message, String resultCode) {
		String result = message+" ["+resultCode+"] ";
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		WLog.e(this.getClass().getName() + "--onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// When a child activity returns RESULTCODE_EXITAPP, or the static exit flag is set, this
		// activity runs onBackPressed; that pops a page or calls exitApp, which sets the same
		// result for this activity's own caller.
		if (resultCode == RESULTCODE_EXITAPP || isExit) {
			onBackPressed();
		} 
	}


	//==================================> Intent Redirect Application <===============================
	protected void startActivityForLinkedApp(Intent newIntent) {
		WLog.e(this.getClass().getName() + "--startActivityForLinkedApp");
		// After launching the other app, the flag makes the coming onPause set isExit and clear
		// the shared pager.
		super.startActivity(newIntent);
		//goto another application. 
		isExitWhenPauseApp = true;
		finish();
	}
	/**
	 * Every plain start replaces this activity by finishing it after the launch, so backward
	 * navigation goes through PaggerController rather than the activity back stack.
	 */
	@Override
	public void startActivity(Intent newIntent) {
		WLog.e(this.getClass().getName() + "--startActivity");
		isExitWhenPauseApp = false;
		super.startActivity(newIntent);
		finish();
	}
	
	@Override
	public void startActivityForResult(Intent newIntent,int requestCode) {
		WLog.e(this.getClass().getName() + "--startActivityForResult");
		isExitWhenPauseApp = false;
		super.startActivityForResult(newIntent,requestCode);
		// The settings screen is the one exception, so the activity remains to receive the result
		// when the user comes back.
		if(requestCode != REQUESTCODE_ANDROID_SETTING)
			finish();
	}

	
	//==================================> Overriding Function <===============================
	protected void onOTIComeBack() {
	}

	/**
	 * Empty hook that the lifecycle receiver calls with a success flag, an action code from 1000
	 * to 1004 and the raw result code.
	 */
	@Override
	public void onCardUpdate(boolean isSuccessful, int actionType, int resultCode) {
	}

	@Override
	public void walletIdleTimeout() {
		// Reached from onResume when the timeout expired on a page other than 1, and from the
		// wallet's idle-timeout callback.
		getDialogController().displayAlertForIdleTimeout();
	}

	@Override
	public void walletIdleTimeoutValueUpdated() {
		// Re-registers the timeout so the updated value takes effect.
		getSupportedWallet().reRegisterWalletIdleTimeout();
	}

	@Override
	public void onNotifySoundPlay() {
		WLog.e(this.getClass().getName() + "--onNotifySoundPlay");
		// The original volume is restored only when the wallet is set, or per-set, for OTI.
		if(getSupportedWallet().isPerSettedForOTI() || getSupportedWallet().isSettedForOTI()){
			OTIDeviceSpecialController.getInstance().applyOrgVolume();
		}
	}

	@Override
	public void onNotifySoundStop() {
		WLog.e(this.getClass().getName() + "--onNotifySoundStop");
		// Acts only when the wallet is set for OTI and the user has confirmed volume use; the plug
		// query's result is not used here.
		if((getSupportedWallet().isPerSettedForOTI() || getSupportedWallet().isSettedForOTI()) 
				&& OTIDeviceSpecialController.getInstance().isUserConfirmedUseVolume() && getSupportedWallet().isSettedForOTI()){
			otiHeadsetBroadcastController.haveHeadsetPlugged();

		}
	}

	@Override
	public void headsetPlugChange(final boolean isPlugged) {
		// The plug state is stored in the wallet info first, so isOTIAvaliable reads the new value
		// during this event.
		getSupportedWallet().getWalletInfo().setCopniPlugged(isPlugged);
		boolean _isSettedForOTI = getSupportedWallet().isSettedForOTI();
		WLog.d("isPlugged:"+isPlugged);
		// An unplug matters only for a wallet set or per-set for OTI. On pages other than -1 and 1
		// it pauses the wallet and shows the unplugged dialog; on those two it pauses without a
		// dialog. Either way the sound notification is paused.
		if(!isPlugged){
			if(!_isSettedForOTI && !getSupportedWallet().isPerSettedForOTI())return;//the unplug concerns only a wallet on the reader
			if(currentPageIndex != -1 && currentPageIndex != 1){
				setUpWalletHeadsetUnPluggedForOTI(true);
			}else{
				setUpWalletHeadsetUnPluggedForOTI(false);
			}
			OTIDeviceSpecialController.getInstance().pauseSoundNotify();
		}else{
			if(_isSettedForOTI){
				// On an established page a plug-in rechecks the reader and shows the unplugged
				// dialog if it is still unusable; on page -1 or 1 the check runs without a dialog
				// and only under the condition below.
				if(currentPageIndex != -1 && currentPageIndex != 1){
					setUpWalletHeadsetPluggedForOTI(true);
				}else{
					//first not have plugged before and every time if it's not Initializing
					if(!otiHeadsetBroadcastController.getPerHaveHeadsetPlugged() && OTIDeviceSpecialController.getInstance().isUserConfirmedUseVolume()){					
						setUpWalletHeadsetPluggedForOTI(false);
					}
				}
			}
			// The sound notification is reopened only for an OTI wallet, when
			// getPerHaveHeadsetPlugged is false, a notification played before and the page is not
			// in the background.
			if((getSupportedWallet().isPerSettedForOTI() || _isSettedForOTI) 
					&& !otiHeadsetBroadcastController.getPerHaveHeadsetPlugged()
					&& OTIDeviceSpecialController.getInstance().isSoundNotifyPlayingBefore() && !isGoToBGLocatlControl){
				OTIDeviceSpecialController.getInstance().openSoundNotify(isPlugged);
			}
		}
	}
	
	@Override
	public void onPinReseted(boolean isSuccessful) {
		WLog.e("onPinReseted:"+isSuccessful);
		// After a successful reset the PIN page is pushed as page 2, going from the current page
		// to page 3 with action 5, exit enabled and back disabled; compare goToPinPage, which
		// returns to the same page with action 1 and back enabled.
		if(isSuccessful){//no need to confirm
			Bundle bundle = new Bundle();
			bundle.putBoolean(BaseActivity.BUNDLE_KEY_ENABLE_EXITAPP, true);
			bundle.putInt(BaseActivity.BUNDLE_KEY_FORMPAGE, PaggerController.getInstance().getCurrentPageIndex());
			bundle.putInt(BaseActivity.BUNDLE_KEY_TOPAGE, 3);
			bundle.putInt(BaseActivity.BUNDLE_KEY_ACTION, 5);
			bundle.putBoolean(BaseActivity.BUNDLE_KEY_ISBACKPAGEFINISH, false);
			bundle.putBoolean(BaseActivity.BUNDLE_KEY_ENABLE_BACK_FEATURE, false);
			PaggerController.getInstance().putPage(2, InputPinActivity.class, bundle);
		}
	}

	/*
	 * When display will call this
	 * @see com.bea.wallet.dialog.WalletDialogHandleListener#dialogActionHandleBeforeDisplay(android.app.AlertDialog, int)
	 */
	@Override
	public void dialogActionHandleBeforeDisplay(AlertDialog dialog, int type) {
		// Only one type-3 dialog is kept: any earlier one is dismissed before the reference is
		// replaced, so setUpWalletHeadsetUnPluggedForOTI can dismiss the one on screen.
		if(type == 3){
			if(seIdInValidDialog != null){//stop before display the one
				seIdInValidDialog.dismiss();
			}
			seIdInValidDialog = dialog;
		}
	}
	@Override
	public void dialogActionHandleReturn(int type, int buttonAction) {
		// Type 20: button 2 rechecks the SE with request code -1, and button 1 opens the system
		// settings.
		if(type == 20){
			//check SE again or jump to Setting
			if(buttonAction == 2){
				getSupportedWallet().checkSEValid(-1);
			}else if(buttonAction == 1){
				goToAndroidSetting();
			}
		}else if(type == 3){
			//clear data and restart, or exit WalletApp
			if(buttonAction == 4){
				// App data is cleared before restartApp schedules a fresh launch and ends the
				// process.
				getSupportedWallet().clearAllAppData();
				restartApp();
			}else if(buttonAction == 5){
				exitApp(false);
			}
		}else if(type == 11){
			WLog.e("dialogActionHandleReturn : DIALOG_TYPE_IDLETIMEOUT");
			if(buttonAction == 3){
				WLog.e("dialogActionHandleReturn : DIALOG_TYPE_IDLETIMEOUT: BUTTON_DIALOG_OK");
				// For the idle-timeout dialog, the OK button requests an exit and then ends the
				// process at once with System.exit(0).
				exitApp(false);
				System.exit(0);
			}	
		}else if(type == 13){
			// Type 13: OK opens the PIN page for the current page.
			if(buttonAction == 3){
				goToPinPage();
			}	
		}else if(type == 4){
			//exit WalletApp
			if(buttonAction == 2){
				exitApp(false);
			}	
		}else if(type == 14){
			//exit WalletApp
			if(buttonAction == 3){
				exitApp(false);
			}
		}
	}

	@Override
	public void seValidResponseStart() {
		// The loading dialog stays up for the whole SE check and is closed at the start of
		// seValidResponseResult.
		showLoadingPopUp();
	}

	
	@Override
	public void seValidResponseResult(int responseCode, boolean isDifference) {
		closeLoadingPopUp();
		WLog.e("end seValidResponseResult isDifference:"+isDifference);
		// decideSEValidResult returns true only when it did not show a blocking dialog, and only
		// then are the response codes handled: code 1 handles the reader coming back and code 2 a
		// changed UICC.
		if(decideSEValidResult(isDifference)){
			WLog.e("end decideSEValidResult()");
			WLog.e("seValidResponseResult responseCode:"+responseCode);
			if(responseCode == 1){
				WLog.e("seValidResponseResult SeValidResponseListener.REQUESTCODE_FROM_OTI_UNPLUGGED");
				onOTIComeBack();
				if(!getSupportedWallet().runPendingActionFromGCM()){
					// Raised only when runPendingActionFromGCM reports that it ran nothing.
					getDialogController().handleErrorOTINotPugged(53265, getDefaultExitActionListener(false));
				}
				closedAlertForSeDeviceUnplugged();
			}else if(responseCode == 2){
				WLog.e("seValidResponseResult SeValidResponseListener.REQUESTCODE_FROM_UICC_CHANGED");
				onOTIComeBack();
			}
		}
	}


	protected boolean isExistHeaderBar() {
		return isExistHeaderBar;
	}
	
	protected void setPageTitle(String title){
		// The title view is looked up once; isExistHeaderBar becomes true only if the layout has
		// tv_pagetitle, and a null title leaves the text unchanged.
		if(pageTitle == null && findViewById(R.id.tv_pagetitle) != null){
			pageTitle = (TextView) findViewById(R.id.tv_pagetitle);
			isExistHeaderBar = true;
		}
		if(isExistHeaderBar && title != null && pageTitle != null)
			pageTitle.setText(title);
	}


	protected void showLoadingPopUp(){
		// The dialog is built lazily and reused; if show throws a RuntimeException the reference
		// is dropped, so the next call builds a new one.
		if(loadingDialog == null)
			loadingDialog =  getDialogController().getDefaultProgressDialog(this, null, getResources().getString(R.string.str_loading_wait), false);
		try{
			if(!loadingDialog.isShowing()){
				loadingDialog.show();
			}
		}catch(RuntimeException re){
			loadingDialog = null;
			WLog.e("showLoadingPopUp-->RuntimeException:"+ re.toString());
		}
	}

	protected void closeLoadingPopUp(){
		// Dismissing also drops the reference, so the next showLoadingPopUp builds a fresh dialog.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	//==================================> Handle Virtual Keyboard Function <===============================
	protected void showKeyboard(EditText etField){

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With a null field the focus request is skipped, but showSoftInput is still called.
		if (imm != null) {
			if(etField!=null)
				etField.requestFocus();
			imm.showSoftInput(etField, InputMethodManager.SHOW_IMPLICIT); 
		}
	}


	protected void hideKeyboard (){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only when some view has focus, because the window token is taken from that view.
		if (imm != null && getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}
	
	protected boolean isOTIAvaliable(boolean isQuickMode){
		// isHeadsetForOTIDevice is always evaluated. The result is true only when the wallet info
		// says plugged, a headset is plugged now and the controller recognises it as the reader.
		boolean _isOTIDevice = OTIDeviceSpecialController.getInstance().isHeadsetForOTIDevice(this, otiHeadsetBroadcastController, isQuickMode);
		return getSupportedWallet().getWalletInfo().isCopniPlugged() && otiHeadsetBroadcastController.haveHeadsetPlugged() && _isOTIDevice; 
	}

	protected boolean isOTIPluggedBefore(){
		return otiHeadsetBroadcastController.getPerHaveHeadsetPlugged();
	}

	protected boolean isUnPluggedDialogDisplay(){
		// Reports false when the unplugged dialog has never been created.
		return seDevicePluggedDialog!=null?seDevicePluggedDialog.isShowing():false;
	}

	//==================================> WALLET DIALOG HANDLE & UI display function <===============================
	private boolean decideSEValidResult(boolean result){
		// _result records that a blocking dialog was shown and is inverted at the end. An SE-ID
		// difference pauses the wallet, shows the invalid dialog and returns false. Last
		// difference 53251 shows a network error and returns false. 49187 shows an alert but
		// leaves _result false, so true is returned and the caller still handles the response
		// code.
		boolean _result = false;
		WLog.e("Base Activity - decideSEValidResult");
		if(result){
			WLog.e("decideSEValidResult- false");
			getSupportedWallet().setisAlertSEIDDifference(true);
			getSupportedWallet().pauseWallet();
			getDialogController().handleErrorSEIdInvalid(getDefaultExitActionListener(false));
			_result = true;
		}else{ //handle different SE difference code 
			WLog.e("decideSEValidResult- false");
			if(getSupportedWallet().getLastCheckedSEDifference() == 53251){
				WLog.e("decideSEValidResult- handleErrorCannotConnectNetworkForNormal:53251");
				getDialogController().handleErrorCannotConnectNetworkForNormal(getDefaultExitActionListener(false), true); 
				_result=true;
			}else if(getSupportedWallet().getLastCheckedSEDifference() == 49187){ // GCM id error
				WLog.e("decideSEValidResult- displayAlertForGCMIDError:49187");
				displayAlertForGCMIDError(getSupportedWallet().getLastCheckedSEDifference());
				_result = false;
			}else if(getSupportedWallet().getLastCheckedSEDifference() == 45074){
				WLog.e("decideSEValidResult- handleErrorPinBlocked:45074");
				getDialogController().handleErrorPinBlocked(getDefaultExitActionListener(false));
				_result=true;
			}else if(getSupportedWallet().getLastCheckedSEDifference() == 45058){
				WLog.e("decideSEValidResult- handleErrorSEInitializationFalse:45058");
				getDialogController().handleErrorSEInitializationFalse(getDefaultExitActionListener(false));
				_result=true;
			}
		}
		_result = !_result;
		return _result;
	}

	//==================================> WALLET BASIC ACTION function <===============================
	protected void backToPreviousPage(Bundle bundle) {
		// popPage returns false when there is no previous page, and then the app exits.
		if(!PaggerController.getInstance().popPage(bundle)){
			exitApp(false);
		}
	}

	/**
	 * Schedules the launcher page to start again after 3 seconds, then exits the app.
	 */
	@SuppressLint("InlinedApi")
	protected void restartApp() {
		Intent mStartActivity = new Intent(getApplicationContext(), LaucherActivity.class);
		mStartActivity.setAction(Intent.ACTION_MAIN);
		mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK with CLEAR_TASK starts the launcher in a fresh task; FLAG_CANCEL_CURRENT
		// replaces any pending intent already held with id 0.
		mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int mPendingIntentId = 0;
		PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// The alarm uses wall-clock RTC time, 3000 ms from now, and is held by the system, so it
		// still fires after System.exit ends this process.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, mPendingIntent);
		exitApp(false);
		System.exit(0);
	}

	/**
	 * Sets the static flag and RESULTCODE_EXITAPP. With true it goes through onBackPressed, which
	 * may pop a page instead of finishing; with false it finishes directly.
	 */
	protected void exitApp(boolean isBackPressedAction){

		WLog.e("exitApp:"+isBackPressedAction);
		isExit = true;
		setResult(RESULTCODE_EXITAPP);
		if(isBackPressedAction){
			WLog.e("exitApp:onBackPressed()");
			onBackPressed();
		}else{
			WLog.e("exitApp:finish()");
			finish();
		}
	}

	protected void goToAndroidSetting(){
		try{
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			// Started with REQUESTCODE_ANDROID_SETTING, so the startActivityForResult override
			// keeps this activity alive.
			startActivityForResult(intent,REQUESTCODE_ANDROID_SETTING);
		}catch(ActivityNotFoundException ex){
			//no settings screen available, stay on the current page
		}
	}

	protected void goToPinPage() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(BaseActivity.BUNDLE_KEY_ENABLE_EXITAPP, true);
		// From and to are both the current page, so the PIN page returns there; action 1 with back
		// enabled.
		bundle.putInt(BaseActivity.BUNDLE_KEY_FORMPAGE, PaggerController.getInstance().getCurrentPageIndex());
		bundle.putInt(BaseActivity.BUNDLE_KEY_TOPAGE, PaggerController.getInstance().getCurrentPageIndex());
		bundle.putInt(BaseActivity.BUNDLE_KEY_ACTION, 1);
		bundle.putBoolean(BaseActivity.BUNDLE_KEY_ISBACKPAGEFINISH, true);
		bundle.putBoolean(BaseActivity.BUNDLE_KEY_ENABLE_BACK_FEATURE, true);
		PaggerController.getInstance().putPage(2, InputPinActivity.class, bundle);
	}
	
	protected void goToMainPage() {
		// Pushes the main page as page 3 without a bundle.
		PaggerController.getInstance().putPage(3, MainIPayActivity.class, null);
	}

	//OTI Related - start
	protected void setUpWalletHeadsetPluggedForOTIStartUp(){
		// Only queries the plug state; the result is discarded.
		otiHeadsetBroadcastController.haveHeadsetPlugged();
	}

	protected boolean setUpWalletHeadsetPluggedForOTI(boolean haveDialog){
		boolean _isCopniToPlugged = false;
		// Returns true only when the wallet is set for OTI and the reader is available. If it is
		// set but the reader is unavailable, the unplugged dialog is shown when allowed and no
		// loading page is active. If it is not set, the result is false with no dialog.
		if(getSupportedWallet().isSettedForOTI()){
			if(isOTIAvaliable(false)){
				_isCopniToPlugged=true;
			}else{//display plugged dialog
				if(!PaggerController.getInstance().isLoadingPage() && haveDialog){
					displayAlertForSeDeviceUnplugged(false);
				}
			}
		}
		return _isCopniToPlugged;
	}

	protected void setUpWalletHeadsetUnPluggedForOTI(boolean haveDialog){
		// The wallet is paused in every case; the dialog path first dismisses any SE-ID invalid
		// dialog so that only the unplugged dialog remains.
		getSupportedWallet().pauseWallet();
		if(!PaggerController.getInstance().isLoadingPage() && haveDialog){
			if(seIdInValidDialog != null){
				seIdInValidDialog.dismiss();
			}
			displayAlertForSeDeviceUnplugged(false);
		}

	}
	//OTI Related - end

    public boolean getIsHeadsetPlugged(){
    	// Returns false if the headset controller has not been created yet, i.e. before onCreate.
    	boolean _result = false;
    	if(otiHeadsetBroadcastController != null)
    		_result = otiHeadsetBroadcastController.haveHeadsetPlugged();
    	return _result;
    }


	protected void displayAlertForSeDeviceNotFind(boolean isUseBackAction){
		// An existing dialog is closed before it is replaced.
		if(seNotFindDialog != null){
			closedAlertForSeDeviceNotFind();
		}
		String _title = getResources().getString(R.string.alert_title_error);
		String _message = getResources().getString(R.string.alert_message_select_pin_fail);
		String _strOK = getResources().getString(R.string.button_label_confirm);

		// The dialog is built only when both the title and the message are non-empty.
		if(_title != null && !_title.equals("") && _message != null && !_message.equals("")){
			seNotFindDialog = getDialogController().getDefaultAlertDialog(this, _title, _message,null, null, _strOK, getDefaultExitActionListener(isUseBackAction));
		}

		try{
			seNotFindDialog.show();
		}catch(RuntimeException re){
			seNotFindDialog = null;
			WLog.e("displayAlertForSeDeviceNotFind-->RuntimeException:"+ re.toString());
		}
	}


	protected void closedAlertForSeDeviceNotFind(){
		if(seNotFindDialog != null && seNotFindDialog.isShowing()){
			seNotFindDialog.dismiss();
		}
		seNotFindDialog = null;
	}

	protected void displayAlertForSeDeviceUnplugged(boolean isUseBackAction){
		
		if(seDevicePluggedDialog != null){
			closedAlertForSeDeviceUnplugged();
		}
		
		String _title = null;
		// The title stays null, so this dialog has no title.
		String _message = getResources().getString(R.string.alert_message_select_pin_fail);
		String _strTryAgain = getResources().getString(R.string.button_label_tryagain);
		String _strExist = getResources().getString(R.string.button_label_exit);

		DialogInterface.OnClickListener _listenerTryAgain = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Try again stops the sound and rechecks the reader. If it is usable,
				// checkSEValid(1) leads to response code 1 in seValidResponseResult; otherwise the
				// unplugged dialog is shown again.
				OTIDeviceSpecialController.getInstance().closeSoundNotifyForEnd();
				if(setUpWalletHeadsetPluggedForOTI(true)){//true - have Dialog
					getSupportedWallet().checkSEValid(1);
				}
			}
		};
		
		seDevicePluggedDialog = getDialogController().getDefaultAlertDialog(this, _title, _message, _strTryAgain, _listenerTryAgain, _strExist, getDefaultExitActionListener(isUseBackAction));
		try{
			seDevicePluggedDialog.show();
			// The sound notification starts only after the dialog has been shown successfully.
			OTIDeviceSpecialController.getInstance().openSoundNotify(otiHeadsetBroadcastController.haveHeadsetPlugged());
		}catch(RuntimeException re){
			seDevicePluggedDialog = null;
			WLog.e("displayAlertForSeDeviceUnplugged-->RuntimeException:"+ re.toString());
		}

	}


	protected void closedAlertForSeDeviceUnplugged(){
		if(seDevicePluggedDialog != null && seDevicePluggedDialog.isShowing()){
			seDevicePluggedDialog.dismiss();
		}
		seDevicePluggedDialog = null;
	}


	protected void displayAlertForGCMIDError(int result) {
		// The wallet-error text with the code appended in brackets by combineResultCode, shown
		// with an exit action.
		String _message = combineResultCode(getResources().getString(R.string.alert_message_wallet_error), result);
		if(_message != null && !_message.equals("")){
			getDialogController().handleErrorNormalMessage(_message, false, getDefaultExitActionListener(false));
		}
	}    

	public DialogInterface.OnClickListener getDefaultBackActionListener(final boolean isBack){
		DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses the dialog and then, when isBack is true, goes back one page.
				dialog.dismiss();
				if(isBack)
					onBackPressed();
			}
		};
		return _listener;
	}

	public DialogInterface.OnClickListener getDefaultExitActionListener(final boolean isUseBackAction){
		DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses the dialog, then exits through the back path or by finishing,
				// depending on isUseBackAction.
				dialog.dismiss();
				exitApp(isUseBackAction);
			}
		};
		return _listener;
	}
	
	//==================================> CUSTOM class <===============================
	
	/**
	 *define own BroadcastReceiver
	 */
	public class BackgroundLifeCycleActionBoardcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays 0 unless the finished action carries LIFECYCLE_END_RESULT.
			int _resultCode = 0;

			WLog.d("BackgroundLifeCycleActionBoardcastReceiver Context"+context+"--Intent:"+intent);
			
			// The extras are used without a null check for the SIM-changed and started actions;
			// only the finished branch guards them.
			Bundle _bundle = intent.getExtras();
			String _broadcastAction = intent.getAction();
			
			// A non-empty SE_ID triggers checkSEValid(2), which arrives as response code 2 in
			// seValidResponseResult; an empty or missing id pauses the wallet.
			if (_broadcastAction.equals("com.syvovex.wallet.gcm.actions_BROARDCAST_SIM_CHANGED_DETECTED")){
				String _seId = _bundle.getString("SE_ID");
				if(_seId!=null && !_seId.equals(""))
					getSupportedWallet().checkSEValid(2);
				else
					getSupportedWallet().pauseWallet();
			}else if(_broadcastAction.equals("com.syvovex.wallet.gcm.actions_BROARDCAST_LIFECYCLE_STARTED")){
				String _action = _bundle.getString("LIFECYCLE_START_ACTION");
				WLog.d(BaseActivity.this.getClass().getName()+" [BackgroundLifeCycleActionBoardcastReceiver] Action = "+_action);
				//for loading
				showLoadingPopUp();
			}else if(_broadcastAction.equals("com.syvovex.wallet.gcm.actions_LIFECYCLE_FINISHED")){
				closeLoadingPopUp();
				String _action = "";
				if(_bundle != null){
					_action = _bundle.getString("LIFECYCLE_END_ACTION");
					_resultCode = _bundle.getInt("LIFECYCLE_END_RESULT");
				}
				boolean _isSuccessful = false;
				int _actionCode = 1000;//default set

				WLog.d(BaseActivity.this.getClass().getName()+" [BackgroundLifeCycleActionBoardcastReceiver] result-action = "+_action+" _resultCode ="+_resultCode);
				// Only result code 10 counts as success.
				if (_resultCode == 10)
					_isSuccessful = true;
				if(_action==null)
					_action = "";
				// Maps the end action to codes 1001 to 1004, with 1000 for an unknown or missing
				// action; e.g. "CRT" with result 10 gives onCardUpdate(true, 1003, 10).
				if(_action.equals("CSS")){
					_actionCode = 1001;
				}else if(_action.equals("CTT")){
					_actionCode = 1002;
				}else if(_action.equals("CRT")){
					_actionCode = 1003;
				}else if(_action.equals("SDN")){
					_actionCode = 1004;

				}
				WLog.d("BackgroundLifeCycleActionBoardcastReceiver result"+_resultCode);
				WLog.d("BaseActivity onCardUpdate:"+_isSuccessful+"--action:"+_actionCode+"--result:"+_resultCode);
				onCardUpdate(_isSuccessful, _actionCode, _resultCode);
			}else{
				// The filter registers only the three actions above, so this branch just closes
				// the loading dialog as a fallback.
				closeLoadingPopUp();
			}
		}
	}
}
