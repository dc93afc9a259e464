package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracking event sent to the tracking server, plus the store of sessions in the app's private
 * files that SessionLogger uses.
 */
final class TrackingEvent {
    private static final String LIST_FILE = "appdriver_session.list";
    private static final String PREFS = "appdriver";
    private static final String LAST_IP = "last_ip";
    /**
     * An event with the same mode, type and transaction is not sent again within this time.
     */
    static final long LIMIT_MS = 10 * 60 * 1000L;
    /**
     * Time of the last successful send per key, shared by every event in the process; isLimited
     * reads it.
     */
    private static final Map<String, Long> SENT = new ConcurrentHashMap<>();

    private final int mode;
    private final int type;
    /**
     * Null only for the mode-only event, which needs no transaction.
     */
    private final String transaction;
    private String production;
    private Integer price;
    private Integer quantity;
    private String currency;
    private String commodityLabel;
    private String date;
    String previousUrl;
    String resultUrl;

    /**
     * Price and quantity are boxed so the shorter constructors leave them null, and null fields
     * are left out of the form.
     */
    TrackingEvent(int mode, int type, String transaction, String production, int price, int quantity,
                  String currency, String commodityLabel, String date) {
        this(mode, type, transaction);
        this.production = production;
        this.price = price;
        this.quantity = quantity;
        this.currency = currency;
        this.commodityLabel = commodityLabel;
        this.date = date;
    }

    TrackingEvent(int mode, String transaction) {
        this(mode, 0, transaction);
    }

    TrackingEvent(int mode, int type, String transaction) {
        this.mode = mode;
        this.type = type;
        this.transaction = transaction;
    }

    /**
     * The transaction is null here, so isSkipped is false and the key ends in "null".
     */
    TrackingEvent(int mode) {
        this(mode, 0, null);
    }

    /**
     * A blank transaction such as "  " is skipped; a null one is not.
     */
    boolean isSkipped() {
        return transaction != null && transaction.trim().isEmpty();
    }

    /**
     * Example: last sent at t, so a check at t + 599999 ms is limited and one at t + 600000 ms is
     * not.
     */
    boolean isLimited() {
        Long last = SENT.get(key());
        return last != null && System.currentTimeMillis() - last < LIMIT_MS;
    }

    private String key() {
        // Example: mode 2, type 0 and transaction "abc" give "2:0:abc".
        return mode + ":" + type + ":" + transaction;
    }

    /**
     * Posts the event as form data to the server's "t" path; a 200 answer {"url": ...} gives
     * resultUrl. Failures are logged and leave resultUrl null.
     */
    void execute() {
        // The insertion order of this map is the field order of the body.
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("site_id", SdkConfig.siteId);
        form.put("app_key", SdkConfig.appKey);
        form.put("device", SdkConfig.hashedDeviceId);
        form.put("environment", AppDriverUtils.getEnvironment());
        form.put("mode", mode);
        form.put("type", type);
        form.put("transaction", transaction);
        form.put("production", production);
        form.put("price", price);
        form.put("quantity", quantity);
        form.put("currency", currency);
        form.put("commodity", commodityLabel);
        form.put("date", date);
        form.put("previous_url", previousUrl);
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Object> e : form.entrySet()) {
                // Null values are dropped from the body rather than sent as empty.
                if (e.getValue() != null) {
                    // Each value is sanitized, then URL-encoded as UTF-8, giving for example
                    // "mode=2&type=0&transaction=abc".
                    body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                            .append(URLEncoder.encode(AppDriverUtils.sanitize(e.getValue().toString()), "UTF-8"));
                }
            }
            HttpURLConnection con = (HttpURLConnection) new URL(AppDriverUtils.getBaseUrl() + "t").openConnection();
            try {
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A non-200 answer leaves resultUrl null and records no send time, so the event is
                // not limited.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    AppDriverUtils.logWarn("AppDriverTracker", "tracking failed: " + con.getResponseCode());
                    return;
                }
                try (InputStream in = con.getInputStream()) {
                    resultUrl = new JSONObject(AppDriverUtils.readStream(in)).optString("url", null);
                }
                // This is reached only after a 200 answer with a JSON body; a JSONException above
                // skips it.
                SENT.put(key(), System.currentTimeMillis());
            } finally {
                // Runs on the early return too.
                con.disconnect();
            }
        } catch (IOException | JSONException e) {
            AppDriverUtils.logError("AppDriverTracker", "tracking failed", e);
        }
    }

    private static String sessionFile(String sessionId) {
        return "appdriver_session_" + sessionId + ".json";
    }

    private static void writeFile(Context context, String name, String content) throws SessionException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SessionException(e);
        }
    }

    static void saveSessionInfo(Context context, JSONObject sessionInfo, String sessionId) throws SessionException {
        writeFile(context, sessionFile(sessionId), sessionInfo.toString());
    }

    /**
     * The stored session as JSON text, or null when there is none.
     */
    static String readSession(Context context, String sessionId) {
        return AppDriverUtils.readFile(context, sessionFile(sessionId));
    }

    /**
     * The ids in the session list file, in order; empty when there is no file.
     */
    static List<String> listSessionFiles(Context context) {
        List<String> ids = new ArrayList<>();
        String content = AppDriverUtils.readFile(context, LIST_FILE);
        if (content != null) {
            // Surrounding whitespace is trimmed and blank lines are dropped.
            for (String line : content.split("\n")) {
                if (!line.trim().isEmpty()) {
                    ids.add(line.trim());
                }
            }
        }
        return ids;
    }

    /**
     * Rewrites the session list with the given ids, once each; null ids are left out.
     */
    static void savePendingSessions(Context context, List<?> sessionIds) throws SessionException {
        StringBuilder sb = new StringBuilder();
        // The set keeps the first occurrence of each id in order and drops later duplicates.
        for (Object id : new LinkedHashSet<>(sessionIds)) {
            if (id != null) {
                // Each id is written as its toString on its own line, the form listSessionFiles
                // reads back.
                sb.append(id).append('\n');
            }
        }
        writeFile(context, LIST_FILE, sb.toString());
    }

    /**
     * After a successful send: drops the sent ids from the session list, so only sessions still
     * to send stay there, and deletes their files.
     */
    static void updateSessionIdList(Context context, List<?> sentIds) throws SessionException {
        List<String> pending = listSessionFiles(context);
        // Ids are compared with equals against the trimmed strings read from the list file.
        pending.removeAll(sentIds);
        // The list is rewritten before any file is deleted; if writing throws, no file is deleted.
        savePendingSessions(context, pending);
        for (Object id : sentIds) {
            // String.valueOf gives the same text that savePendingSessions wrote for the id.
            context.deleteFile(sessionFile(String.valueOf(id)));
        }
    }

    /**
     * Reads the server's answer {"ip": ...} and keeps the address for the next session.
     */
    static void handleSendResponse(Context context, String body, JSONObject sessionInfo) throws JSONException {
        // A body that is not a JSON object throws JSONException; a missing "ip" gives null and
        // changes nothing.
        String ip = new JSONObject(body).optString("ip", null);
        if (ip != null) {
            // apply stores the value without waiting for the write to disk.
            prefs(context).edit().putString(LAST_IP, ip).apply();
            // The given sessionInfo is changed in place.
            sessionInfo.put("ip", ip);
        }
    }

    /**
     * The address the server reported last, or null.
     */
    static String getLastIp(Context context) {
        return prefs(context).getString(LAST_IP, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
