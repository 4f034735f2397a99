// Stands in for the install-attribution service, which can't be had here: JDK only, all state in
// memory. Start: java stubs/ServiceStub.java PORT APPKEY... (the app keys that the service knows).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceStub {
    public final Set<String> appKeys = new HashSet<>();
    /** install id -> {app key, channel, link parameters} */
    public final Map<String, String[]> installs = new ConcurrentHashMap<>();
    /** app key -> link parameters waiting for the app's next new install, oldest first */
    public final Map<String, Deque<String>> links = new ConcurrentHashMap<>();
    /** "app_key action" -> requests accepted */
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();
    /** install id -> record batches, each "event records" */
    public final Map<String, List<String>> batches = new ConcurrentHashMap<>();
    public final HttpServer server;
    private final String base;

    public ServiceStub(int port, String... appKeys) throws IOException {
        this.appKeys.addAll(Arrays.asList(appKeys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/dis/download_api", this::api);
        server.createContext("/dis/link", this::link);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("service stand-in at " + new ServiceStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).base);
    }

    /** What a download page calls: queues the query string but app_key for the next new install. */
    private void link(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String appKey = query.remove("app_key");
        StringBuilder rest = new StringBuilder();
        query.forEach((k, v) -> rest.append(rest.length() == 0 ? "" : "&").append(k).append('=').append(v));
        links.computeIfAbsent(appKey, k -> new ArrayDeque<>()).add(rest.toString());
        System.out.println("link app_key=" + appKey + " " + rest);
        reply(exchange, ok(null));
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String action = params.get("action");
        String answer;
        if (!token(params).equals(params.get("token"))) {
            answer = fail("wrong token");
        } else {
            counts.merge(params.get("app_key") + " " + action, 1, Integer::sum);
            answer = answer(action, params.get("app_key"), params.get("install_id"), params);
        }
        System.out.println(action + " app_key=" + params.get("app_key") + " install_id=" + params.get("install_id") + " -> " + answer);
        reply(exchange, answer);
    }

    private String answer(String action, String appKey, String installId, Map<String, String> params) {
        String[] install = installId == null ? null : installs.get(installId);
        switch (action) {
            case "Installation_with_parameters":
                if (!appKeys.contains(appKey)) {
                    return ok(transfer("unintegrate_error_no_install_id", null, null));
                }
                if (install == null) {
                    installId = UUID.randomUUID().toString();
                    String data = links.getOrDefault(appKey, new ArrayDeque<>()).poll();
                    install = new String[]{appKey, params.get("channel"), data == null ? "" : data};
                    installs.put(installId, install);
                }
                return ok(transfer(installId, install[1], install[2]));
            case "Get_config":
            case "register":
                return install == null ? fail("unknown install") : ok(transfer(installId, install[1], install[2]));
            case "wakeup":
                String query = URI.create(params.get("url")).getRawQuery();
                return ok(transfer(installId, parse(query).get("channel"), query));
            case "record":
                batches.computeIfAbsent(String.valueOf(installId), k -> new ArrayList<>()).add(params.get("event") + " " + params.get("records"));
                return ok(null);
            case "statistics":
                return ok(null);
            case "get_tmp_domain":
                return ok(transfer(null, null, base));
            default:
                return fail("unknown action " + action);
        }
    }

    /** Lowercase hex MD5 of the parameters but token, written key=value, joined by '&', in key order. */
    public static String token(Map<String, String> params) {
        StringJoiner text = new StringJoiner("&");
        new TreeMap<>(params).forEach((k, v) -> {
            if (!k.equals("token")) {
                text.add(k + "=" + v);
            }
        });
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String ok(String data) {
        return "{\"code\":0,\"msg\":\"ok\"" + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String fail(String msg) {
        return "{\"code\":1,\"msg\":" + quote(msg) + "}";
    }

    private static String transfer(String installId, String channel, String data) {
        return "{\"installId\":" + quote(installId) + ",\"channel\":" + quote(channel) + ",\"data\":" + quote(data) + "}";
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
