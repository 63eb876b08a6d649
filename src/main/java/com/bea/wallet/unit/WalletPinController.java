/*
 * Callers stage PIN strings through the setters, register listeners, and then start an operation.
 * Each operation pairs a private worker that asks the core wallet object for a numeric code with a
 * private response method that turns that code into a listener callback. The blocking and
 * AsyncTask forms share these pairs, so a code is read the same way on either path. The status
 * check is the only step that writes isInitRequired, and enableDisablePin reads it back, so the
 * status check should run first when the wallet may need its PIN initialised. Staged PIN strings
 * stay in place until clearAllPinValue or another setter replaces them.
 */
package com.bea.wallet.unit;

import android.os.AsyncTask;

import com.bea.ipay.BaseActivity;
import com.bea.wallet.pin.OnPinApplyListener;
import com.bea.wallet.pin.OnPinChangeListener;
import com.bea.wallet.pin.OnPinStatusCheckListener;
import com.bea.wallet.pin.OnPinVerifyListener;

/**
 * Runs the wallet PIN operations (status check, verify, apply, change, enable or disable) against
 * the core wallet object and reports each numeric result to the matching listener. Every public
 * operation is a no-op unless walletControl is set and its Syvovex service is enabled. Each
 * operation has a blocking form, which calls the listener on the caller's thread, and an AsyncTask
 * form, which calls it on the main thread.
 */
public class WalletPinController
{
    /**
     * Stored by the constructor but not read by any method here.
     */
    private BaseActivity currentActivity = null;
    private WalletController walletControl = null;
    private OnPinStatusCheckListener pinStatusListener = null;
    private OnPinVerifyListener pinVerifyListener = null;
    private OnPinApplyListener pinApplyListener = null;
    private OnPinChangeListener pinChangeListener = null;
    /**
     * Becomes true only after a status check reports 40963 while a status listener is set. It is
     * read through isEnableConfirmPin and reset by clearAllPinValue.
     */
    private boolean isInitRequired = false;
    /**
     * When true, a status check reports the PIN status even if the PIN is switched off, instead of
     * calling onPinDisable.
     */
    private boolean isSkipCheckEnablePin = false;
    /**
     * These are staged inputs read by the next operation. Async tasks copy the references when
     * they are created, so setting a new PIN afterwards does not change a task that has already
     * started.
     */
    private String pinString = null;
    private String oldPinString = null;
    private String confirmPinString = null;
    /**
     * There is one handle per async operation, so starting the same operation again cancels the
     * earlier task. A cancelled AsyncTask skips onPostExecute, so the earlier task never reaches
     * its listener.
     */
    private RunVerifyAndApplyPin asyncVerifyPin = null;
    private RunVerifyAndApplyPin asyncApplyPin = null;
    private RunChangePin asyncChangePin = null;
    private RunCheckPinStatus asyncCheckPinStatus = null;
    private RunEnableDisablePin asyncEnableDisablePin = null;

    public WalletPinController(BaseActivity activity, WalletController walletControl)
    {
        this.currentActivity = activity;
        this.walletControl = walletControl;
    }
    
    /**
     * Cancels any status check still running before starting a new one, so only the latest result
     * reaches onPinAvailable, onPinError or onPinDisable.
     */
    public void checkPinStatusAsync()
    {
    	WLog.d("do checkPinStatusAsync");
    	if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
            if (this.asyncCheckPinStatus != null) {
            	this.asyncCheckPinStatus.cancel(true);
            	this.asyncCheckPinStatus = null;
            }
            WLog.d("do RunCheckPinStatus");
            this.asyncCheckPinStatus = new RunCheckPinStatus();
            this.asyncCheckPinStatus.execute(new String[0]);
        }
    }
    
    /**
     * Blocks the caller while the core wallet is queried, then makes the status callback on the
     * caller's thread.
     */
    public void checkPinStatus()
    {
    	WLog.d("do checkPinStatus");
    	if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
    		WLog.d("start getPinStatus");
            int _status = getPinStatus();
            WLog.d("end getPinStatus:" + _status);
            
            responsePinStatusResult(_status);
        }
    }

    /**
     * Always passes true for the init flag, so the core wallet receives the confirm PIN together
     * with the new PIN. With isVerify false, the result goes to the apply listener.
     */
    public void applyNewPinAsync()
    {
    	WLog.d("do applyNewPinAsync");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
            if (this.asyncApplyPin != null) {
            	this.asyncApplyPin.cancel(true);
            	this.asyncApplyPin = null;
            }
            WLog.d("do RunVerifyAndApplyPin");
            this.asyncApplyPin = new RunVerifyAndApplyPin(false, true, pinString, confirmPinString);
            this.asyncApplyPin.execute(new String[0]);
        }
    }

    /**
     * Makes the same core wallet call as applyNewPinAsync but on the caller's thread;
     * handleApplyPinAction decides whether it succeeded.
     */
    public void applyNewPin()
    {
    	WLog.d("do applyNewPin");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
        	WLog.d("start checkingPin");
            int _result = checkingPin(true, pinString, confirmPinString);
            WLog.d("end checkingPin:" + _result);
            responseCheckingPin(false, _result);
        }
    }

    /**
     * Passes false for the init flag and true for isVerify, so the confirm PIN is not required and
     * the result is judged against the verify success code.
     */
    public void verifyPinAsync()
    {
    	WLog.d("do verifyPinAsync");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
            if (this.asyncVerifyPin != null) {
            	this.asyncVerifyPin.cancel(true);
            	this.asyncVerifyPin = null;
            }
            WLog.d("do RunVerifyAndApplyPin");
            this.asyncVerifyPin = new RunVerifyAndApplyPin(true, false, pinString, confirmPinString);
            this.asyncVerifyPin.execute(new String[0]);
        }
    }

    /**
     * Blocking twin of verifyPinAsync: the verify listener is called on the caller's thread before
     * this method returns.
     */
    public void verifyPin()
    {
    	WLog.d("do verifyPin");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
        	WLog.d("start checkingPin");
            int _result = checkingPin(false, pinString, confirmPinString);
            WLog.d("end checkingPin:" + _result);
            responseCheckingPin(true, _result);
        }
    }

    @Deprecated
    public void changePinAsync()
    {
    	WLog.d("do changePinAsync");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
            if (this.asyncChangePin != null) {
            	this.asyncChangePin.cancel(true);
            	this.asyncChangePin = null;
            }
            WLog.d("do RunChangePin");
            this.asyncChangePin = new RunChangePin(oldPinString, pinString, confirmPinString);
            this.asyncChangePin.execute(new String[0]);
        }
    }

    /**
     * Expects setOldPin to have been called with a non-null value. When the old and new PIN
     * strings match, the core wallet is not called and the change listener gets 49161 with success
     * false.
     */
    public void changePin()
    {
    	WLog.d("do changePin");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
        	WLog.d("start checkingPinForChange");
        	// 49161: new PIN is the same as the old one
        	if (oldPinString.equals(pinString)) {
        		WLog.d("old and new are same:49161");
        		responseCheckingPinForChange(49161);
        	} else {
        		int _result = checkingPinForChange(oldPinString, pinString, confirmPinString);
        		WLog.d("end checkingPinForChange:" + _result);
            	responseCheckingPinForChange(_result);
        	}
        }
    }
    
    /**
     * Cancels a running change task, then calls onPinChangeCancel whenever a change listener is
     * set, even if no task was running.
     */
    @Deprecated
    public void cancelChangePin()
    {
    	WLog.d("do cancelChangePin");
        if (this.asyncChangePin != null) {
        	this.asyncChangePin.cancel(true);
        	this.asyncChangePin = null;
        }

        if (this.pinChangeListener != null) {
        	WLog.d("call onPinChangeCancel");
        	this.pinChangeListener.onPinChangeCancel();
        }
    }
    
    /**
     * Takes the confirm-PIN requirement from the last status check. The result goes to the verify
     * listener, so only code 49156 counts as success.
     */
    public void enableDisablePin(boolean isEnable)
    {
    	WLog.d("do enableDisablePin");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
        	WLog.d("start disableEnablePin");
            int _result = disableEnablePin(isEnable, isEnableConfirmPin(), pinString, confirmPinString);
            WLog.d("end disableEnablePin:" + _result);
            responseCheckingPin(true, _result);
        }
    }
    
    /**
     * Captures isEnableConfirmPin and the staged PINs now, so a later status check or setter does
     * not affect this task.
     */
    public void enableDisablePinAsync(boolean isEnable)
    {
    	WLog.d("do enableDisablePinAsync");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
            if (this.asyncEnableDisablePin != null) {
            	this.asyncEnableDisablePin.cancel(true);
            	this.asyncEnableDisablePin = null;
            }
            WLog.d("do RunEnableDisablePin");
            this.asyncEnableDisablePin = new RunEnableDisablePin(isEnable, isEnableConfirmPin(), pinString, confirmPinString);
            this.asyncEnableDisablePin.execute(new String[0]);
        }
    }

    /**
     * Cancels all five task slots. Through cancelChangePin it also calls onPinChangeCancel on the
     * change listener if one is set.
     */
    public void cancelAllAsyncTask()
    {
    	WLog.d("do cancelAllAsyncTask");
        if (this.asyncVerifyPin != null) {
        	this.asyncVerifyPin.cancel(true);
        	this.asyncVerifyPin = null;
        }

        if (this.asyncApplyPin != null) {
        	this.asyncApplyPin.cancel(true);
        	this.asyncApplyPin = null;
        }

        cancelChangePin();

        if (this.asyncCheckPinStatus != null) {
        	this.asyncCheckPinStatus.cancel(true);
        	this.asyncCheckPinStatus = null;
        }
        
        if (this.asyncEnableDisablePin != null) {
        	this.asyncEnableDisablePin.cancel(true);
        	this.asyncEnableDisablePin = null;
        }
    }

    /**
     * Only forwards the flag to walletControl. No core wallet code comes back and no listener is
     * called.
     */
    public void setPinEnable(boolean isEnablePin)
    {
    	WLog.d("do setPinEnable");
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
            WLog.d("start setIsEnablePin:" + isEnablePin);
            this.walletControl.setIsEnablePin(isEnablePin);
            WLog.d("end setIsEnablePin:" + isEnablePin);
        }
    }

    /**
     * Returns false when walletControl is null or the service is off, and responsePinStatusResult
     * treats that as a disabled PIN.
     */
    public boolean isPinEnabled()
    {
    	WLog.d("do isPinEnabled");
        boolean _isEnabled = false;
        
        if (this.walletControl != null && this.walletControl.isEnableSyvovexService()) {
        	WLog.d("do isEnablePin");
            _isEnabled = this.walletControl.isEnablePin();
        }
        return _isEnabled;
    }

    /**
     * A null old PIN counts as empty.
     */
    public boolean isOldPinEmpty()
    {
    	WLog.d("do isOldPinEmpty");
        return this.oldPinString != null ? this.oldPinString.equals("") : true;
    }

    /**
     * True if either value is null or an empty string.
     */
    public boolean isPinOrConfirmPinEmpty()
    {
    	WLog.d("do isPinOrConfirmPinEmpty");
        return (this.pinString == null) || (this.confirmPinString == null) || (this.pinString.equals("")) || (this.confirmPinString.equals(""));
    }

    public boolean isPinEmpty()
    {
    	WLog.d("do isPinEmpty");
        return this.pinString != null ? this.pinString.equals("") : true;
    }

    public boolean isConfirmPinEmpty()
    {
    	WLog.d("do isPinEmpty");
        return this.confirmPinString != null ? this.confirmPinString.equals("") : true;
    }

    /**
     * Returns false when either value is null, so a missing confirm PIN is not reported as a
     * mismatch; the empty checks cover that case.
     */
    public boolean isDifferenceWithPinAndConfirmPin()
    {
    	WLog.d("do isDifferenceWithPinAndConfirmPin");
        return (this.pinString != null) && (this.confirmPinString != null) && (!this.pinString.equals(this.confirmPinString));
    }

    /**
     * Also resets isInitRequired, so enableDisablePin sends false for the confirm flag until the
     * next status check sets it again. Listeners and the skip flag are kept.
     */
    public void clearAllPinValue()
    {
    	WLog.d("do clearAllPinValue");
        this.isInitRequired = false;
        this.pinString = null;
        this.oldPinString = null;
        this.confirmPinString = null;
    }

    public void setOnPinStatusCheckListener(OnPinStatusCheckListener l) {
        this.pinStatusListener = l;
    }
    
    public void setOnPinVerifyListener(OnPinVerifyListener l) {
        this.pinVerifyListener = l;
    }
    
    public void setOnPinApplyListener(OnPinApplyListener l) {
        this.pinApplyListener = l;
    }
    
    public void setOnPinChangeListener(OnPinChangeListener l) {
        this.pinChangeListener = l;
    }
    
    public void setPin(String pin) {
    	this.pinString = pin;
    }
    
    public void setOldPin(String oldPin) {
    	this.oldPinString = oldPin;
    }
    
    public void setConfirmPin(String confirmPin) {
    	this.confirmPinString = confirmPin;
    }
    
    public boolean isEnableConfirmPin() {
    	return this.isInitRequired;
    }
    
    public boolean isSkipCheckPinEnable() {
    	return this.isSkipCheckEnablePin;
    }
    
    public void setIsSkipCheckPinEnable(boolean isCheck) {
    	this.isSkipCheckEnablePin = isCheck;
    }
    
    /**
     * Any code other than 49168 is a failure. The listener also gets the raw code so it can tell
     * failures apart, and nothing is reported when no apply listener is set.
     */
    private void handleApplyPinAction(int result)
    {
    	WLog.d("do handleApplyPinAction:" + result);
        boolean _successful = false;
        // 49168: PIN applied successfully
        if (result == 49168)
        {
            _successful = true;
        }

        if (this.pinApplyListener != null) {
        	WLog.d("call onPinApplyed:" + _successful + " result:" + result);
        	this.pinApplyListener.onPinApplyed(_successful, result);
        }
    }

    /**
     * Also handles enable and disable results, because enableDisablePin and RunEnableDisablePin
     * route through the verify path.
     */
    private void handleVerifyPinAction(int result)
    {
    	WLog.d("do handleVerifyPinAction:" + result);
        boolean _successful = false;
        // 49156: PIN verified successfully
        if (result == 49156)
            _successful = true;
        
        if (this.pinVerifyListener != null) {
        	WLog.d("call onPinVerify:" + _successful + " result:" + result);
        	this.pinVerifyListener.onPinVerify(_successful, result);
        }
    }

    /**
     * Called on a worker thread by RunCheckPinStatus or on the caller's thread by checkPinStatus.
     * It requires getCoreWalletObject to return an object.
     */
    private int getPinStatus()
    {
    	WLog.d("do getPinStatus");
    	WLog.d("start Syvovex getWalletPinStatus");
        int _status = this.walletControl.getCoreWalletObject().getWalletPinStatus();
        WLog.d("end Syvovex getWalletPinStatus:" + _status);
        return _status;
    }

    /**
     * In the async path this runs on the main thread, so isPinEnabled and the blocked check below
     * are made there too. For example, with the PIN enabled, result 40963 and the PIN not blocked,
     * isInitRequired becomes true and onPinAvailable(40963) is called. If the PIN were blocked,
     * 40964 would replace the result and onPinError(40964) would be called.
     */
    private void responsePinStatusResult(int result)
    {
    	WLog.d("do responsePinStatusResult:" + result);
        if ((!isPinEnabled()) && (!this.isSkipCheckEnablePin)) {
        	if (this.pinStatusListener != null) {
        		WLog.d("call onPinDisable");
        		this.pinStatusListener.onPinDisable();
        	}
        } else {
            int _status = result;
            // The blocked flag overrides whatever status the query returned.
            if (this.walletControl.getCoreWalletObject() != null) {
                boolean _isBlocked = this.walletControl.getCoreWalletObject().isWalletPinStatusBlocked();
                // a blocked PIN is reported as 40964
                if (_isBlocked) {
                	_status = 40964;
                }
            }
            
            // 40964, 40965 and 49155 are error statuses
            if ((_status == 40964) || (_status == 40965) || (_status == 49155))
            {
            	if (this.pinStatusListener != null) {
            		WLog.d("call onPinError:" + _status);
            		this.pinStatusListener.onPinError(_status);
            	}
            } else {
            	// isInitRequired is updated only when a listener is set; without one it keeps its
            	// earlier value.
            	if (this.pinStatusListener != null) {
            		// 40963: PIN must be initialised, so a confirm PIN is needed
            		if (_status == 40963) {
            			this.isInitRequired = true;
            		} else {
            			this.isInitRequired = false;
            		}
            		WLog.d("call onPinAvailable:" + _status);
            		this.pinStatusListener.onPinAvailable(_status);
            	}
            }
        }
    }

    /**
     * The first argument tells the core wallet whether confirmPin must be checked along with pin.
     * Its code is returned unchanged.
     */
    private int checkingPin(boolean isInitRequired, String pin, String confirmPin)
    {
    	WLog.d("do checkingPin");
    	WLog.d("start Syvovex verifyWalletPin");
        int _result = this.walletControl.getCoreWalletObject().verifyWalletPin(isInitRequired, pin, confirmPin);
        WLog.d("end Syvovex verifyWalletPin:" + _result);
        return _result;
    }

    /**
     * Routes a code to the verify or apply handler. The caller picks the flag; the code itself
     * does not.
     */
    private void responseCheckingPin(boolean isVerify, int result)
    {
    	WLog.d("do responseCheckingPin:" + isVerify + " result:" + result);
        if (isVerify) {
            handleVerifyPinAction(result);
        }
        else {
            handleApplyPinAction(result);
        }
    }

    /**
     * Returns the core wallet's code for the change; only responseCheckingPinForChange decides
     * whether it succeeded.
     */
    private int checkingPinForChange(String oldPin, String pin, String confirmPin)
    {
        WLog.d("do checkingPinForChange");
        WLog.d("start Syvovex changeWalletPin");
        int _result = this.walletControl.getCoreWalletObject().changeWalletPin(oldPin, pin, confirmPin);
        WLog.d("end Syvovex changeWalletPin:" + _result);
        return _result;
    }

    /**
     * Code 36864 is the only success. Both 49161 from changePin and every core wallet failure code
     * arrive here with success false.
     */
    private void responseCheckingPinForChange(int result)
    {
    	WLog.d("do responseCheckingPinForChange:" + result);
        boolean _isSuccessful = false;

        // 36864: PIN changed successfully
        if (result == 36864) {
            _isSuccessful = true;
        }
        
        if (this.pinChangeListener != null) {
        	WLog.d("call onPinChangeCompleted:" + _isSuccessful + " result:" + result);
        	this.pinChangeListener.onPinChangeCompleted(_isSuccessful, result);
        }
    }
    
    /**
     * The init flag comes from isEnableConfirmPin, so whether the confirm PIN is used depends on
     * the last status check.
     */
    private int disableEnablePin(boolean isEnablePin, boolean isInitRequired, String pin, String confirmPin) {
    	WLog.d("do disableEnablePin");
    	WLog.d("start Syvovex setWalletPinEnable");
        int _result = this.walletControl.getCoreWalletObject().setWalletPinEnable(isEnablePin, isInitRequired, pin, confirmPin);
        WLog.d("end Syvovex setWalletPinEnable:" + _result);
        return _result;
    }

    /**
     * Calls the listener's start method on the main thread before the change runs on a worker
     * thread. It then reports the result through the same handler that changePin uses.
     */
    @Deprecated
    private class RunChangePin
            extends AsyncTask<String, Void, Integer>
    {
        private String oldPin;
        private String pin;
        private String confirmPin;

        /**
         * The empty-string defaults are overwritten at once, so the fields hold the arguments,
         * null included.
         */
        public RunChangePin(String oldPin, String pin, String confirmPin)
        {
            this.oldPin = "";
            this.pin = "";
            this.confirmPin = "";
            this.oldPin = oldPin;
            this.pin = pin;
            this.confirmPin = confirmPin;
        }

        protected void onPreExecute()
        {
            if (pinChangeListener != null) {
            	pinChangeListener.onPinChangeStart();
            }

            super.onPreExecute();
        }

        /**
         * Runs off the main thread, and the core wallet call happens here.
         */
        protected Integer doInBackground(String... params)
        {
        	int _result = WalletPinController.this.checkingPinForChange(this.oldPin, this.pin, this.confirmPin);
        	return _result;
        }

        protected void onPostExecute(Integer result)
        {
        	WalletPinController.this.responseCheckingPinForChange(result.intValue());
        }
    }

    /**
     * Takes no inputs. The status query runs on a worker thread and its result is read on the main
     * thread.
     */
    private class RunCheckPinStatus extends AsyncTask<String, Void, Integer>
    {
        
        protected Integer doInBackground(String... params)
        {
        	int _status =  WalletPinController.this.getPinStatus();
        	return _status;
        }

        protected void onPostExecute(Integer result)
        {
        	WalletPinController.this.responsePinStatusResult(result.intValue());
        }
    }
    
    /**
     * The field defaults mean enable with no confirm PIN, but the constructor always replaces
     * them.
     */
    private class RunEnableDisablePin extends AsyncTask<String, Void, Integer> {
		private boolean isEnable = true;
		private boolean isInitRequired = false;
		private String pin = "";
		private String confirmPin = "";

		public RunEnableDisablePin(boolean isEnable, boolean isInitRequired, String pin, String confirmPin) {
			this.isEnable = isEnable;
			this.isInitRequired = isInitRequired;
			this.pin = pin;
			this.confirmPin = confirmPin;
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			int _result = WalletPinController.this.disableEnablePin(this.isEnable, this.isInitRequired, this.pin, this.confirmPin);
			return _result;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// Enable and disable results share the verify handler, so success means code 49156.
			WalletPinController.this.responseCheckingPin(true, result.intValue());
		}
    }

    /**
     * Serves both verify and apply. isVerify only chooses which listener hears the result, while
     * isInitRequired is passed on to the core wallet.
     */
    private class RunVerifyAndApplyPin
            extends AsyncTask<String, Void, Integer>
    {
        private boolean isVerify;
        private boolean isInitRequired;
        private String pin;
        private String confirmPin;

        public RunVerifyAndApplyPin(boolean isVerify, boolean isInitRequired, String pin, String confirmPin) {
            this.isVerify = true;
            this.isInitRequired = false;
            this.pin = "";
            this.confirmPin = "";

            this.isVerify = isVerify;
            this.isInitRequired = isInitRequired;
            this.pin = pin;
            this.confirmPin = confirmPin;
        }

        protected Integer doInBackground(String... params)
        {
        	int _result = WalletPinController.this.checkingPin(this.isInitRequired, this.pin, this.confirmPin);
        	return _result;
        }

        protected void onPostExecute(Integer result)
        {
        	// Unboxes the code returned by doInBackground. This runs only if the task was not
        	// cancelled.
        	WalletPinController.this.responseCheckingPin(this.isVerify, result.intValue());
        }
    }

}
