/*
 * Robolectric tests that boot the SDK against a local backend server and check what arrives there:
 * the analytics session and its events, rows kept in the analytics table when an upload fails,
 * failures reported by a retried API call, completed actions, and the install referral. Each test
 * starts through boot(), which starts the server with ENVARS and installs the same envars as
 * meta-data. tearDown purges the Galnofen instance and stops the server, so the next test boots
 * from scratch. Helpers open the plugin's SQLite table directly to tell when an upload has emptied
 * it.
 */
package galnofen.android.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.TestHost;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.services.InstallationTracker;
import galnofen.android.core.services.Store;
import galnofen.android.integration.recievers.InstallationTrackingReceiver;
import galnofen.android.plugins.AnalyticsPlugin;
import galnofen.android.util.StringInterpolator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	/**
	 * The upload interval of 3600 seconds is an hour, far longer than the five seconds
	 * TestHost.await waits, so uploads here are asked for explicitly through upload().
	 */
	private static final String ENVARS = "{\"galnofen\":{\"plugins\":{\"analytics\":{\"uploadIntervalSecs\":3600},"
			+ "\"w3i\":{\"appId\":1,\"publisherId\":\"p\",\"offerwallName\":\"w\"}}}}";
	private BackendServer backend;

	/**
	 * Every test must call boot() first so that backend is set; it stops whichever server the
	 * field holds last.
	 */
	@After
	public void tearDown() {
		Galnofen.purgeInstance();
		backend.stop();
	}

	private Activity boot() throws Exception {
		// The server answers with the same envars that are installed as meta-data, so both sources
		// agree.
		backend = BackendServer.start(0, new JSONObject().put("envars", new JSONObject(ENVARS)));
		TestHost.install(backend.url(), ENVARS);
		return TestHost.boot();
	}

	/** The rows of the analytics table, -1 while the plugin has not made it yet. */
	private static long rows(Context context) {
		// Flags 0 is OPEN_READWRITE; try-with-resources closes the database after the count.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(
				"GalnofenAnalytics-" + context.getPackageName() + ".db").getPath(), null, 0)) {
			return DatabaseUtils.queryNumEntries(db, "analytics");
		} catch (SQLiteException e) {
			return -1;
		}
	}

	/** Asks for an upload and tells whether the table is empty. */
	private static boolean uploaded(Context context) throws GalnofenException {
		// A new upload is asked for on each call, so polling this from await retries the upload
		// until the table is empty.
		analytics().upload();
		return rows(context) == 0;
	}

	private static AnalyticsPlugin analytics() throws GalnofenException {
		return (AnalyticsPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("analytics");
	}

	@Test
	public void sessionAndEventsReachTheBackendAndLeaveTheTable() throws Exception {
		Activity activity = boot();
		Galnofen.onStart(activity);
		Galnofen.logEvent("level", Collections.singletonMap("n", "1"));
		Galnofen.onStop(activity);
		// onStart, logEvent and onStop give three events, so the test waits for an empty table and
		// all three on the server.
		TestHost.await(() -> uploaded(activity) && backend.events().size() == 3);
		assertEquals("[sess.start, level, sess.end]", names(backend.events()));
		assertEquals("1", backend.events().get(1).getJSONObject("params").getString("n"));
	}

	@Test
	public void aFailedUploadKeepsTheRowsForTheNextAndRetriesAreReported() throws Exception {
		final Activity activity = boot();
		// With the server stopped right after boot, the upload below fails and the rows must stay
		// in the table.
		backend.stop();
		Galnofen.logEvent("level", null);
		analytics().upload();
		final AtomicReference<List<GalnofenException>> errors = new AtomicReference<List<GalnofenException>>();
		Galnofen.INSTANCE.getApiManager().Api().withMethod("actionComplete").retry(10).withListeners(new ApiListener() {
			public void apiSuccess(Api api) {
			}

			public void apiFailed(Api api, List<GalnofenException> e) {
				errors.set(e);
			}
		}).execute();
		TestHost.await(() -> errors.get() != null);
		// The test expects three failures passed to apiFailed, even though retry(10) is asked for.
		assertEquals(3, errors.get().size());
		// The two kept rows are the ones that later arrive as sess.start and level.
		TestHost.await(() -> rows(activity) == 2);

		backend = BackendServer.start(0, new JSONObject());
		// This works because Galnofen keeps its own meta-data copy, so editing it points the SDK
		// at the new server.
		Galnofen.INSTANCE.getMetadata().putString(Constants.METADATA.KEY_API_URL, backend.url());
		TestHost.await(() -> uploaded(activity));
		assertEquals("[sess.start, level]", names(backend.events()));
	}

	@Test
	public void completedActionsReachTheBackendAndANullKeySendsNothing() throws Exception {
		boot();
		Galnofen.actionComplete(null);
		Galnofen.actionComplete("tutorial");
		TestHost.await(() -> !backend.actions().isEmpty());
		// The pause gives a request for the null key time to arrive, so the check below would also
		// catch it.
		Thread.sleep(200);
		assertEquals(Collections.singletonList("tutorial"), backend.actions());
	}

	@Test
	public void theInstallReferralIsSentOnResumeUntilConfirmed() throws Exception {
		Activity activity = boot();
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
		new InstallationTrackingReceiver().onReceive(activity, referral);
		Galnofen.onResume(activity);
		// The tracker instance is the owner key under which the Store holds the "installed" flag.
		final InstallationTracker owner = new InstallationTracker(activity);
		TestHost.await(() -> "done".equals(new Store(activity).get("installed", owner)));
		// A second resume after "done" must send nothing more; the pause lets any extra request
		// arrive before counting.
		Galnofen.onResume(activity);
		Thread.sleep(200);
		assertEquals(1, backend.referrals().size());
		assertEquals("utm_source=test", backend.referrals().get(0).getString("referrer"));
		assertEquals("utm_source=test", activity.getSharedPreferences("w3i_referral", 0).getString("referrer", null));

		JSONObject flat = new JSONObject(StringInterpolator.interpolationWithApiHeader(
				new ApiHeader(Galnofen.INSTANCE), new JSONObject("{\"app\":{\"apiKey\":\"other\"}}")));
		// The object passed in wins over the header: "app.apiKey" is "other", not "test-key",
		// while packageName still comes from the header.
		assertEquals("other", flat.getString("app.apiKey"));
		assertEquals(activity.getPackageName(), flat.getString("packageName"));
	}

	private static String names(List<JSONObject> events) {
		StringBuilder names = new StringBuilder();
		for (JSONObject event : events) {
			// optString gives "" for an event without "ev"; the result has the form of
			// List.toString, e.g. "[sess.start, level]".
			names.append(names.length() > 0 ? ", " : "").append(event.optString("ev"));
		}
		return "[" + names + "]";
	}
}
