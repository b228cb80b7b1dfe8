// Stand-in for the app's backend, for local runs and tests: a loopback HTTP server that keeps
// device accounts (minutes remaining, token) and login/refresh/temp tokens in memory.
package org.vosk.demo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long HOUR = 3_600_000L;

    private final HttpServer server;
    private final Map<String, Long> minutes = new HashMap<>();        // androidId -> minutes remaining
    private final Map<String, String> deviceTokens = new HashMap<>(); // androidId -> token
    private final Map<String, Long> refreshTokens = new HashMap<>();  // refresh token -> expiry (ms)
    private final Map<String, Integer> counts = new HashMap<>();

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub(port);
        stub.start();
        return stub;
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    public synchronized int requests(String endpoint) { return counts.getOrDefault(endpoint, 0); }

    /** True when key starts with the token of a device that still has minutes left. */
    public synchronized boolean acceptsKey(String key) {
        if (key == null) return false;
        for (Map.Entry<String, String> e : deviceTokens.entrySet()) {
            if (key.startsWith(e.getValue()) && minutes.getOrDefault(e.getKey(), 0L) > 0) return true;
        }
        return false;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            JsonObject data = new JsonObject();
            try (InputStreamReader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject body = new Gson().fromJson(r, JsonObject.class);
                if (body != null && body.has("data") && body.get("data").isJsonObject()) data = body.getAsJsonObject("data");
            } catch (RuntimeException ignored) {
                // unparseable body: treated as empty data
            }
            Object reply = reply(name, data);
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
    }

    private synchronized Object reply(String name, JsonObject data) {
        counts.merge(name, 1, Integer::sum);
        Map<String, Object> r = new HashMap<>();
        switch (name) {
            case "realTimeTranslateLoginOrSignUp":
            case "realTimeTranslateWatchedAds": {
                String id = str(data, "androidId");
                deviceTokens.computeIfAbsent(id, k -> randomToken());
                long left = minutes.getOrDefault(id, 0L);
                if (name.endsWith("WatchedAds")) left += 20;
                else if (data.has("usedTime")) {
                    try { left = Math.max(0, left - data.get("usedTime").getAsLong()); } catch (RuntimeException ignored) { }
                }
                minutes.put(id, left);
                r.put("expired", left <= 0);
                r.put("token", deviceTokens.get(id));
                r.put("status", 0);
                r.put("showAds", true);
                r.put("timeMinutesRemaining", left);
                break;
            }
            case "logins":
                if (!str(data, "loginToken").isEmpty()) r.put("data", newPair());
                break;
            case "refreshToken": {
                Long expiry = refreshTokens.remove(str(data, "refreshToken"));
                if (expiry != null && expiry > System.currentTimeMillis()) r.put("data", newPair());
                break;
            }
            case "tempToken": {
                String longTerm = str(data, "longTermToken");
                if (!longTerm.isEmpty()) r.put("data", Map.of("tempToken", randomToken()));
                break;
            }
            default:
                return null;
        }
        return r;
    }

    private Map<String, Object> newPair() {
        long now = System.currentTimeMillis();
        String access = randomToken(), refresh = randomToken();
        refreshTokens.put(refresh, now + 30 * 24 * HOUR);
        Map<String, Object> p = new HashMap<>();
        p.put("accessToken", access);
        p.put("accessTokenExpiredTime", now + 2 * HOUR);
        p.put("refreshToken", refresh);
        p.put("refreshTokenExpiredTime", now + 30 * 24 * HOUR);
        return p;
    }

    private static String str(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) sb.append(String.format("%02x", RANDOM.nextInt(256)));
        return sb.toString();
    }

    /** Starts both stand-ins: args [backendPort [speechPort]], defaults 18080 and 18081. */
    public static void main(String[] args) throws Exception {
        BackendStub backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        SpeechStub speech = new SpeechStub(args.length > 1 ? Integer.parseInt(args[1]) : 18081, backend);
        speech.start();
        System.out.println("backend http://127.0.0.1:" + backend.port() + "/v1/service/  speech ws://127.0.0.1:" + speech.port() + "/");
        Thread.currentThread().join();
    }
}
