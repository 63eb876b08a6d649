/*
 * An Android screen that shows the user's cards in a swipeable pager, with buttons to pay, open
 * card details, set the selected card as default and open the settings menu. Each onResume, or
 * each onOTIComeBack, asks WalletCreditCardController for an asynchronous card list download. The
 * download callbacks show and cancel a loading dialog, refill the list the pager adapter holds,
 * and move the pager back to the selected or default card. An empty or failed download sends the
 * user to the service registration page. Swiping stores the shown card as the controller's static
 * selected card, which the button handlers then read. Other screens are opened through
 * PaggerController with a page number and a Bundle of "BK_" keys.
 */
package com.bea.ipay.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.ipay.unit.adapter.CardListPaggerItemAdapter;
import com.bea.wallet.creditcard.OnCardDownloadListener;
import com.bea.wallet.dataobject.CardItemDataObject;
import com.bea.wallet.dialog.WalletDialogHandleController;
import com.bea.wallet.dialog.WalletDialogHandleListener;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletCreditCardController;
import com.bea.wallet.unit.WalletPinController;
import com.belvelio.app.ipay.R;

import java.util.ArrayList;

public class MainIPayActivity extends BaseActivity implements View.OnClickListener,OnCardDownloadListener,ViewPager.OnPageChangeListener,WalletDialogHandleListener {
	private final int EXIT_APP_HOLDER_COUNTER_DOWN = 2000;
	/**
	 * Static, so it is shared across instances; onCreate replaces it each time, and onDestroy
	 * removes the runnable and nulls it.
	 */
	private static Handler exitAppHolder = null;
	
	/**
	 * Set only by cardDownloadFalse and never reset here, so once a download fails onClick ignores
	 * every button for the rest of this instance's life.
	 */
	private boolean 			isFalseGetCardListItem	= false;
	private boolean 			doubleBackToExitPressedOnce = true;
	private String 				currentCardAid 			= null;
	private CardListPaggerItemAdapter paggerAdapter 	= null;
	/**
	 * Created once in onCreate and given to the adapter, then refilled in place by
	 * cardDownloadComplete; onDestroy clears and nulls it.
	 */
	private ArrayList<CardItemDataObject> cardList 		= null;
	
	private WalletPinController pinController 							= null;
	private WalletCreditCardController creditCardController				= null;
	
	private WalletDialogHandleController walletDialogHandleController 	= null;
	private AlertDialog 					applicationExitAlertDialog	= null;
	private Runnable						runnableExitAppHolder		= null;
	
	private ViewPager cardListPagger 		= null;
	private ImageButton butPay 				= null;
	private ImageButton butCoupon 			= null;
	private ImageButton butCardDetails 		= null;
	private ImageButton butSetAsDefaultCard	= null;
	private ImageButton butSetting 			= null;
	
	private ProgressDialog loadingPopUp 				= null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bea_activity_main_ipay);
		
		this.setPageTitle(this.getResources().getString(R.string.page_title_payment));
		
		exitAppHolder = new Handler();
		// Clears doubleBackToExitPressedOnce when run; onDestroy removes it from exitAppHolder
		// before that handler is dropped.
		this.runnableExitAppHolder =new Runnable() {
			@Override
			public void run() {
				MainIPayActivity.this.doubleBackToExitPressedOnce = false;
			}
		};

		this.applicationExitAlertDialog	= null;
		this.pinController 				= new WalletPinController(this,this.getSupportedWallet());
		this.creditCardController = new WalletCreditCardController(this,this.getSupportedWallet());
		// Registers this activity so that cardDownloadStart, cardDownloadComplete,
		// cardDownloadFalse and cardDownloadCancel below drive the loading dialog and the pager.
		this.creditCardController.setOnCardDownloadListener(this);
		this.walletDialogHandleController = new WalletDialogHandleController(this);
		this.walletDialogHandleController.setWalletDialogHandleListener(this);
		this.currentCardAid = this.creditCardController.getDefaultCardAidNumber();
		
		this.cardList = new ArrayList<CardItemDataObject>();
		// The adapter starts with the empty list; it only shows cards after a download fills
		// cardList and refreshCardListPaggerList notifies it.
		this.paggerAdapter = new CardListPaggerItemAdapter(this.getSupportFragmentManager(),cardList);
		this.cardListPagger = (ViewPager)this.findViewById(R.id.vp_cardlist_pager);
		this.cardListPagger.setAdapter(this.paggerAdapter);
		this.cardListPagger.setOnPageChangeListener(this);
		
		this.butPay = (ImageButton)this.findViewById(R.id.but_pay);
		this.butPay.setOnClickListener(this);
		
		this.butCoupon = (ImageButton)this.findViewById(R.id.but_add_coupon);
		this.butCoupon.setOnClickListener(this);
		
		this.butCardDetails = (ImageButton)this.findViewById(R.id.but_card_details);
		this.butCardDetails.setOnClickListener(this);
		
		this.butSetAsDefaultCard = (ImageButton)this.findViewById(R.id.but_defaultcard);
		this.butSetAsDefaultCard.setOnClickListener(this);
		
		this.butSetting = (ImageButton)this.findViewById(R.id.but_setting);
		this.butSetting.setOnClickListener(this);
		
		// One non-cancelable progress dialog, reused: cardDownloadStart shows it and every other
		// download callback cancels it.
		this.loadingPopUp = this.getDialogController().getDefaultProgressDialog(this, null, this.getResources().getString(R.string.str_saervice_loading), false);
		
		//Hide the add coupon button when MCVAS is not supported
		if(this.getSupportedWallet().getWalletInfo()!=null && (!this.getSupportedWallet().getWalletInfo().isMcvasSupported()))this.butCoupon.setVisibility(View.GONE);
		
		Bundle _bundle = this.getIntent().getExtras();
		if(_bundle != null){
			// Bundle.getInt returns 0 for a missing key, so only an intent carrying both BK_ACTION
			// 4 and P_BK_RESULT 1 sets the default card. It passes false because onResume loads
			// the list anyway.
			int _actionCode = _bundle.getInt("BK_ACTION");
			int _result 	= _bundle.getInt("P_BK_RESULT");
			if(_actionCode == 4 && _result == 1)this.setDefaultCard(false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only shows the exit alert and never calls super, so back never closes the screen
		// directly. The null check stops a second alert while one is open, because
		// dialogActionHandleBeforeDisplay stores it and dialogActionHandleReturn clears it.
		if(this.applicationExitAlertDialog == null)this.getDialogController().displayAlertForExitApp();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loads the cards when the wallet is not set for OTI, or when a headset is plugged and no
		// unplugged dialog is showing; otherwise loading waits for onOTIComeBack.
		if((!this.getSupportedWallet().isSettedForOTI()) 
				||(this.otiHeadsetBroadcastController.haveHeadsetPlugged() && !this.isUnPluggedDialogDisplay())){
			this.startLoadCardListToView();
			this.doubleBackToExitPressedOnce = false;
		}
	}
	@Override
	protected void onOTIComeBack() {
		super.onOTIComeBack();
		WLog.e("Main - onOTIComeBack");
		this.startLoadCardListToView();
		doubleBackToExitPressedOnce = false;
		
		// A pending GCM action runs only after a successful connection to the SE; otherwise an
		// error dialog is shown with the default exit listener.
		if(getSupportedWallet().havePendingGCMAction()){
			if(getSupportedWallet().isSuccessOnConnectionToSE()){
				getSupportedWallet().runPendingActionFromGCM();
			}else{
				this.getDialogController().handleErrorOTINotPugged(53265, this.getDefaultExitActionListener(false));
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		// Stops any running download when the screen is no longer visible; the next onResume
		// starts a fresh one.
		this.creditCardController.cancelDownloadCardListData();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if(exitAppHolder!=null){
			exitAppHolder.removeCallbacks(this.runnableExitAppHolder);
			exitAppHolder = null;
		}
		
		if(this.cardList!=null){
			this.cardList.clear();
			this.cardList = null;
		}
		
		// Detaches this activity from the dialog controller before dropping it.
		if(this.walletDialogHandleController!=null)this.walletDialogHandleController.setWalletDialogHandleListener(null);
		this.walletDialogHandleController = null;
		
		this.applicationExitAlertDialog	= null;
		
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		//the send log option is hidden
		menu.removeItem(R.id.menu_action_sendlog);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item handled here returns true; only unknown ids fall through to the base class.
		boolean isHandled = true;
		switch(item.getItemId()){
		case R.id.menu_action_servicereg:
			this.goToServiceRegistrationPage(true);
			break;
		case R.id.menu_action_tac:
			PaggerController.getInstance().putPage(6, TermsConditionActivity.class, null);
			break;
		case R.id.menu_action_faq:
			PaggerController.getInstance().putPage(7, QuestionAnswerActivity.class, null);
			break;
		case R.id.menu_action_settings:
			PaggerController.getInstance().putPage(8, IPaySettingActivity.class, null);
			break;
		case R.id.menu_action_exit:
			this.exitApp(false);
			break;
		case R.id.menu_action_sendlog:
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}
	@Override
	public void onClick(View v) {
		//clicks are disabled once the card list failed to load
		if(isFalseGetCardListItem)return;
		if(v.getId() == R.id.but_pay){
			// With no selected card, an error is shown and the list is reloaded through
			// onOTIComeBack. A card with status 3, or with a null or empty AID, gets the
			// payment-locked error instead of the payment page.
			if(WalletCreditCardController.getSelectedCard()==null){
				WLog.e("WalletCreditCardController.getSelectedCard()==null");
				String _message = this.getResources().getString(R.string.alert_message_wallet_error);
				if(_message!=null && !_message.equals(""))this.getDialogController().handleErrorNormalMessage(_message, false,null);
				this.onOTIComeBack();
			}else if(WalletCreditCardController.getSelectedCard().getCardStatus() == 3
					|| (WalletCreditCardController.getSelectedCard().getCardAid() == null || WalletCreditCardController.getSelectedCard().getCardAid().equals("")) 
			)this.getDialogController().handleErrorPaymentLocked();
			else{
				// On a UICC wallet, payment also needs NFC turned on.
				if(this.getSupportedWallet().isSettedForUICC() && !this.getSupportedWallet().isNFCAvailable())this.getDialogController().handleErrorNFCNotEnable();
				else PaggerController.getInstance().putPage(10, PaymentActivity.class, null);
			}
		}else if(v.getId() == R.id.but_add_coupon){
			//no action
		}else if(v.getId() == R.id.but_card_details){
			// Card details open only through the PIN page, with BK_TOPAGE 4 and BK_ACTION 1 in the
			// bundle.
			Bundle _bundle = new Bundle();
			_bundle.putBoolean("BK_ENABLE_EXITAPP", false);
			_bundle.putInt("BK_FORMPAGE", 3);
			_bundle.putInt("BK_TOPAGE", 4);
			_bundle.putInt("BK_ACTION", 1);
			_bundle.putBoolean("BK_ISBACKPAGE_FINISH", false);
			PaggerController.getInstance().putPage(2, InputPinActivity.class, _bundle);
		}else if(v.getId() == R.id.but_defaultcard){
			// A card with status 3 gets the payment-locked error, and a card that is already the
			// default gets no response. Any other card gets the confirmation dialog.
			if(WalletCreditCardController.getSelectedCard() != null){
				if(WalletCreditCardController.getSelectedCard().getCardStatus() == 3)
					this.getDialogController().handleErrorPaymentLocked();
				else if(WalletCreditCardController.getSelectedCard()!=null && !WalletCreditCardController.getSelectedCard().isDefaultCard())this.walletDialogHandleController.displayConfirmSetCardDefaultDialog();
			}
			else{
				WLog.e("WalletCreditCardController.getSelectedCard()!=null//default card");
				String _message = this.getResources().getString(R.string.alert_message_wallet_error);
				if(_message!=null && !_message.equals(""))this.getDialogController().handleErrorNormalMessage(_message, false,null);
				this.onOTIComeBack();
			}
		}else if(v.getId() == R.id.but_setting){
			this.openOptionsMenu();
		}
	}
	@Override
	public void onPageSelected(int pagePosition) {
		if(this.paggerAdapter!=null){
			try{
				// Maps the page position to its card through the adapter; a NullPointerException
				// here is only logged, so the selection stays as it was.
				CardItemDataObject _card = (CardItemDataObject)this.paggerAdapter.getItemDataObject(pagePosition);
				if(_card != null){
					this.currentCardAid = _card.getCardAid();
					WalletCreditCardController.setSelectedCard(_card);
					// The star button shows whether the newly shown card is the default one.
					buttonDefaultCardImageChange(WalletCreditCardController.getSelectedCard().isDefaultCard());
				}else{WLog.e("onPageSelected-->(_card==null)");}
			}catch (NullPointerException npe){WLog.e("onPageSelected-->NullPointerException:"+npe.toString());}
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
	@Override
	public void dialogActionHandleBeforeDisplay(AlertDialog dialog, int dialogActiontype) {
		// Keeps the type 21 dialog so onBackPressed will not open another while it is showing.
		if(dialogActiontype == 21)this.applicationExitAlertDialog = dialog;
		else super.dialogActionHandleBeforeDisplay(dialog, dialogActiontype);
	}
	
	@Override
	public void dialogActionHandleReturn(int action_type,int action_status){
		// When the PIN is enabled, the PIN page is opened with BK_ACTION 4, the same code onCreate
		// checks. Otherwise the default is set at once and the list is reloaded. Type 8 also
		// reaches the base class through the else below.
		if(action_type == 8 && action_status==7){
			//the PIN is checked whenever it is enabled
			if(this.pinController.isPinEnabled()){
				Bundle _bundle = new Bundle();
				_bundle.putBoolean("BK_ENABLE_EXITAPP", false);
				_bundle.putInt("BK_FORMPAGE", 3);
				_bundle.putInt("BK_TOPAGE", 3);
				_bundle.putInt("BK_ACTION", 4);
				_bundle.putBoolean("BK_ISBACKPAGE_FINISH", false);
				PaggerController.getInstance().putPage(2, InputPinActivity.class, _bundle);
			}
			else this.setDefaultCard(true);
		}
		if(action_type == 21){
			// Status 4 exits the app; any type 21 result clears the stored dialog so back can show
			// it again.
			if(action_status == 4){this.exitApp(false);}
			this.applicationExitAlertDialog = null;
		}else super.dialogActionHandleReturn(action_type,action_status);
	}
	
	@Override
	public void cardDownloadStart() {
		this.displayLoadingServicePopUpDialog();
	}
	
	@Override
	public void cardDownloadComplete(ArrayList<CardItemDataObject> cardItemList) {
		// A non-null empty list goes to registration with back disabled. A null list takes the
		// else branch: cardList stays as it was, but the pager is still refreshed and the dialog
		// is cancelled.
		if(cardItemList!=null && cardItemList.size()==0){this.closedLoadingServicePopUpDialog();this.goToServiceRegistrationPage(false);}
		else{
			//keep the same list instance, the adapter holds it
			if(this.cardList!=null && cardItemList != null){
				this.cardList.clear();
				this.cardList.addAll(cardItemList);
			}
			this.refreshCardListPaggerList();
			this.closedLoadingServicePopUpDialog();
		}
	}
	@Override
	public void cardDownloadFalse() {
		//clicking is disabled by this flag after a failed download
		this.isFalseGetCardListItem = true;
		this.closedLoadingServicePopUpDialog();
		// Back is disabled on the registration page, so the user cannot return to an empty screen.
		this.goToServiceRegistrationPage(false);
	}
	@Override
	public void cardDownloadCancel() {
		this.closedLoadingServicePopUpDialog();
	}
	
	@Override
	public void onCardUpdate(boolean isSuccessful,int previousAction,int errorCode) {
		// Action 1004 (download notification) skips both the reload and the base class handling.
		if(previousAction != 1004){
			// Any other action reloads the cards before the base class handles the update result.
			this.startLoadCardListToView();
			super.onCardUpdate(isSuccessful,previousAction,errorCode);
		}
	}
	
	/**
	 * Starts the load only; results arrive through the download callbacks above.
	 */
	private void startLoadCardListToView(){this.creditCardController.downloadCardListDataAsynSpecial();}
	
	private void setDefaultCard(boolean isCustomUpdateCardList){
		// The toast reports the result in both cases. The list is reloaded only when setting the
		// default succeeded and the caller asked for it.
		boolean _isFinish = this.creditCardController.setAsDefaultCard();
		if(_isFinish)Toast.makeText(this, this.getResources().getString(R.string.alert_message_set_default_card_successful), Toast.LENGTH_SHORT).show();
		else Toast.makeText(this, this.getResources().getString(R.string.alert_message_set_default_card_false), Toast.LENGTH_SHORT).show();
		if(_isFinish && isCustomUpdateCardList)this.startLoadCardListToView();
	}
	
	private void refreshCardListPaggerList(){
		if(this.paggerAdapter!=null){
			this.paggerAdapter.notifyDataSetChanged();//the adapter already holds cardList
		}
		//if no card is selected yet, fall back to the default card
		boolean _haveSelectedCard 		= (WalletCreditCardController.getSelectedCard() != null)?true:false;
		String _selectedCardAid 		= "";
		if(_haveSelectedCard)_selectedCardAid = WalletCreditCardController.getSelectedCard().getCardAid();
		if(_selectedCardAid == null || (_selectedCardAid!=null && _selectedCardAid.equals(""))){_selectedCardAid = "";}
		if(_haveSelectedCard)buttonDefaultCardImageChange(WalletCreditCardController.getSelectedCard().isDefaultCard());
		
		// Example: with three cards and a selected card whose AID matches index 2, the pager moves
		// to 2 and the selected card becomes the reloaded object. With no selected card and the
		// default at index 1, it moves to 1. If nothing matches, it stays at index 0 and the
		// selected card is left unchanged.
		if(this.cardList.size()>=1){
			CardItemDataObject _obj = null;
			int _defaultCardIndex 	= 0;
			int size				= this.cardList.size();
			for(int i=0;i<size;i++){
				_obj = this.cardList.get(i);
				if(_obj!=null){
					if(_haveSelectedCard){
						if(_selectedCardAid.equals(_obj.getCardAid())){
							_defaultCardIndex = i;
							WalletCreditCardController.setSelectedCard(_obj);//the reloaded card, with its new status
							break;
						}
					}
					else{
						if(_obj.isDefaultCard()){
							_defaultCardIndex = i;
							break;
						}
					}
				}
			}
			// false jumps to the page without the smooth-scroll animation.
			this.cardListPagger.setCurrentItem(_defaultCardIndex,false);
			_obj = null;
		}
	}
	
	private void displayLoadingServicePopUpDialog(){
		if(this.loadingPopUp!=null){
			this.loadingPopUp.show();
		}
	}
	private void closedLoadingServicePopUpDialog(){
		if(this.loadingPopUp!=null){
			this.loadingPopUp.cancel();
		}
	}
	
	private void buttonDefaultCardImageChange(boolean isDefaultCard){
		// Filled star for the default card, outline star for the others.
		if(isDefaultCard)this.butSetAsDefaultCard.setImageResource(R.drawable.bea_btn_star_fill_xmlbut);
		else this.butSetAsDefaultCard.setImageResource(R.drawable.bea_btn_star_xmlbut);
	}
	
	private void goToServiceRegistrationPage(boolean isEnableBackFeature){
		Bundle _bundle = new Bundle();
		_bundle.putBoolean("BK_ENABLE_BACK_FEATURE", isEnableBackFeature);// whether the user may leave the registration page with back
		// Back is enabled only from the menu entry; download results open this page with back
		// disabled.
		PaggerController.getInstance().putPage(12, ServiceRegistrationActivity.class, _bundle);
	}
}
