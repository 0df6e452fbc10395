/*
 * Runs ad requests and click reports on one background thread, so they reach the server one at a
 * time and in call order. A reply is parsed into an AdEntity and handed back by posting
 * displayNextAd on the caller's Handler. Click reports are sent and forgotten. Both requests build
 * their bodies from SdkInitializer, which this class never initialises itself.
 */
package net.talveto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveto.entity.AdEntity;
import net.talveto.utils.NetworkHelper;
import net.talveto.utils.SdkInitializer;

import org.json.JSONObject;

/**
 * 广告请求管理. Asks the ad server for ads and reports clicks off the main thread, one request at
 * a time, since NetworkHelper keeps a single connection.
 */
public final class AdRequestManager {

	private static AdRequestManager instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private AdRequestManager() {
	}

	/**
	 * The context is never used. The first call creates the one instance that every later call
	 * shares.
	 */
	public static synchronized AdRequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdRequestManager();
		}
		return instance;
	}

	/**
	 * Posts adView.displayNextAd on the handler with the ad, or with null for any failure.
	 */
	public final void requestAd(final AdView adView, final Handler handler) {
		// The key is read here, on the caller's thread, so a later setAppKey does not change a
		// request that is already queued.
		final String appKey = adView.getAppKey();
		executor.execute(new Runnable() {
			public void run() {
				AdEntity ad = null;
				try {
					String reply = NetworkHelper.getInstance().postRequest("appkey=" + SdkInitializer.encode(appKey)
							+ "&version=" + SdkInitializer.encode(AdView.getVersion())
							+ "&" + SdkInitializer.getDeviceParams(), SdkInitializer.getServerUrl() + "ad", appKey);
					ad = new AdEntity(new JSONObject(reply));
				} catch (Exception e) {
					Log.e("AdRequestManager", "errorMessage > " + e.getMessage());
				}
				final AdEntity result = ad;
				handler.post(new Runnable() {
					public void run() {
						adView.displayNextAd(result);
					}
				});
			}
		});
	}

	public final void addClick(AdView adView, final int result, final AdEntity ad, final String url) {
		final String appKey = adView.getAppKey();
		executor.execute(new Runnable() {
			public void run() {
				try {
					// A null ad throws inside the try and is only logged. The tests send result 0
					// for a banner tap and 1 for a link followed in the browser.
					NetworkHelper.getInstance().postRequest("appkey=" + SdkInitializer.encode(appKey)
							+ "&id=" + SdkInitializer.encode(ad.getId())
							+ "&result=" + result
							+ "&url=" + SdkInitializer.encode(url), SdkInitializer.getServerUrl() + "click", appKey);
				} catch (Exception e) {
					Log.e("AdRequestManager", "errorMessage > " + e.getMessage());
				}
			}
		});
	}
}
