// Stand-in for the SDK backend API: a small local HTTP server for tests and the example app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private final HttpServer server;
    private volatile JSONObject data;
    private final List<JSONObject> events = list(), referrals = list();
    private final List<String> actions = list(), methods = list();

    private static <T> List<T> list() { return Collections.synchronizedList(new ArrayList<>()); }

    private BackendServer(HttpServer server, JSONObject data) { this.server = server; setData(data); }

    public static BackendServer start(int port, JSONObject data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer b = new BackendServer(http, data);
        http.createContext("/api", b::handle);
        http.start();
        return b;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BackendServer <port> <data.json>");
            System.exit(2);
        }
        System.out.println(start(Integer.parseInt(args[0]), new JSONObject(Files.readString(Path.of(args[1])))).url());
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/api"; }
    public void stop() { server.stop(0); }
    public void setData(JSONObject data) { this.data = data == null ? new JSONObject() : data; }

    public List<JSONObject> events() { return events; }
    public List<JSONObject> referrals() { return referrals; }
    public List<String> actions() { return actions; }
    public List<String> methods() { return methods; }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject req;
            try {
                req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalArgumentException("unparseable body: " + e.getMessage());
            }
            JSONObject header = req.optJSONObject("header"), app = header == null ? null : header.optJSONObject("app");
            if (app == null || app.optString("apiKey", "").isEmpty()) throw new IllegalArgumentException("missing apiKey");
            String method = req.optString("method", "");
            JSONObject params = req.optJSONObject("params");
            JSONObject out = call(method, params == null ? new JSONObject() : params, app);
            methods.add(method);
            reply.put("status", "ok").put("params", out);
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            reply = new JSONObject(Map.of("status", "error", "error", String.valueOf(e.getMessage())));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private JSONObject call(String method, JSONObject params, JSONObject app) throws JSONException {
        JSONObject d = data, out = new JSONObject();
        switch (method) {
            case "getEnvars": {
                JSONObject env = d.optJSONObject("envars");
                return env == null ? out : env;
            }
            case "logEvents": {
                JSONArray arr = params.optJSONArray("events");
                int n = arr == null ? 0 : arr.length();
                for (int i = 0; i < n; i++) events.add(arr.getJSONObject(i));
                return out.put("count", n);
            }
            case "checkAppVersion": {
                JSONObject v = d.has("version") ? d.getJSONObject("version") : new JSONObject();
                int latest = v.optInt("code", 0);
                boolean update = latest > app.optInt("versionCode", 0);
                return out.put("update", update).put("critical", update && v.optBoolean("critical", false))
                        .put("versionCode", latest).put("versionName", v.optString("name", ""))
                        .put("url", v.optString("url", "")).put("message", v.optString("message", ""));
            }
            case "setInstallReferrer":
                synchronized (referrals) {
                    referrals.add(params);
                    return out.put("saved", true).put("count", referrals.size());
                }
            case "actionComplete": {
                String key = params.optString("key", "");
                actions.add(key);
                return out.put("key", key);
            }
            case "getOffers": {
                JSONArray offers = d.optJSONArray("offers");
                return out.put("offers", offers == null ? new JSONArray() : offers);
            }
            default:
                throw new IllegalArgumentException("unknown method: " + method);
        }
    }
}
