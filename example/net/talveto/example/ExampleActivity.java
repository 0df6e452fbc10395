/*
 * An Activity whose window holds a single AdView. It hands the view the fixed APP_KEY and prints
 * which listener callback arrives.
 */
package net.talveto.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import net.talveto.AdView;
import net.talveto.RecevieAdListener;

/**
 * An example host app: lays out an AdView, hands in its app key and prints the listener's
 * callbacks.
 */
public class ExampleActivity extends Activity implements RecevieAdListener {

	/** The one key that the ad server stand-in is started with (see README). */
	public static final String APP_KEY = "demo-app-key-0001";

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		adView = new AdView(this);
		// The listener is set before setAppKey because, as the tests show, setting the key sends
		// the first request at once, and a reply that came back before the listener was set would
		// reach no one.
		adView.setRecevieAdListener(this);
		layout.addView(adView);
		setContentView(layout);
		adView.setAppKey(APP_KEY);
	}

	@Override
	public void onSucessedRecevieAd(AdView adView) {
		System.out.println("onSucessedRecevieAd");
	}

	@Override
	public void onFailedToRecevieAd(AdView adView) {
		System.out.println("onFailedToRecevieAd");
	}
}
