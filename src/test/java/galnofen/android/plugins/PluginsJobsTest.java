/*
 * Tests plugin work driven by the backend server, which serves data loaded from
 * stubs/backend.json: the version-update dialog, the offers list, the more-apps and support pages,
 * and social sign-in. setUp starts the server and installs its envars without booting the SDK.
 * Each test except facebookSignsInAndOut then boots through Galnofen.onCreate.
 */
package galnofen.android.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.TestHost;
import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.OffersListener;
import galnofen.android.facebook.FacebookListener;
import galnofen.android.social.Social;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PluginsJobsTest {
	private final List<String> calls = new ArrayList<String>();
	private BackendServer server;
	private JSONObject data;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The path is relative to the working directory the tests run in.
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), "UTF-8"));
		// Later edits to data, such as the version code, are expected to change the server's
		// answers, so the server gets this same object.
		server = BackendServer.start(0, data);
		TestHost.install(server.url(), data.getJSONObject("envars").toString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		Galnofen.purgeInstance();
		server.stop();
	}

	@Test
	public void versionCheckShowsDialogOnlyForNewerVersion() throws Exception {
		int code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		// A code one above the installed versionCode counts as a newer version and must show the
		// dialog.
		data.getJSONObject("version").put("code", code + 1);
		Galnofen.onCreate(activity);
		Galnofen.checkVersionUpdate(activity);
		TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A new version is available", shadowOf(dialog).getMessage().toString());

		// An equal code is not newer, so the second check must not open a new dialog.
		data.getJSONObject("version").put("code", code);
		Galnofen.checkVersionUpdate(activity);
		// The test counts the requests the server logged, waiting until the second checkAppVersion
		// has arrived.
		TestHost.await(() -> server.methods().stream().filter("checkAppVersion"::equals).count() == 2);
		Thread.sleep(300); // let the reply reach the plugin
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the first one, so the second check showed none.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offersComeFromBackendAndAreListed() throws Exception {
		Galnofen.onCreate(activity);
		// Offers arrive in the background, so hasOffers is polled.
		TestHost.await(Galnofen::hasOffers);
		assertEquals(data.getJSONArray("offers").toString(), Galnofen.getOffers().getJSONArray("offers").toString());
		Galnofen.showOffers(new OffersListener() {
			public void didFinishedLoadingTakeover() { calls.add("loaded"); }
			public void didFailedToLoadTakeover() { calls.add("failed"); }
			public boolean shouldShowTakeover() { return true; }
			public void onDismissTakeover() { calls.add("dismissed"); }
		}, activity);
		shadowOf(Looper.getMainLooper()).idle();
		// The items follow the order of the offers in the stub data.
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals("Install Example Game", items[0].toString());
		assertEquals("Try Example Reader", items[1].toString());
		// Only "loaded" is expected, since the dialog is never dismissed.
		assertEquals(List.of("loaded"), calls);
	}

	@Test
	public void moreAppsAndSupportOpenTheirUrls() throws Exception {
		Galnofen.onCreate(activity);
		assertTrue(Galnofen.hasMoreApps());
		Galnofen.showMoreApps(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// The URLs expected here come from the stub data, and the intents are taken from the
		// activity's shadow in the order they were started.
		assertEquals("http://127.0.0.1/moreapps", shadowOf(activity).getNextStartedActivity().getDataString());
		Galnofen.showCustomerSupport(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1/support", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void facebookSignsInAndOut() throws Exception {
		FacebookListener listener = new FacebookListener() {
			public void onFbLoggedIn(String userId) { calls.add("in"); }
			public void onFbLoggedOut() { calls.add("out"); }
			public void onFbError(GalnofenException e) { calls.add("error"); }
		};
		Social social = Social.getManager(activity);
		social.fbAccess(activity, listener);
		// Idling the main looper lets sign-in finish before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(social.isFbLoggedIn());
		social.fbLogout(activity, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(social.isFbLoggedIn());
		// "in" then "out", with no "error", shows each call reported once.
		assertEquals(List.of("in", "out"), calls);
	}
}
