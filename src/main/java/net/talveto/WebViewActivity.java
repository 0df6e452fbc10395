/*
 * Full-screen activity that opens a URL from its launching intent in a WebView above a four-button
 * bar. onCreate reads the "ad" and "url" extras, takes the AdView from
 * AdBannerView.getInstance(this).getAdView(), and hands the ad, that view and the WebView to an
 * AdWebViewClient, with a ChromeClient as chrome client. onClick tells the buttons apart by the
 * ids 991 to 994 set in buttonSetting: close, back, forward, and open the current page through an
 * ACTION_VIEW intent. The back key walks the WebView history first and finishes the activity when
 * there is none; onDestroy stops loading and drops all references.
 */
package net.talveto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import net.talveto.entity.AdEntity;
import net.talveto.utils.DeviceInfo;

/**
 * Every field is set in onCreate and set back to null in onDestroy.
 */
public class WebViewActivity extends Activity implements OnClickListener {
	private AdEntity          ad            = null;
	private AdView            adView        = null;
	private Button            closeButton     = null;
	private Button            forwardButton   = null;
	private Button            backButton      = null;
	private Button            exitButton      = null;
	private LinearLayout      buttonBar        = null;
	private RelativeLayout    rootLayout      = null;
	private ChromeClient      chromeClient    = null;
	private AdWebViewClient   webViewClient   = null;
	private WebView           webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.rootLayout = new RelativeLayout(this);
		// requestWindowFeature must come before setContentView, which is why the content view is
		// set only at the end of onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout.LayoutParams lp = null;
		try {
			this.adView = AdBannerView.getInstance(this).getAdView();
			this.ad = (AdEntity)(getIntent().getSerializableExtra("ad"));
			this.buttonBar = new LinearLayout(this);
			// Id 100 is the anchor the WebView's ABOVE rule refers to, so the page fills the space
			// over the bar.
			this.buttonBar.setId(100);
			try {
				this.webView = new WebView(this);
			}
			catch (Exception ex) {
				Log.e("webView", "errorMessage > " + ex.getMessage());
				this.webView = new WebView(this);
			}
			this.closeButton = new Button(this);
			this.backButton = new Button(this);
			this.forwardButton = new Button(this);
			this.exitButton = new Button(this);
			this.buttonBar.setOrientation(LinearLayout.HORIZONTAL);
			this.buttonBar.setGravity(Gravity.CENTER);						
			// buttonSetting uses buttonBar and all four buttons, so it can run only after they are
			// created.
			this.buttonSetting();
			this.webView.getSettings().setUseWideViewPort(true);
			this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)	;
			// LOAD_CACHE_ELSE_NETWORK serves cached copies even when stale and goes to the network
			// only for what is not cached.
			this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			this.webView.getSettings().setSupportZoom(true);
			this.webView.getSettings().setBuiltInZoomControls(true);
			Bundle extras = getIntent().getExtras();
			// getExtras returns null when the intent carries no extras; the resulting exception is
			// caught below and finishes the activity.
			String url = extras.getString("url");
			this.chromeClient = new ChromeClient();
			this.webViewClient = new AdWebViewClient(this, adView, this.ad, this.webView);
			this.webView.setWebChromeClient(this.chromeClient);
			this.webView.setWebViewClient(this.webViewClient);
			try {
				// A load failure finishes the activity, but the layout is still built and set
				// below.
				this.webView.loadUrl(url);
			} 
			catch (Exception e) {
				Log.e("webView", "errorMessage > " + e.getMessage());
				this.finish();
			}
			// Bar height follows screen width: a 720-pixel-wide screen gets a 60-pixel bar, while
			// a 480-pixel one gets 40, since only widths above 480 take the taller bar.
			if (DeviceInfo.getScreenMetrics(this).getWidth() > 480) {	
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 60);	
			}
			else {
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 40);
			}
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.rootLayout.addView(this.buttonBar, lp);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.ABOVE, 100);
			this.rootLayout.addView(this.webView, lp);
		}
		catch (Exception ex) {
			// Any failure while building the screen is logged and finishes the activity;
			// setContentView still runs with whatever rootLayout holds.
			Log.e("webView", "errorMessage > " + ex.getMessage());
			this.finish();
		}
		this.setContentView(this.rootLayout);
	}
	
	private void buttonSetting() {
		// The bar background comes from the asset bg_bottom3.png; if it cannot be opened,
		// buttonImage returns null.
		this.buttonBar.setBackgroundDrawable(WebViewActivity.this.buttonImage("bg_bottom3.png"));
		// These four ids are the cases matched in onClick.
		this.closeButton.setId(991);
		this.closeButton.setBackgroundColor(Color.TRANSPARENT);
		this.closeButton.setTextColor(Color.WHITE);
		this.closeButton.setText("关闭");
		this.backButton.setId(992);
		this.backButton.setBackgroundColor(Color.TRANSPARENT);
		this.backButton.setTextColor(Color.WHITE);
		this.backButton.setText("后退");
		this.forwardButton.setId(993);
		this.forwardButton.setBackgroundColor(Color.TRANSPARENT);
		this.forwardButton.setTextColor(Color.WHITE);
		this.forwardButton.setText("前进");
		this.exitButton.setId(994);
		this.exitButton.setBackgroundColor(Color.TRANSPARENT);
		this.exitButton.setTextColor(Color.WHITE);
		this.exitButton.setText("跳出");
		// Every button has weight 1, so they share the width equally; lp1 adds a 20-pixel left
		// margin to the first button, lp3 a 20-pixel right margin to the last, and each also keeps
		// a right margin of at least 10 pixels.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.weight = 1;
		lp1.setMargins(20, 0, 10, 0);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.weight = 1;
		lp2.setMargins(0, 0, 10, 0);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp3.weight = 1;
		lp3.setMargins(0, 0, 20, 0);
		this.closeButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);
		this.forwardButton.setOnClickListener(this);
		this.exitButton.setOnClickListener(this);
		this.buttonBar.addView(closeButton, lp1);
		this.buttonBar.addView(backButton, lp2);
		this.buttonBar.addView(forwardButton, lp2);
		this.buttonBar.addView(exitButton, lp3);
	}
	
	private Drawable buttonImage(String name) {
		try {
			// The stream is closed once the drawable has been built from it; an IOException
			// returns null instead.
			InputStream ims = this.getResources().getAssets().open(name);   
			Drawable d = new BitmapDrawable(ims);
			ims.close();
			return d;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first; only when there is nothing to go back to is the
		// view cleared and the activity finished. Other keys get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView != null) {
				this.webView.clearView();
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loading is stopped and the page cleared before the references below are dropped.
		if (this.webView != null) {
			this.webView.stopLoading();
			this.webView.clearView();
		}
		this.webView = null;
		this.chromeClient = null;
		this.webViewClient = null;
		this.rootLayout = null;
		this.buttonBar = null;
		this.closeButton = null;
		this.backButton = null;
		this.forwardButton = null;
		this.exitButton = null;
		this.adView = null;
		this.ad = null;
	}
	
	@Override
	public void onClick(View v) {
		// 991 closes, 992 and 993 move through history only when that is possible, and 994 passes
		// the current URL to another app.
		switch (v.getId()) {
			case 991: {
				if (this.webView != null) {
					this.webView.clearView();
				}
				this.finish();
				break;
			}
			case 992: {
				if (this.webView != null && this.webView.canGoBack()) {
					this.webView.goBack();
				}
				break;
			}
			case 993: {
				if (this.webView != null && this.webView.canGoForward()) {
					this.webView.goForward();
				}
				break;
			}
			case 994: {
				// Nothing happens when the WebView has no URL or an empty one; a failure to start
				// the viewer is only logged, and the activity stays open.
				if (this.webView.getUrl() != null && !this.webView.getUrl().equals("")) {
					try {
			    		Uri uri = Uri.parse(this.webView.getUrl());
			    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
					catch (Exception ex) {
						Log.e("webView", "errorMessage > " + ex.getMessage());
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
