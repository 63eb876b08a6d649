/*
 * Lets the user change the wallet PIN. Each resume or OTI return checks the PIN status
 * asynchronously. On confirm, the three fields are validated through a WalletPinController, which
 * is then asked to change the PIN. The controller reports back through this activity's listener
 * callbacks, which open and close the loading popup and either pop back to the previous page or
 * show an error dialog chosen by result code. A local check failure shows an inline note and wipes
 * every field, and a failed change also wipes them.
 */
package com.bea.ipay.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.wallet.pin.OnPinChangeListener;
import com.bea.wallet.pin.OnPinStatusCheckListener;
import com.bea.wallet.unit.WalletPinController;
import com.belvelio.app.ipay.R;

public class ChangePinActivity extends BaseActivity implements View.OnClickListener, OnPinStatusCheckListener, OnPinChangeListener{
	 
	/**
	 * Created in onCreate with this activity as both status and change listener. It holds the
	 * entered PIN values between the setters in onClick and the later changePin call.
	 */
	private WalletPinController pinController = null;
	 
	
	/**
	 * Inline note for local validation errors. It is hidden at the start of each confirm and shown
	 * again by displayErrorNote.
	 */
	private TextView tvNoteMsg = null;
	private EditText etOldPin = null;
	private EditText etNewPin = null;
	private EditText etConfirmPin = null;
	
	private Button butCancel= null;
	private Button butConfirm= null;
	
	
	@Override
	public void onClick(View v) {
		// Only Button clicks are handled; both buttons register this activity as their listener in
		// onCreate.
		if(v instanceof Button){
			
			// Cancel button
			if(v.getId()==R.id.but_cancel){
				onBackPressed();
			}
			// Confirm button
			else if(v.getId()==R.id.but_confirm){
				
				String _oldPin = etOldPin.getText().toString();
				String _newPin = etNewPin.getText().toString();
				String _confirmPin = etConfirmPin.getText().toString();
				if(_oldPin==null) _oldPin = "";
				if(_newPin==null) _newPin = "";
				if(_confirmPin==null) _confirmPin = "";
				
				// Hide any earlier note so only the error from this attempt can be shown.
				tvNoteMsg.setVisibility(View.GONE);
				
				
				// check field ===================
				if(pinController!=null){
					hideKeyboard();
					// Values are pushed into the controller before the checks, because the empty
					// and difference checks below query the controller rather than the EditText
					// fields.
					pinController.setOldPin(_oldPin);
					pinController.setPin(_newPin);
					pinController.setConfirmPin(_confirmPin);
					
					boolean isPassCheck = true;
					// Checks run in order and stop at the first failure. For example, an empty old
					// PIN together with a mismatched confirm PIN reports only the missing old PIN.
					if(pinController.isOldPinEmpty()){ 
						isPassCheck = false;
						displayErrorNote(R.string.alert_message_missing_oldpin);
					}
					else if(pinController.isPinEmpty()){
						isPassCheck = false;
						displayErrorNote(R.string.alert_message_newpin_or_confirmpin_empty);
					}
					else if(pinController.isConfirmPinEmpty()){
						isPassCheck = false;
						displayErrorNote(R.string.alert_message_confirmpin_empty);
					}
					else if(pinController.isDifferenceWithPinAndConfirmPin()){
						isPassCheck = false;
						displayErrorNote(R.string.alert_message_pin_not_equals_confirmpin);
					}
					
					// Any failed check clears the fields and the controller's values. Only a full
					// pass calls changePin, whose progress returns through onPinChangeStart and
					// onPinChangeCompleted.
					if(!isPassCheck) clearAllField();
					else pinController.changePin();
					
					
					
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bea_activity_change_pin);
        
        
        setPageTitle(getResources().getString(R.string.page_title_changewalletpin));
        
        // Listeners are set right after construction, so the status check started later in
        // onOTIComeBack reports to this activity.
        pinController = new WalletPinController(this, getSupportedWallet());
        pinController.setOnPinStatusCheckListener(this);
        pinController.setOnPinChangeListener(this);
        
        tvNoteMsg = (TextView) findViewById(R.id.tv_notemsg);
		etOldPin = (EditText) findViewById(R.id.et_inputoldpin);
		etNewPin = (EditText) findViewById(R.id.et_inputnewpin);
		etConfirmPin = (EditText) findViewById(R.id.et_inputconfirmpin);
		
		
		butCancel = (Button) findViewById(R.id.but_cancel);
		butCancel.setOnClickListener(this);
		
		butConfirm = (Button) findViewById(R.id.but_confirm);
		butConfirm.setOnClickListener(this);
        
	}
	
	
	
	@Override
	protected void onStart() {		
		super.onStart();	
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// check headset connect for OTI starter activity
		if(!getSupportedWallet().isSettedForOTI() || (otiHeadsetBroadcastController.haveHeadsetPlugged()&&!isUnPluggedDialogDisplay())){
			// Reached when the wallet is not set for OTI, or when a headset is plugged and the
			// unplugged dialog is not showing. A wallet set for OTI with no headset plugged skips
			// the status check.
			onOTIComeBack();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onOTIComeBack() {
		super.onOTIComeBack();
		showLoadingPopUp();
		// The loading popup opened above is closed by onPinAvailable or onPinError, whichever the
		// controller calls.
		pinController.checkPinStatusAsync();	// check PIN status
		showKeyboard(etOldPin);
	}
	
	// ========= Pin Controller ===============
	
	@Override
	public void onPinAvailable(int status) {
		closeLoadingPopUp();
	}

	@Override
	public void onPinError(int status) {
		closeLoadingPopUp();
		
		
		
		// handle error message
		String _message = "";
		boolean _isTryAgain = false;
		// Only these statuses get a wallet-init message. 40965, 49155 and 49154 also append the
		// status itself, and any other status leaves the message empty before combineResultCode.
		if(status == 40964){
			_message = getResources().getString(R.string.alert_message_wallet_init_not_allowed);
			
		}
		else if(status == 40965 || status == 49155 || status == 49154){
			_message = getResources().getString(R.string.alert_message_wallet_init_error) + " "+status;
			
		}

		// display message
		_message = BaseActivity.combineResultCode(_message, status);
		// The dialog is shown only when combineResultCode returns non-empty text, and it uses the
		// default exit action.
		if(_message!=null && !_message.equals(""))
			getDialogController().handleErrorNormalMessage(_message, _isTryAgain, getDefaultExitActionListener(false));
		
	}

	@Override
	public void onPinDisable() {
		// A disabled PIN is handled like an available one, passing -1, which onPinAvailable
		// ignores, so only the loading popup closes.
		onPinAvailable(-1);
	}
	
	@Override
	public void onPinChangeStart() {
		showLoadingPopUp();				
	}
	@Override
	public void onPinChangeCompleted(boolean isSuccessful,int resultCode) {
		closeLoadingPopUp();
		
		// On success, backToSetting pops to the previous page. On failure, the mapped error is
		// shown and the fields are cleared for a fresh attempt.
		if(isSuccessful){
			backToSetting();
		}else{
			pinChnageErrorHandle(resultCode);
			clearAllField();
		}
		
	}
	@Override
	public void onPinChangeCancel() {
		closeLoadingPopUp();
		// no action for cancel
	}
	
	// ======================================
	
	private void clearAllField(){
		if (etOldPin != null)
			etOldPin.setText("");
		if (etNewPin != null)
			etNewPin.setText("");
		if (etConfirmPin != null)
			etConfirmPin.setText("");
		
		// Also resets the values held by the controller, so the next confirm uses only what is
		// typed afterwards.
		pinController.clearAllPinValue();
	}
	
	private void backToSetting(){
		Bundle _bundle = new Bundle();
		// The page result 3 is set before popPage with an empty bundle.
		PaggerController.getInstance().setPageResult(3);
		PaggerController.getInstance().popPage(_bundle);
	}
	
	
	private void displayErrorNote(int resIdMessage){
		tvNoteMsg.setVisibility(View.VISIBLE);
		tvNoteMsg.setText(this.getResources().getString(resIdMessage));
	}
	
	private void pinChnageErrorHandle(int resultCode){
		String _message;
		DialogInterface.OnClickListener _action = null;
		boolean _isTryAgain = false;
		
		// Each known result code maps to its own message, and unknown codes fall back to the
		// generic wallet error. Only 49161 sets the try-again flag, and no button action is
		// passed.
		if(resultCode==49159){
			_message = getResources().getString(R.string.alert_message_pin_invalid_format);
			
		}else if(resultCode==49154){
			_message = getResources().getString(R.string.alert_message_select_pin_fail);
			
		}else if(resultCode==49155){
			_message = getResources().getString(R.string.alert_message_select_pin_error);
			
		}else if(resultCode==26368){
			_message = getResources().getString(R.string.alert_message_pin_wrong_length);
			
		}else if(resultCode==26901){
			_message = getResources().getString(R.string.alert_message_pin_invalid_status);
			
		}else if(resultCode==26881){
			_message = getResources().getString(R.string.alert_message_pin_wrong_pin);
			
		}else if(resultCode==49160){
			_message = getResources().getString(R.string.alert_message_update_pin_error);
			
		}else if(resultCode==49161){
			_message = getResources().getString(R.string.alert_message_oldpin_notbe_same_newpin);
			_isTryAgain= true;
			
		}
		else{
			_message = getResources().getString(R.string.alert_message_wallet_error);
			
		}
		
		// The message passes through combineResultCode with the result code, and the dialog is
		// skipped if that yields null or empty text.
		_message = BaseActivity.combineResultCode(_message, resultCode);		
		if(_message!=null && !_message.equals(""))
			getDialogController().handleErrorNormalMessage(_message, _isTryAgain, _action);
	
	}

	
	
}
