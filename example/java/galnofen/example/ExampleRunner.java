/*
 * Drives the example activity under Robolectric so every public SDK job runs end to end against
 * local backend and tracking servers. Manifest meta-data and a Play store package are set up
 * first, because building the activity runs onCreate, which hands control to the SDK. Each job's
 * outcome goes to standard output through print. Asynchronous results are polled with waitFor,
 * which idles the main looper between checks. The run ends by tearing down the activity and the
 * SDK instance, then stopping both servers.
 */
package galnofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import galnofen.android.core.Constants;
import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.IapListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.ui.ForceShowTakeoverListener;
import galnofen.android.iap.Iap;
import galnofen.android.social.Social;
import net.jalnedor.appdriver.sdk.compress.SdkConfig;
import net.jalnedor.appdriver.sdk.compress.SessionLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;
import standin.TrackingServer;

/**
 * Runs the example app under Robolectric against the stand-in servers and prints what each of
 * the SDK's public jobs returned or reported. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		// The stub file's envars object becomes the bundled configuration below, so the SDK's
		// plugins and zones come from this file.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), "UTF-8"));
		// Both servers get 0 as their first argument, and their addresses are read back through
		// url() and baseUrl() rather than fixed here.
		BackendServer backend = BackendServer.start(0, data);
		TrackingServer tracking = TrackingServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		// What the app's manifest gives as <meta-data>.
		Bundle metadata = new Bundle();
		metadata.putString(Constants.METADATA.KEY_APIKEY, "example-key");
		metadata.putString(Constants.METADATA.KEY_CONF, data.getJSONObject("envars").toString());
		metadata.putString(Constants.METADATA.KEY_MODE, "debug");
		metadata.putString(Constants.METADATA.KEY_API_URL, backend.url());
		metadata.putString(Constants.METADATA.KEY_APPSTORE, "google");
		metadata.putString("appdriver.baseUrl", tracking.baseUrl());
		// This must come before buildActivity, because setup() runs onCreate and the SDK reads
		// this meta-data during that call.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metadata;

		// The device has the Play store, whose billing the googleiap plugin uses.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);

		// setup() takes the activity through creation, start and resume, so the Galnofen hooks for
		// those steps have run by the next line.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		final Activity activity = controller.get();
		print("boot", Galnofen.INSTANCE.isBoot());

		Galnofen.logEvent("example.level", Collections.singletonMap("level", "1"));
		Galnofen.checkMessages(new MessagesListener() {
			public void onMessagesReceived(List<Message> messages) {
				print("checkMessages", messages.size() + " message(s)");
			}

			public void onMessagesFailed(GalnofenException e) {
				print("checkMessages failed", e.getMessage());
			}
		}, MessageType.Credits);
		Galnofen.loadTakeover("main", new ForceShowTakeoverListener() {
			public void didFailedToLoadTakeover() {
				print("loadTakeover", "failed");
			}
		}, activity);
		// peekNextStartedActivity reports the intent the takeover started, or null when no
		// activity was launched.
		print("loadTakeover", "opened " + shadowOf(app).peekNextStartedActivity());
		Galnofen.checkVersionUpdate(activity);
		Iap.getInstance(activity).requestPurchase("gold", new IapListener() {
			public void IapSuccess(String sku) {
				print("requestPurchase", "paid " + sku);
			}

			public void IapFailed(GalnofenException e, String sku) {
				print("requestPurchase", "failed " + sku + ": " + e.getMessage());
			}
		});
		print("isFbLoggedIn", Social.getManager(activity).isFbLoggedIn());
		// The update dialog can appear after a delay, so this polls for up to five seconds; on
		// timeout the next line prints no update.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		print("checkVersionUpdate", ShadowAlertDialog.getLatestAlertDialog() != null ? "update dialog shown" : "no update");

		// Pausing and stopping runs the SDK's teardown hooks; the upload is then forced through
		// the plugin registered as analytics, which getPlugin loads if it is not yet loaded.
		controller.pause().stop();
		((galnofen.android.plugins.AnalyticsPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("analytics")).upload();
		// The backend records events only once the upload call completes on another thread, so
		// this polls until the list is non-empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !backend.events().isEmpty();
			}
		});
		print("logEvent", "backend holds " + backend.events());

		// SdkConfig and SessionLogger belong to a separate tracking library whose sessions go to
		// the tracking server named in appdriver.baseUrl.
		SdkConfig.init(1, "example-app-key", activity);
		SessionLogger.startSession();
		SessionLogger.logEvent("example.open");
		SessionLogger.logEvent("example.play");
		SessionLogger.logError("E1", "example error", new IllegalStateException("example"));
		SessionLogger.stopSession();
		print("SessionLogger", "tracking server got " + tracking.sessions());

		controller.destroy();
		// Purging after destroy lets the last print show whether the boot flag was reset.
		Galnofen.purgeInstance();
		print("purgeInstance, boot", Galnofen.INSTANCE.isBoot());
		tracking.stop();
		backend.stop();
	}

	private static void print(String job, Object result) {
		System.out.println("[example] " + job + ": " + result);
	}

	/** Idles the main looper until the condition holds or five seconds pass. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// There are 250 passes of 20 ms each, so the wait lasts up to five seconds; a condition
		// that never holds ends the loop silently, and the run does not fail.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
