/*
 * Collects an activation code for the card passed in the intent extras under "BK_CARDDATA_OBJ". On
 * confirm, a code shorter than six characters opens an error dialog. Otherwise the card and the
 * code are bundled and handed to PaggerController to open ServiceDownloadActivity as page 14.
 */
package com.bea.ipay.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.PaggerController;
import com.bea.wallet.dataobject.ProviderCardItemDataObject;
import com.bea.wallet.dialog.WalletDialogHandleController;
import com.belvelio.app.ipay.R;

public class ServiceActivationActivity extends BaseActivity implements OnClickListener {

	/**
	 * Codes shorter than this many characters are rejected with
	 * handleErrorCardActivityCodeSmallerMinSix.
	 */
	private final int MIN_LENGTH_ACTIVITY_CODE = 6;
	private ProviderCardItemDataObject cardObj = null;
	private WalletDialogHandleController walletDialogHandleController = null;
	private Button butBack = null, butConfirm = null;
	private EditText etCardConfirmCode = null;
	private ImageView imgCardImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bea_activity_service_activation);
		setPageTitle(getResources().getString(R.string.page_title_serviceactivation));

		walletDialogHandleController = new WalletDialogHandleController(this);

		etCardConfirmCode = (EditText) findViewById(R.id.et_inputactcode);
		butBack = (Button) findViewById(R.id.but_back);
		butBack.setOnClickListener(this);
		butConfirm = (Button) findViewById(R.id.but_confirm);
		butConfirm.setOnClickListener(this);
		imgCardImage = (ImageView) findViewById(R.id.img_cardicon);

		Bundle _bundle = this.getIntent().getExtras();
		if (_bundle != null) {
			// With no extras, cardObj stays null. Then no card image is set, and confirm sends an
			// empty aid and a null card onward.
			cardObj = (ProviderCardItemDataObject) _bundle.getParcelable("BK_CARDDATA_OBJ");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// A resource id of 0 means no image, so the layout's default image is kept.
		if(cardObj != null && cardObj.getCardImageResourceId() != 0) {
			imgCardImage.setImageResource(cardObj.getCardImageResourceId());
		}
		showKeyboard(etCardConfirmCode);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			if (v.getId() == R.id.but_back) {
				onBackPressed();
			} else if (v.getId() == R.id.but_confirm) {
				String _cardConfirmCode = etCardConfirmCode.getText().toString();
				String _cardAid = "";
				if (cardObj != null) {
					_cardAid = cardObj.getCardAid();
				}
				// A card with a null aid clears the code to "", so the length check fails and the
				// error dialog shows. A missing card gives an aid of "", not null, so it can still
				// proceed.
				if (_cardConfirmCode == null || _cardAid == null) {
					_cardConfirmCode = "";
				}
				if (_cardConfirmCode.length() < MIN_LENGTH_ACTIVITY_CODE) {
					walletDialogHandleController.handleErrorCardActivityCodeSmallerMinSix();
				} else {
					// Hides the keyboard shown in onResume before moving on to the next page.
					hideKeyboard();
					Bundle _bundle = new Bundle();
					_bundle.putParcelable("BK_CARDDATA_OBJ", cardObj);
					_bundle.putString("BK_CONFIRM_CODE", _cardConfirmCode);
					// 14: service download page
					PaggerController.getInstance().putPage(14, ServiceDownloadActivity.class, _bundle);
				}
			}
		}
	}

}
