/*
 * Picks the secure element type the wallet will use and applies it. startChooseSupportSE asks the
 * core wallet object which types are supported. With one type it applies that type at once. With
 * several it shows a chooser dialog, then a confirmation dialog. Type 1 is applied on an
 * AsyncDefineSEType background task. Type 0 goes through an OTI volume dialog handled by
 * WalletDialogHandleController, whose results come back through the WalletDialogHandleListener
 * methods and are sent on to the error-action listener. Listeners must be set before
 * initCheckSEConfig, because it passes their current values to walletControl. clearAll releases
 * the held state.
 */
package com.bea.wallet.unit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.device.OTIDeviceSpecialController;
import com.bea.wallet.dialog.WalletDialogHandleController;
import com.bea.wallet.dialog.WalletDialogHandleListener;
import com.bea.wallet.listener.WalletStartUpListener;
import com.bea.wallet.se.OnSEInitializationListener;
import com.bea.wallet.se.SEStartUpErrorActionListener;
import com.bea.wallet.se.SETypeChooseConfirmView;
import com.bea.wallet.se.SETypeChooserView;
import com.belvelio.app.ipay.R;

import java.util.List;

/**
 * Controller that links the wallet core, the SE chooser dialogs and the listeners supplied by the
 * activity.
 */
public class WalletSEChooserController implements WalletDialogHandleListener {
	
	private BaseActivity currentActivity = null;
	private WalletController walletControl = null;
	
	private WalletStartUpListener startUpListener = null;
	private SEStartUpErrorActionListener errorActionListener = null;
	private OnSEInitializationListener seInitListener = null;
	
	private List<Integer> supportedSETypeList = null;
	
	private AsyncDefineSEType asyncDefineSEType = null;
	
	private SETypeChooserView seTypeChooseView = null;
	private AlertDialog seTypeChooseDialog = null;
	private AlertDialog seOTIAlertDialog = null;
	
	private WalletDialogHandleController walletDialogHandleController = null;
	
	public WalletSEChooserController(
			BaseActivity activity, WalletController walletControl) {
		
		currentActivity = activity;
		this.walletControl = walletControl;
		// The chooser view must exist before createChooseSEDialog, which places its content view
		// in the dialog. A null activity leaves seTypeChooseDialog null, and the chooser can then
		// never be shown.
		seTypeChooseView = new SETypeChooserView(currentActivity, 
				new SETypeChooseViewClickListener());
		walletDialogHandleController = new WalletDialogHandleController(currentActivity);
		walletDialogHandleController.setWalletDialogHandleListener(this);
		
		createChooseSEDialog();
	}
	
	public void initCheckSEConfig(boolean isEnablePassSettingFeature) {
		WLog.d("do initCheckSEConfig");
		// The listener values are copied into walletControl now, so a listener set after this call
		// does not reach walletControl.
		setEnablePassSettingFeature(isEnablePassSettingFeature);
		walletControl.setWalletStartUpListener(startUpListener);
		walletControl.setOnSEInitalizationListener(seInitListener);
	}
	
	public void startCheckWalletSetup() {
		WLog.d("do startCheckSESetup");
		if(walletControl != null && walletControl.isEnableSyvovexService()) {
			walletControl.checkWalletStartUp(walletControl);
		}
	}
	
	public void startChooseSupportSE() {
		WLog.d("do startChooseSupportSE");
		if(walletControl != null && walletControl.isEnableSyvovexService()) {
			WLog.d("start Syvovex getSupportedSecureElements");
			int _type = 0;
			// Outcomes by list size: a single entry such as [1] is applied directly, and [0, 1]
			// opens the chooser. A null or empty list shows the initialization error dialog with
			// the activity's exit action.
			supportedSETypeList = walletControl.getCoreWalletObject().getSupportedSecureElements();
			WLog.d("end Syvovex getSupportedSecureElements-size:" 
					+ (supportedSETypeList != null ? supportedSETypeList.size() : 0));
			if(supportedSETypeList != null && supportedSETypeList.size() == 1) {
				WLog.d("start Syvovex supportedSETypeList");
				_type = (int) supportedSETypeList.get(0);
				WLog.d("end Syvovex supportedSETypeList");
				// The preset type is stored before branching, as the confirmation dialog path
				// does.
				walletControl.setPerSetSEType(_type);
				WLog.d("supportedSETypeList-_type" + _type);
				if(_type == 0) {
					// Type 0 does not start the task here; the OTI volume confirmation dialog is
					// shown instead.
					getSEDialogHandler().displayConfirmChangeVolumeForOTIDialog();
				} else {
					setSupportSETypeAsync(_type);
				}
			} else if(supportedSETypeList != null && supportedSETypeList.size() > 1) {
				updateChooseSEDialogSetting();
				popUpChooseSEDialog();
			} else {
				getSEDialogHandler().handleErrorInitializationFalse(
						currentActivity.getDefaultExitActionListener(false));
			}
		}
	}
	
	public void clearAll() {
		// Drops references and cancels a running AsyncDefineSEType; walletControl and any shown
		// dialog are left as they are.
		WLog.d("do clearAll");
		if(asyncDefineSEType != null) {
			asyncDefineSEType.cancel(false);
			asyncDefineSEType = null;
		}
		currentActivity = null;
		
		startUpListener = null;
		errorActionListener = null;
		seInitListener = null;
		
		if(supportedSETypeList != null) {
			supportedSETypeList.clear();
		}
		supportedSETypeList = null;
		
		seTypeChooseView = null;
		seTypeChooseDialog = null;
		
		if(walletDialogHandleController != null) {
			walletDialogHandleController.setWalletDialogHandleListener(null);
		}
		walletDialogHandleController = null;
	}
	
	private void createChooseSEDialog() {
		WLog.d("do createChooseSEDialog");
		if(currentActivity != null) {
			String _negButLabel = 
					currentActivity.getResources().getString(R.string.button_label_cancel);
			AlertDialog.Builder _alertBuild = 
					new AlertDialog.Builder(currentActivity);
			_alertBuild.setTitle(R.string.alert_title_set_se_type);
			_alertBuild.setView(seTypeChooseView.getContentView());
			_alertBuild.setNegativeButton(_negButLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel listener is read when the button is clicked, so a listener set
					// after construction is still called.
					dialog.dismiss();
					if(seInitListener != null) {
						WLog.d("call seInitializationCancel");
						seInitListener.seInitializationCancel();
					}
				}
			});
			seTypeChooseDialog = _alertBuild.create();
		}
	}
	
	private void updateChooseSEDialogSetting() {
		if(supportedSETypeList != null && seTypeChooseView != null) {
			// Each button is enabled by a value in the list: 1 for UICC, 0 for OTI. Other values
			// in the list enable no button.
			seTypeChooseView.setSupportForUICC(supportedSETypeList.contains(1));
			seTypeChooseView.setSupportForOTI(supportedSETypeList.contains(0));
		}
	}
	
	private void popUpChooseSEDialog() {
		WLog.d("do popUpChooseSEDialog");
		if(seTypeChooseDialog != null) {
			seTypeChooseDialog.show();
		}
	}
	
	private void popUpConfirmSEDialog(final String seType) {
		WLog.d("do popUpConfirmSEDialog:" + seType);
		if(currentActivity != null) {
			SETypeChooseConfirmView _seConfirmView = new SETypeChooseConfirmView(currentActivity);
			Resources _res = currentActivity.getResources();
			String _posButLabel = _res.getString(R.string.button_label_confirm);
			String _negButLabel = _res.getString(R.string.button_label_cancel);
			// Only the two keys sent by SETypeChooseViewClickListener get an image. Any other
			// string gets no image, and its confirm button only dismisses the dialog.
			if(seType == "SE_TYPE_UICC") {
				_seConfirmView.setSETypeImage(R.drawable.bea_uicc);
			} else if(seType == "SE_TYPE_COPNIWAVE") {
				_seConfirmView.setSETypeImage(R.drawable.bea_copni);
			}
			AlertDialog.Builder _alertBuild = 
					new AlertDialog.Builder(currentActivity);
			_alertBuild.setTitle(R.string.alert_title_set_se_type);
			_alertBuild.setView(_seConfirmView.getContentView());
			_alertBuild.setPositiveButton(_posButLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(seType == "SE_TYPE_UICC") {
						WLog.d("do popUpConfirmSEDialog-onClick:SE_TYPE_UICC");
						// Confirming UICC stores type 1 and starts the task. Confirming the other
						// type stores 0 and shows the OTI volume dialog, the same as the
						// single-type path in startChooseSupportSE.
						walletControl.setPerSetSEType(1);
						setSupportSETypeAsync(1);
					} else if(seType == "SE_TYPE_COPNIWAVE") {
						WLog.d("do popUpConfirmSEDialog-onClick:SE_TYPE_COPNIWAVE");
						walletControl.setPerSetSEType(0);
						getSEDialogHandler().displayConfirmChangeVolumeForOTIDialog();
					}
					
					dialog.dismiss();
				}
			});
			_alertBuild.setNegativeButton(_negButLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling clears the preset to -1 and reopens the chooser, so the user is
					// back at the choice.
					walletControl.setPerSetSEType(-1);
					popUpChooseSEDialog();
					dialog.dismiss();
				}
			});
			_alertBuild.show();
		}
	}
	
	public void setSupportSEToOTIType() {
		WLog.d("do setSupportSEToOTIType:0");
		// Starts the task for type 0 directly. The NFC pre-check below runs only for type 1, so it
		// is skipped here.
		setSupportSETypeAsync(0);
	}
	
	public void setSupportSETypeAsync(Integer typeIndex) {
		WLog.d("do setSupportSETypeAsync:" + typeIndex);
		if(walletControl != null && walletControl.isEnableSyvovexService()) {
			boolean _isPass = true;
			// typeIndex must not be null, because this comparison unboxes it. For type 1, any NFC
			// status other than 53252 is passed to seInitializationPreCheckError and no task
			// starts.
			if(typeIndex == 1) {
				int _status = walletControl.getCoreWalletObject().isNfcAvailable();
				if(_status != 53252) {
					_isPass = false;
					if(seInitListener != null) {
						seInitListener.seInitializationPreCheckError(_status);
					}
				}
			}
			if(_isPass) {
				// A running task is cancelled with interruption before a new one starts, so this
				// field holds at most one task.
				if(asyncDefineSEType != null) {
					asyncDefineSEType.cancel(true);
					asyncDefineSEType = null;
				}
				WLog.d("do asyncSeValidCheckAction");
				asyncDefineSEType = new AsyncDefineSEType(typeIndex);
				asyncDefineSEType.execute();
			}
		}
	}
	
	public void setEnablePassSettingFeature(boolean isEnable) {
		// Must not be called after clearAll, which sets the dialog handler to null.
		walletDialogHandleController.setEnablePassSettingFeature(isEnable);
	}
	
	public boolean isEnablePassSettingFeature() {
		return walletDialogHandleController.isEnablePassSettingFeature();
	}
	
	public void setWalletStartUpListener(WalletStartUpListener startUpListener) {
		this.startUpListener = startUpListener;
	}
	
	public void setOnSEInitializationListener(OnSEInitializationListener seInitListener) {
		this.seInitListener = seInitListener;
	}
	
	public void setSEStartUpErrorActionListener(
			SEStartUpErrorActionListener errorActionListener) {
		this.errorActionListener = errorActionListener;
	}
	
	public WalletDialogHandleController getSEDialogHandler() {
		return walletDialogHandleController;
	}
	
	//SETypeChooseViewClickListener****************************************************************
	private class SETypeChooseViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The chooser is dismissed on every click, even one that matches no tag. Such a click
			// only closes it.
			if(seTypeChooseDialog != null) {
				seTypeChooseDialog.dismiss();
			}
			
			if(seTypeChooseView != null) {
				// The button's tag, not its position, decides which confirmation dialog opens.
				ImageButton _but = seTypeChooseView.converViewToButton(v) ;
				if(_but != null) {
					if(_but.getTag() == "SE_TYPE_UICC") {
						popUpConfirmSEDialog("SE_TYPE_UICC");
					} else if(_but.getTag() == "SE_TYPE_COPNIWAVE") {
						popUpConfirmSEDialog("SE_TYPE_COPNIWAVE");
					}
				}
			}
		}
	}
	
	//WalletDialogHandleListener****************************************************************
	@Override
	public void dialogActionHandleBeforeDisplay(AlertDialog dialog, int type) {
		// 15: OTI volume change confirmation dialog
		if(type == 15) {
			// Only the latest type-15 dialog is kept; an earlier one is dismissed so two do not
			// stack. The sound notification is then opened using the activity's headset state.
			if(seOTIAlertDialog != null) {
				seOTIAlertDialog.dismiss();
			}
			seOTIAlertDialog = dialog;
			OTIDeviceSpecialController.getInstance().openSoundNotify(currentActivity.getIsHeadsetPlugged());
		}
	}
	
	@Override
	public void dialogActionHandleReturn(int type, int buttonAction) {
		WLog.d("do dialogActionHandleReturn");
		// Each known dialog type is sent to one errorActionListener method with buttonAction
		// unchanged. Unknown types are ignored. Nothing is sent while errorActionListener is null.
		if(type == 1) {
			if(errorActionListener != null) {
				WLog.d("call networkNotConnectHandleAction");
				errorActionListener.networkNotConnectHandleAction(buttonAction);
			}
		} else if(type == 2) {
			if(errorActionListener != null) {
				WLog.d("call nfcNotEnableHandleAction");
				errorActionListener.nfcNotEnableHandleAction(buttonAction);
			}
		} else if(type == 4) {
			if(errorActionListener != null) {
				WLog.d("call seInitializationHandleAction");
				errorActionListener.seInitializationHandleAction(buttonAction);
			}
		} else if(type == 5) {
			if(errorActionListener != null) {
				WLog.d("call otiNotPuggedHandleAction");
				errorActionListener.otiNotPuggedHandleAction(buttonAction);
			}
		} else if(type == 15) {
			if(errorActionListener != null) {
				// The sound notification is closed only for button action 7, and only when
				// errorActionListener is set.
				if(buttonAction == 7) {
					OTIDeviceSpecialController.getInstance().closeSoundNotifyForEnd();
				}
				WLog.d("call otiVolumeChangeHandleAction");
				errorActionListener.otiVolumeChangeHandleAction(buttonAction);
			}
		}
	}
	
	//AsyncDefineSEType****************************************************************
	private class AsyncDefineSEType extends AsyncTask<String, Void, Integer> {
		/**
		 * The -1 default is always replaced by the constructor argument.
		 */
		private Integer seTypeIndex = -1;
		
		public AsyncDefineSEType(Integer seTypeIndex) {
			super();
			this.seTypeIndex = seTypeIndex;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so seInitializationStart
			// always comes before updateSeType.
			if(seInitListener != null) {
				WLog.d("call seInitializationStart");
				seInitListener.seInitializationStart();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... arg0) {
			WLog.d("start Syvovex updateSeType:" + seTypeIndex);
			// Runs on a worker thread, passing walletControl along with the chosen type.
			int _result = walletControl.getCoreWalletObject().updateSeType(
							seTypeIndex, walletControl);
			WLog.d("end Syvovex updateSeType-result:" + _result);
			return _result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only result 45058 shows the initialization error dialog; any other result produces
			// no action here. A task cancelled through clearAll or a newer call does not reach
			// onPostExecute.
			if(result.intValue() == 45058) {
				getSEDialogHandler().handleErrorInitializationFalse(
						currentActivity.getDefaultExitActionListener(false));
			}
		}
	}

}
