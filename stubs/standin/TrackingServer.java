// Stand-in for the AppDriver tracking server, used by the tests and the example.
// It keeps what it is sent in memory and answers from that; nothing is canned.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingServer {
    private final HttpServer server;
    private final List<JSONObject> sessions = new ArrayList<>();
    private final List<Map<String, String>> events = new ArrayList<>();

    private TrackingServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1 at the given port, 0 for any free one.
     */
    public static TrackingServer start(int port) throws IOException {
        TrackingServer ts = new TrackingServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        ts.server.createContext("/r", ts::sessionsPosted);
        ts.server.createContext("/t", ts::eventPosted);
        ts.server.start();
        return ts;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> sessions() {
        return new ArrayList<>(sessions);
    }

    public synchronized List<Map<String, String>> events() {
        return new ArrayList<>(events);
    }

    /**
     * POST /r with one or more "data" fields, each a session as JSON; answers {"ip": caller}.
     */
    private void sessionsPosted(HttpExchange ex) throws IOException {
        if (notPost(ex)) {
            return;
        }
        List<JSONObject> posted = new ArrayList<>();
        try {
            for (String[] field : form(ex)) {
                if (field[0].equals("data")) {
                    posted.add(new JSONObject(field[1]));
                }
            }
        } catch (JSONException e) {
            answer(ex, 400, "{}");
            return;
        }
        synchronized (this) {
            sessions.addAll(posted);
        }
        answer(ex, 200, "{\"ip\":" + JSONObject.quote(ex.getRemoteAddress().getAddress().getHostAddress()) + "}");
    }

    /**
     * POST /t with the event's fields; answers {"url": page to open} built from the transaction
     * and the number of events seen so far.
     */
    private void eventPosted(HttpExchange ex) throws IOException {
        if (notPost(ex)) {
            return;
        }
        Map<String, String> event = new LinkedHashMap<>();
        for (String[] field : form(ex)) {
            event.put(field[0], field[1]);
        }
        int n;
        synchronized (this) {
            events.add(event);
            n = events.size();
        }
        String url = baseUrl() + "landing?transaction="
                + URLEncoder.encode(event.getOrDefault("transaction", ""), StandardCharsets.UTF_8) + "&n=" + n;
        answer(ex, 200, "{\"url\":" + JSONObject.quote(url) + "}");
    }

    private static boolean notPost(HttpExchange ex) throws IOException {
        boolean other = !"POST".equals(ex.getRequestMethod());
        if (other) {
            answer(ex, 405, "{}");
        }
        return other;
    }

    private static List<String[]> form(HttpExchange ex) throws IOException {
        List<String[]> fields = new ArrayList<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.add(new String[] {URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8)});
            }
        }
        return fields;
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in by itself until killed: java ... standin.TrackingServer [port]
     */
    public static void main(String[] args) throws IOException {
        TrackingServer ts = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("tracking stand-in at " + ts.baseUrl());
    }
}
