/*
 * Read-only description of the app, device, OS, run mode and network that services and plugins
 * query. ApiHeader builds each backend call's header from these getters, and MediationManager
 * hands an instance to MessageRequest.
 */
package galnofen.android.core;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import java.util.Locale;

import galnofen.android.core.configuration.GalnofenMode;
import galnofen.android.core.services.DeviceId;

/**
 * Describes the app, the device and the run mode to the services and plugins.
 */
public interface GalnofenContext {
	Context getContext();

	Bundle getMetadata();

	String getApiKey();

	String getBundleConfiguration();

	/**
	 * This is JSON object text or null; when it is non-null, ApiHeader merges it into the header
	 * of every backend call.
	 */
	String getExtraApiParams();

	String getPackageName();

	int getPackageVersionCode();

	String getPackageVersionName();

	Locale getLocale();

	Locale[] getAvaLocale();

	String getOSCodename();

	int getOsApiVersion();

	String getOSRelease();

	String getOSIncremental();

	String getDeviceManufacturer();

	String getDeviceModel();

	String getDeviceScreenSize();

	String getProduct();

	String getBuildId();

	String getFingerprint();

	DeviceId getDeviceId();

	String getOdin1();

	String getOpenUdid();

	String getMacAddress();

	String getTelephonyId();

	String getAndroidId();

	GalnofenMode getRunMode();

	NetworkInfo getNetworkInfo();

	boolean isOnline();

	Handler getCallbackHandler();
}
