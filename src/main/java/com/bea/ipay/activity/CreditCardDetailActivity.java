/*
 * Shows the selected card's image and details, and offers links to its transaction history and to
 * making it the default card. Each resume or OTI return starts an async refresh through
 * WalletCreditCardController. onCardInfoUpdated then picks the right card image, rebuilds the row
 * list and inflates every row into a LinearLayout through the adapter. A row tap either pushes the
 * history page or opens a confirm dialog, whose answer comes back in dialogActionHandleReturn. The
 * selected card is read from a static getter on WalletCreditCardController, not passed in.
 */
package com.bea.ipay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.ipay.unit.adapter.TwoRowListItemAdapter;
import com.bea.ipay.unit.dataobject.TwoRowItemDataObject;
import com.bea.ipay.unit.dataobject.TwoRowListItemDataObject;
import com.bea.wallet.creditcard.OnCardInfoUpdatedListener;
import com.bea.wallet.creditcard.OnCardUpdateListener;
import com.bea.wallet.dataobject.CardItemDataObject;
import com.bea.wallet.dialog.WalletDialogHandleController;
import com.bea.wallet.dialog.WalletDialogHandleListener;
import com.bea.wallet.unit.WalletCreditCardController;
import com.belvelio.app.ipay.R;

import java.util.ArrayList;

/**
 * Detail page of the selected credit card<br>
 * 
 *
 */
public class CreditCardDetailActivity extends BaseActivity implements View.OnClickListener, OnCardInfoUpdatedListener, WalletDialogHandleListener, OnCardUpdateListener{

	/**
	 * Item types set on each row by updateDataList and read in onClick. Only the two clickable
	 * types react to taps.
	 */
	public static final int		CREDITCARD_ITEMTYPE_CLICKABLE_TRANSHISTORY = 1;
	public static final int		CREDITCARD_ITEMTYPE_CLICKABLE_DEFAULTCARD = 2;
	public static final int		CREDITCARD_ITEMTYPE_DATAROW = 3;	
	
	/**
	 * HTML is used for the underlined history link and plain text for every other row.
	 */
	public static final int		CREDITCARD_CONTENTTEXT_TYPE_HTMLTEXT = 1;
	public static final int		CREDITCARD_CONTENTTEXT_TYPE_TEXT = 2;
	
	
	/**
	 * Adapter created over list. The shown code uses it only to create row views that are added to
	 * cardInfoList.
	 */
	private TwoRowListItemAdapter detailAdapter= null;
	private ArrayList<TwoRowItemDataObject> list= null;
	private WalletCreditCardController creditCardController = null;
	private WalletDialogHandleController walletDialogHandleController = null;
	
	private ImageView imgCardImage = null;
	
	
	/**
	 * Container that gets one child view per adapter row. It is emptied and refilled on each
	 * successful refresh and emptied again on destroy.
	 */
	private LinearLayout cardInfoList = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bea_activity_creditcard_detail);
        setPageTitle(getResources().getString(R.string.page_title_carddetail));
        
        list = new ArrayList<TwoRowItemDataObject>();
        // The activity is passed to the adapter, and onClick acts only on views tagged with a
        // TwoRowListItemDataObject.
        detailAdapter =new TwoRowListItemAdapter(this, list, this);
        
        
        creditCardController = new WalletCreditCardController(this, getSupportedWallet());
        creditCardController.setOnCardInfoUpdatedListener(this);
        
        walletDialogHandleController = new WalletDialogHandleController(this);
        walletDialogHandleController.setWalletDialogHandleListener(this);
        
        imgCardImage = (ImageView) findViewById(R.id.img_card);
        cardInfoList = (LinearLayout) findViewById(R.id.lv_carddetail);
        
    
	}

	@Override
	protected void onStart() {		
		super.onStart();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Sets the normal card image at once. The locked image, when needed, is set after the
		// refresh completes in onCardInfoUpdated.
		if(WalletCreditCardController.getSelectedCard()!=null)
			imgCardImage.setImageResource(WalletCreditCardController.getSelectedCard().getCardImageResourceId());
		
	
		// check headset connect for OTI starter activity
		if(!getSupportedWallet().isSettedForOTI() || (otiHeadsetBroadcastController.haveHeadsetPlugged()&&!isUnPluggedDialogDisplay())){
			// Runs when the wallet is not set for OTI, or when a headset is plugged and the
			// unplugged dialog is not showing.
			onOTIComeBack();
		}
	}
	

	@Override
	protected void onOTIComeBack() {
		super.onOTIComeBack();
	
		// Async refresh whose start, result and cancel come back through onCardInfoUpdateStarted,
		// onCardInfoUpdated and onCardInfoUpdateCancel.
		creditCardController.refreshSelectedCardInformationAsyn();
	}
	
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {

		// Cancel CC Info refresh
		if(creditCardController!=null) creditCardController.cancelRefreshSelectedCardInformation();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		detailAdapter = null;
		if(list!=null) list.clear();
		list = null;
		// Listeners are detached before the controllers are dropped, so neither controller keeps
		// this activity as its listener.
		if(creditCardController!=null) creditCardController.setOnCardInfoUpdatedListener(null);
		creditCardController = null;
		if(walletDialogHandleController!=null) walletDialogHandleController.setWalletDialogHandleListener(null);
		walletDialogHandleController = null;
		clearCardInfoList();
		
		super.onDestroy();
	}
	
	
	@Override
	protected void displayAlertForSeDeviceNotFind(boolean isUseBackAction) {
		boolean _isTryAgain = false;
		String _message = "";
		
		// Whatever the cause, this shows the select-PIN failure text with the try-again flag off;
		// isUseBackAction only chooses the dialog's back action.
		_message = this.getResources().getString(R.string.alert_message_select_pin_fail);
		
		
		if(_message!=null && !_message.equals("")){
			getDialogController().handleErrorNormalMessage(_message, _isTryAgain, getDefaultBackActionListener(isUseBackAction));
			
		}
		
	}
	

	@Override
	public void onClick(View view) {
		// The row's data comes from the view tag. Data rows, including the default-card row of a
		// card that is already default, do nothing when tapped.
		if(view!=null && view.getTag() instanceof TwoRowListItemDataObject){
			TwoRowListItemDataObject _holdViewData = (TwoRowListItemDataObject)view.getTag();
			TwoRowItemDataObject _data = _holdViewData.getData(); 
			
			if(_data.getItemType()==CREDITCARD_ITEMTYPE_CLICKABLE_TRANSHISTORY){
				// Transaction History
				PaggerController.getInstance().putPage(5, CreditCardTransactionHistoryActivity.class, null);
				
			}
			else if(_data.getItemType()==CREDITCARD_ITEMTYPE_CLICKABLE_DEFAULTCARD){
				// ask to confirm setting as default card
				walletDialogHandleController.displayConfirmSetCardDefaultDialog();
			}
			
		}
		
	}

	// =======================================
	// Wallet Credit Card Controller Events
	// =======================================
	
	@Override
	public void onCardInfoUpdateStarted() {
		showLoadingPopUp();
	}

	@Override
	public void onCardInfoUpdated(boolean isSuccessful, CardItemDataObject info) {
		
		closeLoadingPopUp();
		// refresh detail View
		if(isSuccessful){
			
			// refresh card image
			if(WalletCreditCardController.getSelectedCard()!=null){
				
				int _cardResId = WalletCreditCardController.getSelectedCard().getCardImageResourceId();
				// locked card uses its own image
				if(WalletCreditCardController.getSelectedCard().getCardStatus()==3)
					_cardResId = WalletCreditCardController.getSelectedCard().getCardLockedImageResourceId();
				
				imgCardImage.setImageResource(_cardResId);
			}
			
			// The list must be refilled before refreshCardInfoList rebuilds the views from the
			// adapter's count.
			updateDataList();
			
			refreshCardInfoList();
			
		}
		else{
			// Any failed refresh shows the select-PIN failure alert without the back action.
			displayAlertForSeDeviceNotFind(false);
			
		}
	}

	
	@Override
	public void onCardInfoUpdateCancel() {
		closeLoadingPopUp();
	}
	
	@Override
	public void onCardUpdate(boolean isSuccessful, int actionType,int resultCode) {
		
		// Action 1002 (termination) moves to the MainIPayActivity page instead of reloading the card. The
		// superclass handling still runs afterwards.
		if(actionType==1002)
			PaggerController.getInstance().putPage(3, MainIPayActivity.class, null);
		else
			creditCardController.refreshSelectedCardInformationAsyn();
		
		super.onCardUpdate(isSuccessful, actionType, resultCode);
	}
	
	// ===================================
	// Handle Alert Dialog Action 
	// ===================================
	@Override
	public void dialogActionHandleReturn(int type, int buttonAction) {
		// confirm dialog for setting the default card
		if(type==8){
			// Only button action 7 of dialog type 8 sets the default card, and other buttons of
			// that dialog do nothing. After success the card info is reloaded, so the default-card
			// row turns into plain text.
			if(buttonAction==7){
				boolean isFinish = creditCardController.setAsDefaultCard();
				if(isFinish){
					Toast.makeText(this, getResources().getString(R.string.alert_message_set_default_card_successful), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(this, getResources().getString(R.string.alert_message_set_default_card_false), Toast.LENGTH_SHORT).show();
				}
				// refresh current Card Info
				if(creditCardController!=null&&isFinish)
					creditCardController.refreshSelectedCardInformation();
				
			}
			
		}
		else{
			// Dialog types other than 8 go to the superclass handling.
			super.dialogActionHandleReturn(type, buttonAction);
		}
	}

	
	// ===================================
	// Methods Group
	// ===================================
	private void refreshCardInfoList(){
		// Old views are removed first; otherwise each refresh would append another full set of
		// rows.
		clearCardInfoList();
		refreshCardInfoContent();
	}
	
	private void refreshCardInfoContent(){
		if(detailAdapter!=null&&cardInfoList!=null){
			
			int _totalItem = detailAdapter.getCount();
			for(int i=0; i<_totalItem;i++){
				// A null convertView means a new view is built for every row, and each is added at
				// full width and wrapped height.
				View _v = detailAdapter.getDropDownView(i, null, cardInfoList);
				LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				cardInfoList.addView(_v , _lp);
			}
		}
	}
	
	
	private void clearCardInfoList(){
		if(cardInfoList!=null)
			cardInfoList.removeAllViews();
	}
	
	
	/**
	 * update Card Info contents
	 */
	private void updateDataList(){
		// Rows are rebuilt from the current selected card. With no selected card the list stays
		// empty, so the container shows no rows.
		if(list!=null) list.clear();
		if(WalletCreditCardController.getSelectedCard()!=null){
			CardItemDataObject cardDataObject = WalletCreditCardController.getSelectedCard();
			
			
			
			TwoRowItemDataObject _dataOB = new TwoRowItemDataObject();
			String _cardNo = cardDataObject.getVMPAPartialPan();
			// Null or empty fields fall back to a default string, so every data row has content;
			// the same rule applies to the next three rows.
			if(_cardNo==null||((_cardNo!=null)&&(_cardNo.equals(""))))
				_cardNo = getResources().getString(R.string.str_default_card_num);
			
			_dataOB.setTitle(getResources().getString(R.string.label_a_creditcard_detail_cardno));
			_dataOB.setContent(_cardNo);
			_dataOB.setItemType(CREDITCARD_ITEMTYPE_DATAROW);
			_dataOB.setContentTextType(CREDITCARD_CONTENTTEXT_TYPE_TEXT);
			list.add(_dataOB);
			
			
			
			TwoRowItemDataObject _dataOB1 = new TwoRowItemDataObject();
			String _cardProviderName = cardDataObject.getCardProviderName();
			if(_cardProviderName==null||((_cardProviderName!=null)&&(_cardProviderName.equals(""))))
				_cardProviderName = getResources().getString(R.string.str_default_card_bankname);
			
			_dataOB1.setTitle(getResources().getString(R.string.label_a_creditcard_detail_providername));
			_dataOB1.setContent(_cardProviderName);
			_dataOB1.setItemType(CREDITCARD_ITEMTYPE_DATAROW);
			_dataOB1.setContentTextType(CREDITCARD_CONTENTTEXT_TYPE_TEXT);
			list.add(_dataOB1);
			
			
			TwoRowItemDataObject _dataOB2 = new TwoRowItemDataObject();
			String _cardExpiryDate = cardDataObject.getCardExpiryDate();
			if(_cardExpiryDate==null||((_cardExpiryDate!=null)&&(_cardExpiryDate.equals(""))))
				_cardExpiryDate = getResources().getString(R.string.str_default_card_expiry_date);
			
			_dataOB2.setTitle(getResources().getString(R.string.label_a_creditcard_detail_expiry_date));
			_dataOB2.setContent(_cardExpiryDate);
			_dataOB2.setItemType(CREDITCARD_ITEMTYPE_DATAROW);
			_dataOB2.setContentTextType(CREDITCARD_CONTENTTEXT_TYPE_TEXT);
			list.add(_dataOB2);
			
			TwoRowItemDataObject _dataOB3 = new TwoRowItemDataObject();
			String _hotline = cardDataObject.getHotline();
			if(_hotline==null||((_hotline!=null)&&(_hotline.equals(""))))
				_hotline = getResources().getString(R.string.str_default_card_hotline);
			
			_dataOB3.setTitle(getResources().getString(R.string.label_a_creditcard_detail_hotline));
			_dataOB3.setContent(_hotline);
			_dataOB3.setItemType(CREDITCARD_ITEMTYPE_DATAROW);
			_dataOB3.setContentTextType(CREDITCARD_CONTENTTEXT_TYPE_TEXT);
			list.add(_dataOB3);
			
			// display Transaction history, set as default card if physical card NOT Lock
			if(cardDataObject.getCardStatus()!=3){
				
				// Cards with status 3 get only the four data rows. Any other status adds the
				// history link and the default-card row, so an unlocked card shows six rows.
				TwoRowItemDataObject _dataOB4 = new TwoRowItemDataObject();
				_dataOB4.setTitle(getResources().getString(R.string.label_a_creditcard_detail_transaction_history));
				String _tranHist = getResources().getString(R.string.label_a_creditcard_detail_transaction_history_hist);
				// Wrapped in u tags and marked as HTML text so the link is underlined.
				_dataOB4.setContent("<u>" + _tranHist + "</u>");
				_dataOB4.setItemType(CREDITCARD_ITEMTYPE_CLICKABLE_TRANSHISTORY);
				_dataOB4.setContentTextType(CREDITCARD_CONTENTTEXT_TYPE_HTMLTEXT);
				list.add(_dataOB4);
				
				TwoRowItemDataObject _dataOB5 = new TwoRowItemDataObject();
				_dataOB5.setTitle(getResources().getString(R.string.label_a_creditcard_detail_set_as_default_card));
				// An already-default card gets a plain data row. Otherwise the row is clickable
				// and opens the confirm dialog from onClick.
				if(cardDataObject.isDefaultCard()){
					_dataOB5.setContent(getResources().getString(R.string.label_a_creditcard_detail_is_default_card));
					_dataOB5.setItemType(CREDITCARD_ITEMTYPE_DATAROW);
				}
				else{
					_dataOB5.setContent(getResources().getString(R.string.label_a_creditcard_detail_set_default_card));
					_dataOB5.setItemType(CREDITCARD_ITEMTYPE_CLICKABLE_DEFAULTCARD);
				}			
				_dataOB5.setContentTextType(CREDITCARD_CONTENTTEXT_TYPE_TEXT);
				list.add(_dataOB5);
			}
		}
	}
	
	
}
