/*
 * Shows the wallet's terms and conditions page in a WebView. onStart turns on zoom and JavaScript
 * and loads the wallet's URL, or a URL from string resources when that is null or empty. Links
 * open inside the same WebView, and back steps through its history before leaving the activity.
 */
package com.bea.ipay.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bea.ipay.BaseActivity;
import com.belvelio.app.ipay.R;

public class TermsConditionActivity extends BaseActivity {
	private WebView browser = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bea_activity_webpage);
		
		// Display default page title
		setPageTitle(this.getResources().getString(
				R.string.page_title_tac));
		
		//Get control
		browser = (WebView) findViewById(R.id.wv_view);
		
	}		
	
	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start, so the page reloads each time the activity returns to the
		// foreground.
		loadWebSite();
	}
	
	@Override
    public void onBackPressed() {
        if (browser.canGoBack()) {
        	browser.goBack();
        } else {
            super.onBackPressed();
        }
    }	

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void loadWebSite() {
		String siteURL = getSupportedWallet().getTermsAndCondUrl();
		//Setting
		final WebSettings websettings = browser.getSettings();
		//Hide the on-screen zoom controls
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		     // Set only on API levels that have it; pinch zoom stays on through the built-in
		     // controls while the on-screen buttons are hidden.
		     websettings.setDisplayZoomControls(false);
		}
		websettings.setBuiltInZoomControls(true);
		websettings.setSupportZoom(true);			
		websettings.setJavaScriptEnabled(true);
		browser.setWebViewClient(new TACWebViewClient());
		//Handling null
		if(siteURL==null || (siteURL!=null &&  siteURL.equals(""))){
			//Default
			browser.loadUrl(this.getResources().getString(R.string.url_tac));	
		}else{
			//Valid url
			browser.loadUrl(siteURL);		
		}		
	}		
	
	@Override
	protected void onDestroy() {
		if(browser!=null){
			// Child views are removed before destroy so the WebView is released when the activity
			// ends.
			browser.removeAllViews();
			browser.destroy();		
		}		
		super.onDestroy();
	}	
	
	private class TACWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//Staying inside the WebView
			view.loadUrl(url);
			// Loading the URL into the same view and returning true keeps navigation in the app
			// instead of handing links to another app.
			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

}
