// Stands in for the analytics server of the com.eltenix SDK, which can't be had. "<url>?f=get_worker_server_url_v3"
// answers the worker address and the configuration fields that NetworkHelper reads ("result" 0 when the SDK already
// holds the configuration version, else 1); "<worker>/core" takes the metric uploads. Both check the SDK's signature
// (hex HMAC-SHA256 keyed with the app's secret over the query before "&sign=" and then the body) and the app key,
// and answer 403 otherwise. A plain JDK HTTP server on 127.0.0.1; what it receives stays in memory. getUrl() is the
// URL to give the app in the system property eltenix.server.url.
package com.eltenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AnalyticsServer {
    /** What the server received: the path, the query parameters and the JSON body. */
    public static class Received {
        public final String path;
        public final Map<String, String> parameters;
        public final JSONObject body;

        Received(String path, Map<String, String> parameters, JSONObject body) {
            this.path = path;
            this.parameters = parameters;
            this.body = body;
        }
    }

    /** The configuration handed to the SDK; a test may change it before the SDK asks. */
    public final JSONObject config = new JSONObject();
    private final List<Received> received = new ArrayList<>();
    private final String appKey;
    private final String secretKey;
    private final HttpServer http;
    private final String base;

    public AnalyticsServer(String appKey, String secretKey, int port) throws Exception {
        this.appKey = appKey;
        this.secretKey = secretKey;
        config.put("timeForRequest", 120).put("countForRequest", 10).put("eventParamsCount", 10).put("useCustomUDID", false)
                .put("exclude", new JSONObject()).put("configVersion", "1").put("sessionDelay", 10).put("sessionTimeout", 600).put("aliveTimeout", 300);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/web", exchange -> handle(exchange, true));
        http.createContext("/worker/core", exchange -> handle(exchange, false));
        http.start();
    }

    /** The worker-server lookup address, for the system property eltenix.server.url. */
    public String getUrl() {
        return base + "/web";
    }

    public synchronized List<Received> getReceived(String path) {
        List<Received> result = new ArrayList<>();
        for (Received request : received)
            if (request.path.equals(path))
                result.add(request);
        return result;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange, boolean lookup) throws IOException {
        try {
            byte[] body = read(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            int sign = query == null ? -1 : query.lastIndexOf("&sign=");
            Map<String, String> parameters = parse(query);
            if (sign < 0 || !appKey.equals(parameters.get("id"))
                    || !MessageDigest.isEqual(hmac(query.substring(0, sign), body).getBytes(StandardCharsets.UTF_8), query.substring(sign + 6).getBytes(StandardCharsets.UTF_8))) {
                answer(exchange, 403, "{\"error\":\"bad signature\"}");
                return;
            }
            if (lookup && !"get_worker_server_url_v3".equals(parameters.get("f"))) {
                answer(exchange, 404, "{}");
                return;
            }
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String reply;
            synchronized (this) {
                received.add(new Received(exchange.getRequestURI().getPath(), parameters, json));
                if (lookup) {
                    JSONObject answer = new JSONObject(config.toString());
                    answer.put("result", config.optString("configVersion").equals(json.optString("configVersion")) ? 0 : 1);
                    answer.put("worker", base + "/worker");
                    answer.put("serverTime", System.currentTimeMillis() / 1000);
                    reply = answer.toString();
                } else {
                    reply = "{}";
                }
            }
            answer(exchange, 200, reply);
        } catch (Exception e) {
            answer(exchange, 400, JSONObject.quote(String.valueOf(e)));
        }
    }

    private String hmac(String query, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(query.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    parameters.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        return parameters;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
