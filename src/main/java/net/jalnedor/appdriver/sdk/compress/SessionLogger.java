/*
 * Records one analytics session at a time and uploads stored sessions. startSession builds the
 * singleton from SdkConfig and appends a new session id to a list file. It then builds
 * sessionInfo, whose "event" entry is the same array that later events are appended to. Each
 * logged event saves the whole sessionInfo through TrackingEvent. startSession and stopSession
 * both call loadPendingSessions, which reads up to 10 stored sessions, signs each with a digest
 * and posts them in one form request on the calling thread. stopSession logs a final event and
 * clears the session before that upload.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionLogger {
    /**
     * Null means no session is running; every static entry point checks it first.
     */
    private static SessionLogger instance = null;
    private Context context;
    private JSONArray eventList;
    private JSONObject sessionInfo;
    private int siteId;
    private String appId;
    private String lastIp;
    private String sessionId;
    /**
     * Ids of sessions loaded for upload. After a successful send it is trimmed and persisted
     * through TrackingEvent.updateSessionIdList.
     */
    private List<String> sessionIdList = new ArrayList<String>();

    private SessionLogger() {
    }

    // Session Control
    // init session action
    public static void startSession() {
        // A second start leaves the running session untouched and only logs a warning.
        if (instance == null) {
            AppDriverUtils.logInfo("AppDriverISLogEvent", "start session.");
            instance = new SessionLogger();
            try {
                instance.context = SdkConfig.appContext;
                instance.siteId = SdkConfig.siteId;
                instance.appId = SdkConfig.appKey;
                // Read before createSession because sessionInfo records the IP.
                instance.lastIp = TrackingEvent.getLastIp(instance.context);
                instance.createSession();
                AppDriverUtils.logInfo("AppDriverISLogEvent", "lastIp: " + instance.lastIp);
                // Works only because instance was assigned above; logEventWithInfo reads the
                // static field.
                logEventWithInfo("Session Start", null);
                // Runs after the start event is saved, so the current session can be among those
                // sent. sendSessions marks it as incomplete.
                instance.loadPendingSessions();
            } catch (SessionException e) {
                AppDriverUtils.logError("AppDriverISLogEvent", "startSession failed.", e);
            }
        } else {
            AppDriverUtils.logWarn("AppDriverISLogEvent", "session is already started.");
        }
    }

    public static void logEvent(String event) {
        logEventWithInfo(event, null);
    }

    public static void logError(String errID, String message, Throwable up) {
        if (instance != null) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("errID", errID);
            info.put("message", message);
            // up must be non-null, since toString is called on it directly.
            info.put("name", up.toString());
            info.put("reason", up.getMessage());
            logEventWithInfo("Error", info);
            AppDriverUtils.logError("AppDriverISLogEvent", "logError", up);
        } else {
            AppDriverUtils.logWarn("AppDriverISLogEvent", "The session is not yet started.");
        }
    }

    public static void logEventWithInfo(String event, Map list) {
        if (instance != null) {
            try {
                SessionLogger current = instance;
                Date curDate = new Date();
                // The pattern gives date, 24-hour time and a numeric zone offset such as +0900.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                String timeStamp = sdf.format(curDate);
                JSONObject eventJson = new JSONObject();
                try {
                    eventJson.put("event", event);
                    eventJson.put("timestamp", timeStamp);
                    AppDriverUtils.logInfo("AppDriverISLogEvent", "event: " + event);
                    AppDriverUtils.logInfo("AppDriverISLogEvent", "timestamp: " + timeStamp);
                    if (list != null) {
                        JSONObject infoJson = new JSONObject(list);
                        eventJson.put("info", infoJson);
                    }
                    // Because this array is the one stored under "event" in sessionInfo, appending
                    // here also updates sessionInfo before it is saved.
                    current.eventList.put(eventJson);
                    AppDriverUtils.logInfo("AppDriverISLogEvent", "eventListNow: " + current.eventList);
                    // The whole session is rewritten after every event, not only at stop.
                    TrackingEvent.saveSessionInfo(current.context, current.sessionInfo, current.sessionId);
                } catch (JSONException e) {
                    throw new SessionException(e);
                }
            } catch (SessionException e) {
                AppDriverUtils.logError("AppDriverISLogEvent", "The session is not yet started.", e);
            }
        } else {
            AppDriverUtils.logWarn("AppDriverISLogEvent", "The session is not yet started.");
        }
    }

    private void sendSessions(List<JSONObject> sidSendList) {
        // The URL is the base plus "r?"; the session data goes in the form body, not the query.
        StringBuilder postData = new StringBuilder(AppDriverUtils.getBaseUrl()).append("r?");
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
        // Each session is added as a "data" form field only after it has been flagged.
        for (JSONObject sidObjectSend : sidSendList) {
            try {
                String sid = sidObjectSend.getString("session_id");
                // the session that is still running is sent as incomplete
                if (this.sessionId != null && this.sessionId.equals(sid)) {
                    sidObjectSend.put("is_incompleted", "1");
                }
            } catch (JSONException e) {
                AppDriverUtils.logError("AppDriverISLogEvent", "doInBackground", e);
            }

            AppDriverUtils.logInfo("AppDriverISLogEvent", "send data: " + sidObjectSend.toString());
            // Every session is sent as a separate field under the same name "data".
            nvp.add(new BasicNameValuePair("data", sidObjectSend.toString()));
        }

        String postUrl = postData.toString();
        AppDriverUtils.logInfo("AppDriverISLogEvent", "postData: " + postUrl);

        try {
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            // Connect and read timeouts are both 10 seconds.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            HttpPost postMethod = new HttpPost(postUrl);

            try {
                UrlEncodedFormEntity e = new UrlEncodedFormEntity(nvp, "UTF-8");
                postMethod.setEntity(e);
            } catch (UnsupportedEncodingException e) {
                throw new SessionException(e);
            }

            try {
                HttpResponse response = client.execute(postMethod);
                int responseCode = response.getStatusLine().getStatusCode();
                AppDriverUtils.logInfo("AppDriverISLogEvent", "send status: " + responseCode);
                // On a non-200 status nothing is trimmed or persisted, so the sessions stay
                // pending for a later call.
                if (responseCode != HttpStatus.SC_OK) {
                    AppDriverUtils.logWarn("AppDriverISLogEvent", "send data failed.");
                } else {
                    HttpEntity resEntity = response.getEntity();
                    String responseBody = EntityUtils.toString(resEntity, "UTF-8");
                    AppDriverUtils.logInfo("AppDriverISLogEvent", "send data succeed. response: " + responseBody);
                    TrackingEvent.handleSendResponse(this.context, responseBody, this.sessionInfo);
                    AppDriverUtils.logInfo("AppDriverISLogEvent", "sidSendList size is " + this.sessionIdList.size());
                    // While a session is running, the last id in sessionIdList is dropped before
                    // the list is persisted.
                    if (this.sessionId != null) {
                        this.sessionIdList.remove(this.sessionIdList.size() - 1);
                    }

                    TrackingEvent.updateSessionIdList(this.context, this.sessionIdList);
                }
            } catch (ClientProtocolException e) {
                throw new SessionException(e);
            } catch (IOException e) {
                throw new SessionException(e);
            } catch (JSONException e) {
                throw new SessionException(e);
            } finally {
                // Runs on success and on failure, so the client's connections are released either
                // way.
                client.getConnectionManager().shutdown();
            }
        } catch (SessionException e) {
            AppDriverUtils.logError("AppDriverISLogEvent", "doInBackground", e);
        }

        // Empties the caller's list.
        sidSendList.clear();
    }

    public static void stopSession() {
        if (instance != null) {
            // Logged while instance is still set, so the stop event is saved with the session.
            logEventWithInfo("Session Stop", null);

            try {
                SessionLogger current = instance;
                JSONArray sessionKeys = current.sessionInfo.names();

                // every key of the session info is read back; a failure aborts the stop
                for (int i = 0; i < sessionKeys.length(); ++i) {
                    try {
                        String key = (String) sessionKeys.get(i);
                        current.sessionInfo.get(key);
                    } catch (JSONException e) {
                        throw new SessionException(e);
                    }
                }

                current.sessionId = null;
                current.eventList = null;
                current.lastIp = null;
                current.sessionIdList.clear();
                // The session ends before the send, so a stored session that fails to load does
                // not leave it half cleared.
                instance = null;
                // Runs with sessionId already null, so no sent session is flagged incomplete, and
                // a rewrite of the pending list appends a null id.
                current.loadPendingSessions();
            } catch (SessionException e) {
                AppDriverUtils.logError("AppDriverISLogEvent", "stopSession", e);
            }
        } else {
            AppDriverUtils.logWarn("AppDriverISLogEvent", "session is not yet started.");
        }

    }

    /**
     * Takes only the first 10 stored ids. Example: with 14 files, 10 are read now and the other 4
     * wait for a later call.
     */
    private void loadPendingSessions() throws SessionException {
        int badSessions = 0;
        List<String> pendingSessionIds = TrackingEvent.listSessionFiles(this.context);
        int maxCount = pendingSessionIds.size();
        if (maxCount > 10) {
            maxCount = 10;
        }

        List<JSONObject> sidToSend = new ArrayList<JSONObject>();
        List<String> sidToUpdate = new ArrayList<String>();

        for (int i = 0; i < maxCount; ++i) {
            String sessionId = pendingSessionIds.get(i);
            String json = TrackingEvent.readSession(this.context, sessionId);
            // An unreadable session is counted but left out of sidToUpdate, so it is dropped from
            // the list if the list is rewritten.
            if (json == null) {
                ++badSessions;
            } else {
                sidToUpdate.add(sessionId);

                try {
                    JSONObject session = new JSONObject(json);
                    String sid = session.getString("session_id");
                    // The digest is the hash of "sessionId,appKey".
                    String digest = sid + "," + this.appId;
                    String hashedDigest = AppDriverUtils.hash(digest);
                    session.put("digest", hashedDigest);
                    sidToSend.add(session);
                    AppDriverUtils.logInfo("AppDriverISLogEvent", "addSessionItem " + sid);
                    this.sessionIdList.add(sid);
                } catch (JSONException ex) {
                    // One malformed session aborts the whole load before anything is sent.
                    throw new SessionException(ex);
                }
            }
        }

        // The pending list is rewritten only when at least one session was unreadable, with the
        // current session id appended.
        if (badSessions > 0) {
            sidToUpdate.add(this.sessionId);
            TrackingEvent.savePendingSessions(this.context, sidToUpdate);
        }

        pendingSessionIds.clear();
        this.sendSessions(sidToSend);
    }

    private void createSession() throws SessionException {
        this.sessionId = AppDriverUtils.generateSessionId();

        // append the new session id to the session list file
        try {
            // MODE_APPEND adds one line per session to the list file. Write failures are only
            // logged, and the session still starts.
            FileOutputStream stream = this.context.openFileOutput("appdriver_session.list", Context.MODE_APPEND);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.append(this.sessionId + "\n");
            writer.close();
            stream.close();
        } catch (NullPointerException e) {
            AppDriverUtils.logError("LogEventFileUtils", "appendSessionId", e);
        } catch (UnsupportedEncodingException e) {
            AppDriverUtils.logError("LogEventFileUtils", "appendSessionId", e);
        } catch (FileNotFoundException e) {
            AppDriverUtils.logError("LogEventFileUtils", "appendSessionId", e);
        } catch (IOException e) {
            AppDriverUtils.logError("LogEventFileUtils", "appendSessionId", e);
        }

        this.eventList = new JSONArray();
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // The raw device id is sanitized and then hashed for the "user" field; it is not kept.
        String deviceId = mTelephonyMgr.getDeviceId();
        deviceId = AppDriverUtils.sanitize(deviceId);
        this.sessionInfo = new JSONObject();

        try {
            this.sessionInfo.put("session_id", this.sessionId);
            this.sessionInfo.put("site_id", this.siteId);
            this.sessionInfo.put("user", AppDriverUtils.hash(deviceId));
            this.sessionInfo.put("model", Build.MODEL);
            this.sessionInfo.put("system", Build.VERSION.RELEASE);
            this.sessionInfo.put("ip", this.lastIp);
            this.sessionInfo.put("version", "3.2");
            this.sessionInfo.put("sdk", "4.0.4");
            this.sessionInfo.put("app", AppDriverUtils.getAppInfo());
            this.sessionInfo.put("locale", Locale.getDefault().toString());
            // Stored by reference, so later appends to eventList appear here.
            this.sessionInfo.put("event", this.eventList);
            // The "privileged" key is present only when the check passes.
            if (AppDriverUtils.isPrivileged()) {
                this.sessionInfo.put("privileged", "1");
            }

        } catch (JSONException e) {
            throw new SessionException(e);
        }
    }
}
