/*
 * Checks the SDK's session and tracking jobs end to end against a local TrackingServer whose
 * address is put into the app's manifest metadata. Each test starts a fresh server and SdkConfig
 * with site id 7. It then drives SessionLogger or TrackingLaunchThread and reads back what the
 * server received or what stayed on disk.
 */
package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.TrackingServer;

/** Runs on a Turkish device, whose lower case of "I" is a dotless i. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class AppDriverJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        SdkConfig.init(7, "key", app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The server takes a free port, so its URL differs on each start. That URL is written into the
     * package metadata under appdriver.baseUrl before setUp calls SdkConfig.init.
     */
    private TrackingServer startServer() throws Exception {
        TrackingServer s = TrackingServer.start(0);
        Bundle meta = new Bundle();
        meta.putString("appdriver.baseUrl", s.baseUrl());
        // Robolectric's mutable package info is edited in place, so a later call replaces the URL
        // that the SDK reads for the same package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        return s;
    }

    private static List<String> ids(TrackingServer s) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject o : s.sessions()) {
            ids.add(o.getString("session_id"));
        }
        return ids;
    }

    @Test
    public void sessionIsSentAndStoredSessionFollowsLater() throws Exception {
        SessionLogger.startSession();
        SessionLogger.logEvent("level1");
        SessionLogger.logEvent("level2");
        SessionLogger.logError("E1", "oops", new IllegalStateException("boom"));
        SessionLogger.stopSession();
        List<JSONObject> got = server.sessions();
        JSONObject last = got.get(got.size() - 1);
        assertFalse(last.has("is_incompleted"));
        assertEquals(7, last.getInt("site_id"));
        JSONArray ev = last.getJSONArray("event");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ev.length(); i++) {
            names.add(ev.getJSONObject(i).getString("event"));
        }
        // "Error" stands for the logError call; the session's start and stop events bracket the
        // logged ones in call order.
        assertEquals(Arrays.asList("Session Start", "level1", "level2", "Error", "Session Stop"), names);
        String first = last.getString("session_id");

        // With the server down, the next session cannot be posted, so the test expects exactly one
        // session file to be kept on disk.
        server.stop();
        SessionLogger.startSession();
        SessionLogger.stopSession();
        List<String> pending = TrackingEvent.listSessionFiles(app);
        assertEquals(1, pending.size());

        // The new server starts with an empty session list. Starting a session should post the
        // stored one, and the first session, which was already delivered, must not be sent again.
        server = startServer();
        SessionLogger.startSession();
        List<String> sent = ids(server);
        assertTrue(sent.contains(pending.get(0)));
        assertFalse(sent.contains(first));
        SessionLogger.stopSession();
    }

    @Test
    public void aStopThatMeetsABadStoredSessionStillEndsTheSession() throws Exception {
        // The session list names a session whose file holds invalid JSON. The test expects stop to
        // return, a later session to run, and three session files to be listed afterwards.
        write("appdriver_session.list", "bad\n");
        write("appdriver_session_bad.json", "{broken");
        SessionLogger.startSession();
        SessionLogger.stopSession();
        SessionLogger.startSession();
        SessionLogger.logEvent("again");
        SessionLogger.stopSession();
        assertEquals(3, TrackingEvent.listSessionFiles(app).size());
    }

    @Test
    public void trackingFilesAreSentAndLastUrlIsOpened() throws Exception {
        // org.json accepts these unquoted keys and single-quoted strings.
        write("t1.json", "{tracking_mode:1,advertisement:'ad1',advertisement_type:1,transaction:'tx1',"
                + "production:'gem',price:120,quantity:2,price_currency:'JPY',date:'2024-05-01'}");
        // t2 has no transaction, yet the expected page below carries ad2, so the test expects the
        // advertisement to be sent in its place.
        write("t2.json", "{tracking_mode:1,advertisement:'ad2',advertisement_type:2}");
        List<File> files = Arrays.asList(new File(app.getFilesDir(), "t1.json"), new File(app.getFilesDir(), "t2.json"));
        TrackingLaunchThread t = new TrackingLaunchThread(files, app, new Handler(Looper.getMainLooper()));
        t.start();
        t.join();
        // Work posted to a main-looper handler runs under Robolectric only when the looper is
        // idled, so the server's events and the started activity are checked after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.events().size());
        assertEquals("tx1", server.events().get(0).get("transaction"));
        // The server's answer for t1 (n=1) should come back as previous_url on the second event,
        // and the answer for t2 (n=2) is the page that gets opened.
        assertEquals(server.baseUrl() + "landing?transaction=tx1&n=1", server.events().get(1).get("previous_url"));
        assertEquals(server.baseUrl() + "landing?transaction=ad2&n=2",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    private void write(String name, String json) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
