/*
 * Worker thread that replays stored tracking files in list order. Each file's tracking_mode and
 * advertisement_type choose how a TrackingEvent is built. Only events that are neither skipped nor
 * limited are executed. The last non-null result URL is carried forward as previousUrl to later
 * events. When all files are done, the last such URL is opened in a browser through the handler.
 * Example: results u1, none, u2 give the second event previousUrl u1, and the browser opens u2.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingLaunchThread extends Thread {
    /**
     * Package-private so BrowserLaunchRunnable can start its activity from it.
     */
    Context context;
    private List<File> files;
    /**
     * The browser intent is started on this handler's thread, not on the worker.
     */
    private Handler handler;

    public TrackingLaunchThread(List<File> trackList, Context c, Handler h) {
        this.files = trackList;
        this.context = c;
        this.handler = h;
    }

    @Override
    public final void run() {
        String prevUrl = null;

        for (File item : this.files) {
            // Looked up by file name only; a null read skips the file silently.
            String json = AppDriverUtils.readFileContent(item.getName());
            if (json != null) {
                TrackingEvent event = null;
                String resultUrl = null;

                try {
                    JSONObject tracking = new JSONObject(json);
                    // A missing key throws JSONException, caught below, and skips that file
                    // without stopping the loop.
                    int trackingMode = tracking.getInt("tracking_mode");
                    String transaction = tracking.getString("advertisement");
                    int type = tracking.getInt("advertisement_type");
                    // In mode 1, type 1 builds a full purchase event from the file's fields. Every
                    // other type is built from "advertisement". Each mode 1 event receives
                    // previousUrl.
                    if (trackingMode == 1) {
                        switch (type) {
                            case 1:
                                event = new TrackingEvent(trackingMode, type, tracking.getString("transaction"),
                                        tracking.getString("production"), tracking.getInt("price"), tracking.getInt("quantity"),
                                        tracking.getString("price_currency"), "commodity", tracking.getString("date"));
                                break;
                            case 2:
                            case 3:
                            default:
                                event = new TrackingEvent(trackingMode, transaction);
                        }

                        event.previousUrl = prevUrl;
                    } else if (trackingMode == 2) {
                        // In mode 2, files are skipped entirely in the sandbox environment.
                        if (AppDriverUtils.getEnvironment().equals("sandbox")) {
                            AppDriverUtils.logInfo("AppDriverTracker", "GYRO don\'t support sandbox");
                            continue;
                        }

                        switch (type) {
                            case 1:
                                event = new TrackingEvent(trackingMode, type, transaction);
                                break;
                            case 2:
                                event = new TrackingEvent(trackingMode, type, transaction);
                                break;
                            case 3:
                                event = new TrackingEvent(trackingMode, type, tracking.getString("transaction"),
                                        tracking.getString("production"), tracking.getInt("price"), tracking.getInt("quantity"),
                                        tracking.getString("price_currency"), "commodity", tracking.getString("date"));
                                break;
                            default:
                                // Only this fallback in mode 2 receives previousUrl.
                                event = new TrackingEvent(trackingMode);
                                event.previousUrl = prevUrl;
                        }
                    }

                    // skipped or limited events are not executed
                    if (!event.isSkipped() && !event.isLimited()) {
                        event.execute();
                        resultUrl = event.resultUrl;
                    }
                } catch (JSONException e) {
                    AppDriverUtils.logError("AppDriverTracker", "failed to parse json", e);
                }

                // Only a non-null result replaces prevUrl, so the last successful URL is the one
                // kept.
                if (resultUrl != null) {
                    prevUrl = resultUrl;
                }
            }
        }

        // The browser opens once, after the loop, for the last result URL only.
        if (prevUrl != null && this.context != null) {
            AppDriverUtils.logError("AppDriverTracker", "launch browser:" + prevUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(prevUrl));
            // NEW_TASK is required to start an activity from a context that may not be an
            // Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.handler.post(new BrowserLaunchRunnable(this, i));
        }

    }
}
