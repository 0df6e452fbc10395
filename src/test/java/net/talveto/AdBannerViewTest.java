/*
 * Checks the banner's own behaviour once an ad is shown. It covers text rotation on the real
 * clock, the distance label built from the device's location, the close handle, and the intent and
 * click report that each action type produces. Every test waits for the listener's callback before
 * it inspects any view.
 */
package net.talveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AdBannerViewTest extends AdHostTestBase {

	@Test
	public void rotatesTheTextAfter100MsThenEverySixSeconds() throws Exception {
		start(ad(1, 2, ""));
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		TextView text = adView.findViewById(R.id.bannerText);
		assertEquals("one", text.getText().toString());
		// Wall-clock time is measured because the rotation is expected to follow real time. The
		// loop sleeps for real, runs only what is due, and gives up after 8 s, so a rotation that
		// never comes fails the next assertion.
		long shown = System.currentTimeMillis();
		while (text.getText().toString().equals("one") && System.currentTimeMillis() - shown < 8000) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("two", text.getText().toString());
		assertTrue(System.currentTimeMillis() - shown > 5000);
	}

	@Test
	public void showsTheDistanceToTheDeviceAndFollowsItsMoves() throws Exception {
		start(ad(1, 2, ",\"latitude\":39.9,\"longitude\":116.4"));
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The fix is given before the key is set, so the ad finds a last known location when it is
		// first laid out.
		shadowOf(manager).simulateLocation(location(39.905));
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		TextView distance = adView.findViewById(R.id.bannerDistance);
		// The ad sits at 39.9, 116.4 and the device at 39.905 on the same longitude. 0.005 degrees
		// of latitude is about 555 m.
		assertEquals("555\nm", distance.getText().toString());
		tick(11);
		shadowOf(manager).simulateLocation(location(39.925));
		shadowOf(Looper.getMainLooper()).idle();
		// 39.925 is 0.025 degrees, about 2.8 km, from the ad, and the label is expected to read
		// "2\nKm".
		assertEquals("2\nKm", distance.getText().toString());

		((AdBannerView) adView.getChildAt(0)).clear();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void distanceLabelRules() throws Exception {
		start(ad(1, 2, ",\"latitude\":39.9,\"longitude\":116.4"), ad(2, 2, ""));
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		TextView distance = adView.findViewById(R.id.bannerDistance);
		// No fix was simulated in this test, so the label stays empty until a location arrives.
		assertEquals("no last known location", "", distance.getText().toString());
		AdBannerView banner = (AdBannerView) adView.getChildAt(0);
		// Calling onLocationChanged directly feeds a fix without going through the location
		// manager. 0.008994 degrees is about 1000 m, and exactly 1000 m is still shown in metres.
		banner.onLocationChanged(location(39.908994));
		assertEquals("1000\nm", distance.getText().toString());

		adView.refreshAd();
		waitForCallbacks(2);
		distance = adView.findViewById(R.id.bannerDistance);
		// The second ad has no coordinates, so the label stays empty even with a fix.
		banner.onLocationChanged(location(39.905));
		assertEquals("no coordinates", "", distance.getText().toString());
	}

	@Test
	public void closeHandleShowsItsLabelAndFoldsBackAfterFourSeconds() throws Exception {
		start(ad(1, 2, ""));
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		View label = adView.findViewById(2000);
		adView.findViewById(1000).performClick();
		assertEquals(View.VISIBLE, label.getVisibility());
		long opened = System.currentTimeMillis();
		while (label.getVisibility() == View.VISIBLE && System.currentTimeMillis() - opened < 6000) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, label.getVisibility());
		assertTrue(System.currentTimeMillis() - opened >= 4000);
	}

	@Test
	public void eachActionTypeStartsItsIntentAndReportsTheClick() throws Exception {
		// The test expects 1005 to open WebViewActivity with the url, 1002 to dial, 1003 to send
		// an SMS with its body, 1004 to offer a mail chooser and 2003 to view a video. The server
		// hands out the five ads in this order.
		start(ad(1, 2, ",\"actionType\":1005,\"actionParams\":[\"" + BASE + "page.html\"]"),
				ad(2, 2, ",\"actionType\":1002,\"actionParams\":[\"10086\"]"),
				ad(3, 2, ",\"actionType\":1003,\"actionParams\":[\"10086\",\"hello\"]"),
				ad(4, 2, ",\"actionType\":1004,\"actionParams\":[\"a@b.c\",\"subject\",\"body\"]"),
				ad(5, 2, ",\"actionType\":2003,\"actionParams\":[\"" + BASE + "clip.mp4\"]"));
		adView.setAppKey(KEY, false);

		Intent intent = tap(1, BASE + "page.html");
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(BASE + "page.html", intent.getStringExtra("url"));

		intent = tap(2, "");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:10086", intent.getDataString());

		intent = tap(3, "");
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("sms:10086", intent.getDataString());
		assertEquals("hello", intent.getStringExtra("sms_body"));

		intent = tap(4, "");
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));

		intent = tap(5, BASE + "clip.mp4");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(BASE + "clip.mp4", intent.getDataString());
		assertEquals("video/*", intent.getType());
	}

	/** Takes the next ad, taps the banner, checks the click report and hands back what it started. */
	private Intent tap(int id, String url) throws Exception {
		// The first ad comes from setAppKey. Each later id needs one more request, and the
		// server's turn counter makes that request's reply the ad with this id.
		if (id > 1) {
			adView.refreshAd();
		}
		waitForCallbacks(id);
		adView.getChildAt(0).performClick();
		// A banner tap is reported with result 0 and the action's url, or with an empty url when
		// the action has none. The poll waits up to 5 s for the report.
		assertEquals("appkey=" + KEY + "&id=" + id + "&result=0&url=" + url, server.clicks.poll(5, TimeUnit.SECONDS));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Location location(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(116.4);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
