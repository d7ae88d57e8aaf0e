package com.lanvanex.konect.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's backend, on this machine: the ad server (a plain stand-in that answers
 * every ad request with an ad page that it serves itself) and a working notifications API
 * (accounts, messages, read ids, tags and logs). What it received stays readable in its fields.
 */
public final class BackendServer {

    /** Registered accounts by viewer id, as the app sent them. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** Ad deliveries by transaction id: the request's form fields, then what the app reported. */
    public final Map<String, Map<String, String>> deliveries = new ConcurrentHashMap<>();
    public final List<String> readMessageIds = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> tags = new ConcurrentHashMap<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final String base;

    public BackendServer(String host, int port) throws IOException {
        base = "http://" + host + ":" + port;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Puts a new message on the notifications API; returns its id. */
    public String addMessage(String text) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", UUID.randomUUID().toString());
            message.put("message", text);
            message.put("created_at", System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        messages.add(message);
        return message.optString("id");
    }

    public String thumbnailUrl() {
        return base + "/thumbnail.png";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int first = path.length > 1 && path[1].equals("1.0") ? 2 : 1;
            String resource = path.length > first ? path[first] : "";
            String id = path.length > first + 1 ? path[first + 1] : "";

            if (method.equals("POST") && resource.equals("deliveries")) {
                deliver(exchange, parseForm(body));
            } else if (method.equals("PUT") && resource.equals("deliveries") && deliveries.containsKey(id)) {
                JSONObject report = new JSONObject(body);
                for (String key : new String[] { "displayed", "canceled", "reason" }) {
                    if (report.has(key)) {
                        deliveries.get(id).put(key, report.getString(key));
                    }
                }
                reply(exchange, 200, "application/json", "{}");
            } else if (method.equals("GET") && resource.equals("ad")) {
                reply(exchange, 200, "text/html", "<html><body><a href=\"" + base + "/ad/landing\">Black Cat</a> <a href=\""
                        + base + "/ad/landing?outerlink=true\">Open</a></body></html>");
            } else if (method.equals("GET") && resource.equals("thumbnail.png")) {
                reply(exchange, 200, "image/png", thumbnail());
            } else if (method.equals("PUT") && resource.equals("accounts")) {
                accounts.put(id, new JSONObject(body));
                reply(exchange, 200, "application/json", "{}");
            } else if (method.equals("GET") && resource.equals("messages")) {
                long since = Long.parseLong(query.get("since"));
                JSONArray newer = new JSONArray();
                for (JSONObject message : messages) {
                    if (message.getLong("created_at") > since) {
                        newer.put(message);
                    }
                }
                reply(exchange, 200, "application/json", newer.toString());
            } else if (method.equals("PUT") && resource.equals("messages") && id.equals("read")) {
                JSONArray ids = new JSONObject(body).getJSONArray("message_ids");
                for (int i = 0; i < ids.length(); i++) {
                    readMessageIds.add(ids.getString(i));
                }
                reply(exchange, 200, "application/json", "{}");
            } else if (method.equals("PUT") && resource.equals("tags")) {
                tags.put(query.get("viewer_id"), new JSONObject(body));
                reply(exchange, 200, "application/json", "{}");
            } else if (method.equals("POST") && resource.equals("logs")) {
                logs.add(new JSONObject(body));
                reply(exchange, 200, "application/json", "{}");
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    /** A delivery for the posted scene, 300x250 when the request accepts that size. */
    private void deliver(HttpExchange exchange, Map<String, String> form) throws Exception {
        String transactionId = UUID.randomUUID().toString();
        deliveries.put(transactionId, new ConcurrentHashMap<>(form));

        JSONObject delivery = new JSONObject();
        delivery.put("transaction_id", transactionId);
        delivery.put("url", base + "/ad/" + transactionId);
        delivery.put("transition_in_type", "slide-bottom");
        delivery.put("transition_out_type", "slide-top");
        delivery.put("transition_in_duration", 0.3);
        delivery.put("transition_out_duration", 0.2);
        if (String.valueOf(form.get("accept_size")).contains("300x250")) {
            delivery.put("ad_size", "300x250");
        }
        reply(exchange, 200, "application/json", delivery.toString());
    }

    private static byte[] thumbnail() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, 0x3366CC);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
