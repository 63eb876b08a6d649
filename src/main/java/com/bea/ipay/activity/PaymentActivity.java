/*
 * Runs the payment screen and shows its result. Each time the screen resumes, it passes the
 * selected card's aid to a WalletPaymentController and starts an asynchronous payment, unless the
 * controller reports the payment as complete, ended or already connected to a POS. The controller
 * reports back through the OnPaymentListener callbacks below, which update the countdown, hide
 * cancelling once a POS connects, and swap the payment panel for the result panel. Cancel and back
 * both go through paymentHandleByCancelBtnAndBackBtn, and onPaymentCancel finishes that
 * navigation. Exit or pay-again pressed while the controller is checking OCR is held back until
 * onPaymentEnd.
 */
package com.bea.ipay.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.CurrencyTypeController;
import com.bea.ipay.unit.FormatController;
import com.bea.wallet.payment.OnPaymentListener;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletCreditCardController;
import com.bea.wallet.unit.WalletPaymentController;
import com.belvelio.app.ipay.R;

public class PaymentActivity extends BaseActivity implements OnClickListener, OnPaymentListener {

	/**
	 * Records an end-of-payment button pressed while the controller was still checking OCR, so
	 * onPaymentEnd can carry out that choice later.
	 */
	private enum ClickEndPaymentButton {
		Click_None, Click_Exit, Click_PayAgain
	}

	/**
	 * Shown as the amount when resultAmount is null or cannot be parsed as a number.
	 */
	private final String DEFAULT_EMPTY_AMOUNT = "---";

	/**
	 * Set when cancel or back asked the controller to stop. It blocks a second stop request, and
	 * onPaymentCancel navigates back only while it is true; onStart clears it.
	 */
	private boolean isCancelButtonClicked = false;
	private WalletPaymentController paymentController = null;
	/**
	 * Filled by displayResultValue from onPaymentCompleted and read by resultSetUp to build the
	 * result panel.
	 */
	private String result = null, resultAmount = null, resultCurrency = null;

	private CurrencyTypeController currencyController = null;

	private ClickEndPaymentButton currentClickedButtonWhenPaymentOCR = ClickEndPaymentButton.Click_None;

	// View
	private ImageView imgCardImage = null;
	/**
	 * Views of the in-progress payment panel (rlPaymentView).
	 */
	private TextView tvCountDown = null, tvNote = null;
	private Button butCancel = null;

	/**
	 * Views of the result panel (rlPaymentResultView), which displayResultViewOnly makes visible
	 * in place of the payment panel.
	 */
	private TextView tvAmount = null, tvResult = null, tvNoteContent = null;
	private Button butPayAgain = null, butExit = null;
	private ImageView imgResultStatus = null, imgCardIcon = null;

	private ProgressBar pbLoading = null;
	private RelativeLayout rlPaymentView = null, rlPaymentResultView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bea_activity_payment_with_result);
		setPageTitle(getResources().getString(R.string.page_title_payment));

		paymentController = new WalletPaymentController(this, getSupportedWallet());
		paymentController.setOnPaymentListener(this);

		imgCardImage = (ImageView) findViewById(R.id.img_cardicon);
		tvCountDown = (TextView) findViewById(R.id.tv_countDown);
		tvNote = (TextView) findViewById(R.id.tv_note_1);
		butCancel = (Button) findViewById(R.id.but_cancel);
		butCancel.setOnClickListener(this);

		currencyController = new CurrencyTypeController(getApplicationContext());

		// init
		tvAmount = (TextView) findViewById(R.id.tv_pr_result_amount);
		tvResult = (TextView) findViewById(R.id.tv_pr_result);
		tvNoteContent = (TextView) findViewById(R.id.tv_pr_note);

		tvNoteContent.setVisibility(View.GONE);

		imgCardIcon = (ImageView) findViewById(R.id.img_pr_cardicon);
		imgResultStatus = (ImageView) findViewById(R.id.img_pr_paystatusicon);
		imgResultStatus.setVisibility(View.INVISIBLE);

		butExit = (Button) findViewById(R.id.but_exit);
		butExit.setOnClickListener(this);
		butPayAgain = (Button) findViewById(R.id.but_payagain);
		butPayAgain.setOnClickListener(this);

		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
		pbLoading.setVisibility(View.GONE);

		rlPaymentView = (RelativeLayout) findViewById(R.id.rl_payment);
		rlPaymentResultView = (RelativeLayout) findViewById(R.id.rl_payment_result);
	}

	@Override
	protected void onStart() {
		super.onStart();
		isCancelButtonClicked = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// isGoToBG comes from BaseActivity. If the screen returns from the background and no POS
		// is connected, the payment is not resumed and the user goes to the main page; the return
		// skips the flag reset and the restart below.
		if (isGoToBG && !paymentController.isConnectedPOS()) {
			WLog.e(getClass().getName() + "--onResume-goToMainPage()");
			goToMainPage();
			return;
		}
		isGoToBG = false;

		// The card aid must be set before startPaymentAsyncSpecial below so the payment uses the
		// currently selected card.
		if (WalletCreditCardController.getSelectedCard() != null) {
			paymentController.setPaymentCardAid(WalletCreditCardController.getSelectedCard().getCardAid());
			imgCardImage.setImageResource(WalletCreditCardController.getSelectedCard().getCardImageResourceId());
			imgCardIcon.setImageResource(WalletCreditCardController.getSelectedCard().getCardImageResourceId());
		}

		// onResume runs on every return to the foreground, so these checks stop a second payment
		// from starting while one is running, finished, or talking to a POS.
		if (!paymentController.isPaymentComplete() && !paymentController.isPaymentEnd() && !paymentController.isConnectedPOS()) {
			paymentController.startPaymentAsyncSpecial();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		WLog.e(getClass().getName() + "-isGoToBG:" + isGoToBG);
	}

	@Override
	protected void onStop() {
		WLog.e(getClass().getName() + "--onStop-s");
		super.onStop();

		// Leaving the screen stops a payment the controller says can be stopped and that is not
		// already cancelled. Otherwise only isGoToBG is cleared.
		if (paymentController.canStopPayment() && !paymentController.isPaymentCancel()) {
			paymentController.stopPayment();
		} else {
			isGoToBG = false;
		}
		WLog.e(getClass().getName() + "-isGoToBG:" + isGoToBG);
		WLog.e(getClass().getName() + "--onStop-e");
	}

	@Override
	public void onBackPressed() {
		// While the payment is complete but not ended, back is ignored. When the payment can still
		// be stopped, back requests a cancel instead of leaving, and the actual leaving waits for
		// onPaymentCancel.
		if (!paymentController.isPaymentComplete() || paymentController.isPaymentEnd()) {
			if (paymentController.canStopPayment() && !paymentController.isPaymentCancel()) {
				paymentHandleByCancelBtnAndBackBtn();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clears any deferred exit or pay-again so it is not acted on after the screen is
		// destroyed.
		currentClickedButtonWhenPaymentOCR = ClickEndPaymentButton.Click_None;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			if (v.getId() == R.id.but_cancel) {
				paymentHandleByCancelBtnAndBackBtn();

			} else if (v.getId() == R.id.but_exit) {
				// During the OCR check, exit is deferred. A loading popup covers the screen and
				// the choice is stored, and onPaymentEnd closes the popup and exits.
				if (paymentController.isPaymentCheckingOCR()) {
					showLoadingPopUp();
					currentClickedButtonWhenPaymentOCR = ClickEndPaymentButton.Click_Exit;
				} else {
					exitApp(false);
				}

			} else if (v.getId() == R.id.but_payagain) {
				if (paymentController.isPaymentCheckingOCR()) {
					showLoadingPopUp();
					currentClickedButtonWhenPaymentOCR = ClickEndPaymentButton.Click_PayAgain;
				} else {
					// Pay again goes back through onBackPressed, so it obeys the same complete,
					// ended and stoppable checks.
					onBackPressed();
				}
			}
		}
	}

	@Override
	public void onPaymentPerStart() {
		tvCountDown.setText(getResources().getString(R.string.str_loading_wait));
	}

	@Override
	public void onPaymentStart() {
	}

	@Override
	public void onPaymentCountDown(long sec) {
		// For example, sec = 5 gives the time-left label, " 5", then the plural seconds label. A
		// value of 1 or less uses the singular label.
		String _result = getResources().getString(R.string.label_a_payment_timeleft) + " " + sec;
		if (sec > 1) {
			_result += " " + getResources().getString(R.string.label_a_payment_seconds);
		} else {
			_result += " " + getResources().getString(R.string.label_a_payment_second);
		}
		tvCountDown.setText(_result);
	}

	@Override
	public void onPaymentCountDownEnd() {
	}

	@Override
	public void onPaymentPOSConnected() {
		// After a POS connects, the cancel button and countdown are hidden and the note is
		// replaced with a warning not to close the app.
		butCancel.setVisibility(View.INVISIBLE);
		String _result = getResources().getString(R.string.txt_a_payment_donot_close_app);
		tvNote.setText(_result);
		tvCountDown.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPaymentComplete() {
		// Shows the result panel with a completed message in the smaller text size. The progress
		// bar that displayResultViewOnly turns on stays visible until displayResultValue hides it.
		closeLoadingPopUp();
		tvResult.setText(getResources().getString(R.string.txt_a_payment_trans_completed));

		imgResultStatus.setVisibility(View.GONE);

		tvResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.activity_payment_result_resultcontent_small_textsize));

		displayResultViewOnly();
	}

	@Override
	public void onPaymentCompleted(String resultCode, String amount, String currency) {
		WLog.e(getClass().getName() + "--onPaymentCompleted-s");
		WLog.e(getClass().getName() + "--onPaymentCompleted-resultCode:" + resultCode + " amount:" + amount + " currency:" + currency);

		// Only the "timeout" code closes the loading popup and calls paymentEndForTimeOut, after
		// the result is shown. Every other code just fills the result panel.
		if (resultCode.equals("timeout")) {
			closeLoadingPopUp();
			displayResultViewOnly();
			displayResultValue(resultCode, amount, currency);
			paymentController.paymentEndForTimeOut();
		} else {
			displayResultViewOnly();
			displayResultValue(resultCode, amount, currency);
		}

		// Turns the exit and pay-again buttons back on, because displayResultViewOnly hid them.
		setDisplayResultControlButton(true);
		WLog.e(getClass().getName() + "--onPaymentCompleted-e");
	}

	@Override
	public void onPaymentCheckOCR() {
	}

	@Override
	public void onPaymentEnd(int result) {

		closeLoadingPopUp();

		// Each branch resets the stored choice before acting on it, so a deferred exit or
		// pay-again runs only once.
		if (currentClickedButtonWhenPaymentOCR == ClickEndPaymentButton.Click_Exit) {
			currentClickedButtonWhenPaymentOCR = ClickEndPaymentButton.Click_None;
			exitApp(false);

		} else if (currentClickedButtonWhenPaymentOCR == ClickEndPaymentButton.Click_PayAgain) {
			currentClickedButtonWhenPaymentOCR = ClickEndPaymentButton.Click_None;
			onBackPressed();
		}
	}

	@Override
	public void onPaymentCancel() {

		// Navigation happens only when the cancel came from the cancel or back button. A cancel
		// started elsewhere just closes the loading popup.
		if (isCancelButtonClicked) {
			onBackPressed();
			isCancelButtonClicked = false;
		}

		closeLoadingPopUp();
	}

	@Override
	public void onPaymentError(int result) {
		closeLoadingPopUp();
		// A result of -1 shows no error dialog; any other value is shown with the wallet error
		// message.
		if (result != -1) {
			displayPaymentError(result);
		}
	}

	/**
	 * This method call when user click back button and cancel button
	 */
	private void paymentHandleByCancelBtnAndBackBtn() {
		// The isCancelButtonClicked and isPaymentCancel checks make repeated presses send only one
		// stopPayment while the first is still pending.
		if (paymentController.canStopPayment() && !isCancelButtonClicked && !paymentController.isPaymentCancel()) {
			isCancelButtonClicked = true;
			showLoadingPopUp();
			paymentController.stopPayment();
		}
	}

	private void displayPaymentError(int result) {
		boolean _isTryAgain = false;
		// The dialog uses getDefaultBackActionListener(true) and opens only when the combined
		// message is not null or empty.
		String _message = combineResultCode(getResources().getString(R.string.alert_message_wallet_error), result);

		if (_message != null && !_message.equals("")) {
			getDialogController().handleErrorNormalMessage(_message, _isTryAgain, getDefaultBackActionListener(true));
		}
	}

	private void displayResultViewOnly() {
		// Hides the control buttons and shows the result panel with a loading spinner.
		// displayResultValue later replaces the spinner with the formatted values.
		if (rlPaymentView != null && rlPaymentResultView != null) {
			setDisplayResultControlButton(false);
			rlPaymentView.setVisibility(View.GONE);
			rlPaymentResultView.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.VISIBLE);
		}
	}

	private void displayResultValue(String resultCode, String amount, String currency) {
		WLog.e(getClass().getName() + "--displayResultValue-s");
		result = resultCode;
		resultAmount = amount;
		resultCurrency = currency;

		pbLoading.setVisibility(View.GONE);

		resultSetUp();
		WLog.e(getClass().getName() + "--displayResultValue-e");
	}

	private void setDisplayResultControlButton(boolean isDisplay) {
		if (isDisplay) {
			butPayAgain.setVisibility(View.VISIBLE);
			butExit.setVisibility(View.VISIBLE);
		} else {
			butPayAgain.setVisibility(View.INVISIBLE);
			butExit.setVisibility(View.INVISIBLE);
		}
	}

	private void resultSetUp() {

		String _transactionAmountStr = "";
		String currency = "";
		String currencyType = "";
		String _amount = DEFAULT_EMPTY_AMOUNT;

		try {
			// Formats the amount with the "%.2f" pattern, for example "12.5" becomes "12.50". A
			// null or non-numeric amount keeps "---".
			_amount = FormatController.changeFloatFormat("%.2f", Float.parseFloat(resultAmount));
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}

		try {
			// Both currency lookups parse resultCurrency as an integer. On failure they stay
			// empty, so with a null currency and amount "12.5" the line reads the amount label, a
			// newline, then " 12.50".
			currency = currencyController.getCurrencyName(Integer.parseInt(resultCurrency));
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}

		try {
			currencyType = currencyController.getCurrencyCoinTypeString(Integer.parseInt(resultCurrency));
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}

		_transactionAmountStr += currency + currencyType + " " + _amount;
		tvAmount.setText(getResources().getString(R.string.label_a_payment_result_amount) + "\n" + _transactionAmountStr);

		// Resets the colour and the normal text size on every call, because onPaymentComplete may
		// have set the smaller size.
		tvAmount.setTextColor(getResources().getColor(android.R.color.black));
		tvResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.activity_payment_result_resultcontent_textsize));

		// "success" shows the amount and note in green with a success icon. "timeout" and any
		// other code hide the amount and show a red message with a failure icon, differing only in
		// the text.
		if (result.equals("success")) {
			tvAmount.setTextColor(getResources().getColor(R.color.Green));
			tvResult.setText(R.string.txt_a_payment_result_sent_s);
			tvResult.setTextColor(getResources().getColor(R.color.Green));
			tvNoteContent.setVisibility(View.VISIBLE);
			imgResultStatus.setImageResource(R.drawable.bea_ic_trans_sccessful);
			imgResultStatus.setVisibility(View.VISIBLE);
			
			addValueService();

		} else if (result.equals("timeout")) {
			tvAmount.setTextColor(getResources().getColor(R.color.Red));
			tvAmount.setVisibility(View.INVISIBLE);
			tvResult.setText(R.string.txt_a_payment_result_timeout);
			tvResult.setTextColor(getResources().getColor(R.color.Red));
			tvNoteContent.setVisibility(View.GONE);
			imgResultStatus.setImageResource(R.drawable.bea_ic_trans_false);
			imgResultStatus.setVisibility(View.VISIBLE);

		} else {
			tvAmount.setTextColor(getResources().getColor(R.color.Red));
			tvAmount.setVisibility(View.INVISIBLE);
			String _strResult = getResources().getString(R.string.txt_a_payment_result_failed);
			tvResult.setText(_strResult);
			tvResult.setTextColor(getResources().getColor(R.color.Red));
			tvNoteContent.setVisibility(View.GONE);
			imgResultStatus.setImageResource(R.drawable.bea_ic_trans_false);
			imgResultStatus.setVisibility(View.VISIBLE);
		}
	}
	
	private void addValueService()
	{
	}

}
