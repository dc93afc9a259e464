package galnofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.Callable;

import galnofen.android.core.Constants;
import galnofen.android.core.Galnofen;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host app's part in tests: installs the app meta-data the SDK reads and waits on the
 * SDK's background work.
 */
public final class TestHost {
	/**
	 * Installs the meta-data; Galnofen keeps the copy it read first for the rest of the run, so
	 * that copy is updated too.
	 */
	public static Bundle install(String apiUrl, String envars) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metadata = new Bundle();
		metadata.putString(Constants.METADATA.KEY_APIKEY, "test-key");
		metadata.putString(Constants.METADATA.KEY_API_URL, apiUrl);
		metadata.putString(Constants.METADATA.KEY_CONF, envars);
		// The Robolectric package manager now reports this bundle as the app's meta-data.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metadata;
		// Before the first boot there is no kept copy yet, so only the package meta-data is set.
		if (Galnofen.INSTANCE.getContext() != null) {
			Galnofen.INSTANCE.getMetadata().clear();
			Galnofen.INSTANCE.getMetadata().putAll(metadata);
		}
		return metadata;
	}

	/** An activity whose onCreate boots the SDK, as the host's activity does. */
	public static Activity boot() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Galnofen.onCreate(activity);
		return activity;
	}

	/** Idles the main looper until the condition holds; fails after five seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 250 rounds with a 20 ms sleep each make about five seconds, plus idle time.
		for (int i = 0; i < 250; i++) {
			// Runs the tasks posted to the main thread before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		Assert.fail("timed out");
	}
}
