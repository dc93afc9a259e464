package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SdkConfig {
    public static int siteId = 0;
    public static String appKey = "";
    static String networkOperatorName = "";
    static String simOperatorName = "";
    public static String hashedDeviceId = "";
    static int appType = 0;
    static String schemeUri = null;
    static String extraInfo;
    public static Context appContext;

    /**
     * Package-private, and all state is static, so instances serve no purpose outside the package.
     */
    SdkConfig() {
    }

    /**
     * Calling this before init keeps init from scanning the manifest, because init only builds a
     * scheme when schemeUri is null.
     */
    public static void setAppTypeAndScheme(int appType, String scheme) {
        SdkConfig.appType = appType;
        SdkConfig.schemeUri = scheme;
    }

    public static void init(int siteId, String key, Context context) {
        SdkConfig.siteId = siteId;
        appKey = key;
        appContext = context;
        // Its return value is not used here.
        AppDriverUtils.getAppInfo();
        TelephonyManager telManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        networkOperatorName = telManager.getNetworkOperatorName();
        networkOperatorName = AppDriverUtils.sanitize(networkOperatorName);
        simOperatorName = telManager.getSimOperatorName();
        simOperatorName = AppDriverUtils.sanitize(simOperatorName);
        String deviceId = AppDriverUtils.readDeviceId(telManager);
        hashedDeviceId = AppDriverUtils.hash(deviceId);
        if (schemeUri == null) {
            String scheme = null;
            String host = null;

            // read scheme and host of the <data> elements in the manifest
            try {
                String packageName = appContext.getPackageName();
                Context packageContext = appContext.createPackageContext(packageName, 0);
                AssetManager assets = packageContext.getAssets();
                // Reads the app's own binary manifest through the package context's assets.
                XmlResourceParser xml = assets.openXmlResourceParser("AndroidManifest.xml");

                while (true) {
                    int ev = xml.next();
                    if (ev == XmlPullParser.END_DOCUMENT) {
                        break;
                    }

                    // Every data element is examined. Later ones overwrite earlier values, so the
                    // last scheme and the last host in document order are kept, even if they come
                    // from different elements.
                    if (ev == XmlPullParser.START_TAG && "data".equals(xml.getName())) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("scheme")) {
                                scheme = xml.getAttributeValue(i);
                            } else if (xml.getAttributeName(i).equals("host")) {
                                host = xml.getAttributeValue(i);
                            }

                            // Each attribute name and value is logged, not only scheme and host.
                            AppDriverUtils.logInfo("attr", xml.getAttributeName(i));
                            AppDriverUtils.logInfo("attr", xml.getAttributeValue(i));
                        }
                    }
                }
                xml.close();
            } catch (PackageManager.NameNotFoundException e) {
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            }

            // An exception in the scan leaves whatever scheme was read before it. With no scheme,
            // schemeUri stays null.
            if (scheme != null) {
                schemeUri = scheme + "://" + (host == null ? "undefined" : host) + "/";
            }
        }

    }

    /**
     * Both debug and test switches are held by AppDriverUtils, not here.
     */
    public static void setDebugEnabled(Boolean debugEnabled) {
        AppDriverUtils.setDebugEnabled(debugEnabled);
    }

    public static void setExtraInfo(String extra) {
        extraInfo = extra;
    }

    public static void setTestEnabled(Boolean testEnabled) {
        AppDriverUtils.setTestEnabled(testEnabled);
    }
}
