/*
 * Process-wide singleton that boots the SDK's services once and gives them app, device and network
 * details. onBoot builds the configuration, callback handler, worker pool, scheduler, store,
 * device id, API manager, envars, plugin manager and mediation manager in that order, passing this
 * object to the services as their context. A non-null configuration is the only booted flag. The
 * static delegates forward ads, takeovers, messages, offers, events and activity lifecycle calls
 * to the mediation or plugin manager. They catch exceptions and report failure through the
 * caller's listener where one is given. purgeInstance tears the services down and clears the
 * configuration so a later boot can rebuild them.
 */
package galnofen.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.concurrent.ApiThreadPoolExecutor;
import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.concurrent.UnbounedThreadpoolExecutor;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.configuration.GalnofenConfiguration;
import galnofen.android.core.configuration.GalnofenMode;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.mediation.Lifecycle;
import galnofen.android.core.mediation.MediationManager;
import galnofen.android.core.mediation.lifecycle.ActivityLifecycleParams;
import galnofen.android.core.mediation.lifecycle.ActivityResultLifecycleParams;
import galnofen.android.core.mediation.lifecycle.LifecycleParams;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.OffersListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.InstallationTracker;
import galnofen.android.core.services.Store;
import galnofen.android.core.ui.ForceShowTakeoverListener;
import galnofen.android.plugins.OffersPlugin;
import galnofen.android.plugins.VersionPlugin;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;
import org.odinmobile.android.ODIN;

public class Galnofen implements GalnofenContext, GalnofenServices {

	private static Logger log = new Logger(Galnofen.class);

	/**
	 * Created eagerly and the constructor is private, so every static entry point works on this
	 * one object.
	 */
	public static final Galnofen INSTANCE = new Galnofen();

	ApiManager apiManager;

	MediationManager mediationManager;

	private Handler callbackHandler;
	private TaskScheduler taskScheduler;
	private Store store;
	private DeviceId deviceId;
	private Envars envars;
	PluginManager pluginManager;

	/**
	 * A non-null value here is what isBoot tests. It is set before any service is built, so an
	 * exception later in onBoot leaves isBoot true with some services still null.
	 */
	private AtomicReference<Configuration> configuration = new AtomicReference<Configuration>(
			null);
	/**
	 * Written by the static boot before onBoot runs, so services built during boot already see it
	 * through getExtraApiParams.
	 */
	private AtomicReference<String> extraApiParams = new AtomicReference<String>(
			null);
	private Context context = null;
	private Bundle metadata = null;

	private ThreadPoolExecutor threadPoolExecutor;

	private Galnofen() {
	}

	/**
	 * A null configuration is replaced by one built from the context. Any exception is logged and
	 * swallowed, and every step after the failing one is skipped, so callers must handle null
	 * services.
	 */
	public void onBoot(Configuration configuration, Context context) {
		try {
			Configuration conf;
			if (configuration == null) {
				conf = new GalnofenConfiguration(context).getConfiguration();
			} else {
				conf = configuration;
			}

			// Context and configuration are assigned before any service is built, because the
			// services below receive this object. The application's context is kept, so an
			// activity that boots the SDK is not held after it is destroyed.
			this.context = context.getApplicationContext();
			this.configuration.set(conf);

			// The no-argument Handler binds to the calling thread's Looper. Boot must therefore
			// run on a thread that has one, otherwise this throws, the catch below logs it, and
			// all later services stay null. Runnables posted by showCustomerSupport, showMoreApps
			// and checkVersionUpdate run on that thread.
			callbackHandler = new Handler();
			// Core 4, maximum 10, 30-second keep-alive. The same pool backs the TaskScheduler and
			// is returned by getThreadPoolExecutor; purge shuts it down.
			threadPoolExecutor = new UnbounedThreadpoolExecutor(4, 10, 30,
					TimeUnit.SECONDS);
			taskScheduler = new TaskScheduler(threadPoolExecutor);

			store = new Store(this);
			// The store is initialised before DeviceId and Envars are built, because both receive
			// it.
			store.init();

			deviceId = new DeviceId(store, this);

			apiManager = new ApiManager(new ApiThreadPoolExecutor(2, 4, 10, 30,
					TimeUnit.SECONDS), this);
			apiManager.prestartCoreThread();

			envars = new Envars(store, apiManager, this, taskScheduler);

			pluginManager = new PluginManager(this, this);
			envars.init();
			pluginManager.init();

			// Built last from the initialised plugin manager and envars. Until this line runs,
			// getMediationManager returns null, which the delegates below rely on.
			mediationManager = new MediationManager(pluginManager, envars);
		} catch (Exception e) {
			log.e(e);
		}
	}

	/**
	 * Checks only the configuration, not whether every service was built.
	 */
	public boolean isBoot() {
		return configuration.get() != null;
	}

	// ** Galnofen Navigator **//
	public MediationManager getMediationManager() {
		return mediationManager;
	}

	// ** Galnofen Services **//
	@Override
	public ThreadPoolExecutor getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	@Override
	public ApiManager getApiManager() {
		return apiManager;
	}

	@Override
	public Store getStore() {
		return store;
	}

	@Override
	public Envars getEnvars() {
		return envars;
	}

	@Override
	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	// ** Galnofen Worker Services **//
	@Override
	public Handler getCallbackHandler() {
		return callbackHandler;
	}

	// ** Static Boot Services **//
	public static void boot(Context context) {
		boot(context, null);
	}

	public static void boot(Context context, String extraApiParams) {
		Galnofen.boot(null, context, extraApiParams);
	}

	public static void boot(Configuration configuration, Context context) {
		Galnofen.boot(configuration, context, null);
	}

	/**
	 * Acts only when not yet booted, so arguments from later calls are ignored. For example,
	 * boot(ctx, "a=1") followed by boot(ctx, "b=2") keeps "a=1".
	 */
	public static void boot(Configuration configuration, Context context,
			String extraApiParams) {

		if (!INSTANCE.isBoot()) {
			INSTANCE.extraApiParams.set(extraApiParams);
			INSTANCE.onBoot(configuration, context);
			log.d("Galnofen Loaded");

		}
	}

	/**
	 * Called from onResume on every resume once booted.
	 */
	private void checkReferral() {
		new InstallationTracker(getContext()).send(this, this.getPluginManager());
	}

	@Override
	public Configuration getConfiguration() {
		return configuration.get();
	}

	// GalnofenContext
	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * Fetched on first use and then cached for the life of the instance.
	 */
	@Override
	public Bundle getMetadata() {
		if (metadata == null) {
			metadata = ApplicationMetadataHelper.getMetadata(getContext());
		}
		return metadata;
	}

	@Override
	public String getBundleConfiguration() {
		// Dereferences the configuration directly, so it is only usable after boot.
		return getConfiguration().getBundleConfiguration();
	}

	@Override
	public String getApiKey() {
		// Yields an empty string rather than null when the SDK is not booted or the configuration
		// has no key.
		return (configuration.get() != null && configuration.get().getApiKey() != null) ? configuration
				.get().getApiKey() : "";
	}

	@Override
	public String getExtraApiParams() {
		return extraApiParams.get();
	}

	@Override
	public String getPackageName() {
		return getContext().getPackageName();
	}

	@Override
	public int getPackageVersionCode() {
		// Falls back to 0 when the package cannot be found.
		int version = 0;
		try {
			version = getContext().getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			log.e("Failed to get Package Version");
		}

		return version;
	}

	@Override
	public String getPackageVersionName() {
		// Falls back to null when the package cannot be found.
		String version = null;
		try {
			version = getContext().getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.e("Failed to get Package Version");
		}

		return version;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public Locale[] getAvaLocale() {
		return Locale.getAvailableLocales();
	}

	@Override
	public String getOSCodename() {
		return Build.VERSION.CODENAME;
	}

	@Override
	public int getOsApiVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public String getOSRelease() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getOSIncremental() {
		return Build.VERSION.INCREMENTAL;
	}

	@Override
	public String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	@Override
	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * Formats the default display as width x height in the current orientation, e.g. 720 by 1280
	 * gives "720x1280".
	 */
	@SuppressWarnings("deprecation")
	@Override
	public String getDeviceScreenSize() {
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		return String.format("%dx%d", display.getWidth(), display.getHeight());
	}

	@Override
	public String getProduct() {
		return Build.PRODUCT;
	}

	@Override
	public String getBuildId() {
		return Build.ID;
	}

	@Override
	public String getFingerprint() {
		return Build.FINGERPRINT;
	}

	@Override
	public DeviceId getDeviceId() {
		return deviceId;
	}

	@Override
	public String getOdin1() {
		return ODIN.getODIN1(getContext());
	}

	@Override
	public String getOpenUdid() {
		return getDeviceId().getOpenUdid();
	}

	@Override
	public String getMacAddress() {
		WifiManager wimanager = (WifiManager) getContext().getSystemService(
				Context.WIFI_SERVICE);
		return wimanager.getConnectionInfo().getMacAddress();
	}

	/**
	 * Any failure is logged at debug level. A missing id is returned as the literal string "null",
	 * so callers never receive a Java null.
	 */
	@Override
	public String getTelephonyId() {
		String id = null;
		try {
			TelephonyManager tp = (TelephonyManager) getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			id = tp.getDeviceId();
		} catch (ClassCastException e) {
			log.d(e);
		} catch (Exception e) {
			log.d(e);
		}

		if (id == null) {
			id = "null";
		}
		return id;
	}

	@Override
	public String getAndroidId() {
		return Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * The metadata value "testing" maps to TEST and "debug" to DEBUG. An absent key or any other
	 * value maps to PRODUCTION.
	 */
	@Override
	public GalnofenMode getRunMode() {
		String mode = "";
		if (getMetadata().containsKey(Constants.METADATA.KEY_MODE)) {
			mode = getMetadata().getString(Constants.METADATA.KEY_MODE);
		}

		return mode.equals("testing") ? GalnofenMode.TEST
				: (mode.equals("debug") ? GalnofenMode.DEBUG
						: GalnofenMode.PRODUCTION);
	}

	/**
	 * Returns null when there is no connectivity service or no active network; isOnline then
	 * reports false.
	 */
	@Override
	public NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	@Override
	public boolean isOnline() {
		NetworkInfo info = getNetworkInfo();
		return (info != null && info.isConnectedOrConnecting());
	}

	// ** Delegates **//
	public static void loadTakeover(String zoneId,
			TakeoverListener takeoverListener, Activity activity) {
		// When the SDK is not booted, or its boot stopped before the mediation manager was built,
		// the listener is told that loading failed; the mediation manager is not used.
		if (INSTANCE.isBoot() && INSTANCE.getMediationManager() != null) {
			MediationManager med = INSTANCE.getMediationManager();
			med.loadTakeover(zoneId, takeoverListener, activity);
		} else {
			takeoverListener.didFailedToLoadTakeover();
			log.w("Muenris instance is purged or null.");
		}
	}

	/**
	 * Before boot the manager is null, so the call throws, and the catch turns that into
	 * onBannerFailed for a non-null listener.
	 */
	public static void loadAd(BannerSize size, String zoneId,
			AdListener adListener, Activity activity) {
		try {
			MediationManager med = INSTANCE.getMediationManager();
			med.loadAd(size, zoneId, adListener, activity);
		} catch (Exception e) {
			log.d(e);
			if (adListener != null) {
				adListener.onBannerFailed("failed to loadAd");
			}
		}
	}

	/**
	 * Chooses the banner from the smaller display dimension. An 800x1280 screen gives 800, which
	 * is at least 768, so 720x120 is used. A 480x800 screen gives 480, so 320x50 is used.
	 */
	public static void loadAd(String zoneId, AdListener adListener,
			Activity activity) {
		try {
			MediationManager med = INSTANCE.getMediationManager();
			Display display = activity.getWindowManager().getDefaultDisplay();
			int size = Math.min(display.getHeight(), display.getWidth());

			if (size >= 768) {
				med.loadAd(BannerSize.Size720x120, zoneId, adListener, activity);
			} else {
				med.loadAd(BannerSize.Size320x50, zoneId, adListener, activity);
			}
		} catch (Exception e) {
			log.d(e);
			if (adListener != null) {
				adListener.onBannerFailed("failed to loadAd");
			}
		}
	}

	/**
	 * Failures, including calls made before boot, reach a non-null listener as a GalnofenException.
	 */
	public static void checkMessages(MessagesListener listener,
			MessageType... type) {
		try {
			MediationManager med = INSTANCE.getMediationManager();
			med.checkMessages(listener, type);
		} catch (Exception e) {
			log.d(e);
			if (listener != null) {
				listener.onMessagesFailed(new GalnofenException(
						"failed to check message"));
			}
		}
	}

	/**
	 * Failures, including calls before boot, are reported through the listener's
	 * didFailedToLoadTakeover.
	 */
	public static void showOffers(OffersListener listener, Activity activity) {
		try {
			OffersPlugin offer = INSTANCE.getPluginManager().getPlugin(
					OffersPlugin.class);
			offer.showOffers(listener, activity);
		} catch (Exception e) {
			log.d(e);
			if (listener != null) {
				listener.didFailedToLoadTakeover();
			}
		}
	}

	/**
	 * Returns an empty JSONObject when the plugin manager or plugin is missing, or when the lookup
	 * throws.
	 */
	public static JSONObject getOffers() {
		JSONObject offers = null;
		try {
			OffersPlugin offer = INSTANCE.getPluginManager().getPlugin(
					OffersPlugin.class);
			offers = offer.getOffers();
		} catch (Exception e) {
			log.d(e);
			offers = new JSONObject();
		}
		return offers;
	}

	/**
	 * Returns true only when the plugin's feed has at least one entry. Any exception yields false.
	 */
	public static boolean hasOffers() {
		boolean result = false;
		try {
			OffersPlugin offer = INSTANCE.getPluginManager().getPlugin(
					OffersPlugin.class);
			result = (offer.getFeed().length() > 0);
		} catch (Exception e) {
			log.d(e);
		}
		return result;
	}

	/**
	 * Failures here and in the session calls below are only logged; no callback is made.
	 */
	public static void logEvent(String name, Map<String, String> params) {
		try {
			INSTANCE.getMediationManager().logEvent(name, params);
		} catch (Exception e) {
			log.d(e);
		}

	}

	public static void logStartSession(Context context) {
		try {
			INSTANCE.getMediationManager().logSession(context, true);
		} catch (Exception e) {
			log.d(e);
		}
	}

	public static void logEndSession(Context context) {
		try {
			INSTANCE.getMediationManager().logSession(context, false);
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * The plugin call is posted to the callback handler rather than run inline. Before boot the
	 * handler is null, so posting throws and the outer catch logs it. Exceptions inside the posted
	 * task are dropped without logging.
	 */
	public static void showCustomerSupport(final Activity activity) {
		try {
			if (activity == null) {
				throw new GalnofenException("activity null");
			}
			INSTANCE.getCallbackHandler().post(new Runnable() {

				@Override
				public void run() {
					try {

						TakeoverPlugin cs = (TakeoverPlugin) INSTANCE
								.getPluginManager().getPlugin("customersupport");
						cs.loadTakeover("", new ForceShowTakeoverListener(),
								activity);
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {
			log.d(e);
		}
	}

	public static void showMoreApps(final Activity activity) {
		try {
			// Availability is decided on the calling thread before anything is posted. The
			// activity null check only happens when more-apps content exists.
			if (hasMoreApps()) {
				if (activity == null) {
					throw new GalnofenException("activity null");
				}

				INSTANCE.getCallbackHandler().post(new Runnable() {

					@Override
					public void run() {
						try {
							TakeoverPlugin cs = (TakeoverPlugin) INSTANCE
									.getPluginManager()
									.getPlugin("moreapps");
							cs.loadTakeover("",
									new ForceShowTakeoverListener(), activity);
						} catch (Exception e) {
							log.d(e);
						}
					}
				});

			}

		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * Looks for a "moreapps" object at the top level of the envars JSON, then at
	 * galnofen.plugins.moreapps. Returns false if neither exists or if any exception occurs.
	 */
	public static boolean hasMoreApps() {
		String type = "moreapps";
		try {
			JSONObject json = INSTANCE.getEnvars().getJson().optJSONObject(type);
			if (json == null) {
				json = INSTANCE.getEnvars().getJson().optJSONObject("galnofen");
				JSONObject pjson;
				if (json != null) {
					pjson = json.optJSONObject("plugins");
				} else {
					return false;
				}

				if (pjson != null) {
					json = pjson.optJSONObject(type);
				} else {
					return false;
				}
			}

			if (json != null) {
				// Once a moreapps section is found, the plugin registered as "moreapps" has the
				// final say through isAvailable with empty arguments.
				return ((TakeoverPlugin) INSTANCE.getPluginManager().getPlugin(
						type)).isAvailable("", "");
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Like showCustomerSupport, the version check runs later on the callback handler's thread.
	 * Failures there are logged rather than reported.
	 */
	public static void checkVersionUpdate(final Activity activity) {
		try {
			if (activity == null) {
				throw new GalnofenException("activity null");
			}

			INSTANCE.getCallbackHandler().post(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						VersionPlugin version = (VersionPlugin) INSTANCE
								.getPluginManager().getPlugin("version");
						version.checkVersion(activity);
					} catch (Exception e) {
						log.d(e);
					}
				}
			});
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * A null key, or a call before boot, is logged as a warning and otherwise ignored.
	 */
	public static void actionComplete(String actionKey) {
		try {
			if (actionKey == null) {
				throw new GalnofenException("actionKey null");
			}
			INSTANCE.getMediationManager().actionComplete(actionKey);
		} catch (Exception e) {
			log.w(e);
		}
	}

	/** life cycle * */
	public static void onCreate(Activity activity) {
		// Booting here uses the activity's application as the context. Because boot only acts
		// once, later calls reuse the first context.
		boot(activity);
		broadcastLifecycle(Lifecycle.onCreate, new ActivityLifecycleParams(
				activity));
	}

	public static void onPause(Activity activity) {
		broadcastLifecycle(Lifecycle.onPause, new ActivityLifecycleParams(
				activity));
	}

	/**
	 * After the broadcast, a booted instance sends installation tracking on every resume.
	 */
	public static void onResume(Activity activity) {
		broadcastLifecycle(Lifecycle.onResume, new ActivityLifecycleParams(
				activity));

		if (INSTANCE.isBoot()) {
			INSTANCE.checkReferral();
		}
	}

	public static void onStart(Activity activity) {
		broadcastLifecycle(Lifecycle.onStart, new ActivityLifecycleParams(
				activity));
	}

	public static void onStop(Activity activity) {
		broadcastLifecycle(Lifecycle.onStop, new ActivityLifecycleParams(
				activity));
	}

	public static void onDestroy(Activity activity) {
		broadcastLifecycle(Lifecycle.onDestroy, new ActivityLifecycleParams(
				activity));
	}

	public static void onRestart(Activity activity) {
		broadcastLifecycle(Lifecycle.onRestart, new ActivityLifecycleParams(
				activity));
	}

	public static void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		broadcastLifecycle(Lifecycle.onActivityResult,
				new ActivityResultLifecycleParams(activity, requestCode,
						resultCode, data));
	}

	/**
	 * Lifecycle events are dropped silently when the SDK is not booted or its boot stopped before
	 * the mediation manager existed.
	 */
	private static void broadcastLifecycle(Lifecycle cycle,
			LifecycleParams params) {
		try {
			if (INSTANCE.getMediationManager() != null && INSTANCE.isBoot()) {
				INSTANCE.getMediationManager().broadcastActivityLifecycle(
						cycle, params);
			}
		} catch (Exception e) {
			log.d(e);
		}

	}

	/**
	 * Only a booted instance is purged. Afterwards isBoot is false, so the next boot or onCreate
	 * rebuilds every service.
	 */
	public static void purgeInstance() {
		try {
			if (INSTANCE.isBoot()) {
				INSTANCE.purge();
			}
		} catch (Exception e) {
			log.d(e);
		}

	}

	/**
	 * The configuration is cleared first, so isBoot turns false even if a later step throws
	 * (purgeInstance catches it). Context, cached metadata and extra API params are not reset
	 * here; a later boot overwrites the context and extra params.
	 */
	private void purge() {
		configuration.set(null);
		callbackHandler = null;
		taskScheduler.cancel();
		taskScheduler.purge();
		taskScheduler = null;
		// shutdown lets queued tasks finish but rejects new ones. purge then removes cancelled
		// Future tasks from the work queue.
		threadPoolExecutor.shutdown();
		threadPoolExecutor.purge();
		store = null;
		deviceId = null;
		apiManager.purge();
		apiManager = null;
		envars = null;
		pluginManager = null;
		mediationManager = null;
	}
}
