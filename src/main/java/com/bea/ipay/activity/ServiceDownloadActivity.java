/*
 * Drives the download of one provider card service and shows its progress. The card object and
 * confirm code arrive in the launching intent's extras in onCreate. onStart passes the card's
 * service id and version, with the code, to the wallet controller, and onStop stops that
 * registration, so each return to the foreground starts a new one. The controller reports back
 * through the registration listener callbacks, which move the screen from starting to downloading
 * to a final note. The completion callback also sets the flag that unlocks back navigation. The
 * stop button leaves for the main page, while back and the error alert return to the activation
 * page with the card.
 */
package com.bea.ipay.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.wallet.creditcard.OnCardServiceRegistrationListener;
import com.bea.wallet.dataobject.ProviderCardItemDataObject;
import com.bea.wallet.unit.WalletCreditCardController;
import com.belvelio.app.ipay.R;

public class ServiceDownloadActivity extends BaseActivity
		implements View.OnClickListener, OnCardServiceRegistrationListener {
	/**
	 * Null when the intent carried no extras; then onStart skips registration and
	 * getDownloadingServiceId returns an empty string.
	 */
	private ProviderCardItemDataObject cardObj = null;
	private String cardConfirmCode = null;
	private WalletCreditCardController walletCreditCardController = null;
	/**
	 * Set only by serviceDownloadCompleted, whether or not the download succeeded; until then the
	 * back key does nothing.
	 */
	private boolean isDownloadCompleted = false;
	//UI component
	private TextView tvStatus = null;
	private TextView tvNote = null;
	private TextView tvDownloadProgress = null;
	private ProgressBar pbLoading = null;
	private Button btnStop = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bea_activity_service_download);
		// change title String
		setPageTitle(this.getResources().getString(
				R.string.page_title_servicedownload));		
		
		// The controller is built with this activity's supported wallet and reports to this
		// activity, so the callbacks below update the views found next.
		walletCreditCardController = new WalletCreditCardController(this, this.getSupportedWallet());
		walletCreditCardController.setOnCardServiceRegistrationListener(this);
		
		//Get controller
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvNote = (TextView) findViewById(R.id.tv_note);
		tvDownloadProgress = (TextView) findViewById(R.id.tv_download_progress);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
		btnStop = (Button) findViewById(R.id.btn_stop);
		
		//Stop: show stop button
		btnStop.setOnClickListener(this);
		
		//Stop: Hide donwload status and download progess
		tvStatus.setVisibility(View.GONE);
		tvDownloadProgress.setVisibility(View.GONE);		
		// These keys must match those the previous page put into the bundle; backToActivationPage
		// writes the card back under the same key when returning.
		Bundle  bundle = this.getIntent().getExtras();
		if(bundle!=null){
			cardObj = bundle.getParcelable("BK_CARDDATA_OBJ");
			cardConfirmCode = bundle.getString("BK_CONFIRM_CODE");
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back from the background after onStop begins a new
		// registration.
		if(cardObj!=null){
			walletCreditCardController.registerProviderCard(cardObj.getServiceId(), 
					cardObj.getServiceVersion(), cardConfirmCode);
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Pairs with the register call in onStart so no registration keeps running while the
		// activity is not visible.
		if(walletCreditCardController!=null){
			walletCreditCardController.stopRegisterProviderCard();
		}
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed while a download runs, so before completion the stop button is the
		// only way out.
		if(isDownloadCompleted==true){
			//Download finished
			backToActivationPage();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(walletCreditCardController!=null){
			// Detaching the listener keeps the controller from calling back into a destroyed
			// activity.
			walletCreditCardController.setOnCardServiceRegistrationListener(null);
		}		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandleResult = false;
		switch(item.getItemId()){
		// The send-log item is marked handled with no action here; other items fall through to the
		// base class.
		case R.id.menu_action_sendlog:
			isHandleResult = true;
			break;
		default:
			isHandleResult = super.onOptionsItemSelected(item);
			break;
		}
		return isHandleResult;
	}
	
	//---------------------------------
	//UI Event
	//----------------------------------	
	@Override
	public void onClick(View v) {
		// After completion the same button reads as back, yet it still stops registration and goes
		// to the main page, not the activation page.
		if(v.getId()==R.id.btn_stop){
			//Stop
			walletCreditCardController.stopRegisterProviderCard();
			//User stop, back to main page
			backToMainPage();
		}
	}	
	
	//---------------------------------------------
	// 	    Call calback from Service registration controller       
	//---------------------------------------------	
	/**
	 * Session is starting
	 */
	@Override
	public void serviceDownloadStarting() {
		//Hide progress bar and stop buton
		pbLoading.setVisibility(View.INVISIBLE);
		// The stop button is hidden while the session starts and is shown again only in
		// serviceDownloadCompleted.
		btnStop.setVisibility(View.INVISIBLE);
		tvStatus.setText(R.string.label_a_service_registration_download_status_starting);
	}
	
	/**
	 * Session is started (ready)
	 */
	@Override
	public void serviceDownloadStarted() {
		//Show progress bar
		pbLoading.setVisibility(View.VISIBLE);
		tvStatus.setText(R.string.label_a_service_registration_download_status_downloading);
	}
	
	/**
	 * Download progess changed
	 */
	@Override
	public void serviceDownloadProgress(int progress) {
		// The text is the progress number followed by a string resource suffix, e.g. progress 45
		// yields "45" plus that suffix.
		tvDownloadProgress.setText(progress + this.getResources().getString(R.string.str_loading_percentage));	
	}

	/**
	 * Download completed (successful or not)
	 */
	@Override
	public void serviceDownloadCompleted( boolean isSuccessful, int ipayCode) {
		// On the failure path this starts as a generic failure text; the code checks below replace
		// it only for the listed codes, and the code number is appended in every failure case.
		String displaySrring = "";
		isDownloadCompleted = true;
		if(isSuccessful==true){
			//Download success
			displaySrring = this.getResources().getString(R.string.label_a_service_registration_download_status_completed);
			tvNote.setText(displaySrring);
			btnStop.setText(this.getResources().getString(R.string.button_label_back));
		}else{
			//Download False
			displaySrring = this.getResources().getString(R.string.label_a_service_registration_download_status_false);
			
	    	// Codes 21 to 29 and 53271 share the invalid activation code message; any unlisted
	    	// code keeps the generic failure text, e.g. code 30 shows that text with 30 appended.
	    	if(ipayCode==1){
	    		//Network not available
	    		displaySrring = this.getResources().getString(R.string.alert_message_network_not_available);
	    	}else if(ipayCode>=21 && ipayCode<=29){
	    		//Invalid activation code
	    		displaySrring = this.getResources().getString(R.string.alert_message_invalid_activation_code);	    	
	    	}else if(ipayCode==40){
	    		//No card available for download
	    		displaySrring =  this.getResources().getString(R.string.alert_message_no_card_avaliable_for_download);
	    	}else if(ipayCode==20){
	    		displaySrring =  this.getResources().getString(R.string.alert_message_card_authentication_blocked_for_download);
	    	}	    	
	    	else if(ipayCode==53271){
	    		displaySrring =  this.getResources().getString(R.string.alert_message_invalid_activation_code);
	    	}
			
	    	//Combin the error code for debug use!
	    	displaySrring = BaseActivity.combineResultCode(displaySrring,ipayCode);			
			
			tvNote.setText(displaySrring);
			//change to back button
			btnStop.setText(this.getResources().getString(R.string.button_label_back));
			//re-set download progress to 0%
			tvDownloadProgress.setText(this.getResources().getString(R.string.label_a_service_registration_download_progess_zore));
			
		}
        //Hide status note
		tvStatus.setVisibility(View.GONE);
		//Hide progress bar
		pbLoading.setVisibility(View.INVISIBLE);
		//Show OK button
		btnStop.setVisibility(View.VISIBLE);	
		
		// Checked after both paths, so a code of -1 also opens the error dialog, whose OK button
		// returns to the activation page.
		if (ipayCode == -1){
			//display fail message
			displaySystemErrorAlert(ipayCode);
		}	

	}
	
	/**
	 * Get current downloaded serviceid
	 */
	@Override
	public String getDownloadingServiceId()	{
		// Returns an empty string rather than null when no card was passed in.
		String result = "";
		if(cardObj!=null){
			result = cardObj.getServiceId();
		}
		return result;
	}	
	
	//---------------------------------------------
	// 	               Private function        
	//---------------------------------------------	
	private void displaySystemErrorAlert(int ipayCode) {
		// Passed to the dialog controller as false, so the alert offers no retry.
		boolean tryAgain = false;
		//System error
		String displayMessage = this.getResources().getString(R.string.alert_message_invalid_activation_code);
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//Back to activation page
				backToActivationPage();
			}
		};
		//Combin the error code for debug use!
		displayMessage = BaseActivity.combineResultCode(displayMessage,ipayCode);

        getDialogController().handleErrorNormalMessage(displayMessage, tryAgain, okListener);
	}	
	
	/**
	 * Hands the card back under the key it arrived with, so the previous page can show it again
	 * after popPage.
	 */
	private void backToActivationPage(){
		Bundle  bundle = new Bundle();
		bundle.putParcelable("BK_CARDDATA_OBJ", cardObj);
		PaggerController.getInstance().popPage(bundle);
	}
	
	private void backToMainPage(){
		// Opens the main page through the shared pager with no extras.
		PaggerController.getInstance().putPage(3,MainIPayActivity.class,null);		
	}	

}
