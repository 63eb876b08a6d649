/*
 * Collects a PIN, and a confirmation when one is needed, and drives a WalletPinController through
 * a status check, then a verify, apply or enable/disable call, routing to another page on success.
 * onCreate reads the intent extras into fields. Each onResume can start an async status check.
 * onPinAvailable either skips input and leaves at once or shows the input view, and it may switch
 * pinAction to verify or init. The OK click dispatches the async call that pinAction selects. The
 * result callbacks either navigate through goToNextPage or show an error dialog whose button
 * reruns the status check. pinAction is the shared state that every step reads.
 */
package com.bea.ipay.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.wallet.pin.OnPinApplyListener;
import com.bea.wallet.pin.OnPinStatusCheckListener;
import com.bea.wallet.pin.OnPinVerifyListener;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletPinController;
import com.belvelio.app.ipay.R;

/**
 * Handles clicks on its own two buttons and the three controller callbacks. The controller calls
 * back into this activity after each async operation.
 */
public class InputPinActivity extends BaseActivity implements View.OnClickListener, OnPinStatusCheckListener, OnPinApplyListener,OnPinVerifyListener{

	/**
	 * Action codes arrive in the "BK_ACTION" extra. They decide which async call the OK button
	 * makes and how goToNextPage returns results.
	 */
	public static final int PIN_ACTION_VERIFY	= 1;
	public static final int PIN_ACTION_INIT		= 2;
	public static final int PIN_ACTION_ENABLE_DISABLE	= 3;
	public static final int PIN_ACTION_SET_DEFAULT_CARD		= 4;
	public static final int PIN_ACTION_PIN_RESET= 5;
	
	/**
	 * Both page indexes stay -1 when the extra is absent. goToNextPage compares them with 3, 4 and
	 * 8.
	 */
	private int fromPageIndex											= -1;
	private	int	toPageIndex												= -1;
	/**
	 * Starts from the extra but can be overwritten by onPinAvailable once the PIN status is known.
	 */
	private int pinAction												= PIN_ACTION_VERIFY;
	/**
	 * When true, goToNextPage just goes back, unless the target page is 8.
	 */
	private boolean isBackActionAfterFinish								= true;
	/**
	 * Read from the extras only when the caller is page 8. It is sent to enableDisablePinAsync and
	 * handed back to page 8.
	 */
	private boolean isEnablePinFromSetting								= true;
	/**
	 * Gates the hardware back key and is also passed to exitApp from the Exit button.
	 */
	private boolean isEnableBackButtonAction							= true;
	
	private WalletPinController pinController							=	null;
	private LinearLayout llInputPinContentGroup							=	null;
	private LinearLayout llConfirmPinViewGroup							=	null;
	private TextView tvInputPinTitleLabel								=	null;
	private TextView tvInputPinNotifyLabel								=	null;
	private EditText etInputPin											=	null;
	private EditText etInputConfirmPin									=	null;
	private Button butExit												=	null;
	private Button butOK												=	null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bea_activity_input_pin);
		setPageTitle(getResources().getString(R.string.page_title_input_pin));
		
		llInputPinContentGroup =(LinearLayout)findViewById(R.id.ll_inputpin_contentgroup);
		llConfirmPinViewGroup =(LinearLayout)findViewById(R.id.ll_confirmpin_viewgroup);
		tvInputPinTitleLabel  = (TextView)findViewById(R.id.tv_inputpin_content_title);
		tvInputPinNotifyLabel  = (TextView)findViewById(R.id.tv_pw_strength_txt);
		etInputPin			  = (EditText)findViewById(R.id.et_inputpin);
		etInputConfirmPin	  = (EditText)findViewById(R.id.et_inputconfirmpin);
		butExit				  = (Button)findViewById(R.id.but_exit);
		butExit.setOnClickListener(this);
		butOK				  = (Button)findViewById(R.id.but_ok);
		butOK.setOnClickListener(this);

		// All three listener slots point at this activity, so every async result lands in the
		// callbacks below.
		pinController = new WalletPinController(this, getSupportedWallet());
		pinController.setOnPinStatusCheckListener(this);
		pinController.setOnPinApplyListener(this);
		pinController.setOnPinVerifyListener(this);
		// Cleared again in onDestroy so the dialog controller no longer holds this activity.
		getDialogController().setWalletDialogHandleListener(this);
		
		Bundle _bundle = getIntent().getExtras();
		if(_bundle != null){
			// The Exit button stays visible when the key is missing.
			boolean isShowExitApp = _bundle.getBoolean("BK_ENABLE_EXITAPP", true);
			if(isShowExitApp){
				butExit.setVisibility(View.VISIBLE);
			}else{
				butExit.setVisibility(View.GONE);
			}
			
			fromPageIndex = _bundle.getInt("BK_FORMPAGE",-1);
			toPageIndex	  = _bundle.getInt("BK_TOPAGE",-1);
			pinAction  = _bundle.getInt("BK_ACTION",PIN_ACTION_VERIFY);
			isBackActionAfterFinish = _bundle.getBoolean("BK_ISBACKPAGE_FINISH", true);
			isEnableBackButtonAction = _bundle.getBoolean("BK_ENABLE_BACK_FEATURE", true);
			// The reset flow turns on the controller's skip flag here. onDestroy turns it off for
			// the same action.
			if(pinAction == PIN_ACTION_PIN_RESET){
				pinController.setIsSkipCheckPinEnable(true);
			}
			// page index 8: settings page
			if(fromPageIndex == 8){
				isEnablePinFromSetting = _bundle.getBoolean("BK_ISENABELPIN");
			}
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The status check starts when the wallet is not set for OTI, or when a headset is plugged
		// and the unplugged dialog is not showing. Otherwise nothing starts on resume.
		if(
				!getSupportedWallet().isSettedForOTI() 
				|| (otiHeadsetBroadcastController.haveHeadsetPlugged() 
						&& !isUnPluggedDialogDisplay())
				){
			onOTIComeBack();
		}
	}

	@Override
	protected void onOTIComeBack() {
		// The loading popup stays up until onPinAvailable, onPinError or onPinDisable closes it.
		showLoadingPopUp();
		openPinCheck();
	}

	@Override
	public void onBackPressed() {
		// When disabled, the back key is ignored entirely, and the service stays connected.
		if(isEnableBackButtonAction){
			getSupportedWallet().disConnectService();
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		if(pinController != null){
			pinController.cancelAllAsyncTask();
		}
		// Undoes the skip flag set in onCreate for the reset action.
		if(pinAction == PIN_ACTION_PIN_RESET){
			pinController.setIsSkipCheckPinEnable(false);
		}
		getDialogController().setWalletDialogHandleListener(null);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v instanceof Button){
			Button _but =(Button)v;
			if(_but.getId() == R.id.but_exit){
				exitApp(isEnableBackButtonAction);
			}else if(_but.getId() == R.id.but_ok){
				// Both fields are read even when the confirm group is hidden. The controller
				// receives both values.
				String _pin = etInputPin.getText().toString();
				String _confirmPin = etInputConfirmPin.getText().toString();
				if(_pin == null){_pin = "";}
				if(_confirmPin ==null){_confirmPin = "";}
				if(pinController != null){
					hideKeyboard();
					pinController.setPin(_pin);
					pinController.setConfirmPin(_confirmPin);
					
					// Only the init action checks locally. On an empty or mismatched value it
					// shows a dialog, clears the stored values and returns before any popup or
					// async call.
					if(pinAction == PIN_ACTION_INIT){
						if(pinController.isPinOrConfirmPinEmpty()){
							displayPinOrConfirmPinEmpty();
							pinController.clearAllPinValue();
							return;
						}else if(pinController.isDifferenceWithPinAndConfirmPin()){
							displayPinNotSameAsConfirm();
							pinController.clearAllPinValue();
							return;
						}
					}
					
					// Shown before dispatch and closed by onPinVerify or onPinApplyed.
					showLoadingPopUp();
					
					WLog.e("pin action:"+pinAction);
					// Set-default-card goes through the same verify call as verify. Init and reset
					// both go through applyNewPinAsync.
					if(pinAction == PIN_ACTION_VERIFY || pinAction == PIN_ACTION_SET_DEFAULT_CARD){
						pinController.verifyPinAsync();
					}else if(pinAction == PIN_ACTION_INIT){
						pinController.applyNewPinAsync();
					}else if(pinAction == PIN_ACTION_PIN_RESET){
						pinController.applyNewPinAsync();
					}else if(pinAction == PIN_ACTION_ENABLE_DISABLE){
						pinController.enableDisablePinAsync(isEnablePinFromSetting);
					}
				}
			}
		}
	}
	
	
	/**
	 * Name: getDefaultExitActionListener 
	 * 		provide a default click action that closes the wallet and exits the app
	 * Input: 
	 * 		boolean -> is use page back action to exit, passed on to exitApp()<br>
	 * Output: 
	 * 		DialogInterface.OnClickListener<br>
	 * 
	 */
	@Override
	public DialogInterface.OnClickListener getDefaultExitActionListener(final boolean isUseBackAction){
		// Dismisses the dialog, closes the wallet, then exits, passing on the caller's back-action
		// choice.
		DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				closeWallet();
				exitApp(isUseBackAction);
			}
		};
		return _listener;
	}
	
	private void openPinCheck(){
		pinController.checkPinStatusAsync();
	}
	
	/**
	 * Clears both the visible text and the controller's copies, so a retry starts empty.
	 */
	private void clearAllField(){
		if(etInputPin != null){
			etInputPin.setText("");
		}
		if(etInputConfirmPin != null){
			etInputConfirmPin.setText("");
		}
		pinController.clearAllPinValue();
	}
	
	/**
	 * Chooses the next screen from the flags and indexes. For example, with
	 * isBackActionAfterFinish true and toPageIndex 4 it goes back with no bundle. With the flag
	 * false and toPageIndex 4 it opens CreditCardDetailActivity.
	 */
	private void goToNextPage(){
		WLog.e("pin goToNextPage");
		WLog.e("pin toPageIndex:"+toPageIndex+" fromPageIndex:"+fromPageIndex);
		// The service is disconnected on every path out of this page.
		getSupportedWallet().disConnectService();
		// page indexes: 3 main iPay page, 4 credit card detail page, 8 settings page
		if(isBackActionAfterFinish 
				&& toPageIndex != 8){
			WLog.e("pin go backToPreviousPage");
			backToPreviousPage(null);
		}else{
			// When coming from page 3 and returning to it, the set-default-card action adds its
			// action code and page result 1. Otherwise page 3 is opened anew through
			// PaggerController.
			if(toPageIndex == 3){
				if(fromPageIndex == 3){
					Bundle _bundle = null;
					if(pinAction == PIN_ACTION_SET_DEFAULT_CARD){
						_bundle = new Bundle();
						_bundle.putInt("BK_ACTION", PIN_ACTION_SET_DEFAULT_CARD);
						PaggerController.getInstance().setPageResult(1);
					}
					WLog.e("pin go backToPreviousPage");
					backToPreviousPage(_bundle);
				}else{
					WLog.e("pin go PAGEINDEX_MAIN_IPAY");
					PaggerController.getInstance().putPage(3,MainIPayActivity.class,null);
				}
			}else if(toPageIndex ==  4){
				WLog.e("pin go PAGEINDEX_MACreditCardDetailActivityIN_IPAY");
					PaggerController.getInstance().putPage(4,CreditCardDetailActivity.class,null);
			}else if(toPageIndex ==  8){
				Bundle _bundle = null;
				if(fromPageIndex == 8
						&& pinAction == PIN_ACTION_ENABLE_DISABLE){
					_bundle = new Bundle();
					_bundle.putBoolean("BK_ISENABELPIN", isEnablePinFromSetting);
					PaggerController.getInstance().setPageResult(2);
				}
				WLog.e("pin go backToPreviousPage");
				backToPreviousPage(_bundle);
			}
		}
		
	}
	
	/**
	 * The retry button reruns the status check, so the flow re-enters through onPinAvailable.
	 */
	private DialogInterface.OnClickListener getReCheckPinStatusActionListener(){
		DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showLoadingPopUp();
				openPinCheck();
			}
		};
		return _listener;
	}
	
	/**
	 * isCreatePin picks the create or enter title and shows or hides the strength label.
	 * isEnableConfirmFeature shows or removes the confirm group, then the keyboard opens on the
	 * first field.
	 */
	private void displayPinContentView(
			boolean isEnableConfirmFeature,
			boolean isCreatePin){
		WLog.e("pin displayPinContentView:"+isEnableConfirmFeature+" isCreatePin:"+isCreatePin);
		if(isCreatePin){
			tvInputPinTitleLabel.setText(getResources().getString(R.string.label_a_inputpin_createpin_title));
			tvInputPinNotifyLabel.setVisibility(View.VISIBLE);
		}else{
			tvInputPinTitleLabel.setText(getResources().getString(R.string.label_a_inputpin_inputpin_title));
			tvInputPinNotifyLabel.setVisibility(View.INVISIBLE);
		}
		if(isEnableConfirmFeature){
			llConfirmPinViewGroup.setVisibility(View.VISIBLE);
		}else{
			llConfirmPinViewGroup.setVisibility(View.GONE);
		}
		llInputPinContentGroup.setVisibility(View.VISIBLE);
		
		showKeyboard(etInputPin);
	}
	
	/**
	 * The dialog appears only when the string resource is non-empty, and it carries no retry
	 * action.
	 */
	private void displayPinOrConfirmPinEmpty(){
		boolean _isTryAgain = false;
		String _message = getResources().getString(R.string.alert_message_pin_or_confirmpin_empty);
		if(_message != null && !_message.equals("")){
			getDialogController().handleErrorNormalMessage(_message,_isTryAgain, null);
		}
	}
	
	private void displayPinNotSameAsConfirm(){
		boolean _isTryAgain = false;
		String _message = getResources().getString(R.string.alert_message_pin_not_equals_confirmpin);
		if(_message != null && !_message.equals("")){
			getDialogController().handleErrorNormalMessage(_message,_isTryAgain, null);
		}
	}
	
	/**
	 * Name: pinVerifyAndApplyErrorHandle <br>
	 * 		Provide default pin status error handle, it will handle according to result code from wallet or OTI service <br><br>
	 * Input: <br>
	 * 		int -> resultCode: a return code from the wallet status. <br>
	 * Output: void<br>
	 * 
	 */
	private void pinVerifyAndApplyErrorHandle(int resultCode){
		WLog.e("pin pinVerifyAndApplyErrorHandle:"+resultCode);
		boolean _isTryAgain = false;
		String _message = null;
		DialogInterface.OnClickListener _action = getReCheckPinStatusActionListener();
		
		// Maps the controller result code to a message resource, and any unlisted code gets the
		// generic wallet error. The code is then merged into the text by combineResultCode.
		if(resultCode == 49159) 	{
			_message = getResources().getString(R.string.alert_message_pin_invalid_format);			
		} else if(resultCode == 49154){
			_message = getResources().getString(R.string.alert_message_select_pin_fail);
		} else {
			switch(resultCode){
				case 49155:
					_message = getResources().getString(R.string.alert_message_select_pin_error);
					break;
				case 26368:
					_message = getResources().getString(R.string.alert_message_pin_wrong_length);
					break;
				case 26881:
					_message = getResources().getString(R.string.alert_message_pin_wrong_pin);
					break;
				case 26901:
					_message = getResources().getString(R.string.alert_message_pin_invalid_status);
					break;
				case 49169:
					_message = getResources().getString(R.string.alert_message_set_pin_error);
					break;
				case 49157:
					_message = getResources().getString(R.string.alert_message_verify_pin_error);
					break;
				case 49161:
					_message = getResources().getString(R.string.alert_message_oldpin_notbe_same_newpin);
					break;
				default:
					_message = getResources().getString(R.string.alert_message_wallet_error);
			}
		}
		
		_message = combineResultCode(_message, resultCode);
		if(_message != null && !_message.equals("")){
			// The dialog's button reruns the status check instead of leaving the page.
			getDialogController().handleErrorNormalMessage(_message,_isTryAgain, _action);
		}
	}

	@Override
	public void onPinAvailable(int status) {
		WLog.e("pin onPinAvailable");
		closeLoadingPopUp();
		WLog.e("action:"+pinAction);
		// Input is skipped and the page leaves at once only when all of these hold: the action is
		// not reset or enable/disable, the wallet PIN is not enabled, and the last SE difference
		// is not 53257. For example, a verify request with the PIN disabled goes straight to
		// goToNextPage.
		if(
				pinAction != PIN_ACTION_PIN_RESET
				&& !getSupportedWallet().isEnablePin()
				&& pinAction != PIN_ACTION_ENABLE_DISABLE
				&& getSupportedWallet().getLastCheckedSEDifference() != 53257
				){
			goToNextPage();
		}else{
			// Reset, enable/disable and set-default-card take both view flags from the
			// controller's isEnableConfirmPin.
			if(pinAction == PIN_ACTION_PIN_RESET){
				displayPinContentView(pinController.isEnableConfirmPin(),pinController.isEnableConfirmPin());
			}else if(pinAction == PIN_ACTION_ENABLE_DISABLE){
				displayPinContentView(pinController.isEnableConfirmPin(),pinController.isEnableConfirmPin());
			}else if(pinAction == PIN_ACTION_SET_DEFAULT_CARD){
				displayPinContentView(pinController.isEnableConfirmPin(),pinController.isEnableConfirmPin());
			}else if(status == 40961){
				pinAction = PIN_ACTION_VERIFY;
				displayPinContentView(false,false);
			}else if(status == 40963){
				pinAction = PIN_ACTION_INIT;
				displayPinContentView(true,true);
			}
		}
	}

	@Override
	public void onPinError(int status) {
		closeLoadingPopUp();
		boolean _isTryAgain = false;
		String _message = null;
		// Status errors show a dialog whose action goes back through getDefaultBackActionListener
		// instead of retrying.
		if(status == 40964){
			_message = getResources().getString(R.string.alert_message_wallet_init_not_allowed);
		}else if(status == 40965){
			_message = getResources().getString(R.string.alert_message_wallet_init_error);
		} else {
			switch(status){
				case 49155:
					_message = getResources().getString(R.string.alert_message_select_pin_error);
					break;
				case 49154:
					_message = getResources().getString(R.string.alert_message_select_pin_fail);
					break;
				default:
					_message = getResources().getString(R.string.alert_message_wallet_error);
			}
		}
		
		_message = combineResultCode(_message, status);
		if(_message != null && !_message.equals("")){
			getDialogController().handleErrorNormalMessage(_message,_isTryAgain, getDefaultBackActionListener(true));
		}
	}

	@Override
	public void onPinDisable() {
		WLog.e("pin onPinDisable");
		closeLoadingPopUp();
		// For enable/disable, -1 matches no status code, but onPinAvailable still shows the input
		// view through its enable/disable branch.
		if(pinAction == PIN_ACTION_ENABLE_DISABLE){
			onPinAvailable(-1);
		}else{
			// goToNextPage disconnects again, so the service is disconnected twice on this path.
			getSupportedWallet().disConnectService();
			goToNextPage();
		}
	}

	@Override
	public void onPinApplyed(boolean isSuccessful, int resultCode) {
		WLog.e("pin onPinApplyed:"+isSuccessful+" resultCode"+resultCode);
		// On failure the error dialog is shown and then the fields are cleared. The popup is
		// closed last on both paths.
		if(isSuccessful){
			goToNextPage();
		}else{
			pinVerifyAndApplyErrorHandle(resultCode);
			clearAllField();
		}
		closeLoadingPopUp();
	}
	
	@Override
	public void onPinVerify(boolean isSuccessful, int resultCode) {
		WLog.e("pin onPinVerify:"+isSuccessful+" resultCode"+resultCode);
		// Follows the same flow as onPinApplyed. A success on verify or set-default-card leads to
		// goToNextPage.
		if(isSuccessful){
			goToNextPage();
		}else{
			pinVerifyAndApplyErrorHandle(resultCode);
			clearAllField();
		}
		closeLoadingPopUp();
	}

}
