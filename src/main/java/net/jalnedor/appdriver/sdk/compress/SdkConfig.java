package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class SdkConfig {
    /**
     * These statics hold their defaults until init runs; SessionLogger reads siteId, appKey and
     * appContext from here.
     */
    public static int siteId = 0;
    public static String appKey = "";
    static String networkOperatorName = "";
    static String simOperatorName = "";
    public static String hashedDeviceId = "";
    static int appType = 0;
    /**
     * While this is null, init derives a scheme from the manifest; once set, init keeps it.
     */
    static String schemeUri = null;
    static String extraInfo;
    public static Context appContext;

    SdkConfig() {
    }

    /**
     * Call before init for the scheme to win; a non-null scheme stops init from reading the
     * manifest.
     */
    public static void setAppTypeAndScheme(int appType, String scheme) {
        SdkConfig.appType = appType;
        SdkConfig.schemeUri = scheme;
    }

    public static void init(int siteId, String key, Context context) {
        SdkConfig.siteId = siteId;
        appKey = key;
        // context must not be null; it is stored and used right away to get the telephony service.
        appContext = context;
        AppDriverUtils.getAppInfo();
        String deviceId = null;
        TelephonyManager telManager = (TelephonyManager) appContext.getSystemService("phone");
        networkOperatorName = telManager.getNetworkOperatorName();
        networkOperatorName = AppDriverUtils.sanitize(networkOperatorName);
        simOperatorName = telManager.getSimOperatorName();
        simOperatorName = AppDriverUtils.sanitize(simOperatorName);
        deviceId = AppDriverUtils.readDeviceId(telManager);
        // Only the hash of the device id is kept.
        hashedDeviceId = AppDriverUtils.hash(deviceId);
        if (schemeUri == null) {
            String apkPath = null;
            String schemePath = null;
            String hostPath = null;

            // read scheme and host of the <data> elements in the manifest
            try {
                apkPath = appContext.getPackageName();
                // Reads this app's own packaged manifest through a package context for the same
                // package.
                Context asm = appContext.createPackageContext(apkPath, 0);
                AssetManager asm1 = asm.getAssets();
                XmlResourceParser xml = asm1.openXmlResourceParser("AndroidManifest.xml");
                xml.getEventType();

                while (true) {
                    int ev = xml.next();
                    // END_DOCUMENT
                    if (ev == 1) {
                        break;
                    }

                    // START_TAG
                    if (ev == 2 && "data".equals(xml.getName())) {
                        for (int i = 0; i < xml.getAttributeCount(); ++i) {
                            if (xml.getAttributeName(i).equals("scheme")) {
                                schemePath = xml.getAttributeValue(i);
                            } else if (xml.getAttributeName(i).equals("host")) {
                                hostPath = xml.getAttributeValue(i);
                            }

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

            if (schemePath != null) {
                schemeUri = schemePath + "://" + (hostPath == null ? "undefined" : hostPath) + "/";
            }
        }

    }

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
