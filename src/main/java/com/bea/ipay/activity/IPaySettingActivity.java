/*
 * Settings screen that lets the user switch the app language, turn the wallet PIN on or off, open
 * the change-PIN page, pick an idle timeout of 15, 30 or 60, and synchronize the card list.
 * Current values come from the wallet returned by getSupportedWallet() and are cached in the
 * fields, and the setUp methods redraw the switches and radio buttons from those fields. Turning
 * the PIN on or off opens an InputPinActivity page through PaggerController. A result code in this
 * activity's launch extras picks the note message in onCreate. Card sync runs as confirm dialog,
 * then async sync, then listener callbacks that show and close a loading popup.
 */
package com.bea.ipay.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.wallet.creditcard.OnCardSynchronizeListener;
import com.bea.wallet.dialog.WalletDialogHandleController;
import com.bea.wallet.dialog.WalletDialogHandleListener;
import com.bea.wallet.unit.WalletCreditCardController;
import com.belvelio.app.ipay.R;

public class IPaySettingActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,
		WalletDialogHandleListener,OnCardSynchronizeListener
{
/*------------------------------------
 * 内部参数变量
 -------------------------------------*/ 
	private String currentLang = "";
	/**
	 * Cached PIN state. A click flips it before the PIN page confirms anything, and initSetUp
	 * reloads it from the wallet.
	 */
	private boolean isOnWalletPin = true;
	/**
	 * Held in minutes, as read by getIdleTimeoutInMinutes; only 15, 30 and 60 select a radio
	 * button.
	 */
	private int idleTimeout = 0;
	
/*------------------------------------
 * 内部控制器变量
 -------------------------------------*/ 
	private WalletDialogHandleController walletDialogHandleController = null;
	private WalletCreditCardController walletCreditCardController = null;
	
/*------------------------------------
 * 内部UI变量
 -------------------------------------*/
	private TextView tvNoteMsg = null;
	private TextView tvLangLabel = null;
	private TextView tvPinLabel = null;
	private TextView tvIdletTimeoutLabel = null;
	private TextView tvAppVersionLabel = null;
	private TextView tvAppVersion = null;
	private TextView tvCopyright = null;
	private Button butLangEn = null;
	private Button butLangZh = null;
	private Button butLangOn = null;
	private Button butLangOff = null;
	private Button butLangChangePin = null;
	private Button butSynCards = null;
	private RadioGroup rgIdletTimeout = null;
	private RadioButton rbutTimeout15 = null;
	private RadioButton rbutTimeout30 = null;
	private RadioButton rbutTimeout60 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bea_activity_setting);
		setPageTitle(getResources().getString(R.string.page_title_setting));
		
		walletDialogHandleController = new WalletDialogHandleController(this);
		walletDialogHandleController.setWalletDialogHandleListener(this);
		// Registering this activity as the sync listener is what routes the start, complete and
		// cancel callbacks back here.
		walletCreditCardController = new WalletCreditCardController(this,getSupportedWallet());
		walletCreditCardController.setOnCardSynchronizeListener(this);
		
		tvNoteMsg = (TextView)this.findViewById(R.id.tv_notemsg);
		tvLangLabel = (TextView)this.findViewById(R.id.tv_lang);
		tvPinLabel = (TextView)this.findViewById(R.id.tv_wpin);
		tvIdletTimeoutLabel = (TextView)this.findViewById(R.id.tv_idletimeout);
		
		tvAppVersionLabel = (TextView)this.findViewById(R.id.tv_app_version);
		tvAppVersion = (TextView)this.findViewById(R.id.tv_app_version_value);
		tvCopyright = (TextView)this.findViewById(R.id.tv_copyright);
		
		butLangEn = (Button)this.findViewById(R.id.but_en);
		butLangEn.setOnClickListener(this);
		
		butLangZh = (Button)this.findViewById(R.id.but_zh);
		butLangZh.setOnClickListener(this);

		butLangOn = (Button)this.findViewById(R.id.but_on);
		butLangOn.setOnClickListener(this);
		
		butLangOff = (Button)this.findViewById(R.id.but_off);
		butLangOff.setOnClickListener(this);
		
		butLangChangePin = (Button)this.findViewById(R.id.but_changepin);
		butLangChangePin.setOnClickListener(this);
		
		butSynCards = (Button)this.findViewById(R.id.but_syn_cards);
		butSynCards.setOnClickListener(this);
		
		rgIdletTimeout = (RadioGroup)this.findViewById(R.id.rg_idletimeout);
		rgIdletTimeout.setOnCheckedChangeListener(this);
		
		rbutTimeout15 = (RadioButton)this.findViewById(R.id.ri_15);
		rbutTimeout30 = (RadioButton)this.findViewById(R.id.ri_30);
		rbutTimeout60 = (RadioButton)this.findViewById(R.id.ri_60);
		
		// getInt returns 0 when P_BK_RESULT is absent, so enablePinResult then takes its last
		// branch and hides the note.
		Bundle _bundle = this.getIntent().getExtras();
		if(_bundle != null)
		{
			int _result = _bundle.getInt("P_BK_RESULT");
			// This runs before onResume, so a later initSetUp re-reads the PIN state from the
			// wallet and overwrites the flag set here.
			this.enablePinResult(_result, _bundle);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Controls are filled only when the wallet is not set for OTI, or when a headset is
		// plugged in and the unplugged dialog is not showing; otherwise nothing is refreshed here.
		if(!getSupportedWallet().isSettedForOTI() || (otiHeadsetBroadcastController.haveHeadsetPlugged() && !isUnPluggedDialogDisplay()))
		{
			this.onOTIComeBack();
		}
	}
	
	@Override
	protected void onOTIComeBack()
	{
		super.onOTIComeBack();
		this.initSetUp();
	}
	
	@Override
	protected void onPause() 
	{
		if(walletCreditCardController != null)
		{
			// Any card sync still running is stopped when the screen leaves the foreground.
			walletCreditCardController.cancelSynchronizeCardList();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		if(walletDialogHandleController != null)
		{
			// Both listeners are cleared so the controllers hold no callback into a destroyed
			// activity.
			walletDialogHandleController.setWalletDialogHandleListener(null);
		}
		if(walletCreditCardController != null)
		{
			walletCreditCardController.setOnCardSynchronizeListener(null);
		}
		super.onDestroy();
	}
	
	public void onClick(View v)
	{
		// Only buttons are handled here; the timeout radio buttons report through
		// onCheckedChanged.
		if(v instanceof Button)
		{
			if(v.getId() == R.id.but_en)
			{
				// The setter returns the new language code, which setUpLangStatus then uses to
				// pick the switch backgrounds.
				currentLang = this.getSupportedWallet().setAppLanguageToEnglish();
				this.setUpLangStatus();
			}
			else if(v.getId() == R.id.but_zh)
			{
				currentLang = this.getSupportedWallet().setAppLanguageToTraditionalChinese();
				this.setUpLangStatus();
			}
			else if(v.getId() == R.id.but_on)
			{
				// A tap on the side that is already active does nothing, so the PIN page is not
				// opened twice for the same state.
				if(isOnWalletPin == false)
				{
					isOnWalletPin = true;
					this.setUpPinStatus();
					//To Enable PIN
					this.verifyPinForEnableDisablePin();
				}
			}
			else if(v.getId() == R.id.but_off)
			{
				if(isOnWalletPin == true)
				{
					isOnWalletPin = false;
					this.setUpPinStatus();
					//To Disable PIN
					this.verifyPinForEnableDisablePin();
				}
			}
			else if(v.getId() == R.id.but_changepin)
			{
				tvNoteMsg.setVisibility(View.GONE);
				tvNoteMsg.setText("");
				// Opens page id 9 with no bundle, after clearing any earlier status note.
				PaggerController.getInstance().putPage(9, ChangePinActivity.class, null);
			}
			else if(v.getId() == R.id.but_syn_cards)
			{
				// The user's answer comes back through dialogActionHandleReturn as dialog 10.
				walletDialogHandleController.displayConfirmCustomSynCardsDialog();
			}
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		// An unmatched id leaves idleTimeout unchanged, and that value is still saved. Example:
		// ri_30 gives 30, which the wallet converts to milliseconds and stores.
		if(checkedId==R.id.ri_15)
		{
			idleTimeout = 15;
		}
		else if(checkedId==R.id.ri_30)
		{
			idleTimeout = 30;
		}
		else if(checkedId==R.id.ri_60)
		{
			idleTimeout = 60;
		}
		long _timeout = getSupportedWallet().getIdleTimeoutInMilliseconds(idleTimeout);
		getSupportedWallet().setIdleTimeout(_timeout);
		this.setUpIdleTimeout();
	}
	
/*------------------------------------
 * 通用处理
 -------------------------------------*/
	@Override
	public void dialogActionHandleReturn(int dialogID,int clickedButton)
	{
		// dialog 10: card synchronization confirm; button 3: confirm
		if(dialogID == 10)
		{
			// Other buttons on dialog 10 are ignored; every other dialog id goes to the base
			// class.
			if(clickedButton == 3)
			{
				if(walletCreditCardController != null)
				{
					walletCreditCardController.synchronizeCardListAsyn();
				}
			}
		}
		else
		{
			super.dialogActionHandleReturn(dialogID, clickedButton);
		}
	}
	
	public void onCardSynchronizeStart() 
	{
		// This popup is closed in both onCardSynchronizeComplete and onCardSynchronizeCancel.
		this.showLoadingPopUp();
	}

	public void onCardSynchronizeComplete(boolean isSuccessful) 
	{
		if(isSuccessful)
		{
			Toast.makeText(IPaySettingActivity.this, this.getResources().getString(R.string.alert_message_setting_sync_success), Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(IPaySettingActivity.this, this.getResources().getString(R.string.alert_message_setting_sync_failed), Toast.LENGTH_LONG).show();
		}
		// The popup closes after the toast for both success and failure.
		this.closeLoadingPopUp();
	}

	public void onCardSynchronizeCancel() 
	{
		this.closeLoadingPopUp();
	}
	
/*------------------------------------
 * 界面处理
 -------------------------------------*/
	private void initSetUp()
	{
		// All three values are read before any redraw, because each setUp method works only from
		// the cached fields.
		currentLang = this.getSupportedWallet().getCurrentAppLanguage();
		isOnWalletPin = this.getSupportedWallet().isEnablePin();
		idleTimeout = this.getSupportedWallet().getIdleTimeoutInMinutes();
		
		this.setUpLangStatus();
		this.setUpPinStatus();
		this.setUpIdleTimeout();
		this.setUpAppVersion();
	}
	
	private void setUpLangStatus()
	{
		// For "zh-CN" the switch backgrounds are left as they are, but the texts are still
		// refreshed. Any code other than "zh-CN" or "zh-TW" is drawn as English.
		if (currentLang.equals("zh-CN"))
		{
			//do nothing
		}
		else if (currentLang.equals("zh-TW"))
		{
			butLangEn.setBackgroundResource(R.drawable.bea_setting_switchbtn_left_xmlbut);
			butLangZh.setBackgroundResource(R.drawable.bea_setting_switchbtn_right_on);
		}
		else
		{
			butLangEn.setBackgroundResource(R.drawable.bea_setting_switchbtn_left_on);
			butLangZh.setBackgroundResource(R.drawable.bea_setting_switchbtn_right_xmlbut);
		}
		// All labels are reloaded from resources so that they follow the language just chosen.
		this.refreshText();
	}
	
	private void setUpPinStatus()
	{
		// The left button shows the on state and the right the off state, using the same drawables
		// as the language switch.
		if(isOnWalletPin == true)
		{
			butLangOn.setBackgroundResource(R.drawable.bea_setting_switchbtn_left_on);
			butLangOff.setBackgroundResource(R.drawable.bea_setting_switchbtn_right_xmlbut);
		}
		else
		{
			butLangOn.setBackgroundResource(R.drawable.bea_setting_switchbtn_left_xmlbut);
			butLangOff.setBackgroundResource(R.drawable.bea_setting_switchbtn_right_on);
		}
	}
	
	private void setUpIdleTimeout()
	{
		// Any other value leaves the radio group as it is.
		if(idleTimeout == 15)
		{
			rbutTimeout15.setChecked(true);
		}
		else if(idleTimeout == 30)
		{
			rbutTimeout30.setChecked(true);
		}
		else if(idleTimeout == 60)
		{
			rbutTimeout60.setChecked(true);
		}
	}
	
	private void setUpAppVersion()
	{
		PackageInfo _pInfo = null;
		try
		{
			// If the package is not found, the exception is swallowed and the version text stays
			// unchanged.
			_pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		if(_pInfo != null)
		{
			tvAppVersion.setText(_pInfo.versionName);
		}
	}
	
	private void refreshText()
	{
		// Every visible string, page title included, is re-read because the resources change after
		// a language switch.
		setPageTitle(getResources().getString(R.string.page_title_setting));
		tvLangLabel.setText(this.getResources().getString(R.string.label_a_setting_language));
		tvPinLabel.setText(this.getResources().getString(R.string.label_a_setting_walletpin));
		butLangEn.setText(this.getResources().getString(R.string.button_label_en));
		butLangZh.setText(this.getResources().getString(R.string.button_label_zh));
		butLangOn.setText(this.getResources().getString(R.string.button_label_on));
		butLangOff.setText(this.getResources().getString(R.string.button_label_off));
		butLangChangePin.setText(this.getResources().getString(R.string.label_a_setting_changepin));
		butSynCards.setText(this.getResources().getString(R.string.label_a_setting_syn_cards));
		tvIdletTimeoutLabel.setText(this.getResources().getString(R.string.label_a_setting_idle_timeout));
		tvAppVersionLabel.setText(this.getResources().getString(R.string.label_a_setting_version));
		tvCopyright.setText(this.getResources().getString(R.string.str_bea_copyright));
		
		rbutTimeout15.setText(this.getResources().getString(R.string.label_a_setting_item_idle_timeout_15));
		rbutTimeout30.setText(this.getResources().getString(R.string.label_a_setting_item_idle_timeout_30));
		rbutTimeout60.setText(this.getResources().getString(R.string.label_a_setting_item_idle_timeout_60));
	}

/*-------------------------------------------------------
 * 跳转界面处理
---------------------------------------------------------*/
	private void verifyPinForEnableDisablePin()
	{
		Bundle _bundle = new Bundle();
		// The page ids and action code are passed as they stand; BK_ISENABELPIN carries the state
		// the user asked for, not the one stored in the wallet.
		_bundle.putBoolean("BK_ENABLE_EXITAPP", false);
		_bundle.putInt("BK_FORMPAGE", 8);
		_bundle.putInt("BK_TOPAGE", 8);
		_bundle.putInt("BK_ACTION", 3);
		_bundle.putBoolean("BK_ISBACKPAGE_FINISH", true);
		_bundle.putBoolean("BK_ENABLE_BACK_FEATURE", true);
		_bundle.putBoolean("BK_ISENABELPIN", isOnWalletPin);
		
		PaggerController.getInstance().putPage(2, InputPinActivity.class, _bundle);
	}
	
	private void enablePinResult(int resultCode,Bundle bundle)
	{
		// Code 2 takes the requested PIN state from the bundle and shows the status-changed note.
		// Code 3 shows the PIN-changed note. Any other code, including 0 when no result was
		// passed, hides and clears the note.
		if(resultCode == 2)
		{
			if(bundle != null)
			{
				isOnWalletPin = bundle.getBoolean("BK_ISENABELPIN");
				tvNoteMsg.setVisibility(View.VISIBLE);
				tvNoteMsg.setText(this.getResources().getString(R.string.alert_message_change_pin_status_successful));
			}
		}
		else if(resultCode == 3)
		{
			tvNoteMsg.setVisibility(View.VISIBLE);
			tvNoteMsg.setText(this.getResources().getString(R.string.alert_message_change_pin_successful));
		}
		else
		{
			tvNoteMsg.setVisibility(View.GONE);
			tvNoteMsg.setText("");
		}
	}
}
