/*
 * Bridges the app's card screens to the core wallet object that WalletController supplies: it
 * lists cards installed on the device, lists services that can be downloaded, refreshes the
 * selected card, reads its transaction logs, synchronises cards, registers a provider card and
 * sets the default card. Most operations come in a blocking form and a background form. Both forms
 * share one private fetch method and one response method, which updates state and then calls the
 * matching listener. The selected card and the card list are static, so every instance and caller
 * shares them. Every request first returns early unless walletControl exists and reports the
 * service enabled, and listeners must be set before a request for its events to be seen.
 */
package com.bea.wallet.unit;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.bea.ipay.BaseActivity;
import com.bea.wallet.creditcard.OnCardDownloadListener;
import com.bea.wallet.creditcard.OnCardInfoUpdatedListener;
import com.bea.wallet.creditcard.OnCardServiceRegistrationListener;
import com.bea.wallet.creditcard.OnCardSynchronizeListener;
import com.bea.wallet.creditcard.OnCardTransactionHistoryLogListener;
import com.bea.wallet.creditcard.OnProviderCardDownloadListener;
import com.bea.wallet.dataobject.CardItemDataObject;
import com.bea.wallet.dataobject.ProviderCardItemDataObject;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.Service;
import com.syvovex.wallet.object.domain.TransactionLog;
import com.syvovex.wallet.object.domain.UserInfo;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.object.listener.SyvovexUserNotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalletCreditCardController implements SyvovexNotificationListener, SyvovexUserNotificationListener{
	public static final int SERVICE_DOWNLOAD_DEFAULT_INCORRECT_CONFIRM_FALSE_CODE = -1;
	public static final int SERVICE_DOWNLOAD_NO_CARD_FROM_SERVER_CODE = 40;
	//wrong PIN more than ten times
	public static final int SERVICE_DOWNLOAD_WRONG_PIN_MORE_THAN_TEN_CODE = 20;
	public static final int SERVICE_DOWNLOAD_WRONG_PIN_START_CODE = 21;
	public static final int SERVICE_DOWNLOAD_WRONG_PIN_END_CODE = 29;
	//Service download network connect fails
	public static final int SERVICE_DOWNLOAD_NETWORK_CONNECT_FALSE_CODE = 1;
	
	
	/**
	 * Suffix added to a service logo name to find the locked variant of the card image; a logo
	 * named "visa" is looked up as the drawable "visa_locked".
	 */
	private final String CARD_LOCKED_KEY_FILE_TAG = "_locked";
	/**
	 * Supplies runOnUiThread for callbacks from other threads, and the resources and package name
	 * for drawable lookups.
	 */
	private BaseActivity currentActivity = null;
	private WalletController walletControl = null;
	
	/**
	 * Every call site checks its listener for null, so an operation with no listener set still
	 * runs but reports nothing.
	 */
	private OnCardDownloadListener cardDownloadListener = null;
	private OnProviderCardDownloadListener providerCardDownloadListener = null;
	private OnCardInfoUpdatedListener cardInfoUpdateListener = null;
	private OnCardTransactionHistoryLogListener cardTransHistoryLogListener = null;
	private OnCardServiceRegistrationListener cardServiceRegistrationListener = null;
	private OnCardSynchronizeListener onCardSynchronizeListener = null;
	
	/**
	 * Handles to the latest background task of each kind, so a cancel method can reach it. Except
	 * for asynLoader, starting a new task cancels the one held before it.
	 */
	private AsyncCardListServicesLoading asynLoader = null;
	private AsyncProviderCardListServicesLoading asynProviderCardLoader = null;
	private AsyncCardInfoRefresh asynCardInfoLoader = null;
	private AsyncCardTransHistoryLog asynCardTransHistoryLogLoader = null;
	private AsyncCardSynchronize asyncCardSynchronize = null;
	
	/**
	 * notifyEnd reports success only when the core's result code equals this value.
	 */
	private final int SERVICE_DOWNLOAD_SUCCESSFUL_CODE = 10;
	
	//null if no card is selected
	private static CardItemDataObject currentSelectedCard = null;
	/**
	 * Static list that screens read through isEmptyCardList; setUpCardList and updateCardList
	 * change it in place rather than replacing the object.
	 */
	private static ArrayList<CardItemDataObject> cardList = null;
	
	public WalletCreditCardController(BaseActivity activity, WalletController walletControl){
		this.currentActivity = activity;
		this.walletControl = walletControl;
		// The shared list is created only by the first controller, so later controllers keep
		// whatever cards are already loaded.
		if(this.cardList == null)
			this.cardList = new ArrayList<CardItemDataObject>();
	}

	/**
	 * Blocks the calling thread while the core is queried: start callback, then fetch, then the
	 * shared response that sets the default, the selection and the list before calling
	 * cardDownloadComplete.
	 */
	public void downloadCardListData(){
		WLog.d("do downloadCardListData");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		if(cardDownloadListener != null) {
			WLog.d("call cardDownloadStart");
			cardDownloadListener.cardDownloadStart();
		}
		
		final ArrayList<CardItemDataObject> _result = getDownloadCardList();
		responseDownloadCardResult(_result);
	}
	
	/**
	 * Runs the fetch on a plain thread and posts the response back with runOnUiThread, so list
	 * updates and listener calls happen on the UI thread. No handle is kept, so
	 * cancelDownloadCardListData cannot reach this thread.
	 */
	public void downloadCardListDataAsynSpecial(){
		WLog.d("do downloadCardListDataAsynSpecial");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		if(cardDownloadListener != null) {
			WLog.e("call cardDownloadListener cardDownloadStart");
			cardDownloadListener.cardDownloadStart();
		}
		
		new Thread(new Runnable() {
			
			public void run() {
				WLog.e("call downloadCardListDataAsynSpecial doInBackground");
				final ArrayList<CardItemDataObject> _result = getDownloadCardList();
				
				WLog.e("call downloadCardListDataAsynSpecial onPostExecute");
				currentActivity.runOnUiThread(new Runnable() {
					
					public void run() {
						responseDownloadCardResult(_result);
					}

				});
				
			}
		}).start();
	}
	
	
	/**
	 * NewApi is suppressed for executeOnExecutor, which the branch below calls only on API 11 and
	 * above.
	 */
	@SuppressLint("NewApi")
	public void downloadCardListDataAsyn(){
		WLog.d("do downloadCardListDataAsyn");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		// A previous loader's status is only logged. It is neither cancelled nor awaited, so two
		// loads can overlap and the later onPostExecute wins.
		if(asynLoader != null){
			if(asynLoader.getStatus() == AsyncTask.Status.FINISHED){
				WLog.d("do downloadCardListDataAsyn Status.FINISHED");
			}else if(asynLoader.getStatus() == AsyncTask.Status.PENDING){
				WLog.d("do downloadCardListDataAsyn AsyncTask.Status.PENDING");
			}else if(asynLoader.getStatus() == AsyncTask.Status.RUNNING){
				WLog.d("do downloadCardListDataAsyn AsyncTask.Status.RUNNING");
			}
		}
		
		asynLoader = new AsyncCardListServicesLoading();
		
		// On API 11 and above, plain execute() runs tasks one after another on a shared serial
		// executor; the thread pool lets this load run alongside the other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			asynLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
		}else{
			asynLoader.execute((String)null);
		}
	}
	
	public void cancelDownloadCardListData(){
		WLog.d("do cancelDownloadCardListData");
		if(asynLoader != null){
			// cancel(false) does not interrupt a fetch already running, but a cancelled AsyncTask
			// skips onPostExecute, so its result never reaches the list or the listener.
			asynLoader.cancel(false);
			asynLoader = null;
		}
		
		if(cardDownloadListener != null){
			// Sent even when no task was running.
			cardDownloadListener.cardDownloadCancel();
		}
	}
	
	public void refreshSelectedCardInformation(){
		WLog.d("do refreshSelectedCardInformation");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		// Without a selected card there is nothing to refresh, so no listener is called at all.
		if(currentSelectedCard == null)return;
		
		if(cardInfoUpdateListener != null){
			WLog.d("call onCardInfoUpdateStarted");
			cardInfoUpdateListener.onCardInfoUpdateStarted();
		}
		
		final CardItemDataObject _result = getUpdatedSelectedCardInformation(currentSelectedCard.getCardAid());
		responseUpdatedSelectedCardInformation(_result);
	}
	
	/**
	 * The old task is cancelled before the selection check, so a refresh request made with no card
	 * selected still stops an earlier refresh.
	 */
	public void refreshSelectedCardInformationAsyn(){
		WLog.d("do refreshSelectedCardInformationAsyn");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		if(asynCardInfoLoader != null){
			asynCardInfoLoader.cancel(true);
			asynCardInfoLoader = null;
		}
		
		if(currentSelectedCard == null)return;
		
		asynCardInfoLoader = new AsyncCardInfoRefresh();
		WLog.d("do AsyncCardInfoRefresh setCardAid-AID:"+currentSelectedCard.getCardAid());
		// The AID is captured here on the calling thread, so the task refreshes the card selected
		// at request time even if the selection changes before doInBackground runs.
		asynCardInfoLoader.setCardAid(currentSelectedCard.getCardAid());
		asynCardInfoLoader.execute();
	}
	
	public void cancelRefreshSelectedCardInformation(){
		WLog.d("do cancelRefreshSelectedCardInformation");
		if(asynCardInfoLoader != null){
			// cancel(true) may interrupt the background thread while it is inside the core call.
			asynCardInfoLoader.cancel(true);
			asynCardInfoLoader = null;
		}
		
		if(cardInfoUpdateListener != null)cardInfoUpdateListener.onCardInfoUpdateCancel();
	}
	
	public void getTransactionHistoryLog(){
		WLog.d("do getTransactionHistoryLog");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		// Same early exit as the refresh: no selection means no callbacks.
		if(currentSelectedCard == null)return;
		
		if(cardTransHistoryLogListener != null){
			WLog.d("call onHistoryLogCollectStart");
			cardTransHistoryLogListener.onHistoryLogCollectStart();
		}
		
		List<TransactionLog> _list = getTransactionHistoryLog(currentSelectedCard.getCardAid());
		responseTransactionHistoryLog(_list);
	}
	
	public void getTransactionHistoryLogAsyn(){
		WLog.d("do getTransactionHistoryLogAsyn");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		if(asynCardTransHistoryLogLoader != null){
			asynCardTransHistoryLogLoader.cancel(true);
			asynCardTransHistoryLogLoader = null;
		}
		
		if(currentSelectedCard == null)return;
		
		// Unlike the refresh task, no AID is handed over; the task reads the selection when it
		// runs in the background.
		asynCardTransHistoryLogLoader = new AsyncCardTransHistoryLog();
		asynCardTransHistoryLogLoader.execute();
	}
	
	public void cancelGetTransactionHistoryLog(){
		WLog.d("do cancelGetTransactionHistoryLog");
		if(asynCardTransHistoryLogLoader != null){
			asynCardTransHistoryLogLoader.cancel(true);
			asynCardTransHistoryLogLoader = null;
		}
		
		if(cardTransHistoryLogListener != null)cardTransHistoryLogListener.onHistoryLogCollectCancel();
	}
	
	/**
	 * Unlike the background form, this blocking form does not send providerCardDownloadStart
	 * before fetching.
	 */
	public void downloadAllProviderCard(){
		WLog.d("do downloadAllProviderCard");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		HashMap<String,ProviderCardItemDataObject> _result = getDownloadProviderCardList();
		responseDownloadProviderCardResult(_result);
	}
	
	public void downloadAllProviderCardAsyn(){
		WLog.d("do downloadAllProviderCardAsyn");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		if(asynProviderCardLoader != null){
			asynProviderCardLoader.cancel(true);
			asynProviderCardLoader = null;
		}
		
		asynProviderCardLoader = new AsyncProviderCardListServicesLoading();
		asynProviderCardLoader.execute();
	}
	
	public void cancelDownloadAllProviderCard(){
		WLog.d("do cancelDownloadAllProviderCard");
		if(asynProviderCardLoader != null){
			asynProviderCardLoader.cancel(true);
			asynProviderCardLoader = null;
		}
		
		if(providerCardDownloadListener != null)providerCardDownloadListener.providerCardDownloadCancel();
	}
	
	/**
	 * Registration has no background form. The core call returns a status at once, and later
	 * progress and the end result arrive through notifyProgress and notifyEnd, because this
	 * controller is passed as both listeners.
	 */
	public void registerProviderCard(String cardServiceId, String cardServiceVersion, String activationCode){
		WLog.d("do registerProviderCard");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		// Null arguments are sent to the core as empty strings rather than null.
		if(cardServiceId == null)cardServiceId = "";
		if(cardServiceVersion == null)cardServiceVersion = "";
		if(activationCode == null)activationCode = "";
		
		if(cardServiceRegistrationListener != null) {
			WLog.d("call serviceDownloadStarting");
			cardServiceRegistrationListener.serviceDownloadStarting();
		}
		
		WLog.d("start Syvovex downloadCard");
		int result = walletControl.getCoreWalletObject().downloadCard(
				this, 
				this, 
				cardServiceId, 
				cardServiceVersion, 
				activationCode);
		WLog.d("end Syvovex downloadCard:"+result);
		
		//57353: the service download has been started
		if(result == 57353){
			
			if(cardServiceRegistrationListener != null) {
				WLog.d("call serviceDownloadStarted");
				cardServiceRegistrationListener.serviceDownloadStarted();
			}
			
		}else{
			// Any status other than the started code is reported at once as a failure carrying
			// that status; a return of 1, for example, gives serviceDownloadCompleted(false, 1)
			// and no later callbacks are expected.
			if(cardServiceRegistrationListener != null) {
				WLog.d("call serviceDownloadCompleted");
				cardServiceRegistrationListener.serviceDownloadCompleted(false, result);
			}
		}
	}
	
	/**
	 * Only hands this controller to runProvisioningProxy as both listeners; it calls no listener
	 * itself and changes no state here.
	 */
	public void stopRegisterProviderCard(){
		WLog.d("do stopRegisterProviderCard");
		if(walletControl != null && walletControl.isEnableSyvovexService()){
			walletControl.getCoreWalletObject().runProvisioningProxy(this, this);
		}
	}
	
	public void synchronizeCardList(){
		WLog.d("do synchronizeCardList");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		if(onCardSynchronizeListener != null) {
			WLog.d("call onCardSynchronizeStart");
			onCardSynchronizeListener.onCardSynchronizeStart();
		}
		
		// The core's raw status is reduced to a success flag in responseCardSynchronize.
		int _result = doCardSynchronize();
		responseCardSynchronize(_result);
	}
	
	public void synchronizeCardListAsyn(){
		WLog.d("do synchronizeCardListAsyn");
		if(walletControl == null || !walletControl.isEnableSyvovexService())return;
		
		if(asyncCardSynchronize != null) {
			asyncCardSynchronize.cancel(true);
			asyncCardSynchronize = null;
		}
		
		asyncCardSynchronize = new AsyncCardSynchronize();
		asyncCardSynchronize.execute();
	}
	
	public void cancelSynchronizeCardList(){
		WLog.d("do cancelSynchronizeCardList");
		if(asyncCardSynchronize != null) {
			asyncCardSynchronize.cancel(true);
			asyncCardSynchronize = null;
		}
		
		if(onCardSynchronizeListener != null)onCardSynchronizeListener.onCardSynchronizeCancel();
	}
	
	/**
	 * Returns true only when the service is enabled and the selected card has a non-empty AID. The
	 * isDefaultCard flags on the selection and in the list are not changed here; they are
	 * recomputed on the next card list download or refresh.
	 */
	public boolean setAsDefaultCard(){
		WLog.d("do setAsDefaultCard");
		boolean isDefaultSet = false;
		
		if(walletControl != null && walletControl.isEnableSyvovexService()
				&& currentSelectedCard != null
				&& currentSelectedCard.getCardAid() != null && !currentSelectedCard.getCardAid().equals("")){

			WLog.d("start Syvovex setDefaultCardAid:"+currentSelectedCard.getCardAid());
			walletControl.getCoreWalletObject().setDefaultCardAid(currentSelectedCard.getCardAid());
			WLog.d("end Syvovex setDefaultCardAid");
			isDefaultSet = true;
			
		}
		
		return isDefaultSet;
	}
	
	@Override
	public void notifyUserInfo(UserInfo info){ }

	@Override
	public void notifyEnd(final int resultCode) {
		WLog.d("do notifyEnd:"+resultCode);
		// Only 10 counts as success; a result of 40, for example, reaches the listener as
		// serviceDownloadCompleted(false, 40).
		final boolean _isSuccessful = (resultCode == SERVICE_DOWNLOAD_SUCCESSFUL_CODE);

			// The core may call back on another thread, so the listener call is posted to the UI
			// thread; runOnUiThread runs it at once if already there.
			currentActivity.runOnUiThread(new Runnable() {

				public void run() {
					if(cardServiceRegistrationListener != null) {
						WLog.d("call serviceDownloadCompleted:"+_isSuccessful+" resultCode:"+resultCode);
						cardServiceRegistrationListener.serviceDownloadCompleted(_isSuccessful, resultCode);
					}
				}
			});
	}

	@Override
	public void notifyProgress(final int progress){
		WLog.d("do notifyProgress");
		
		// Progress is forwarded unchanged; the listener is read when the posted runnable runs, not
		// when the progress arrives.
		currentActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(cardServiceRegistrationListener != null) {
					WLog.d("call serviceDownloadProgress:"+progress);
					cardServiceRegistrationListener.serviceDownloadProgress(progress);
				}
			}
		});
	}
	
	/**
	 * Each setter replaces the single listener of its kind; passing null stops those events.
	 */
	public void setOnCardDownloadListener(OnCardDownloadListener eventListener){
		this.cardDownloadListener = eventListener;
	}
	
	public void setOnProviderCardDownloadListener(OnProviderCardDownloadListener eventListener){
		this.providerCardDownloadListener = eventListener;
	}
	
	public void setOnCardInfoUpdatedListener(OnCardInfoUpdatedListener eventListener){
		this.cardInfoUpdateListener = eventListener;
	}
	
	public void setOnCardTransactionHistoryLogListener(OnCardTransactionHistoryLogListener eventListener){
		this.cardTransHistoryLogListener = eventListener;
	}
	
	public void setOnCardServiceRegistrationListener(OnCardServiceRegistrationListener eventListener){
		this.cardServiceRegistrationListener = eventListener;
	}
	
	public void setOnCardSynchronizeListener(OnCardSynchronizeListener eventListener){
		this.onCardSynchronizeListener = eventListener;
	}
	
	/**
	 * Runs on a worker thread in both background forms. The local list shadows the static one. It
	 * returns null when the core returns null and an empty list when the core has no cards.
	 */
	private ArrayList<CardItemDataObject> getDownloadCardList(){
		WLog.d("do getDownloadCardList");
		ArrayList<CardItemDataObject> cardList = null;
		
		WLog.d("start Syvovex getAllApplications");
		List<CardInfo> _cardList = walletControl.getCoreWalletObject().getAllApplications();
		WLog.d("sgetAllApplications:"+(_cardList == null ? "null" : String.valueOf(_cardList.size())));
		WLog.d("end Syvovex getAllApplications");
		
		if(_cardList != null){
			cardList = new ArrayList<CardItemDataObject>();
			
			for(int i=0;i<_cardList.size();i++){
				CardInfo _cardInfo = _cardList.get(i);
				// Null entries from the core are skipped, so the result can be shorter than the
				// core's list.
				if(_cardInfo != null){
					String _cardAid = _cardInfo.getInstanceAid();
					if(_cardAid == null)_cardAid = "";
					
					CardItemDataObject _obj = new CardItemDataObject();
					_obj.setCardAid(_cardAid);
					// Every card starts as non-default; findDefaultCardAfterDownloadCardList sets
					// the real flags afterwards.
					_obj.setIsDefaultCard(false);
					_obj.setCardNo(_cardInfo.getCardNumber());
					_obj.setCardProviderName(_cardInfo.getHolderName());
					_obj.setCardExpiryDate(_cardInfo.getExpiryDate());
					_obj.setHotline(_cardInfo.getCustomerSupportPhoneNumber());
					_obj.setCardStatus(_cardInfo.getServiceContactlessStatus());
					
					// getIdentifier returns 0 when no drawable has that name, so a card with an
					// unknown logo gets resource id 0.
					int _resId = currentActivity.getResources().getIdentifier(_cardInfo.getServiceLogoName(), "drawable", currentActivity.getPackageName());
					_obj.setCardImageResourceId(_resId);
					
					int _resId_locked = currentActivity.getResources().getIdentifier(_cardInfo.getServiceLogoName() + CARD_LOCKED_KEY_FILE_TAG, "drawable", currentActivity.getPackageName());
					_obj.setCardLockedImageResourceId(_resId_locked);
					
					_obj.setVMPAPartialPan(_cardInfo.getPartialPan());
					
					cardList.add(_obj);
				}
			}
		}

		// The core's list is emptied after its entries are copied, so nothing here keeps
		// references to the CardInfo objects.
		if(_cardList != null)_cardList.clear();
		
		return cardList;
	}
	
	private void responseDownloadCardResult(ArrayList<CardItemDataObject> result){
		WLog.d("do responseDownloadCardResult");
		// Defaults and selection are settled before the list is copied into the static list, so
		// both the shared list and the listener see final isDefaultCard flags.
		findDefaultCardAfterDownloadCardList(result);
		
		setUpCardList(result);
		
		if(cardDownloadListener != null){
			// The size test holds for any list, so an empty list still counts as complete; only a
			// null result is reported as a failure.
			if(result != null && result.size() >= 0){
				WLog.d("call cardDownloadComplete");
				cardDownloadListener.cardDownloadComplete(result);
			}else{
				WLog.d("call cardDownloadFalse");
				cardDownloadListener.cardDownloadFalse();
			}
		}
	}
	
	/**
	 * Marks default flags on the new list, may choose the default itself, and sets the selection
	 * only when none exists, so an earlier selection is kept across downloads.
	 */
	private void findDefaultCardAfterDownloadCardList(ArrayList<CardItemDataObject> cardList){
		WLog.d("do findDefaultCardAfterDownloadCardList");
		boolean isDefaultCardFind = false;
		
		WLog.d("start getDefaultCardAidNumber");
		// Queried before the null check, so the core is asked for the default even when the
		// download failed.
		String _defaultAid = getDefaultCardAidNumber();
		WLog.d("end getDefaultCardAidNumber:"+_defaultAid);
		
		if(cardList == null)return;
		
		for(int i=0;i<cardList.size();i++){
			CardItemDataObject _cardInfo = cardList.get(i);
			String _cardAid = _cardInfo.getCardAid();
			if(_cardAid == null)_cardAid = "";
			
			//without a default card, the first card in the list becomes the default
			if((_defaultAid == null || _defaultAid.equals("")) && i == 0){
				// A first card with an empty AID is still flagged default but is neither written
				// to the core nor selected, and isDefaultCardFind stays false.
				if(_cardAid != null && !_cardAid.equals("")){
					if(getSelectedCard() == null){
						setSelectedCard(_cardInfo);
					}			
					
					walletControl.getCoreWalletObject().setDefaultCardAid(_cardAid);
					isDefaultCardFind = true;
				}
				_cardInfo.setIsDefaultCard(true);
			}else{
				// With default "B" and cards [A, B]: A is marked non-default and B is marked
				// default and found.
				if(_defaultAid != null && _defaultAid.equals(_cardAid)){

					if(getSelectedCard() == null){
						setSelectedCard(_cardInfo);
					}			
					
					_cardInfo.setIsDefaultCard(true);
					isDefaultCardFind = true;
				}else{
					_cardInfo.setIsDefaultCard(false);
				}
			}
		}
		
		
		
		if(!isDefaultCardFind){
			WLog.d("DefaultCard - System cannot find card aid from list- aid:"+_defaultAid);
		}
	}
	
	/**
	 * Builds a map keyed by service id. Entries missing an AID or a service id are skipped, and
	 * for a repeated service id the later entry replaces the earlier one. The result is null when
	 * the core returns null.
	 */
	private HashMap<String, ProviderCardItemDataObject> getDownloadProviderCardList(){
		WLog.d("do getDownloadProviderCardList");
		HashMap<String, ProviderCardItemDataObject> cardList = null;
		
		WLog.d("start Syvovex getAllDownloadServices");
		List<Service> _cardList = walletControl.getCoreWalletObject().getAllDownloadServices();
		WLog.d("end Syvovex getAllDownloadServices");
		
		if(_cardList != null){
			cardList = new HashMap<String, ProviderCardItemDataObject>();
			
			for(int i=0;i<_cardList.size();i++){
				Service _cardInfo = _cardList.get(i);
				if(_cardInfo != null){
					String _cardAid = _cardInfo.getAid();
					String _cardSerId = _cardInfo.getServiceId();
					if(_cardAid != null && _cardSerId != null){
						ProviderCardItemDataObject _obj = new ProviderCardItemDataObject();
						_obj.setCardAid(_cardAid);
						_obj.setServiceId(_cardSerId);
						_obj.setServiceName(_cardInfo.getServiceName());
						_obj.setServiceVersion(_cardInfo.getServiceVersion());
						_obj.setServiceBrand(_cardInfo.getServiceBrand());

						int _resId = currentActivity.getResources().getIdentifier(_cardInfo.getServiceLogoName(), "drawable", currentActivity.getPackageName());
						_obj.setCardImageResourceId(_resId);
						
						_obj.setIsCardDownloadReady(_cardInfo.isDownloadReady());
						_obj.setCreateionDate(_cardInfo.getCreationDate());
						
						cardList.put(_cardSerId, _obj);
					}
				}
			}
		}

		if(_cardList != null)_cardList.clear();
		
		return cardList;
	}
	
	private void responseDownloadProviderCardResult(HashMap<String, ProviderCardItemDataObject> result){
		WLog.d("do responseDownloadProviderCardResult");
		if(providerCardDownloadListener != null){	
			// As with the card list, any non-null map, including an empty one, counts as complete.
			if(result != null && result.size() >= 0){
				WLog.d("call providerCardDownloadComplete");
				providerCardDownloadListener.providerCardDownloadComplete(result);
			}else{
				WLog.d("call providerCardDownloadFalse");
				providerCardDownloadListener.providerCardDownloadFalse();
			}
		}
	}
	
	/**
	 * Builds a fresh object from the core's current CardInfo for the given AID and recomputes the
	 * default flag against the core's default AID. In the background form it runs on a worker
	 * thread.
	 */
	private CardItemDataObject getUpdatedSelectedCardInformation(String cardAid){
		WLog.d("do getUpdatedSelectedCardInformation");
		CardItemDataObject _obj = new CardItemDataObject();
		
		WLog.d("start Syvovex getCardInfo");
		CardInfo _cardInfo = walletControl.getCoreWalletObject().getCardInfo(cardAid);
		WLog.d("end Syvovex getCardInfo");

		String _cardAid = _cardInfo.getInstanceAid();
		if(_cardAid == null)_cardAid = "";
		_obj.setCardAid(_cardAid);
		
		String _defaultAid = getDefaultCardAidNumber();
		if(_defaultAid != null && _defaultAid.equals(_cardAid)){
			_obj.setIsDefaultCard(true);
		}else{
			_obj.setIsDefaultCard(false);
		}
		
		_obj.setCardNo(_cardInfo.getCardNumber());
		_obj.setCardProviderName(_cardInfo.getHolderName());
		_obj.setCardExpiryDate(_cardInfo.getExpiryDate());
		_obj.setHotline(_cardInfo.getCustomerSupportPhoneNumber());
		_obj.setCardStatus(_cardInfo.getServiceContactlessStatus());
		
		// CardInfo holds no resource ids, so the images are copied from the selected card. They
		// are copied only when the selection, read once, still holds the requested AID.
		CardItemDataObject _selected = currentSelectedCard;
		if(_selected != null && cardAid != null && cardAid.equals(_selected.getCardAid())){
			_obj.setCardImageResourceId(_selected.getCardImageResourceId());
			_obj.setCardLockedImageResourceId(_selected.getCardLockedImageResourceId());
		}
		
		_obj.setVMPAPartialPan(_cardInfo.getPartialPan());
		
		return _obj;
	}
	
	/**
	 * A non-null result becomes the new selection and is merged into the shared list before the
	 * listener runs, so the listener sees updated state.
	 */
	private void responseUpdatedSelectedCardInformation(CardItemDataObject result){
		WLog.d("do responseUpdatedSelectedCardInformation");
		boolean hasResult = (result != null)?true:false;
		if(hasResult){
			setSelectedCard(result);
			updateCardList(result);
		}
		
		if(cardInfoUpdateListener != null) {
			WLog.d("call onCardInfoUpdated");
			// Null is passed through with hasResult false so the listener can tell a failed
			// refresh apart.
			cardInfoUpdateListener.onCardInfoUpdated(hasResult, result);
		}
	}
	
	/**
	 * Passes the core's list straight through, null included.
	 */
	private List<TransactionLog> getTransactionHistoryLog(String cardAid){
		WLog.d("do getTransactionHistoryLog");
		return walletControl.getCoreWalletObject().getTransactionLogs(cardAid);
	}
	
	private void responseTransactionHistoryLog(List<TransactionLog> list){
		WLog.d("do responseTransactionHistoryLog");
		// An empty list still counts as logs found; only null gives false.
		boolean hasLogs = (list != null);
		
		if(cardTransHistoryLogListener != null) {
			WLog.d("call onHistoryLogCollectComplete");
			cardTransHistoryLogListener.onHistoryLogCollectComplete(hasLogs, list);
		}
	}
	
	private int doCardSynchronize(){
		WLog.d("do doCardSynchronize");
		
		WLog.d("start Syvovex syncApplications");
		// Returns the core's status unchanged; only responseCardSynchronize interprets it.
		int _result = walletControl.getCoreWalletObject().syncApplications();
		WLog.d("end Syvovex syncApplications");
		
		return _result;
	}
	
	private void responseCardSynchronize(int result){
		WLog.d("do responseCardSynchronize");
		// Only 45072 counts as success, and the status itself is not passed to the listener, so
		// other codes cannot be told apart there.
		boolean isSuccessful = (result == 45072);
		
		if(onCardSynchronizeListener != null) {
			WLog.d("call onCardSynchronizeComplete");
			onCardSynchronizeListener.onCardSynchronizeComplete(isSuccessful);
		}
	}
	
	//return - empty "" if the Syvovex service is not available
	public String getDefaultCardAidNumber(){
		WLog.d("do getDefaultCardAidNumber");
		
		String _cardAidTemp = "";
		
		if(walletControl == null || !walletControl.isEnableSyvovexService())return _cardAidTemp;
		
		// Whatever the core returns is passed on, null included, which is why callers check for
		// both null and "".
		_cardAidTemp = walletControl.getCoreWalletObject().getDefaultCardAid();
		
		return _cardAidTemp;
	}
	
	/**
	 * Static, so setting the selection from any screen affects every controller.
	 */
	public static void setSelectedCard(CardItemDataObject cardInfo){
		currentSelectedCard = cardInfo;
	}
	
	public static CardItemDataObject getSelectedCard(){
		return currentSelectedCard;
	}
	
	protected static void setUpCardList(ArrayList<CardItemDataObject> list){
		WLog.d("do setUpCardList");
		// A null list leaves the previous cards in place, so a failed download does not empty the
		// shared list.
		if(list == null)return;
		
		if(cardList != null){
			// The list is emptied and refilled in place, so anyone holding the static list object
			// sees the new cards.
			cardList.clear();
		}
		
		cardList.addAll(list);
	}
	
	/**
	 * Merges one refreshed card into the shared list, matching on AID. If the item is default,
	 * every other entry loses its default flag; with [A default, B] and a default B, B's fields
	 * are copied and A is cleared. A non-default item leaves the other flags alone.
	 */
	protected static void updateCardList(CardItemDataObject item) {
		WLog.d("do updateCardList");
		if(item == null)return;
		if(cardList == null)return;
		
		boolean _isDefault = item.isDefaultCard();
        
        for (CardItemDataObject _obj : cardList) {
        	// Entries are compared by calling equals on their own AID. getDownloadCardList never
        	// stores a null AID, since it turns null into "".
        	if(_obj.getCardAid().equals(item.getCardAid())){
        		_obj.setIsDefaultCard(item.isDefaultCard());
        		_obj.setCardNo(item.getCardNo());
        		_obj.setCardProviderName(item.getCardProviderName());
        		_obj.setCardExpiryDate(item.getCardExpiryDate());
        		_obj.setHotline(item.getHotline());
        		_obj.setCardStatus(item.getCardStatus());
        		_obj.setCardImageResourceId(item.getCardImageResourceId());
        		_obj.setCardLockedImageResourceId(item.getCardLockedImageResourceId());
        		_obj.setVMPAPartialPan(item.getVMPAPartialPan());
        	}else{
        		if(_isDefault)_obj.setIsDefaultCard(false);
        	}
        }
	}
	
	public static boolean isEmptyCardList(){
		// True when the list is null or has no cards.
		return ((cardList == null || (cardList != null && cardList.size() == 0)) ? true: false);
	}
	
	/**
	 * Resets the selection as well, so later refresh and history requests return early until a
	 * card is selected again.
	 */
	public static void clearCardList(){
		WLog.d("do clearCardList");
		currentSelectedCard = null;
		if(cardList != null){
			cardList.clear();
		}else{
			// The list is recreated when null, so setUpCardList and updateCardList can use it
			// afterwards.
			cardList = new ArrayList<CardItemDataObject>();
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and the fetch runs in doInBackground.
	 * Started with execute(), it waits behind other tasks on the default serial executor on API 11
	 * and above.
	 */
	private class AsyncProviderCardListServicesLoading extends AsyncTask<String, Void, HashMap<String, ProviderCardItemDataObject>>{

		@Override
		protected void onPreExecute() {
			if(providerCardDownloadListener != null)providerCardDownloadListener.providerCardDownloadStart();
			
		}

		@Override
		protected HashMap<String, ProviderCardItemDataObject> doInBackground(
				String... params) {
			
			HashMap<String, ProviderCardItemDataObject> list = getDownloadProviderCardList();
			
			return list;
		}

		@Override
		protected void onPostExecute(HashMap<String, ProviderCardItemDataObject> result) {
			responseDownloadProviderCardResult(result);
		}
	}
	
	/**
	 * Same flow for installed cards. It is the only task started on the thread pool, from
	 * downloadCardListDataAsyn.
	 */
	private class AsyncCardListServicesLoading extends AsyncTask<String, Void, ArrayList<CardItemDataObject>>{

		@Override
		protected void onPreExecute() {
			if(cardDownloadListener != null) {
				WLog.e("call cardDownloadListener cardDownloadStart");
				cardDownloadListener.cardDownloadStart();
			}
		}

		@Override
		protected ArrayList<CardItemDataObject> doInBackground(String... params) {
			WLog.e("call AsyncCardListServicesLoading doInBackground");
			return getDownloadCardList();
		}

		@Override
		protected void onPostExecute(ArrayList<CardItemDataObject> result) {
			
			WLog.e("call AsyncCardListServicesLoading onPostExecute");
			responseDownloadCardResult(result);
			
		}
	}
	
	/**
	 * setCardAid must be called before execute, because doInBackground reads the field;
	 * refreshSelectedCardInformationAsyn does this with the selection's AID.
	 */
	private class AsyncCardInfoRefresh extends AsyncTask<String, Void, CardItemDataObject> {

		private String cardAid = "";
		
		public AsyncCardInfoRefresh(){
			
		}
		
		@Override
		protected void onPreExecute() {
			if(cardInfoUpdateListener != null)cardInfoUpdateListener.onCardInfoUpdateStarted();
		}

		@Override
		protected CardItemDataObject doInBackground(String... params) {
			return getUpdatedSelectedCardInformation(cardAid);
		}

		@Override
		protected void onPostExecute(CardItemDataObject result) {
			responseUpdatedSelectedCardInformation(result);
			
			super.onPostExecute(result);
		}

		public void setCardAid(String aid){
			this.cardAid = aid;
		}
	}
	
	private class AsyncCardTransHistoryLog extends AsyncTask<String, Void, List<TransactionLog>> {

		public AsyncCardTransHistoryLog(){
			
		}
		
		@Override
		protected void onPreExecute() {
			
			if(cardTransHistoryLogListener != null)cardTransHistoryLogListener.onHistoryLogCollectStart();
		}
		
		@Override
		protected List<TransactionLog> doInBackground(String... params) {
			// The selection is read once into a local, so a concurrent clearCardList cannot null
			// it between the check and the call. If no card is selected by then, the listener
			// receives false and null.
			CardItemDataObject _card = currentSelectedCard;
			return (_card != null)?getTransactionHistoryLog(_card.getCardAid()):null;
		}

		@Override
		protected void onPostExecute(List<TransactionLog> result) {
			responseTransactionHistoryLog(result);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * The Integer comes from doCardSynchronize's int, so it is never null when unboxed in
	 * onPostExecute.
	 */
	private class AsyncCardSynchronize extends AsyncTask<String, Void, Integer> {

		public AsyncCardSynchronize(){
			
		}
		
		@Override
		protected void onPreExecute() {
			
			if(onCardSynchronizeListener != null)onCardSynchronizeListener.onCardSynchronizeStart();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return doCardSynchronize();
		}

		@Override
		protected void onPostExecute(Integer result) {
			responseCardSynchronize(result);
		}
	}

}
