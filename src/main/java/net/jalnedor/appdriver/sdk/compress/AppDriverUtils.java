package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppDriverUtils {
    static final String BASE_URL_KEY = "appdriver.baseUrl";
    /**
     * Only info and warn logs depend on this; errors are always written.
     */
    private static boolean debugEnabled = false;
    /**
     * Chooses "sandbox" over "production" in getEnvironment.
     */
    private static boolean testEnabled = false;

    private AppDriverUtils() {
    }

    /**
     * Name, package and version of the app in SdkConfig.appContext; fields that cannot be read
     * are left out.
     */
    public static JSONObject getAppInfo() {
        JSONObject info = new JSONObject();
        // SdkConfig.appContext must be set before any call that reads it.
        String pkg = SdkConfig.appContext.getPackageName();
        try {
            PackageManager pm = SdkConfig.appContext.getPackageManager();
            info.put("package", pkg);
            info.put("name", String.valueOf(SdkConfig.appContext.getApplicationInfo().loadLabel(pm)));
            info.put("version", pm.getPackageInfo(pkg, 0).versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            logError("AppDriverUtils", "getAppInfo", e);
        }
        return info;
    }

    /**
     * Trims the value and drops control characters, so it can go into form data; null gives "".
     */
    public static String sanitize(String value) {
        // E.g. " a\tb\n " gives "ab".
        return value == null ? "" : value.replaceAll("\\p{Cntrl}", "").trim();
    }

    /**
     * The telephony device id, or ANDROID_ID when it cannot be read (modern Android denies it to
     * apps without a privileged permission); "" when neither is known.
     */
    public static String readDeviceId(TelephonyManager tm) {
        String id = null;
        try {
            id = tm.getDeviceId();
        } catch (SecurityException e) {
            logInfo("AppDriverUtils", "device id not readable, using ANDROID_ID");
        }
        // An empty id is treated like a missing one.
        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(SdkConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // sanitize turns a null ANDROID_ID into "".
        return sanitize(id);
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes; null is hashed as "".
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte, so the result is always 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String generateSessionId() {
        // 32 hex characters: the UUID without its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * True when the app is installed as a system app.
     */
    public static boolean isPrivileged() {
        return (SdkConfig.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * The UTF-8 content of a file in the app's private files dir, or null when it cannot be read.
     */
    public static String readFileContent(String name) {
        return readFile(SdkConfig.appContext, name);
    }

    static String readFile(Context context, String name) {
        // try-with-resources closes the stream on success and on failure.
        try (InputStream in = context.openFileInput(name)) {
            return readStream(in);
        } catch (IOException e) {
            // The warning shows only with debug on; the caller just gets null.
            logWarn("AppDriverUtils", "cannot read " + name + ": " + e);
            return null;
        }
    }

    static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 4096-byte chunks until the end of the stream.
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        // Decoded once at the end, so multi-byte characters split across chunks stay whole.
        return out.toString("UTF-8");
    }

    public static String getEnvironment() {
        return testEnabled ? "sandbox" : "production";
    }

    /**
     * The tracking server's address from the app's meta-data "appdriver.baseUrl", ending with "/".
     * The SDK has no default server, so a missing entry is an error.
     */
    public static String getBaseUrl() {
        String url = null;
        try {
            String pkg = SdkConfig.appContext.getPackageName();
            Bundle meta = SdkConfig.appContext.getPackageManager()
                    .getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData;
            url = meta == null ? null : meta.getString(BASE_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            logError("AppDriverUtils", "getBaseUrl", e);
        }
        // A blank value counts as missing.
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("meta-data " + BASE_URL_KEY + " is not set in the manifest");
        }
        url = url.trim();
        // E.g. " api/v1 " becomes "api/v1/"; an existing trailing slash is not doubled.
        return url.endsWith("/") ? url : url + "/";
    }

    public static void setDebugEnabled(Boolean enabled) {
        // Null counts as false.
        debugEnabled = Boolean.TRUE.equals(enabled);
    }

    public static void setTestEnabled(Boolean enabled) {
        testEnabled = Boolean.TRUE.equals(enabled);
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        // Errors are logged regardless of the debug setting.
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
