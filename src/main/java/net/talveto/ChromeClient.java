/*
 * Handles the ad WebView's browser-chrome callbacks by logging them and declining almost every
 * request. New windows are refused, and the video poster and progress view are null. JavaScript
 * confirm, prompt and before-unload report "not handled". Only onJsAlert passes to the default
 * behaviour. No state is kept, so one instance can serve any WebView.
 */
package net.talveto;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Adview WebChromeClient
 *
 */
public final class ChromeClient extends WebChromeClient {
	/**
	 * The constructor is package-private, so only code in net.talveto can create a ChromeClient.
	 */
	ChromeClient() {
		super();
	}
	
	public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

		Log.i("ChromeClient", "onCreateWindow");
		// Returning false tells WebView that no new window was created, so popup requests are
		// dropped.
		return false;
	}
	
	public final void onCloseWindow(WebView window) {
		
		Log.i("ChromeClient", "onCloseWindow");
	}
	
	public final void onRequestFocus(WebView view) {
		
		Log.i("ChromeClient", "onRequestFocus");
	}
	
	public final void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
		
		Log.i("ChromeClient", "onRecieveTouchIconUrl");
	}
	
	public final void onReceivedIcon(WebView view, Bitmap icon) {
	}
	
	public final void onReceivedTitle(WebView view, String title) {
	}
	
	public final View getVideoLoadingProgressView() {
		
		Log.i("ChromeClient", "getVideoLoadingProgressView");
		// Null leaves WebView without a custom view to show while a video is loading.
		return null;
	}
	
	public final boolean onJsTimeout() {
		
		Log.i("ChromeClient", "onJsTimeOut");
		// Returning true asks WebView to interrupt the long-running script instead of letting it
		// continue.
		return true;
	}
	
	public final Bitmap getDefaultVideoPoster() {
		
		Log.i("ChromeClient", "getDefaultVideoPoster");
		return null;
	}
	
	public final void onGeolocationPermissionsHidePrompt() {
	
	}
	
	@Override
	public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		
		
		Log.v("WebInApp.setWebChromeClient", message);
		Log.i("ChromeClient", "onJsAlert");
		
		// The alert text is logged first, and the superclass then decides how the dialog is
		// handled.
		return super.onJsAlert(view, url, message, result);
	}
	
	public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		
		Log.i("ChromeClient", "onJsBeforeUnlod");
		return false;
	}
	
	public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		
		Log.i("ChromeClient", "onJsConfirm");
		// Returning false marks the dialog as not handled here and leaves it to WebView's own
		// handling. onJsPrompt and onJsBeforeUnload work the same way.
		return false;
	}
	
	public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		
		Log.i("ChromeClient", "onJsPrompt");
		return false;
	}
}
