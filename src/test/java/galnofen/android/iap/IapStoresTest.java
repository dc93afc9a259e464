/*
 * Tests in-app purchases through each store and the offer-wall plugin. Before each test two store
 * packages are registered, the SDK boots with ENVARS and resumes. Each purchase test picks the
 * store by setting KEY_APPSTORE on the SDK's kept meta-data copy, and purge removes it again so
 * the next test starts with none. The Amazon proxy feeds purchase answers straight to the plugin,
 * which lets tests check that answers with an unknown or finished request id reach no listener.
 */
package galnofen.android.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.w3i.offerwall.W3iPublisher;
import galnofen.android.TestHost;
import galnofen.android.core.Constants;
import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.*;
import galnofen.android.core.plugin.Listeners.*;
import galnofen.android.plugins.AmazoniapPlugin;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class IapStoresTest {
	/**
	 * The template leaves its outer object open, so the piece that follows it in ENVARS must close
	 * it.
	 */
	static final String SKU = "{\"sku\":{\"mappings\":{\"gold\":\"%s.gold\"}}";
	/**
	 * Each store maps "gold" to "<store>.gold"; "silver" is mapped nowhere. The samsungiap piece
	 * closes its object only after adding itemGroupId next to sku.
	 */
	static final String ENVARS = "{\"galnofen\":{\"zones\":{\"main\":[\"w3i\"]},\"plugins\":{\"amazoniap\":"
			+ String.format(SKU, "amazon") + "},\"googleiap\":" + String.format(SKU, "google")
			+ "},\"samsungiap\":" + String.format(SKU, "samsung") + ",\"itemGroupId\":\"100\"},"
			+ "\"w3i\":{\"appId\":7,\"publisherId\":\"p1\",\"offerwallName\":\"Game\"}}}}";
	final List<String> results = new ArrayList<>();
	final IapListener listener = new IapListener() {
		public void IapSuccess(String sku) { results.add(sku + ":paid"); }
		public void IapFailed(GalnofenException e, String sku) { results.add(sku + ":" + e.getMessage()); }
	};
	Application app = RuntimeEnvironment.getApplication();
	Activity activity;
	Bundle metadata;

	@Before
	public void boot() {
		// Packages under these names are registered in the shadow package manager before boot, so
		// they show as installed.
		for (String store : new String[] { "com.amazon.mas.test", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = store;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		TestHost.install(null, ENVARS);
		activity = TestHost.boot();
		// Galnofen reads the meta-data once per JVM and keeps a copy: the store is set on that copy.
		metadata = Galnofen.INSTANCE.getMetadata();
		Galnofen.onResume(activity);
	}

	@After
	public void purge() {
		// The copy is kept for the whole JVM, so without this the store would leak into the next
		// test.
		metadata.remove(Constants.METADATA.KEY_APPSTORE);
		Galnofen.purgeInstance();
	}

	/** An unmapped SKU fails at once; "gold" fails with the store's own answer. */
	void buyFrom(String store, String storeFailure) throws Exception {
		metadata.putString(Constants.METADATA.KEY_APPSTORE, store);
		Iap.getInstance(app).requestPurchase("silver", listener);
		// results must be empty when this is called, since the list is compared whole.
		assertEquals(List.of("silver:not online, not available, invalid sku, no iap plugin, no listener or no tester app"), results);
		Iap.getInstance(app).requestPurchase("gold", listener);
		// The store's answer for "gold" arrives in the background.
		TestHost.await(() -> results.size() == 2);
		assertEquals("gold:" + storeFailure, results.get(1));
	}

	@Test
	public void amazonPurchaseEndsUnpaid() throws Exception {
		buyFrom("amazon", "FAILED");
	}

	@Test
	public void samsungPurchaseEndsUnpaid() throws Exception {
		buyFrom("samsung", "Errorcode:1");
	}

	@Test
	public void googlePurchaseOpensTheBuyPageFromTheActivityAndEndsUnpaid() throws Exception {
		buyFrom("google", "CANCELED");
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals("google.gold", shadowOf(app).getNextStartedActivity().getStringExtra("ITEM_ID"));
	}

	AmazoniapPlugin.AmazonPurchasingProxy amazonAnswers() throws Exception {
		// The .new syntax binds the proxy to the loaded plugin, so its answers go to that plugin's
		// transactions.
		return ((AmazoniapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("amazoniap")).new AmazonPurchasingProxy(app);
	}

	@Test
	public void answerForUnknownRequestIdCallsNoListener() throws Exception {
		metadata.putString(Constants.METADATA.KEY_APPSTORE, "amazon");
		Iap.getInstance(app).requestPurchase("gold", listener);
		// The unknown id is ignored, and only the real request still ends with FAILED.
		amazonAnswers().onPurchaseResponse(new PurchaseResponse("unknown", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
		TestHost.await(() -> !results.isEmpty());
		assertEquals(List.of("gold:FAILED"), results);
	}

	@Test
	public void secondAnswerForFinishedRequestCallsNoListener() throws Exception {
		buyFrom("amazon", "FAILED");
		// The transaction that buyFrom already finished is the first one the plugin keeps.
		Transaction done = ((BaseIapPlugin) Iap.getInstance(app).getIapPlugin()).getTransactions().get(0);
		amazonAnswers().onPurchaseResponse(new PurchaseResponse(done.getTransactionId(), PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
		// Idling runs any callback the late answer posted before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, results.size());
		// A finished transaction keeps its FAILED state even when a successful answer comes
		// afterwards.
		assertEquals(Transaction.TransactionState.FAILED, done.getTransactionState());
	}

	@Test
	public void w3iPaysCreditsAndShowsOfferWall() throws Exception {
		// 25 credits are set up for the offer wall before checking, and the CreditsMessage must
		// carry that amount.
		W3iPublisher.credit(25);
		List<Object> got = new ArrayList<>();
		Galnofen.checkMessages(new MessagesListener() {
			public void onMessagesReceived(List<Message> messages) { got.addAll(messages); }
			public void onMessagesFailed(GalnofenException e) { got.add(e); }
		}, MessageType.Credits);
		TestHost.await(() -> !got.isEmpty());
		assertEquals(25, ((CreditsMessage) got.get(0)).getAmount());
		Galnofen.loadTakeover("main", new TakeoverListener() {
			public void didFinishedLoadingTakeover() { }
			public void didFailedToLoadTakeover() { fail(); }
			public boolean shouldShowTakeover() { return true; }
			public void onDismissTakeover() { }
		}, activity);
		// Zone "main" lists "w3i", so the takeover opens a view intent whose appId 7 comes from
		// ENVARS.
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals("7", shown.getData().getQueryParameter("appId"));
	}
}
