/*
 * Tests how message checks are spread over plugins and how plugins that fail to load are handled.
 * request() runs a MessageRequest over plugins given directly; plugin(answer) builds one whose
 * name decides its behaviour. The second test installs envars with an unknown plugin and an
 * incomplete one, then checks which plugins load and that a zone with no usable plugin reports
 * failure to takeover and ad listeners.
 */
package galnofen.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import galnofen.android.TestHost;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.CreditsMessage;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageRequest;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.ui.ForceShowTakeoverListener;
import galnofen.android.plugins.VersionPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
	/**
	 * Every answer the listener hears is added here in order, so one list covers several requests.
	 */
	private final List<String> heard = new ArrayList<String>();

	@After
	public void tearDown() {
		Galnofen.purgeInstance();
	}

	private final MessagesListener listener = new MessagesListener() {
		public void onMessagesReceived(List<Message> messages) {
			heard.add("received " + messages.size());
		}

		public void onMessagesFailed(GalnofenException e) {
			heard.add("failed");
		}
	};

	/**
	 * "throws" throws from checkMessages, "fails" reports failure, and any other name answers one
	 * CreditsMessage.
	 */
	private static MessagesPlugin plugin(final String answer) {
		return new MessagesPlugin() {
			public String getName() {
				return answer;
			}

			public void checkMessages(MessagesListener listener, MessageType... type) {
				if (answer.equals("throws")) {
					throw new IllegalStateException();
				} else if (answer.equals("fails")) {
					listener.onMessagesFailed(new GalnofenException(answer));
				} else {
					listener.onMessagesReceived(Collections.<Message>singletonList(
							new CreditsMessage(answer, "c", null, 5, "gold", 0, 0)));
				}
			}
		};
	}

	private void request(final MessagesPlugin... plugins) throws Exception {
		new MessageRequest(Galnofen.INSTANCE, listener, MessageType.Credits) {
			@Override
			public List<MessagesPlugin> getPlugins() {
				// getPlugins is replaced so the given plugins are used instead of the ones the SDK
				// loaded.
				return Arrays.asList(plugins);
			}
		}.start();
		// Waits until the listener has heard anything at all; heard is not cleared between
		// requests.
		TestHost.await(() -> !heard.isEmpty());
	}

	@Test
	public void aMessageCheckAnswersOnceAfterEveryPluginAndSucceedsIfOneDoes() throws Exception {
		TestHost.install(null, "{}");
		TestHost.boot();
		// With no plugins the check reports "failed".
		request();
		request(plugin("fails"), plugin("throws"));
		request(plugin("fails"), plugin("ok"), plugin("throws"));
		// Failing and throwing plugins alone give one "failed" per request; a single success among
		// them gives "received 1", and one answer per request.
		assertEquals(Arrays.asList("failed", "failed", "received 1"), heard);
	}

	@Test
	public void pluginsThatFailOrAreUnknownAreLeftOutAndReported() throws Exception {
		// Zone "main" names an unknown plugin and "w3i"; "w3i" gets an empty config here, unlike
		// the full one in ApiTest.
		TestHost.install(null, "{\"galnofen\":{\"zones\":{\"main\":[\"nosuch\",\"w3i\"]},"
				+ "\"plugins\":{\"w3i\":{},\"version\":{},\"moreapps\":{\"url\":\"http://localhost/more\"}}}}");
		Activity activity = TestHost.boot();
		assertEquals(1, Galnofen.INSTANCE.getPluginManager().getPlugins(VersionPlugin.class).size());
		// The "w3i" plugin with empty config is expected not to load, leaving no messages plugin.
		assertTrue(Galnofen.INSTANCE.getPluginManager().getPlugins(MessagesPlugin.class).isEmpty());
		try {
			// An unknown name throws GalnofenException, which the catch accepts.
			Galnofen.INSTANCE.getPluginManager().getPlugin("nosuch");
			fail();
		} catch (GalnofenException expected) {
		}
		assertTrue(Galnofen.INSTANCE.getPluginManager().getPlugin("moreapps") instanceof TakeoverPlugin);

		Galnofen.loadTakeover("main", new ForceShowTakeoverListener() {
			public void didFailedToLoadTakeover() {
				heard.add("takeover failed");
			}
		}, activity);
		Galnofen.loadAd("main", new AdListener() {
			public void onBannerFailed(String reason) {
				heard.add("banner failed");
			}
		}, activity);
		// There is no await, so both failures are expected to be reported while the calls run.
		assertEquals(Arrays.asList("takeover failed", "banner failed"), heard);
	}
}
