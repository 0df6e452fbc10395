/*
 * Drives ExampleActivity and logs a one-line summary of the banner each time it changes. The
 * location fix is simulated before the activity is built, so a last known location already exists
 * when the first ad is laid out. Each round then sleeps 100 ms of real time and runs 100 ms of
 * looper time, so work timed on either clock gets its turn.
 */
package net.talveto.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.talveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity under Robolectric for 30 seconds, the clock kept in step with real time,
 * and prints what the banner shows whenever it changes. The device stands in Beijing.
 * Run: mvn test -Dtest=ExampleRun (with the ad server stand-in started first, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws InterruptedException {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.91);
		here.setLongitude(116.40);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Robolectric has no window manager to tell the window it is shown: do as it would.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		String shown = null;
		// 300 rounds of 100 ms make the 30 seconds. A line is printed only when the summary string
		// differs from the last one printed.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String now = describe(activity.adView);
			if (!now.equals(shown)) {
				System.out.println("banner: " + now);
				shown = now;
			}
		}
	}

	/**
	 * Gives, for example, image shown, text "one", distance "555 m". A view that the current
	 * layout lacks is left out. The line break in the distance becomes a space, so each change
	 * prints as one line.
	 */
	private static String describe(View adView) {
		View image = adView.findViewById(R.id.bannerImage);
		TextView text = adView.findViewById(R.id.bannerText);
		TextView distance = adView.findViewById(R.id.bannerDistance);
		return (image == null ? "no image" : "image " + (image.getBackground() == null ? "missing" : "shown"))
				+ (text == null ? "" : ", text \"" + text.getText() + "\"")
				+ (distance == null ? "" : ", distance \"" + distance.getText().toString().replace('\n', ' ') + "\"");
	}
}
