/*
 * Tests how the SDK boots: from meta-data alone, keeping the Store and the device id across a
 * purge, and with envars fetched from the backend. The saved copy of those envars must then be
 * used after a restart with no backend.
 */
package galnofen.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import galnofen.android.TestHost;
import galnofen.android.core.services.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	/**
	 * The "from" marker shows where the envars came from; the backend's copy replaces "bundle"
	 * with "backend".
	 */
	private static final String BUNDLE = "{\"galnofen\":{\"plugins\":{\"version\":{\"from\":\"bundle\"}}}}";
	private BackendServer backend;

	@After
	public void tearDown() {
		Galnofen.purgeInstance();
		if (backend != null) {
			backend.stop();
		}
	}

	private static String from() throws Exception {
		return Galnofen.INSTANCE.getPluginManager().getPlugin("version").getEnvars().optString("from");
	}

	@Test
	public void bootsFromMetadataKeepsTheStoreAndBootsAgainAfterPurge() throws Exception {
		// A null API URL means no backend, so the plugin's envars can only come from the bundle.
		TestHost.install(null, BUNDLE);
		Activity activity = TestHost.boot();
		assertTrue(Galnofen.INSTANCE.isBoot());
		assertSame(activity.getApplication(), Galnofen.INSTANCE.getContext());
		assertEquals("test-key", Galnofen.INSTANCE.getApiKey());
		assertEquals("bundle", from());
		String udid = Galnofen.INSTANCE.getOpenUdid();
		new Store(activity).save("k", "v", this);
		assertEquals("v", new Store(activity).get("k", this));

		Galnofen.purgeInstance();
		assertFalse(Galnofen.INSTANCE.isBoot());
		Galnofen.onCreate(activity);
		assertTrue(Galnofen.INSTANCE.isBoot());
		// The udid read before the purge must come back unchanged after booting again.
		assertEquals(udid, Galnofen.INSTANCE.getOpenUdid());
	}

	@Test
	public void envarsComeFreshFromTheBackendAndTheSavedCopyOutlivesARestart() throws Exception {
		backend = BackendServer.start(0, new JSONObject().put("envars", new JSONObject(BUNDLE.replace("bundle", "backend"))));
		TestHost.install(backend.url(), BUNDLE);
		TestHost.boot();
		// Envars from the backend arrive in the background, so the test waits for the marker.
		TestHost.await(() -> "backend".equals(from()));

		Galnofen.purgeInstance();
		backend.stop();
		backend = null;
		TestHost.install(null, BUNDLE);
		TestHost.boot();
		// No backend is installed, yet "backend" is there at once, so it must come from the copy
		// saved in the first boot.
		assertEquals("backend", from());
	}
}
