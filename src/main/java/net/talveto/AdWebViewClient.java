/*
 * Reports each link navigation inside the ad's WebView to the AdView as a click on the AdEntity
 * given at construction, then leaves the loading decision to WebView's default. Load errors are
 * only logged.
 */
package net.talveto;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talveto.entity.AdEntity;

/**
 * WebViewClient
 *
 */
public final class AdWebViewClient extends WebViewClient {
	/**
	 * Set once in the constructor. The Activity and WebView arguments are not kept.
	 */
	private AdView adView;
	private AdEntity adInfo;
	public AdWebViewClient(Activity activity, AdView adView,
			AdEntity adInfo, WebView webView) {
		this.adView = adView;
		this.adInfo = adInfo;
	}
	
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
		Log.e("viewClient", "errorCode > "+errorCode);
	}	
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// The catch lets the navigation continue when the click report throws a
		// NullPointerException, for instance when adView is null.
		try {
			// 光告流量计算
			adView.performAdManagerAddClickResp(1, adInfo, url);
		} catch (NullPointerException e) {
			
			Log.e("viewClient", "errorMessage > "+e.getMessage());
			e.printStackTrace();
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override
	public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}
}
