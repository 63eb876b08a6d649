/*
 * Lets the user type a code and finds the matching provider card among those downloaded through
 * the wallet controller. When the activity resumes in a suitable headset state, onOTIComeBack
 * shows the keyboard and starts an async download of all provider cards. The download callbacks
 * show and close a loading popup and refill providerCardList, which is keyed by service id. On
 * confirm, the typed text is mapped to a service id and looked up in that map. A card with a
 * non-empty AID is handed to the activation page through the pager; otherwise an error dialog is
 * shown.
 */
package com.bea.ipay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.CreditCardMappingController;
import com.bea.ipay.unit.PaggerController;
import com.bea.wallet.creditcard.OnProviderCardDownloadListener;
import com.bea.wallet.dataobject.ProviderCardItemDataObject;
import com.bea.wallet.dialog.WalletDialogHandleController;
import com.bea.wallet.unit.WalletCreditCardController;
import com.belvelio.app.ipay.R;

import java.util.HashMap;

public class ServiceRegistrationActivity extends BaseActivity 
							implements View.OnClickListener ,
									   OnProviderCardDownloadListener{
	/**
	 * Read from the intent extra with true as default; it also decides the back behaviour of the
	 * not-found alert.
	 */
	private boolean isEnableBackButtonAction = true;
	/**
	 * Holds only the latest download; each completion clears it before copying the new list in.
	 */
	private HashMap<String,ProviderCardItemDataObject> providerCardList = null;
	private WalletCreditCardController creditCardController = null;
	private WalletDialogHandleController walletDialogHandleController = null;
	private CreditCardMappingController creditCardMappingController = null;
	private Button butExit = null;
	private Button butConfirm = null;
	private EditText etCardInfoNo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bea_activity_service_registration);		

		// change title String
		setPageTitle(this.getResources().getString(
				R.string.page_title_serviceaddcard));		

        // Create card download controller
		creditCardController = new WalletCreditCardController(this, this.getSupportedWallet());
		creditCardController.setOnProviderCardDownloadListener(this);		
        //create dialog handel controller
		walletDialogHandleController = new WalletDialogHandleController(this);
		
		creditCardMappingController = new CreditCardMappingController();
		providerCardList = new HashMap<String,ProviderCardItemDataObject>();
		
		etCardInfoNo = (EditText) findViewById(R.id.et_inputverifcode);
		butExit = (Button) findViewById(R.id.but_exit);
		butExit.setOnClickListener(this);
		butConfirm = (Button) findViewById(R.id.but_confirm);
		butConfirm.setOnClickListener(this);
		
		//Get status
		Bundle  bundle = this.getIntent().getExtras();
		if(bundle!=null){
			isEnableBackButtonAction = bundle.getBoolean("BK_ENABLE_BACK_FEATURE", true);
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		// The download starts when the wallet is not set up for OTI, or when a headset is plugged
		// in and the unplugged dialog is not showing; in any other state it does not start here.
		if(this.getSupportedWallet().isSettedForOTI()==false 
		||(otiHeadsetBroadcastController.haveHeadsetPlugged()==true && this.isUnPluggedDialogDisplay()==false)){		
			onOTIComeBack();
		}		
	}
	
	@Override
	protected void onOTIComeBack()	{
		super.onOTIComeBack();		
		showKeyboard(etCardInfoNo);
		//Download all provider cards
        creditCardController.downloadAllProviderCardAsyn();		
	}
	
    //Back button only works when enabled
	@Override
	public void onBackPressed()	{
		// When the extra turned this off, back presses are ignored.
		if(isEnableBackButtonAction==true){
		   super.onBackPressed();
		}
	}	
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(providerCardList!=null){
			providerCardList.clear();
			providerCardList = null;
		}
		// Removing the listener before dropping the controller keeps download callbacks from
		// reaching this finished activity.
		creditCardController.setOnProviderCardDownloadListener(null);
		creditCardController = null;
		super.onDestroy();
	}
	
	//---------------------------------
	//UI Event
	//----------------------------------
	@Override
	public void onClick(View v) {
		if(v instanceof Button){
			if(v.getId()==R.id.but_exit){
				//Exit the app
				this.exitApp(false);
			}else if(v.getId()==R.id.but_confirm){
			   //Confirm input value
			   boolean isNotCardFind = false;	
			   String cardInfoNo = etCardInfoNo.getText().toString();
			   // If the mapping gives a null or empty id, or one absent from the map, the lookup
			   // returns null and the no-card dialog follows.
			   String serviceid = creditCardMappingController.getCardServiceId(cardInfoNo);
			   ProviderCardItemDataObject cardItem = getCardItemFormCardServiceId(serviceid);
			   if(cardItem==null){
				   //Card not downloaded from SE
				   isNotCardFind = true;	   
			   }else{
				   String cardAID = cardItem.getCardAid();
				   // A card that is found but has a null or empty AID is treated the same as a
				   // missing card.
				   if(cardAID==null || (cardAID!=null && cardAID.equals(""))){
					   //Card AID not find
					   isNotCardFind = true;	 
				   }
			   }
			  
			   //Handling: display error alert if no card avalaible
			   if(isNotCardFind==true){
				   walletDialogHandleController.handleErrorDownloadNoCardFind();
			   }else{
				   //Hide keyboard 
				   this.hideKeyboard();			   
				   //Go to next page
			       Bundle  bundle = new Bundle();				
				   bundle.putParcelable("BK_CARDDATA_OBJ", cardItem);
				   // The card travels under the same bundle key that the download page reads.
				   PaggerController.getInstance().putPage(13,ServiceActivationActivity.class,bundle);	
			   }
			}
		}
	}	
	
	//---------------------------------------------
	// 	 Call calback from creditcard controller       
	//---------------------------------------------
	/**********
	 * Provider Card Download
	 *********/
	@Override
	public void providerCardDownloadStart() {
		// Closed again by each of the complete, failure and cancel callbacks.
		this.showLoadingPopUp();	
	}

	@Override
	public void providerCardDownloadComplete(HashMap<String,ProviderCardItemDataObject> cardList) {
		this.closeLoadingPopUp();
		//Clear old data
		if(providerCardList!=null){
			providerCardList.clear();
		}
		//Set data
		if(cardList!=null){
			providerCardList.putAll(cardList);
		}
		
		// A null or empty result leaves the map empty and shows the not-found alert, the same
		// alert providerCardDownloadFalse shows.
		if(providerCardList.size()<=0){		
			this.displayAlertForSeDeviceNotFind(isEnableBackButtonAction);			   
		}
	}

	@Override
	public void providerCardDownloadFalse() {
		this.closeLoadingPopUp();	
		this.displayAlertForSeDeviceNotFind(isEnableBackButtonAction);
	}

	@Override
	public void providerCardDownloadCancel() {
		// Cancel only closes the popup and leaves the previous map contents in place.
		this.closeLoadingPopUp();
	}	
	
	//---------------------------------------------
	// 	               Private function        
	//---------------------------------------------
	private ProviderCardItemDataObject getCardItemFormCardServiceId(String cardServiceId)
	{
		ProviderCardItemDataObject cardItem = null;
		boolean isCardServiceVaild = true;
		// A null or empty id, or an empty map, returns null without a lookup.
		if(cardServiceId==null || (cardServiceId!=null && cardServiceId.equals(""))){
			isCardServiceVaild = false;
		}
		if(isCardServiceVaild==true && providerCardList!=null && providerCardList.size()>0){
			cardItem = providerCardList.get(cardServiceId);
		}
		return cardItem;		
	}	
}
