package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingLaunchThread extends Thread {
    Context context;
    private List files;
    private Handler handler;

    /**
     * trackList must hold File objects; only each file's name is passed to readFileContent.
     */
    public TrackingLaunchThread(List trackList, Context c, Handler h) {
        this.files = trackList;
        this.context = c;
        this.handler = h;
    }

    @Override
    public final void run() {
        // Carries the result URL from one event to the next, so each event can see the previous
        // one's result.
        String prev_url = null;
        Iterator iterator = this.files.iterator();

        while (iterator.hasNext()) {
            File item = (File) iterator.next();
            String json = AppDriverUtils.readFileContent(item.getName());
            if (json != null) {
                TrackingEvent event = null;
                String result_url = null;

                try {
                    JSONObject e = new JSONObject(json);
                    // A missing or mistyped key throws JSONException, and that file is skipped
                    // after logging.
                    int tracking_mode = e.getInt("tracking_mode");
                    String transaction = e.getString("ADVERTISEMENT".toLowerCase(Locale.ROOT));
                    int type = e.getInt("advertisement_type");
                    if (tracking_mode == 1) {
                        switch (type) {
                            case 1:
                                event = new TrackingEvent(tracking_mode, type, e.getString("transaction"), e.getString
                                        ("production"), e.getInt("price"), e.getInt("quantity"), e.getString
                                        ("price_currency"), "commodity", e.getString("date"));
                                break;
                            case 2:
                            case 3:
                            // Types 2 and 3 and any unknown type fall through to a
                            // transaction-only event.
                            default:
                                event = new TrackingEvent(tracking_mode, transaction);
                        }

                        // This is set for every mode 1 event; in mode 2, only the default branch
                        // sets it.
                        event.previousUrl = prev_url;
                    } else if (tracking_mode == 2) {
                        if (AppDriverUtils.getEnvironment().equals("sandbox")) {
                            AppDriverUtils.logInfo("AppDriverTracker", "GYRO don\'t support sandbox");
                            // In the sandbox environment, mode 2 files are skipped without any
                            // event.
                            continue;
                        }

                        switch (type) {
                            case 1:
                                event = new TrackingEvent(tracking_mode, type, transaction);
                                break;
                            case 2:
                                event = new TrackingEvent(tracking_mode, type, transaction);
                                break;
                            case 3:
                                event = new TrackingEvent(tracking_mode, type, e.getString("transaction"), e.getString
                                        ("production"), e.getInt("price"), e.getInt("quantity"), e.getString
                                        ("price_currency"), "commodity", e.getString("date"));
                                break;
                            default:
                                event = new TrackingEvent(tracking_mode);
                                event.previousUrl = prev_url;
                        }
                    }

                    // skipped or limited events are not executed
                    if (!event.isSkipped() && !event.isLimited()) {
                        event.execute();
                        result_url = event.resultUrl;
                    }
                } catch (JSONException e1) {
                    AppDriverUtils.logError("AppDriverTracker", "falied to parse json", e1);
                }

                // Only a non-null result replaces prev_url, so the last successful URL is the one
                // kept.
                if (result_url != null) {
                    prev_url = result_url;
                }
            }
        }

        // At most one browser launch per run, for the last result URL; the launch is posted to the
        // handler rather than started from this thread.
        if (prev_url != null && this.context != null) {
            AppDriverUtils.logError("AppDriverTracker", "launch browser:" + prev_url);
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(prev_url));
            i.setFlags(268435456);
            this.handler.post(new BrowserLaunchRunnable(this, i));
        }

    }
}
