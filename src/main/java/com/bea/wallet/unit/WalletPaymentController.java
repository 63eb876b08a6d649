/*
 * Drives one card payment through the core wallet object and relays its progress to a single
 * OnPaymentListener. A start method (synchronous, AsyncTask or bare thread) runs makePayment for
 * the stored card AID on a thread with its own Looper. The core's timer, progress, wait, end and
 * counter-reset callbacks then each set paymentStatus on the calling thread and post the matching
 * listener call to the activity's UI thread. canStopPayment and the is* queries read
 * paymentStatus, and stopPayment asks the core to end the payment only in states canStopPayment
 * allows. Values from the final payment notification are kept for the getLastPaymentResult
 * getters.
 */
package com.bea.wallet.unit;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Looper;

import java.util.concurrent.Executor;

import com.bea.ipay.BaseActivity;
import com.bea.wallet.payment.OnPaymentListener;
import com.syvovex.wallet.object.domain.PaymentResult;
import com.syvovex.wallet.object.listener.SyvovexCounterResetListener;
import com.syvovex.wallet.object.listener.SyvovexPaymentListener;

/**
 * Turns Syvovex payment and counter reset callbacks into OnPaymentListener calls and tracks the
 * payment stage in paymentStatus.
 */
public class WalletPaymentController implements SyvovexPaymentListener, SyvovexCounterResetListener {

	private final long DEFAULT_ONE_MILLISECOND = 1000;
	private final long DEFAULT_PAYMENT_COUNTDOWN = 30000;
	
	/**
	 * Payment stages held in paymentStatus; they are only compared by equality, so the values just
	 * need to be distinct.
	 */
	private final int PAYMENT_BEFORE_START = 1;
    private final int PAYMENT_STARTED = 2;
    private final int PAYMENT_ERROR = 3;
    private final int PAYMENT_PROCESSING = 4;
    private final int PAYMENT_PROCESSING_END = 5;
    private final int PAYMENT_POS_CONNECTED = 6;
    private final int PAYMENT_FINISHED = 7;
    private final int PAYMENT_COMPLETED = 8;
    private final int PAYMENT_OCR = 9;
    private final int PAYMENT_END = 10;
    private final int PAYMENT_CANCELED = 11;
	
	private BaseActivity currentActivity = null;
	private WalletController walletControl = null;
	private boolean isConnectedPos = false;
	/**
	 * Status from the last makePayment call, or -1 when none returned (no AID, or an exception);
	 * reported through onPaymentError.
	 */
	private int lastMakePaymentStatus =  -1;
	
	private int paymentStatus = PAYMENT_BEFORE_START;
	private long countTimeForPayment = DEFAULT_PAYMENT_COUNTDOWN;
	
	private String cardAID = null;
	
	private String result = null;
	private String resultAmount = null;
	private String resultCurrency = null;
	
	private OnPaymentListener paymentListener = null;
	
	/**
	 * Task most recently started by startPaymentAsync, kept so a new start can cancel it first.
	 */
	private MakePaymentAction asyncMakePaymentAction = null;
	
	/**
	 * Runs each MakePaymentAction on a thread of its own, since onStartPayment prepares a Looper.
	 */
	private static final Executor NEW_THREAD_EXECUTOR = new Executor(){
		@Override
		public void execute(Runnable command) {
			new Thread(command).start();
		}
	};
	
	public WalletPaymentController(BaseActivity activity, WalletController walletControl){
		this.currentActivity = activity;
		this.walletControl = walletControl;
		WLog.d("do WalletPaymentController");
	}
	
	/**
	 * Runs makePayment on the calling thread and blocks in its Looper loop until that looper is
	 * quit; only then is the start result reported, on that same thread.
	 */
	public void startPayment(){
		WLog.d("do startPayment");
		if(walletControl != null && walletControl.isEnableSyvovexService()){
			boolean _isSuccessful = onStartPayment();
			onStartPaymentFinish(_isSuccessful);
		}
	}
	
	public void startPaymentAsync(){
		WLog.d("do startPaymentAsync");
		if(walletControl != null && walletControl.isEnableSyvovexService()){
			// Cancelling means the old task's onPostExecute is skipped, so only the new task
			// reports a start result.
			if(asyncMakePaymentAction != null){
				asyncMakePaymentAction.cancel(true);
				asyncMakePaymentAction = null;
			}
			WLog.d("do asyncMakePaymentAction");
			asyncMakePaymentAction = new MakePaymentAction();
			asyncMakePaymentAction.executeOnExecutor(NEW_THREAD_EXECUTOR);
		}
	}
	
	/**
	 * Like startPaymentAsync but on a bare thread: it clears isConnectedPos, calls
	 * onPaymentPerStart on the caller's thread, leaves any MakePaymentAction running, and posts
	 * the start result to the UI thread only when currentActivity is set.
	 */
	public void startPaymentAsyncSpecial(){
		WLog.d("do startPaymentAsyncSpecial");
		if(walletControl != null && walletControl.isEnableSyvovexService()){
			isConnectedPos = false;
			WLog.d("call paymentListener onPaymentPerStart");
			if(paymentListener != null){
				paymentListener.onPaymentPerStart();
			}
			new Thread(new Runnable(){
				@Override
				public void run() {
					WLog.e("call downloadCardListDataAsynSpecial onStartPayment");
					final boolean _result = onStartPayment();
					WLog.e("call downloadCardListDataAsynSpecial onStartPaymentFinish");
					if(currentActivity != null){
						currentActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onStartPaymentFinish(_result);
							}
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * Ends the payment locally with result -1, so the listener gets onPaymentEnd(-1) on the UI
	 * thread.
	 */
	public void paymentEndForTimeOut(){
		onPaymentEnd(-1);
	}
	
	public void stopPayment(){
		WLog.d("do stopPayment");
		onPaymentCancel();
	}
	
	/**
	 * Resets paymentStatus and lastMakePaymentStatus, then calls makePayment with this object as
	 * both payment and counter-reset listener. Returns false when the returned status is not the
	 * success value or anything throws; makePayment is attempted only when an AID has been set.
	 */
	private boolean onStartPayment(){
		WLog.d("do onStartPayment");
		boolean _isSeccessful = true;
		WLog.d("do payment status - PAYMENT_BEFORE_START");
		paymentStatus = PAYMENT_BEFORE_START;
		lastMakePaymentStatus = -1;
		if(cardAID != null && !cardAID.equals("")){
			try{
				WLog.d("start makePayment");
				// A thread may hold only one Looper, so calling this on a thread that already has
				// one throws here and ends as a failure.
				Looper.prepare();
				lastMakePaymentStatus = walletControl.getCoreWalletObject().makePayment(cardAID, WalletPaymentController.this, WalletPaymentController.this);
				// 49204 is the status returned when makePayment succeeds
				if(lastMakePaymentStatus != 49204){
					_isSeccessful = false;
				}
				// Blocks, dispatching this thread's messages, until the looper is quit; the method
				// does not return before then.
				Looper.loop();
				WLog.d("end makePayment");
			}catch(Exception e){
				_isSeccessful = false;
				WLog.e("onStartPayment-->Exception:"+e.toString());

			}finally{
				// Quits the looper on every exit path, including after an exception, so the
				// thread's message queue stops.
				if(Looper.myLooper() != null){
					Looper.myLooper().quit();
				}
			}
		} else {
			WLog.d("do onStartPayment aid problem" + cardAID);
		}
		
		return _isSeccessful;
	}
	
	/**
	 * Maps the start result to STARTED and onPaymentStart, or to ERROR and onPaymentError with
	 * lastMakePaymentStatus, which is -1 if makePayment never returned. Runs on the starting
	 * path's thread rather than being posted.
	 */
	private void onStartPaymentFinish(boolean isSuccessful){
		WLog.d("do onStartPaymentFinish:" + isSuccessful);
		if(isSuccessful){
			WLog.d("do payment status - PAYMENT_STARTED");
			paymentStatus = PAYMENT_STARTED;
			if(paymentListener != null){
				WLog.d("call paymentListener onPaymentStart");
				paymentListener.onPaymentStart();
			}
		} else {
			WLog.d("do payment status - PAYMENT_ERROR");
			paymentStatus = PAYMENT_ERROR;
			if(paymentListener != null){
				WLog.d("call onPaymentCountDown onPaymentError");
				paymentListener.onPaymentError(lastMakePaymentStatus);
			}
		}
	}
	
	/**
	 * Each timer tick puts the payment in PROCESSING, the state in which canStopPayment allows
	 * endPayment; the tick value reaches the listener unchanged.
	 */
	private void onPaymentCountingTimer(final long sec){
		WLog.d("do onPaymentCountingTimer:" + sec);
		if(paymentStatus != PAYMENT_PROCESSING){
			WLog.d("do payment status - PAYMENT_PROCESSING");
			paymentStatus = PAYMENT_PROCESSING;
		}
		if(currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(paymentListener != null){
						WLog.d("call paymentListener onPaymentCountDown:" + sec);
						paymentListener.onPaymentCountDown(sec);
					}
				}
			});
		}
	}
	
	/**
	 * Once the countdown ends the status is PROCESSING_END, where canStopPayment turns false.
	 */
	private void onPaymentCountingTimerEnd(){
		WLog.d("do onPaymentCountingTimerEnd");
		if(paymentStatus != PAYMENT_PROCESSING_END){
			WLog.d("do payment status - PAYMENT_PROCESSING_END");
			paymentStatus = PAYMENT_PROCESSING_END;
		}
		if(currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(paymentListener != null){
						WLog.d("call paymentListener onPaymentCountDownEnd");
						paymentListener.onPaymentCountDownEnd();
					}
				}
			});
		}
	}
	
	/**
	 * Sets isConnectedPos, which only startPaymentAsyncSpecial clears again; the listener call is
	 * skipped when the listener or currentActivity is null.
	 */
	private void onPaymentPOSConnected(){
		WLog.d("do onPaymentPOSConnected");
		WLog.d("do payment status - PAYMENT_POS_CONNECTED");
		paymentStatus = PAYMENT_POS_CONNECTED;
		isConnectedPos = true;
		if(paymentListener != null && currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					WLog.d("call paymentListener onPaymentPOSConnected");
					paymentListener.onPaymentPOSConnected();
				}
			});
		}
	}
	
	private void onPaymentFinished(){
		WLog.d("do onPaymentFinished");
		WLog.d("do payment status - PAYMENT_FINISHED");
		paymentStatus = PAYMENT_FINISHED;
		if(paymentListener != null && currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					WLog.d("call paymentListener onPaymentComplete");
					paymentListener.onPaymentComplete();
				}
			});
		}
	}
	
	/**
	 * Stores the result for the getters even with no listener, then starts a 500 ms CountDownTimer
	 * on the UI thread, which has the Looper the timer needs. onPaymentCompleted thus arrives
	 * about half a second after COMPLETED is set.
	 */
	private void onPaymentResultCollected(final String resultCode, final String amount, final String currency){
		this.result = resultCode;
		this.resultAmount = amount;
		this.resultCurrency = currency;
		
		WLog.d("do payment status - PAYMENT_COMPLETED");
		paymentStatus = PAYMENT_COMPLETED;
		if(paymentListener != null && currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					new CountDownTimer(500,500){

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							WLog.d("call paymentListener onPaymentCompleted--resultCode:"+resultCode+" amount:"+amount+" currency:"+currency);
						    paymentListener.onPaymentCompleted(resultCode, amount, currency);
						}
					}.start();
					
				}
			});
		}
	}
	
	private void onPaymentCheckOCR(){
		WLog.d("call paymentListener onPaymentCheckOCR");
		WLog.d("do payment status - PAYMENT_OCR");
		paymentStatus = PAYMENT_OCR;
		if(paymentListener != null && currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					WLog.d("call paymentListener onPaymentCheckOCR:");
					paymentListener.onPaymentCheckOCR();
				}
			});
		}
	}
	
	/**
	 * Shared by the timeout path (result -1) and the counter reset end (the core's result).
	 */
	private void onPaymentEnd(final int result){
		WLog.d("call onPaymentEnd");
		WLog.d("do payment status - PAYMENT_END");
		paymentStatus = PAYMENT_END;
		if(paymentListener != null && currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					WLog.d("call paymentListener onPaymentEnd:");
					paymentListener.onPaymentEnd(result);
				}
			});
		}
	}
	
	/**
	 * endPayment is called only when canStopPayment holds; either way the status becomes CANCELED
	 * and onPaymentCancel runs directly on the caller's thread, also after endPayment throws.
	 */
	private void onPaymentCancel(){
		WLog.d("call paymentListener onPaymentCancel");
		if(canStopPayment()){
			try {
				WLog.d("start endPayment");
				walletControl.getCoreWalletObject().endPayment();
				WLog.d("end endPayment");
			}catch(Exception e){
				WLog.d("Error endPayment");
				WLog.e("endPayment-->Exception:"+e.toString());

			}	
		}
		WLog.d("do payment status - PAYMENT_CANCELED");
		paymentStatus = PAYMENT_CANCELED;
		if(paymentListener != null){
			paymentListener.onPaymentCancel();
		}
	}
	
	public void setOnPaymentListener(OnPaymentListener paymentListener){
		this.paymentListener = paymentListener;
	}
	
	/**
	 * Excludes nine of the eleven stages, so only PROCESSING and CANCELED give true; after
	 * notifyPaymentTimer sets PROCESSING a stop calls endPayment, but after notifyPaymentProgress
	 * sets POS_CONNECTED it does not.
	 */
	public boolean canStopPayment(){
		return paymentStatus!=PAYMENT_BEFORE_START
			   &&paymentStatus!=PAYMENT_STARTED
			   &&paymentStatus!=PAYMENT_POS_CONNECTED
			   &&paymentStatus!=PAYMENT_FINISHED
			   &&paymentStatus!=PAYMENT_COMPLETED
			   &&paymentStatus!=PAYMENT_OCR
			   &&paymentStatus!=PAYMENT_END
			   &&paymentStatus!=PAYMENT_PROCESSING_END
			   &&paymentStatus!=PAYMENT_ERROR;
	}
	
	public boolean isConnectedPOS(){
		return isConnectedPos;
	}
	
	/**
	 * True only for POS_CONNECTED, FINISHED or COMPLETED.
	 */
	public boolean isPaymentComplete(){
		return (paymentStatus==PAYMENT_POS_CONNECTED
				||paymentStatus==PAYMENT_FINISHED
				||paymentStatus==PAYMENT_COMPLETED)
			   &&paymentStatus!=PAYMENT_OCR
			   &&paymentStatus!=PAYMENT_END
			   &&paymentStatus!=PAYMENT_PROCESSING_END;
	}
	
	public boolean isPaymentCheckingOCR(){
		return paymentStatus==PAYMENT_OCR;
	}
	
	public boolean isPaymentNotStart(){
		return paymentStatus==PAYMENT_BEFORE_START;
	}
	
	public boolean isPaymentEnd(){
		return paymentStatus==PAYMENT_END;
	}
	
	public boolean isPaymentCancel(){
		return paymentStatus==PAYMENT_CANCELED;
	}
	
	public void setPaymentCardAid(String cardAID){
		this.cardAID = cardAID;
	}
	
	public String getLastPaymentResultCode(){
		return result;
	}
	
	public String getLastPaymentResultAmount(){
		return resultAmount;
	}
	
	public String getLastPaymentResultCurrency(){
		return resultCurrency;
	}
	
	/**
	 * Wraps onStartPayment: onPreExecute sends onPaymentPerStart on the thread calling
	 * executeOnExecutor, doInBackground runs the blocking start on its new thread and encodes
	 * success as 1 or 0, and onPostExecute decodes it on the UI thread.
	 */
	private class MakePaymentAction extends AsyncTask<String, Void, Integer> {

        public MakePaymentAction() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            WLog.d("call MakePaymentAction onPaymentPerStart");
            if(paymentListener != null){
            	paymentListener.onPaymentPerStart();
            }
            WLog.d("start Syvovex MakePaymentAction");
        }

        @Override
        protected Integer doInBackground(String... params) {
        	boolean _isSuccessful = onStartPayment();
        	return _isSuccessful?1:0;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
        	boolean _result = false;
        	if(resultCode == 1){
        		_result = true;
        	}
        	onStartPaymentFinish(_result);
        }
    }

	@Override
	public void notifyPaymentTimer(String countTime) {
		// Parses the core's count as a decimal long, so "25" gives 25; non-numeric text throws
		// NumberFormatException out of this callback.
		long _sec = Long.parseLong(countTime);
		onPaymentCountingTimer(_sec);
	}

	@Override
	public void notifyPaymentTimeEnd() {
		WLog.d("call SyvovexPaymentNotificationListener notifyPaymentTimeEnd");
		onPaymentCountingTimerEnd();
	}

	/**
	 * Syvovex progress is treated as the POS having connected, and isConnectedPos is set.
	 */
	@Override
	public void notifyPaymentProgress() {
		WLog.d("call SyvovexPaymentNotificationListener notifyPaymentProgress");
		onPaymentPOSConnected();
	}

	/**
	 * Syvovex wait maps to PAYMENT_FINISHED and onPaymentComplete.
	 */
	@Override
	public void notifyPaymentWait() {
		WLog.d("call SyvovexPaymentNotificationListener notifyPaymentWait");
		onPaymentFinished();
	}

	@Override
	public void notifyPaymentEnd(PaymentResult paymentResult) {
		WLog.d("call SyvovexPaymentNotificationListener notifyPaymentEnd");
		String _result = paymentResult.getPymResult();
		String _amount = paymentResult.getTxnAmt();
		String _currency = paymentResult.getTxnCurrency();
		onPaymentResultCollected(_result, _amount, _currency);
	}

	@Override
	public void notifyPaymentCounterResetStart() {
		WLog.d("call SyvovexPaymentNotificationListener notifyPaymentCounterResetStart");
		onPaymentCheckOCR();
	}

	@Override
	public void notifyPaymentCounterResetEnd(int result) {
		WLog.d("call SyvovexPaymentNotificationListener notifyPaymentCounterResetEnd :"+result);
		onPaymentEnd(result);
	}
}
