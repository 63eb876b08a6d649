/*
 * Shows the FAQ page in a WebView. The URL comes from the supported wallet, and a string resource
 * is used when that URL is null or empty. The page reloads on every onStart, links stay inside the
 * view, and back moves through the web history before leaving the screen. A load error opens a
 * network dialog; for dialog type 20, button action 2 reloads the page.
 */
package com.bea.ipay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bea.ipay.BaseActivity;
import com.belvelio.app.ipay.R;

/**
 * This class is the wallet FAQ page class
 */

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class QuestionAnswerActivity extends BaseActivity {

	private WebView _browser = null;
	private AlertDialog baseDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bea_activity_webpage);
		setPageTitle(getResources().getString(R.string.page_title_faq));
		_browser = (WebView) findViewById(R.id.wv_view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading in onStart rather than onCreate reloads the page each time the screen becomes
		// visible again.
		loadWebSite();
	}

	@Override
	public void onBackPressed() {
		// Back moves through the WebView's own page history first and leaves the screen only when
		// there is no earlier page.
		if (_browser.canGoBack()) {
			_browser.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private void loadWebSite() {

		String _url = getSupportedWallet().getQuesAndAnsUrl();

		WebSettings websettings = _browser.getSettings();
		// setDisplayZoomControls needs API level 11. Hiding the on-screen zoom buttons still
		// leaves pinch zoom, which is enabled below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			websettings.setDisplayZoomControls(false);
		}
		websettings.setBuiltInZoomControls(true);
		websettings.setSupportZoom(true);
		websettings.setJavaScriptEnabled(true);// 可用JS
		_browser.setWebViewClient(new FAQWebViewClient());

		if (_url != null && !_url.equals("")) {
			_browser.loadUrl(_url);
		} else {
			_browser.loadUrl(getResources().getString(R.string.url_faqs));
		}

	}

	@Override
	protected void onDestroy() {
		if (_browser != null) {
			_browser.removeAllViews();
			_browser.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void dialogActionHandleBeforeDisplay(AlertDialog dialog, final int type) {
		switch (type) {
		case 20:
			// Keeps at most one type-20 dialog by dismissing the previous one before storing the
			// new one.
			if (baseDialog != null) {
				baseDialog.dismiss();
			}
			baseDialog = dialog;
			break;
		default:
			super.dialogActionHandleBeforeDisplay(dialog, type);
			break;
		}
	}

	@Override
	public void dialogActionHandleReturn(int type, int buttonAction) {
		switch (type) {
		case 20:
			if (buttonAction == 2) {
				loadWebSite();
			}
			break;
		default:
			super.dialogActionHandleReturn(type, buttonAction);
			break;
		}
	}

	private class FAQWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every link inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error, including errors on links followed inside the page, opens the
			// cannot-connect dialog with the default back action.
			getDialogController().handleErrorCannotConnectNetworkForNormal(getDefaultBackActionListener(true), false);
		}
	}

}
