/*
 * Base class for the SDK's Robolectric tests. Each test calls start once, sets a key on adView,
 * then uses waitForCallbacks and tick to let replies and the SDK's timers play out on the main
 * looper. The class is itself the listener, counting successes and failures, and stop tears
 * everything down after each test.
 */
package net.talveto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * A host app's activity with an AdView in a shown window, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdHostTestBase implements RecevieAdListener {

	static final String KEY = "test-app-key-0042";
	/**
	 * Image, page and clip URLs are built from BASE, while requests go to the port in
	 * ad_server_url. Both must therefore name the same server, or images fail to load.
	 */
	static final String BASE = "http://127.0.0.1:8765/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	AdServer server;
	Activity activity;
	AdView adView;
	int successes;
	int failures;

	/** Starts the stand-in with these ads and lays out an AdView; nothing is requested yet. */
	void start(String... ads) throws IOException {
		// newFile refuses a name that already exists, so start can run only once per test.
		File file = folder.newFile("ads.txt");
		Files.write(file.toPath(), String.join("\n", ads).getBytes(StandardCharsets.UTF_8));
		// The server serves GET requests from the ads file's folder, so the image is copied there.
		Files.copy(Paths.get("stubs/banner.png"), folder.getRoot().toPath().resolve("banner.png"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = new AdServer(Uri.parse(activity.getString(R.string.ad_server_url)).getPort(), file, KEY);
		server.start();
		adView = new AdView(activity);
		adView.setRecevieAdListener(this);
		activity.setContentView(adView);
		// Robolectric has no window manager to tell the window it is shown.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		// server is null when start never ran, and in that case nothing else was built either.
		if (server != null) {
			server.stop();
			adView.destroy();
			AdBannerView.getInstance(activity).clear();
		}
	}

	/** Runs the main looper until the listener has heard this many callbacks in all. */
	void waitForCallbacks(int count) throws InterruptedException {
		// The loop runs up to 500 rounds of 10 ms, about 5 s, then waits 200 ms more. The extra
		// wait lets a surplus callback arrive, so the exact count check catches it.
		for (int i = 0; i < 500 && successes + failures < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, successes + failures);
	}

	/** Lets the SDK's one-second timer tick this many times. */
	void tick(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String ad(int id, int displayType, String more) {
		return "{\"id\":\"" + id + "\",\"displayType\":" + displayType + ",\"width\":320,\"height\":50,"
				+ "\"imageUrl\":\"" + BASE + "banner.png\",\"textList\":[\"one\",\"two\"]" + more + "}";
	}

	@Override
	public void onSucessedRecevieAd(AdView adView) {
		successes++;
	}

	@Override
	public void onFailedToRecevieAd(AdView adView) {
		failures++;
	}
}
