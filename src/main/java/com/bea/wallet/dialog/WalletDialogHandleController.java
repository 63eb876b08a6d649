/*
 * Builds and shows Android alert dialogs for the wallet screens' confirmations and error states,
 * and tags each dialog and button with integer codes so that one registered listener can react to
 * them. Each display or handleError method reads its strings from the stored activity's resources.
 * It attaches DialogButtonClickListener instances preset with a dialog type and a button type,
 * makes the dialog non-cancelable, and shows it. It then passes the shown dialog and its type to
 * the listener's dialogActionHandleBeforeDisplay. When a preset button is tapped, the inner
 * listener dismisses the dialog and reports both codes through dialogActionHandleReturn, while
 * buttons wired to caller-supplied OnClickListeners skip that path. The activity from the
 * constructor, the optional listener and the settings flag are the state that all these methods
 * share.
 */
package com.bea.wallet.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;

import com.bea.ipay.BaseActivity;
import com.bea.wallet.unit.WLog;
import com.belvelio.app.ipay.R;

/**
 * Holds one activity and one optional listener for its whole life. Each call builds and shows a
 * new dialog, and nothing here tracks or dismisses earlier ones, so two calls in a row stack two
 * dialogs. Dialogs are built with AlertDialog.Builder, so calls belong on the activity's UI
 * thread.
 */
public class WalletDialogHandleController {

    /**
     * Dialog type codes that the inner click listener reports as the first argument of
     * dialogActionHandleReturn and that are passed to dialogActionHandleBeforeDisplay.
     * DIALOG_TYPE_NONE (-1) is only the inner listener's default before setDialogType runs.
     * Several methods share a code, so a type alone does not always identify which method raised
     * the dialog.
     */
    public static final int DIALOG_TYPE_NONE = -1;
    public static final int DIALOG_TYPE_NETWORK_NOT_CONNECTED = 1;
    public static final int DIALOG_TYPE_NFC_NOT_ENABLED = 2;
    public static final int DIALOG_TYPE_SE_SEID_INVALID = 3;
    public static final int DIALOG_TYPE_SE_CONNECT_FALSE = 4;
    public static final int DIALOG_TYPE_OTI_NOT_PUGGED = 5;
    public static final int DIALOG_TYPE_DOWNLOAD_CARD_NO_CARD_FIND = 6;
    public static final int DIALOG_TYPE_DOWNLOAD_CARD_DOWNLOAD_READY = 7;
    public static final int DIALOG_TYPE_SET_CARD_DEFAULT = 8;
    public static final int DIALOG_TYPE_DOWNLOAD_CARD_ACTIVITY_CODE_MIN = 9;
    public static final int DIALOG_TYPE_SETTING_SYN_CARD = 10;
    public static final int DIALOG_TYPE_IDLETIMEOUT = 11;
    public static final int DIALOG_TYPE_NORMAL_MSG = 12;
    public static final int DIALOG_TYPE_REGID_INVALID = 13;
    public static final int DIALOG_TYPE_PIN_BLOCKED = 14;
    public static final int DIALOG_TYPE_OTI_VOLUME_ACCEPT = 15;
    public static final int DIALOG_TYPE_PAYMENT_CARD_LOCKED = 16;
    public static final int DIALOG_TYPE_BATTERY_STATE_LOW = 17;
    public static final int DIALOG_TYPE_GCM_REG_FALSE = 18;
    /**
     * This code (19) is the one handleErrorNormalMessage reports, not DIALOG_TYPE_NORMAL_MSG (12),
     * so a listener handling that dialog must match 19.
     */
    public static final int DIALOG_TYPE_NORMAN_MSG = 19;
    public static final int DIALOG_TYPE_NETWORK_NOT_CONNECTED_NORMAL = 20;
    public static final int DIALOG_TYPE_EXIT_APP_NOTIFICATION = 21;
    
    /**
     * Button codes reported as the second argument of dialogActionHandleReturn. Because the button
     * is taken from these codes and not from the platform's `which` value, the same dialog type
     * with a different preset code lets the listener tell buttons apart. For example, NFC type 2
     * arrives with TRYAGAIN (2), SETTING (1) or CONFIRM (7).
     */
    public static final int BUTTON_DIALOG_NONE = 0;
    public static final int BUTTON_DIALOG_SETTING = 1;
    public static final int BUTTON_DIALOG_TRYAGAIN = 2;
    public static final int BUTTON_DIALOG_OK = 3;
    public static final int BUTTON_DIALOG_YES = 4;
    public static final int BUTTON_DIALOG_NO = 5;
    public static final int BUTTON_DIALOG_CANCEL = 6;
    public static final int BUTTON_DIALOG_CONFIRM = 7;
    
    /**
     * When false (the default), the network and NFC error dialogs blank their "setting" label so
     * the neutral button is never added. Set it through setEnablePassSettingFeature before calling
     * those methods, because the flag is read when the dialog is built.
     */
    private boolean isEnablePassSettingFeature = false;
    
    /**
     * Activity used for resources and as the dialog context. The handleError methods return
     * silently if it is null, but the displayConfirm/displayAlert methods call getResources on it
     * without a check.
     */
    private Activity currentActivity = null;
    
    /**
     * Optional receiver of both the after-show hook and the button results. Each use checks for
     * null, so with no listener the dialogs still show and dismiss but nothing is reported.
     */
    private WalletDialogHandleListener walletDialogHandleListener = null;
    
    /**
     * Stores the activity reference as given; the controller keeps it for as long as the
     * controller lives.
     */
    public WalletDialogHandleController(Activity curActivity) {
        currentActivity = curActivity;
    }
    
    /**
     * Only affects dialogs built after the call, since an open dialog already has its buttons.
     */
    public void setEnablePassSettingFeature(boolean isEnable) {
        isEnablePassSettingFeature = isEnable;
    }
    
    public boolean isEnablePassSettingFeature() {
        return isEnablePassSettingFeature;
    }
    
    /**
     * Replaces any earlier listener. Dialogs that are already open also report to the new one,
     * because the inner click listener reads this field at click time.
     */
    public void setWalletDialogHandleListener(WalletDialogHandleListener walletDialogHandleListener) {
        this.walletDialogHandleListener = walletDialogHandleListener;
    }
    
    public WalletDialogHandleListener getWalletDialogHandleListener() {
        return walletDialogHandleListener;
    }
    
    /**
     * Returns a configured but unshown progress dialog, and the caller must show and dismiss it.
     * Unlike the alert dialogs here, cancelability follows the argument, and the activity passed
     * in is used rather than the stored one.
     */
    public ProgressDialog getDefaultProgressDialog(Activity activity, String title, String message, boolean isCancelable) {
        WLog.e("WalletDialogHandleController - getDefaultProgressDialog:"+activity);
        
        // Null title or message becomes "", so setTitle and setMessage always receive a non-null
        // string.
        String safeTitle = (title == null) ? "" : title;
        String safeMessage = (message == null) ? "" : message;
        
        ProgressDialog _dialog = new ProgressDialog(activity);
        _dialog.setTitle(safeTitle);
        _dialog.setMessage(safeMessage);
        // Indeterminate mode shows a spinner with no percentage, because no progress value is ever
        // set.
        _dialog.setIndeterminate(true);
        _dialog.setCancelable(isCancelable);
        
        return _dialog;
    }
    
    /**
     * Returns an unshown, non-cancelable alert built on the given activity. Buttons get the
     * caller's listeners directly, so clicks never reach dialogActionHandleReturn and the
     * after-show hook is not called.
     */
    public AlertDialog getDefaultAlertDialog(Activity activity, String title, String message, String positiveButtonLabel, 
            OnClickListener positivelistener, String negativeButtonLabel, OnClickListener negativelistener) {
        WLog.e("WalletDialogHandleController - getDefaultAlertDialog:"+activity);
        
        AlertDialog.Builder _alertBuild = new AlertDialog.Builder(activity);
        // A null or empty message or label simply omits that part. For example, passing "" as
        // negativeButtonLabel yields a dialog with only a positive button, and negativelistener is
        // then ignored.
        if(message != null && !message.equals("")) {
            _alertBuild.setMessage(message);
        }
        if(positiveButtonLabel != null && !positiveButtonLabel.equals("")) {
            _alertBuild.setPositiveButton(positiveButtonLabel, positivelistener);
        }
        if(negativeButtonLabel != null && !negativeButtonLabel.equals("")) {
            _alertBuild.setNegativeButton(negativeButtonLabel, negativelistener);
        }
        
        // Non-cancelable means the back key and outside taps do not close it, so the user must
        // press a button.
        _alertBuild.setCancelable(false);
        
        // create() builds without displaying, unlike the display methods, which call show() on the
        // builder.
        return _alertBuild.create();
    }
    
    /**
     * Asks the user to confirm making a card the default. Confirm reports
     * (DIALOG_TYPE_SET_CARD_DEFAULT, BUTTON_DIALOG_CONFIRM), i.e. (8, 7), and Cancel reports (8,
     * 6).
     */
    public void displayConfirmSetCardDefaultDialog() {
        WLog.e("WalletDialogHandleController - displayConfirmSetCardDefaultDialog:"+currentActivity);
        
        // Requires a non-null currentActivity, since there is no guard here, unlike the
        // handleError methods.
        Resources _res = currentActivity.getResources();
        
        String _title = _res.getString(R.string.alert_title_cmsg);
        String _message = _res.getString(R.string.alert_message_confirm_set_default_card);
        String _posButLabel = _res.getString(R.string.button_label_confirm);
        String _negButLabel = _res.getString(R.string.button_label_cancel);
        
        // Two separate listener instances are needed, because each carries its own fixed button
        // code and onClick ignores which button the platform says was pressed.
        DialogButtonClickListener _poslistener = new DialogButtonClickListener();
        _poslistener.setDialogType(DIALOG_TYPE_SET_CARD_DEFAULT);
        _poslistener.setDialogButtonType(BUTTON_DIALOG_CONFIRM);
        
        DialogButtonClickListener _negistener = new DialogButtonClickListener();
        _negistener.setDialogType(DIALOG_TYPE_SET_CARD_DEFAULT);
        _negistener.setDialogButtonType(BUTTON_DIALOG_CANCEL);
        
        AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
        if(_title != null && !_title.equals("")) {
            
        }
        if(_message != null && !_message.equals("")) {
            _alertBuild.setMessage(_message);
        }
        if(_posButLabel != null && !_posButLabel.equals("")) {
            _alertBuild.setPositiveButton(_posButLabel, _poslistener);
        }
        if(_negButLabel != null && !_negButLabel.equals("")) {
            _alertBuild.setNegativeButton(_negButLabel, _negistener);
        }
        
        _alertBuild.setCancelable(false);
        
        // show() both creates and displays the dialog, so the hook named BeforeDisplay receives a
        // dialog that is already on screen. The listener can keep that reference, for example to
        // dismiss it later.
        AlertDialog _hold = _alertBuild.show();
        if(walletDialogHandleListener != null) {
            walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_SET_CARD_DEFAULT);
        }
    }
    
    /**
     * Confirmation for syncing cards. Here the accept button reports BUTTON_DIALOG_OK (3) rather
     * than CONFIRM, so the result is (10, 3) for accept and (10, 6) for cancel.
     */
    public void displayConfirmCustomSynCardsDialog() {
        WLog.e("WalletDialogHandleController - displayConfirmCustomSynCardsDialog:"+currentActivity);
        
        Resources _res = currentActivity.getResources();
        
        String _title = _res.getString(R.string.alert_title_syn_cards);
        String _message = _res.getString(R.string.alert_message_confirm_syn_cards);
        String _posButLabel = _res.getString(R.string.button_label_confirm);
        String _negButLabel = _res.getString(R.string.button_label_cancel);
        
        // Both listeners carry DIALOG_TYPE_SETTING_SYN_CARD, so only the button code separates
        // accept from cancel in the callback.
        DialogButtonClickListener _poslistener = new DialogButtonClickListener();
        _poslistener.setDialogType(DIALOG_TYPE_SETTING_SYN_CARD);
        _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
        
        DialogButtonClickListener _negistener = new DialogButtonClickListener();
        _negistener.setDialogType(DIALOG_TYPE_SETTING_SYN_CARD);
        _negistener.setDialogButtonType(BUTTON_DIALOG_CANCEL);
        
        AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
        if(_title != null && !_title.equals("")) {
            
        }
        if(_message != null && !_message.equals("")) {
            _alertBuild.setMessage(_message);
        }
        if(_posButLabel != null && !_posButLabel.equals("")) {
            _alertBuild.setPositiveButton(_posButLabel, _poslistener);
        }
        if(_negButLabel != null && !_negButLabel.equals("")) {
            _alertBuild.setNegativeButton(_negButLabel, _negistener);
        }
        
        _alertBuild.setCancelable(false);
        
        AlertDialog _hold = _alertBuild.show();
        if(walletDialogHandleListener != null) {
            walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_SETTING_SYN_CARD);
        }
    }
    
    /**
     * Confirmation shown before OTI volume use. It reports (15, 7) on Confirm and (15, 6) on
     * Cancel through the shared listener.
     */
    public void displayConfirmChangeVolumeForOTIDialog() {
        WLog.e("WalletDialogHandleController - displayConfirmChangeVolumeForOTIDialog:"+currentActivity);
        
        Resources _res = currentActivity.getResources();
        
        String _title = _res.getString(R.string.alert_title_cmsg);
        String _message = _res.getString(R.string.alert_message_confirm_volume_for_oti);
        String _posButLabel = _res.getString(R.string.button_label_confirm);
        String _negButLabel = _res.getString(R.string.button_label_cancel);
        
        DialogButtonClickListener _poslistener = new DialogButtonClickListener();
        _poslistener.setDialogType(DIALOG_TYPE_OTI_VOLUME_ACCEPT);
        _poslistener.setDialogButtonType(BUTTON_DIALOG_CONFIRM);
        
        DialogButtonClickListener _negistener = new DialogButtonClickListener();
        _negistener.setDialogType(DIALOG_TYPE_OTI_VOLUME_ACCEPT);
        _negistener.setDialogButtonType(BUTTON_DIALOG_CANCEL);
        
        AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
        if(_title != null && !_title.equals("")) {
            
        }
        if(_message != null && !_message.equals("")) {
            _alertBuild.setMessage(_message);
        }
        if(_posButLabel != null && !_posButLabel.equals("")) {
            _alertBuild.setPositiveButton(_posButLabel, _poslistener);
        }
        if(_negButLabel != null && !_negButLabel.equals("")) {
            _alertBuild.setNegativeButton(_negButLabel, _negistener);
        }
        
        _alertBuild.setCancelable(false);
        
        AlertDialog _hold = _alertBuild.show();
        if(walletDialogHandleListener != null) {
            walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_OTI_VOLUME_ACCEPT);
        }
    }
    
    /**
     * Single-button notice that the wallet was idle too long. Pressing it reports
     * (DIALOG_TYPE_IDLETIMEOUT, BUTTON_DIALOG_OK), i.e. (11, 3), and there is no other way to
     * close it because it is non-cancelable.
     */
    public void displayAlertForIdleTimeout() {
        WLog.e("WalletDialogHandleController - displayAlertForIdleTimeout:"+currentActivity);
        
        Resources _res = currentActivity.getResources();
        
        String _title = _res.getString(R.string.alert_title_msg);
        String _message = _res.getString(R.string.alert_message_wallet_idle_timeout);
        String _posButLabel = _res.getString(R.string.button_label_confirm);
        
        // The label reads "confirm" but the reported button code is OK (3), so listeners must
        // match on 3.
        DialogButtonClickListener _poslistener = new DialogButtonClickListener();
        _poslistener.setDialogType(DIALOG_TYPE_IDLETIMEOUT);
        _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
        
        AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
        if(_title != null && !_title.equals("")) {
            
        }
        if(_message != null && !_message.equals("")) {
            _alertBuild.setMessage(_message);
        }
        if(_posButLabel != null && !_posButLabel.equals("")) {
            _alertBuild.setPositiveButton(_posButLabel, _poslistener);
        }
        
        _alertBuild.setCancelable(false);
        
        AlertDialog _hold = _alertBuild.show();
        if(walletDialogHandleListener != null) {
            walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_IDLETIMEOUT);
        }
    }
    
    /**
     * Yes/No prompt before leaving the app. Yes reports (21, 4) and No reports (21, 5), and any
     * exit action is left to the listener's dialogActionHandleReturn.
     */
    public void displayAlertForExitApp() {
        WLog.e("WalletDialogHandleController - displayAlertForExitApp:"+currentActivity);
        
        Resources _res = currentActivity.getResources();
        
        String _title = _res.getString(R.string.alert_title_msg);
        String _message = _res.getString(R.string.alert_message_confirm_exit_app);
        String _posButLabel = _res.getString(R.string.button_label_yes);
        String _negButLabel = _res.getString(R.string.button_label_no);
        
        // The yes/no codes come from these preset values, so relabelling the buttons in resources
        // does not change what the listener receives.
        DialogButtonClickListener _poslistener = new DialogButtonClickListener();
        _poslistener.setDialogType(DIALOG_TYPE_EXIT_APP_NOTIFICATION);
        _poslistener.setDialogButtonType(BUTTON_DIALOG_YES);
        
        DialogButtonClickListener _negistener = new DialogButtonClickListener();
        _negistener.setDialogType(DIALOG_TYPE_EXIT_APP_NOTIFICATION);
        _negistener.setDialogButtonType(BUTTON_DIALOG_NO);
        
        AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
        if(_title != null && !_title.equals("")) {
            
        }
        if(_message != null && !_message.equals("")) {
            _alertBuild.setMessage(_message);
        }
        if(_posButLabel != null && !_posButLabel.equals("")) {
            _alertBuild.setPositiveButton(_posButLabel, _poslistener);
        }
        if(_negButLabel != null && !_negButLabel.equals("")) {
            _alertBuild.setNegativeButton(_negButLabel, _negistener);
        }
        
        _alertBuild.setCancelable(false);
        
        AlertDialog _hold = _alertBuild.show();
        if(walletDialogHandleListener != null) {
            walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_EXIT_APP_NOTIFICATION);
        }
    }
    
    
    /**
     * Shows a caller-supplied message with one button whose label is "try again" when isTryAgain
     * is true and "confirm" otherwise. The button calls posButtonListener directly, so
     * dialogActionHandleReturn is not invoked for this dialog. Does nothing when currentActivity
     * is null.
     */
    public void handleErrorNormalMessage(String message, boolean isTryAgain, OnClickListener posButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorNormalMessage:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = message;
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            // For example, isTryAgain=true replaces the confirm label with the try-again string,
            // and the behaviour is still whatever posButtonListener does.
            if(isTryAgain) {
                _posButLabel = _res.getString(R.string.button_label_tryagain);
            } 
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            // The message is set whenever the error-title string is non-empty. The caller's
            // message itself is not tested, so null or "" reaches setMessage as given.
            if(_title != null && !_title.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                // If posButtonListener is null, the button is still added, because only the label
                // is tested here.
                _alertBuild.setPositiveButton(_posButLabel, posButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                // Reports DIALOG_TYPE_NORMAN_MSG (19) to the after-show hook.
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_NORMAN_MSG);
            }
        }
    }
    
    /**
     * One-button notice that the battery is low. Pressing it reports (17, 3) through the inner
     * listener, and the cancelButtonListener argument is not wired to any button in this method.
     */
    public void handleErrorBatteryStateLowFalse(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorBatteryStateLowFalse:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_cmsg);
            String _message = _res.getString(R.string.alert_message_batter_state_low);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            // The only button is preset with BUTTON_DIALOG_OK, so the caller learns of the press
            // only through dialogActionHandleReturn.
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_BATTERY_STATE_LOW);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_BATTERY_STATE_LOW);
            }
        }
    }
    
    /**
     * Two-button error for a failed SE connection. Try again reports (4, 2) through the inner
     * listener, while Exit calls the caller's cancelButtonListener directly and reports nothing to
     * dialogActionHandleReturn.
     */
    public void handleErrorSEInitializationFalse(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorSEInitializationFalse:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_se_connect_fail);
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _negButLabel = _res.getString(R.string.button_label_exit);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_SE_CONNECT_FALSE);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                // A null cancelButtonListener still adds the Exit button, because only the label
                // is tested.
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_SE_CONNECT_FALSE);
            }
        }
    }
    
    /**
     * One-button error shown when GCM registration fails, using the generic server-connection
     * message. It reports (18, 3), and cancelButtonListener is not attached to any button here.
     */
    public void handleErrorGCMRegisterFalse(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorGCMRegisterFalse:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_error_connectingserver);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_GCM_REG_FALSE);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_GCM_REG_FALSE);
            }
        }
    }
    
    /**
     * Yes/No question about an invalid SE id. Both buttons go through the inner listener, Yes
     * reporting (3, 4) and No reporting (3, 5), and cancelButtonListener is not attached here.
     */
    public void handleErrorSEIdInvalid(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorSEIdInvalid:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            // The title is null here rather than read from resources.
            String _title = null;
            String _message = _res.getString(R.string.alert_message_se_id_invalid);
            String _posButLabel = _res.getString(R.string.button_label_yes);
            String _negButLabel = _res.getString(R.string.button_label_no);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_SE_SEID_INVALID);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_YES);
            
            DialogButtonClickListener _neglistener = new DialogButtonClickListener();
            _neglistener.setDialogType(DIALOG_TYPE_SE_SEID_INVALID);
            _neglistener.setDialogButtonType(BUTTON_DIALOG_NO);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, _neglistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_SE_SEID_INVALID);
            }
        }
    }
    
    /**
     * One-button notice that the payment card is locked. It reports (16, 3) when pressed and takes
     * no caller listener.
     */
    public void handleErrorPaymentLocked() {
        WLog.e("WalletDialogHandleController - handleErrorPaymentLocked:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_payment_card_locked);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_PAYMENT_CARD_LOCKED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_PAYMENT_CARD_LOCKED);
            }
        }
    }
    
    /**
     * One-button error using the wallet-init-not-allowed message. It reports
     * (DIALOG_TYPE_PIN_BLOCKED, BUTTON_DIALOG_OK), i.e. (14, 3), and cancelButtonListener is not
     * attached.
     */
    public void handleErrorPinBlocked(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorPinBlocked:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_wallet_init_not_allowed);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_PIN_BLOCKED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_PIN_BLOCKED);
            }
        }
    }
    
    /**
     * Network error with up to three buttons. Try again reports (1, 2), the neutral setting button
     * reports (1, 1) only when isEnablePassSettingFeature is true, and Exit calls
     * cancelButtonListener directly.
     */
    public void handleErrorNetworkNotAvailable(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorNetworkNotAvailable:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_network_not_available);
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _nulButLabel = _res.getString(R.string.button_label_setting);
            String _negButLabel = _res.getString(R.string.button_label_exit);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_NETWORK_NOT_CONNECTED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            DialogButtonClickListener _nullistener = new DialogButtonClickListener();
            _nullistener.setDialogType(DIALOG_TYPE_NETWORK_NOT_CONNECTED);
            _nullistener.setDialogButtonType(BUTTON_DIALOG_SETTING);
            
            // Blanking the label is how the feature flag removes the button. With the flag false,
            // _nulButLabel becomes "", the check below fails, and the dialog has only Try again
            // and Exit, even though _nullistener was built.
            if(!isEnablePassSettingFeature) {
                _nulButLabel = "";
            }
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            // setNeutralButton places the button between positive and negative. It is reached only
            // when the label survived the flag check above.
            if(_nulButLabel != null && !_nulButLabel.equals("")) {
                _alertBuild.setNeutralButton(_nulButLabel, _nullistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_NETWORK_NOT_CONNECTED);
            }
        }
    }
    
    /**
     * Same layout and codes as handleErrorNetworkNotAvailable, also reported as
     * DIALOG_TYPE_NETWORK_NOT_CONNECTED (1). It differs only in its message and in a "back"
     * negative label instead of "exit", so a listener cannot tell these two dialogs apart by type.
     */
    public void handleErrorCannotConnectNetwork(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorCannotConnectNetwork:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_network_not_available_normal);
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _nulButLabel = _res.getString(R.string.button_label_setting);
            String _negButLabel = _res.getString(R.string.button_label_back);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_NETWORK_NOT_CONNECTED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            DialogButtonClickListener _nullistener = new DialogButtonClickListener();
            _nullistener.setDialogType(DIALOG_TYPE_NETWORK_NOT_CONNECTED);
            _nullistener.setDialogButtonType(BUTTON_DIALOG_SETTING);
            
            if(!isEnablePassSettingFeature) {
                _nulButLabel = "";
            }
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_nulButLabel != null && !_nulButLabel.equals("")) {
                _alertBuild.setNeutralButton(_nulButLabel, _nullistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_NETWORK_NOT_CONNECTED);
            }
        }
    }
    
    
    /**
     * Variant of the network error that reports DIALOG_TYPE_NETWORK_NOT_CONNECTED_NORMAL (20), so
     * its results can be told apart from the type-1 dialogs. The negative button, wired to
     * cancelButtonListener, is labelled "back" unless isExit is true.
     */
    public void handleErrorCannotConnectNetworkForNormal(OnClickListener cancelButtonListener, boolean isExit) {
        WLog.e("WalletDialogHandleController - handleErrorCannotConnectNetworkForNormal:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_network_not_available_normal);
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _nulButLabel = _res.getString(R.string.button_label_setting);
            String _negButLabel = _res.getString(R.string.button_label_back);
            
            // For example, isExit=true turns the negative label into "exit", and the button still
            // calls the same cancelButtonListener, so only the text changes.
            if(isExit) {
                _negButLabel = _res.getString(R.string.button_label_exit);
            }
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_NETWORK_NOT_CONNECTED_NORMAL);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            DialogButtonClickListener _nullistener = new DialogButtonClickListener();
            _nullistener.setDialogType(DIALOG_TYPE_NETWORK_NOT_CONNECTED_NORMAL);
            _nullistener.setDialogButtonType(BUTTON_DIALOG_SETTING);
            
            // The same flag gate as the other network dialogs: with the flag off, the setting
            // button is omitted and codes (20, 1) can never be reported.
            if(!isEnablePassSettingFeature) {
                _nulButLabel = "";
            }
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_nulButLabel != null && !_nulButLabel.equals("")) {
                _alertBuild.setNeutralButton(_nulButLabel, _nullistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_NETWORK_NOT_CONNECTED_NORMAL);
            }
        }
    }

    /**
     * NFC-off error with Try again (2, 2), an optional setting button (2, 1) and an Exit button
     * that calls cancelButtonListener directly.
     */
    public void handleErrorNFCNotEnable(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorNFCNotEnable:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_nfc_not_available);
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _nulButLabel = _res.getString(R.string.button_label_setting);
            String _negButLabel = _res.getString(R.string.button_label_exit);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_NFC_NOT_ENABLED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            DialogButtonClickListener _nullistener = new DialogButtonClickListener();
            _nullistener.setDialogType(DIALOG_TYPE_NFC_NOT_ENABLED);
            _nullistener.setDialogButtonType(BUTTON_DIALOG_SETTING);
            
            if(!isEnablePassSettingFeature) {
                // Null removes the button just as "" does elsewhere, because the check below tests
                // both null and empty.
                _nulButLabel = null;
            }
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_nulButLabel != null && !_nulButLabel.equals("")) {
                _alertBuild.setNeutralButton(_nulButLabel, _nullistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_NFC_NOT_ENABLED);
            }
        }
    }
    
    /**
     * One-button NFC notice that shares DIALOG_TYPE_NFC_NOT_ENABLED (2) with the overload above.
     * Its button reports CONFIRM (7), so the listener can distinguish it from the
     * try-again/setting results of the three-button version.
     */
    public void handleErrorNFCNotEnable() {
        WLog.e("WalletDialogHandleController - handleErrorNFCNotEnable:"+currentActivity);
        
        if(currentActivity != null) {
            
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_nfc_not_available);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_NFC_NOT_ENABLED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_CONFIRM);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_NFC_NOT_ENABLED);
            }

            
        }
    }
    
    /**
     * Same buttons and codes as handleErrorSEInitializationFalse, reporting (4, 2) on Try again
     * with Exit going to cancelButtonListener. The message gets a fixed bracketed code appended.
     */
    public void handleErrorInitializationFalse(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorInitializationFalse:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            // String concatenation yields the resource text followed by " [53270]"; for example,
            // message text "X" becomes "X [53270]".
            String _message = _res.getString(R.string.alert_message_se_connect_fail)+" ["+53270+"]";
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _negButLabel = _res.getString(R.string.button_label_exit);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_SE_CONNECT_FALSE);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_SE_CONNECT_FALSE);
            }
        }
    }
    
    /**
     * Error shown when the OTI device is not plugged in. Try again reports (5, 2) through the
     * inner listener, and Exit calls cancelButtonListener directly.
     */
    public void handleErrorOTINotPugged(OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorOTINotPugged:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_oti_not_pugged_error);
            String _posButLabel = _res.getString(R.string.button_label_tryagain);
            String _negButLabel = _res.getString(R.string.button_label_exit);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_OTI_NOT_PUGGED);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_TRYAGAIN);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            if(_negButLabel != null && !_negButLabel.equals("")) {
                _alertBuild.setNegativeButton(_negButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_OTI_NOT_PUGGED);
            }
        }
    }
    
    /**
     * Variant with a result code and a single button. Its only button calls cancelButtonListener
     * directly, so no dialogActionHandleReturn is made; only the after-show hook sees type 5.
     */
    public void handleErrorOTINotPugged(int resultCode, OnClickListener cancelButtonListener) {
        WLog.e("WalletDialogHandleController - handleErrorOTINotPugged2:"+currentActivity);
        
        if(currentActivity != null) {
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            // The message text is whatever BaseActivity.combineResultCode builds from the
            // not-plugged string and resultCode.
            String _message = BaseActivity.combineResultCode(_res.getString(R.string.alert_message_oti_not_pugged_error) , resultCode);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                // The caller's listener goes on the positive button here, so pressing Confirm runs
                // that listener.
                _alertBuild.setPositiveButton(_posButLabel, cancelButtonListener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_OTI_NOT_PUGGED);
            }
        }
    }

    /**
     * One-button error for a card download that found no card. It reports (6, 3) when pressed.
     */
    public void handleErrorDownloadNoCardFind() {
        WLog.e("WalletDialogHandleController - handleErrorDownloadNoCardFind:"+currentActivity);
        
        if(currentActivity != null) {
            
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_no_card_find);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_DOWNLOAD_CARD_NO_CARD_FIND);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_DOWNLOAD_CARD_NO_CARD_FIND);
            }
        }
    }
    
    /**
     * Identical in message, dialog type (6) and button code (3) to handleErrorDownloadNoCardFind,
     * so the listener receives the same values from either method.
     */
    public void handleErrorNoProviderCardExist() {
        WLog.e("WalletDialogHandleController - handleErrorNoProviderCardExist:"+currentActivity);
        
        if(currentActivity != null) {
            
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_no_card_find);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_DOWNLOAD_CARD_NO_CARD_FIND);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_DOWNLOAD_CARD_NO_CARD_FIND);
            }
        }
    }
    
    /**
     * One-button notice that the card is already downloaded, shown under the error title. It
     * reports (7, 3) when pressed.
     */
    public void handleErrorDownloadCardDownloadReady() {
        WLog.e("WalletDialogHandleController - handleErrorDownloadCardDownloadReady:"+currentActivity);
        
        if(currentActivity != null) {
            
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_card_downloaded_ready);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_DOWNLOAD_CARD_DOWNLOAD_READY);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_DOWNLOAD_CARD_DOWNLOAD_READY);
            }
        }
    }
    
    /**
     * One-button error for an activation code that is too short. It reports
     * (DIALOG_TYPE_DOWNLOAD_CARD_ACTIVITY_CODE_MIN, BUTTON_DIALOG_OK), i.e. (9, 3).
     */
    public void handleErrorCardActivityCodeSmallerMinSix() {
        WLog.e("WalletDialogHandleController - handleErrorCardActivityCodeSmallerMinSix:"+currentActivity);
        
        if(currentActivity != null) {
            
            Resources _res = currentActivity.getResources();
            
            String _title = _res.getString(R.string.alert_title_error);
            String _message = _res.getString(R.string.alert_message_activity_code_smaller_six);
            String _posButLabel = _res.getString(R.string.button_label_confirm);
            
            DialogButtonClickListener _poslistener = new DialogButtonClickListener();
            _poslistener.setDialogType(DIALOG_TYPE_DOWNLOAD_CARD_ACTIVITY_CODE_MIN);
            _poslistener.setDialogButtonType(BUTTON_DIALOG_OK);
            
            AlertDialog.Builder _alertBuild = new AlertDialog.Builder(currentActivity);
            if(_title != null && !_title.equals("")) {
                
            }
            if(_message != null && !_message.equals("")) {
                _alertBuild.setMessage(_message);
            }
            if(_posButLabel != null && !_posButLabel.equals("")) {
                _alertBuild.setPositiveButton(_posButLabel, _poslistener);
            }
            
            _alertBuild.setCancelable(false);
            
            AlertDialog _hold = _alertBuild.show();
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleBeforeDisplay(_hold, DIALOG_TYPE_DOWNLOAD_CARD_ACTIVITY_CODE_MIN);
            }
        }
    }
    
    /**
     * Non-static inner class, so each instance reads the enclosing controller's currentActivity
     * and walletDialogHandleListener. One instance is made per button, and the two codes must be
     * set before the dialog is shown.
     */
    private class DialogButtonClickListener implements OnClickListener {
        
        /**
         * Defaults of -1 and 0 are what get reported if a setter is never called.
         */
        private int currentType = DIALOG_TYPE_NONE;
        private int currentButType = BUTTON_DIALOG_NONE;

        /**
         * Ignores `which` and reports the preset codes, so the result depends only on how this
         * instance was configured.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            WLog.e("DialogButtonClickListener - onClick-currentActivity:"+currentActivity +" currentType: "+currentType+" currentButType:"+currentButType);
            
            // Dismissing before the callback means the dialog is already gone when the listener
            // runs, so the listener can open a new dialog without the old one still on screen.
            dialog.dismiss();
            // The field is read now, not when the dialog was built, so the listener current at tap
            // time is the one notified, and nothing is notified if it is null.
            if(walletDialogHandleListener != null) {
                walletDialogHandleListener.dialogActionHandleReturn(currentType, currentButType);
            }
        }
        
        /**
         * Sets the dialog code reported on click; call it before the dialog is shown, as each
         * display method does.
         */
        public void setDialogType(int type) {
            currentType = type;
        }
        
        /**
         * Sets the button code reported on click. Callers pick one of the BUTTON_DIALOG_* values
         * to match the button this instance is attached to.
         */
        public void setDialogButtonType(int type) {
            currentButType = type;
        }
        
    }
    
}
