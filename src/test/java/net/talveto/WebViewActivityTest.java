/*
 * Opens WebViewActivity from the intent that a tapped ad starts, then checks its buttons, the Back
 * key, link reporting and clean-up. Robolectric's WebView shadow is used instead of a real page.
 */
package net.talveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WebViewActivityTest extends AdHostTestBase {

	private static final String PAGE = BASE + "page.html";

	private ActivityController<WebViewActivity> controller;
	private WebViewActivity browser;
	private WebView webView;
	private ShadowWebView web;

	/** Shows an ad that opens PAGE, taps it and opens the browser with the intent it started. */
	private void openTheAdsPage() throws Exception {
		start(ad(7, 2, ",\"actionType\":1001,\"actionParams\":[\"" + PAGE + "\"]"));
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		adView.getChildAt(0).performClick();
		// The banner tap's own report is taken off the queue, so the next poll sees only the link
		// report.
		server.clicks.poll(5, TimeUnit.SECONDS);
		controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		browser = controller.get();
		ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// The test expects the WebView to be the second child of the activity's root layout.
		webView = (WebView) root.getChildAt(1);
		web = shadowOf(webView);
	}

	@Test
	public void loadsThePageWalksItsHistoryAndReportsFollowedLinks() throws Exception {
		openTheAdsPage();
		assertEquals(PAGE, web.getLastLoadedUrl());

		web.getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "next.html");
		// A link followed inside the page is reported with result 1 and the new url, against 0 for
		// the banner tap.
		assertEquals("appkey=" + KEY + "&id=7&result=1&url=" + BASE + "next.html", server.clicks.poll(5, TimeUnit.SECONDS));

		// Two history entries let the buttons and the Back key move through the page history. The
		// test expects 992 to go back, 993 to go forward and 994 to open the current url outside
		// the app.
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory(BASE + "next.html");
		browser.findViewById(992).performClick();
		assertEquals(1, web.getGoBackInvocations());
		browser.findViewById(993).performClick();
		assertEquals(1, web.getGoForwardInvocations());

		browser.findViewById(994).performClick();
		Intent out = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(BASE + "next.html", out.getDataString());

		// The page history takes the first Back key and the activity does not finish. The second
		// Back key ends the activity.
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void closeFinishesAndDestroyRunsTheCleanUp() throws Exception {
		openTheAdsPage();
		// 991 closes the activity. After destroy, the activity's webView field is expected to be
		// null.
		browser.findViewById(991).performClick();
		assertTrue(browser.isFinishing());
		controller.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(browser, "webView"));
	}
}
