/*
 * Loads the selected card's transaction log asynchronously and shows one row per entry in a
 * LinearLayout, with the card image above. Loading starts on resume or OTI return through
 * WalletCreditCardController. The listener callbacks drive the loading popup and, on success, copy
 * the entries into the list given to the adapter and rebuild the row views. Loading is cancelled
 * on stop, and the listener is detached on destroy.
 */
package com.bea.ipay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.ipay.unit.adapter.TransactionHistoryListItemAdapter;
import com.bea.wallet.creditcard.OnCardTransactionHistoryLogListener;
import com.bea.wallet.creditcard.OnCardUpdateListener;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletCreditCardController;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.object.domain.TransactionLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction History Page<br>
 * 
 * Layout :: bea_activity_creditcard_trans_history.xml<br>
 *
 */

public class CreditCardTransactionHistoryActivity extends BaseActivity implements OnCardTransactionHistoryLogListener, OnCardUpdateListener{
	
	/**
	 * List handed to the adapter at creation. It is refilled in place on each successful load
	 * rather than replaced.
	 */
	private ArrayList<TransactionLog> transHistoryLogList= null;
	private TransactionHistoryListItemAdapter transHistoryAdapter = null;
	
	private ImageView imgCardImage = null;
	/**
	 * Container holding one inflated view per log entry, emptied before each rebuild.
	 */
	private LinearLayout transHistoryList = null;
	

	// ========== Wallet Controller
	private WalletCreditCardController creditCardController = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bea_activity_creditcard_trans_history);
        
        setPageTitle(getResources().getString(R.string.page_title_transhistory));
        
        transHistoryLogList = new ArrayList<TransactionLog>();
    	transHistoryAdapter =new TransactionHistoryListItemAdapter(this, transHistoryLogList);
    	
    	creditCardController = new WalletCreditCardController(this, getSupportedWallet());
    	creditCardController.setOnCardTransactionHistoryLogListener(this);
    	
    	imgCardImage = (ImageView) findViewById(R.id.img_card);
    	transHistoryList = (LinearLayout) findViewById(R.id.lv_transhistory);
	}

	@Override
	protected void onStart() {		
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(WalletCreditCardController.getSelectedCard()!=null){
			// With no selected card the image is left as the layout set it; status 3 switches to
			// the locked image.
			int _cardResId = WalletCreditCardController.getSelectedCard().getCardImageResourceId();
			// locked card uses its own image
			if(WalletCreditCardController.getSelectedCard().getCardStatus()==3)
				_cardResId = WalletCreditCardController.getSelectedCard().getCardLockedImageResourceId();
			
			imgCardImage.setImageResource(_cardResId);
		}
		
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
		
		// Results arrive through onHistoryLogCollectStart, onHistoryLogCollectComplete and
		// onHistoryLogCollectCancel.
		creditCardController.getTransactionHistoryLogAsyn();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	
		// Cancel transaction history loading
		if(creditCardController!=null) creditCardController.cancelGetTransactionHistoryLog();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		if(transHistoryLogList!=null) transHistoryLogList.clear();
		transHistoryLogList = null;
		// Detaching the listener means the controller no longer holds this activity before it is
		// dropped.
		if(creditCardController!=null) creditCardController.setOnCardTransactionHistoryLogListener(null);
		creditCardController = null;
		
		clearHistoryList();
		
		super.onDestroy();
	}
	
	
	private void refreshHistoryList(){
		// Existing rows are removed first, so a reload replaces the rows instead of appending to
		// them.
		clearHistoryList();
		refreshHistoryListContent();
	}
	
	private void refreshHistoryListContent(){
		
		if(transHistoryAdapter!=null&&transHistoryList!=null){
			
			int _totalItem = transHistoryAdapter.getCount();
			for(int i=0; i<_totalItem;i++){
				// A null convertView means a new view is built for each entry, added at full width
				// and wrapped height.
				View _v = transHistoryAdapter.getDropDownView(i, null, transHistoryList);
				LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				transHistoryList.addView(_v , _lp);
			}
		}
	}
	
	private void clearHistoryList(){
		if(transHistoryList!=null)
			transHistoryList.removeAllViews();
	}




	// == History log controller implementation ==
	@Override
	public void onHistoryLogCollectStart() {
		showLoadingPopUp();
		WLog.e("txn - onHistoryLogCollectStart");
	}
	@Override
	public void onHistoryLogCollectComplete(boolean isSuccessful, List<TransactionLog> list) {
		closeLoadingPopUp();
		// refresh page UI
		if(isSuccessful){
			// Clear then addAll keeps the same list object the adapter was given. A failed load
			// leaves the previous entries and rows on screen.
			transHistoryLogList.clear();
			transHistoryLogList.addAll(list);
			refreshHistoryList();
			WLog.e("txn - onHistoryLogCollectComplete");
		}
	}
	@Override
	public void onHistoryLogCollectCancel() {
		closeLoadingPopUp();
		WLog.e("txn - onHistoryLogCollectCancel");
	}
	
	@Override
	public void onCardUpdate(boolean isSuccessful, int actionType,int resultCode) {

		// Action 1002 (termination) moves to the MainIPayActivity page. Any other action reloads the history
		// before the superclass handling.
		if(actionType==1002)
			PaggerController.getInstance().putPage(3, MainIPayActivity.class, null);
		else
			creditCardController.getTransactionHistoryLogAsyn();
		
		super.onCardUpdate(isSuccessful, actionType, resultCode);
	}
}
