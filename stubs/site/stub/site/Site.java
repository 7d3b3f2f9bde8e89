// Stand-in for the site's push API (https://app.example/api/v2/push/...), which these machines can't
// reach: a small server on 127.0.0.1 with what the app calls and what the site's own side does.
// It points https://app.example at itself for the JVM that it runs in, so the app's code runs as is.
package stub.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Site implements AutoCloseable {
    /** Read on every connection: each started site takes over from the one before it. */
    private static final String PORT = "stub.site.port";
    private static final String HOST = "app.example";

    private final HttpServer server;
    private final List<String[]> events = new ArrayList<>();
    /** token -> login (the rech_s value it was registered under). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static Site start() throws IOException {
        return new Site();
    }

    private Site() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/push/poll", x -> serve(x, true));
        server.createContext("/api/v2/push/fcm", x -> serve(x, false));
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        route();
    }

    /** The site's side: a new event; returns its id, counting up from 1. */
    public synchronized long event(String text, String url) {
        events.add(new String[] {text, url});
        return events.size();
    }

    /** The login that token is bound to, or null. */
    public String login(String token) {
        return tokens.get(token);
    }

    @Override public void close() {
        server.stop(0);
    }

    /** https://app.example/... -> http://127.0.0.1:<port>/...; set once per JVM. */
    private static synchronized void route() {
        if (System.getProperty(PORT + ".routed") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!HOST.equalsIgnoreCase(u.getHost())) throw new IOException("not served here: " + u);
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)),
                        u.getFile()).openConnection();
            }
        });
        System.setProperty(PORT + ".routed", "1");
    }

    private static String login(HttpExchange x) {
        String c = x.getRequestHeaders().getFirst("Cookie");
        if (c != null)
            for (String p : c.split(";")) {
                p = p.trim();
                if (p.startsWith("rech_s=") && p.length() > 7) return p.substring(7);
            }
        return null;
    }

    private void serve(HttpExchange x, boolean poll) throws IOException {
        try {
            if (poll) poll(x); else fcm(x);
        } catch (JSONException e) {
            answer(x, 400, "{\"ok\":false}");
        }
    }

    private void poll(HttpExchange x) throws IOException, JSONException {
        if (login(x) == null) { answer(x, 401, "{\"ok\":false}"); return; }
        String q = x.getRequestURI().getQuery();
        long after = Long.parseLong(q.substring(q.indexOf("after=") + 6));
        JSONArray items = new JSONArray();
        long last;
        synchronized (this) {
            last = events.size();
            for (long id = after + 1; id <= last; id++) {
                String[] e = events.get((int) id - 1);
                items.put(new JSONObject().put("id", id).put("text", e[0]).put("url", e[1]));
            }
        }
        answer(x, 200, new JSONObject().put("ok", true).put("last", last).put("items", items).toString());
    }

    /** Synchronized, so that whoever holds the site holds back its answer to (un)binding. */
    private synchronized void fcm(HttpExchange x) throws IOException, JSONException {
        JSONObject body;
        try (InputStream in = x.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String token = body.getString("token"), who = login(x);
        boolean ok = true;
        if (body.optBoolean("off")) tokens.remove(token);
        else if (who != null) tokens.put(token, who);
        else ok = false;
        answer(x, 200, new JSONObject().put("ok", ok).toString());
    }

    private static void answer(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
