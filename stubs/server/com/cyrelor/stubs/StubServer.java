/*
 * Stand-in for the catalogue and account service, which can't be had: a small JDK HttpServer
 * that answers the requests of com.cyrelor.base.net.ApiClient from its own data file
 * (catalogue.json beside this file). Tests start it in-process on a free port; `main` runs it
 * on a given port for a manual run.
 */
package com.cyrelor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    /** What a route answers: a status and a JSON body, or raw bytes of a content type. */
    public static final class Reply {
        final int status;
        final JsonElement body;
        final byte[] raw;
        final String contentType;

        Reply(int status, JsonElement body) {
            this(status, body, null, "application/json");
        }

        Reply(int status, JsonElement body, byte[] raw, String contentType) {
            this.status = status;
            this.body = body;
            this.raw = raw;
            this.contentType = contentType;
        }
    }

    interface Route {
        Reply handle(StubServer server, HttpExchange exchange, JsonObject request) throws IOException;
    }

    static final Gson GSON = new Gson();

    public final JsonObject data;
    /** Token handed out at sign-in -> user id. */
    final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;

    private StubServer(JsonObject data, int port) throws IOException {
        this.data = data;
        AccountRoutes.register(this);
        CatalogueRoutes.register(this);
        PurchaseRoutes.register(this);
        WorkRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on the given port (0: a free one) over the data file. */
    public static StubServer start(int port) throws IOException {
        Path file = Paths.get("stubs/server/catalogue.json");
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            return new StubServer(JsonParser.parseReader(in).getAsJsonObject(), port);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a route for "METHOD /path"; a path ending in '/' matches every path below it. */
    void route(String methodAndPath, Route route) {
        routes.put(methodAndPath, route);
    }

    static Reply reply(int status, JsonElement body) {
        return new Reply(status, body);
    }

    static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("errorMessage", message);
        return new Reply(status, body);
    }

    /** The signed-in user of a request (its bearer token), or null. */
    JsonObject user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String id = auth == null ? null : sessions.get(auth.replace("Bearer ", ""));
        return id == null ? null : data.getAsJsonObject("users").getAsJsonObject(id);
    }

    String newSession(String userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Route route = routes.get(method + " " + path);
            for (int slash = path.lastIndexOf('/'); route == null && slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
                route = routes.get(method + " " + path.substring(0, slash + 1));
            }
            JsonObject request = null;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!body.isBlank()) {
                    request = JsonParser.parseString(body).getAsJsonObject();
                }
            }
            Reply reply = route == null ? error(404, "Not found") : route.handle(this, exchange, request);
            byte[] bytes = reply.raw != null ? reply.raw : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
