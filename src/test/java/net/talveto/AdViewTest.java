/*
 * Checks AdView's request cycle against the server. It covers which views each display type
 * yields, image caching, how failures are reported, and when automatic refresh fires, pauses and
 * stops. Ads are served in the order given to start and wrap round.
 */
package net.talveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class AdViewTest extends AdHostTestBase {

	@Test
	public void showsEachDisplayTypeAndTellsTheListener() throws Exception {
		start(ad(1, 1, ""), ad(2, 2, ""), ad(3, 3, ""), ad(4, 7, ""));
		// Tests that drive each refresh by hand pass false. The refresh tests use the one-argument
		// form and count the timer's requests instead.
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		assertEquals(1, successes);
		View image = adView.findViewById(R.id.bannerImage);
		assertNotNull(image.getBackground());
		String url = BASE + "banner.png";
		assertTrue(new File(activity.getCacheDir(), url.replace(":", "_").replace("/", "_")).isFile());

		adView.refreshAd();
		waitForCallbacks(2);
		// Display type 2 is expected to give text without an image, 3 to give both, and 7 to give
		// a banner that stays gone yet still counts as a success.
		assertNull(adView.findViewById(R.id.bannerImage));
		assertNotNull(adView.findViewById(R.id.bannerText));

		adView.refreshAd();
		waitForCallbacks(3);
		assertNotNull(adView.findViewById(R.id.bannerImage).getBackground());
		assertNotNull(adView.findViewById(R.id.bannerText));

		adView.refreshAd();
		waitForCallbacks(4);
		assertEquals(4, successes);
		assertEquals(View.GONE, adView.getChildAt(0).getVisibility());
	}

	@Test
	public void anImageThatFailedToDownloadIsFetchedNextTime() throws Exception {
		String ad = ad(1, 1, "").replace("banner.png", "later.png");
		start(ad, ad);
		String url = BASE + "later.png";
		File cache = new File(activity.getCacheDir(), url.replace(":", "_").replace("/", "_"));
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		// later.png is not on the server yet, so the download fails and nothing is cached.
		assertFalse(cache.exists());

		Files.copy(Paths.get("stubs/banner.png"), folder.getRoot().toPath().resolve("later.png"));
		adView.refreshAd();
		waitForCallbacks(2);
		assertEquals(Files.size(Paths.get("stubs/banner.png")), cache.length());
	}

	@Test
	public void failedRequestsTellTheListenerAndKeepTheAd() throws Exception {
		start(ad(1, 2, ""), "not an ad");
		adView.setAppKey(KEY, false);
		waitForCallbacks(1);
		View banner = adView.getChildAt(0);

		// The other key and the empty key fail without taking a turn on the server. The fourth
		// request, with KEY again, therefore gets "not an ad", which fails to parse.
		adView.setAppKey("some-other-key-0007", false);
		waitForCallbacks(2);
		adView.setAppKey("", false);
		waitForCallbacks(3);
		adView.setAppKey(KEY, false);
		waitForCallbacks(4);
		server.stop();
		adView.refreshAd();
		waitForCallbacks(5);
		assertEquals(1, successes);
		// No failure replaces the banner of the last good ad.
		assertSame(banner, adView.getChildAt(0));
	}

	@Test
	public void refreshesOnTheAdsCountdownThenEverySixtySeconds() throws Exception {
		start(ad(1, 2, ",\"refreshCountdown\":3"), ad(2, 2, ""));
		adView.setAppKey(KEY);
		waitForCallbacks(1);
		// Ad 1's countdown of 3 s brings the second request. Ad 2 has no countdown, so 50 s bring
		// nothing and 10 more, 60 in all, bring the third.
		tick(3);
		waitForCallbacks(2);
		tick(50);
		waitForCallbacks(2);
		tick(10);
		waitForCallbacks(3);

		adView.refreshAd();
		waitForCallbacks(4);
		tick(70);
		waitForCallbacks(4);
		assertEquals(4, successes);
	}

	@Test
	public void pausedAutoRefreshRequestsNothingUntilRestarted() throws Exception {
		start(ad(1, 2, ",\"refreshCountdown\":3"));
		adView.setAppKey(KEY);
		waitForCallbacks(1);
		adView.pauseAdAutoRefresh();
		tick(70);
		waitForCallbacks(1);
		adView.restartAdAutoRefresh();
		tick(3);
		waitForCallbacks(2);
	}

	@Test
	public void hiddenWindowDropsTheBannerAndHoldsTheCountdown() throws Exception {
		start(ad(1, 2, ",\"refreshCountdown\":3"));
		adView.setAppKey(KEY);
		waitForCallbacks(1);
		// While the window is hidden the banner is removed and 70 s pass without a request. Once
		// the window is shown again, the banner is back after 1 s, and the held countdown of 3
		// ends 2 s later.
		adView.dispatchWindowVisibilityChanged(View.GONE);
		assertEquals(0, adView.getChildCount());
		tick(70);
		waitForCallbacks(1);

		adView.dispatchWindowVisibilityChanged(View.VISIBLE);
		tick(1);
		assertTrue(adView.findViewById(R.id.bannerText) instanceof TextView);
		tick(2);
		waitForCallbacks(2);
	}

	@Test
	public void destroyStopsTheTimerAndALateReplyIsAFailure() throws Exception {
		start(ad(1, 2, ",\"refreshCountdown\":1"));
		adView.setAppKey(KEY);
		// destroy comes before the reply arrives, and that reply then counts as a failure, shows
		// nothing and starts no timer.
		adView.destroy();
		waitForCallbacks(1);
		assertEquals(1, failures);
		assertEquals(0, adView.getChildCount());
		tick(70);
		waitForCallbacks(1);
	}
}
