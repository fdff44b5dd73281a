/*
 * Stand-in service (see StubServer): a work's page data, the free claim, the download grant
 * (counted against the user's downloadsMax) and the works' images (small solid PNGs made here).
 */
package com.cyrelor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class WorkRoutes {

    private WorkRoutes() {
    }

    static void register(StubServer server) {
        // GET works/{id}: the work with its next and related works; GET works/{id}/download: the
        // download grant with the page paths.
        server.route("GET /works/", (s, exchange, request) -> {
            String[] path = exchange.getRequestURI().getPath().substring("/works/".length()).split("/");
            JsonObject work = work(s, path[0]);
            if (work == null) {
                return StubServer.error(404, "No such work");
            }
            if (path.length == 1) {
                return StubServer.reply(200, expand(s, work));
            }
            if (path.length != 2 || !path[1].equals("download")) {
                return StubServer.error(404, "Not found");
            }
            JsonObject user = s.user(exchange);
            if (user != null && !grantDownload(user, work.get("id").getAsString())) {
                JsonObject refusal = new JsonObject();
                refusal.addProperty("errorMessage", "You have reached your download limit.");
                refusal.add("downloadsMax", user.get("downloadsMax"));
                return StubServer.reply(403, refusal);
            }
            JsonObject grant = expand(s, work);
            JsonArray pages = new JsonArray();
            for (int i = 1; i <= pageCount(work); i++) {
                pages.add(pagePath(work, i));
            }
            grant.add("pages", pages);
            return StubServer.reply(200, grant);
        });
        // A free work becomes one of the user's purchases.
        server.route("POST /works/", (s, exchange, request) -> {
            String[] path = exchange.getRequestURI().getPath().substring("/works/".length()).split("/");
            JsonObject work = work(s, path[0]);
            JsonObject user = s.user(exchange);
            if (work == null || path.length != 2 || !path[1].equals("claim")) {
                return StubServer.error(404, "No such work");
            }
            if (user == null) {
                return StubServer.error(401, "Sign in to claim a work");
            }
            if (flag(work, "paid") && !flag(work, "free")) {
                return StubServer.error(403, "This work is not free");
            }
            addOnce(user, "purchases", work.get("id").getAsString());
            return StubServer.reply(200, new JsonObject());
        });
        // content/{workId}/{file}.png: the work's cover, previews and pages.
        server.route("GET /content/", (s, exchange, request) -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            String[] parts = path.split("/");
            JsonObject work = parts.length == 3 ? work(s, parts[1]) : null;
            if (work == null || !isImageOf(work, path)) {
                return StubServer.error(404, "No such image");
            }
            return new StubServer.Reply(200, null, png(path), "image/png");
        });
    }

    /** The catalogue item of that id if it is a work, with its id filled in; else null. */
    private static JsonObject work(StubServer server, String id) {
        JsonObject item = CatalogueRoutes.item(server, id);
        return item != null && item.get("type").getAsString().equals("work") ? item : null;
    }

    /** The work as the app reads it: next and related works in place of their ids, no page data. */
    private static JsonObject expand(StubServer server, JsonObject work) {
        JsonObject reply = summary(work);
        if (work.has("nextWorkId")) {
            reply.add("nextWork", summary(work(server, work.get("nextWorkId").getAsString())));
        }
        JsonArray related = new JsonArray();
        if (work.has("relatedIds")) {
            for (JsonElement id : work.getAsJsonArray("relatedIds")) {
                related.add(summary(work(server, id.getAsString())));
            }
        }
        reply.add("related", related);
        return reply;
    }

    static JsonObject summary(JsonObject work) {
        JsonObject copy = work.deepCopy();
        copy.remove("pageCount");
        copy.remove("nextWorkId");
        copy.remove("relatedIds");
        return copy;
    }

    private static boolean flag(JsonObject work, String name) {
        return work.has(name) && work.get(name).getAsBoolean();
    }

    private static int pageCount(JsonObject work) {
        return work.has("pageCount") ? work.get("pageCount").getAsInt() : 0;
    }

    private static String pagePath(JsonObject work, int page) {
        return "content/" + work.get("id").getAsString() + "/page-" + page + ".png";
    }

    private static boolean isImageOf(JsonObject work, String path) {
        JsonArray images = new JsonArray();
        if (work.has("cover")) {
            images.add(work.get("cover"));
        }
        if (work.has("previews")) {
            images.addAll(work.getAsJsonArray("previews"));
        }
        for (JsonElement image : images) {
            if (image.getAsJsonObject().entrySet().stream().anyMatch(e -> path.equals(e.getValue().getAsString()))) {
                return true;
            }
        }
        for (int i = 1; i <= pageCount(work); i++) {
            if (path.equals(pagePath(work, i))) {
                return true;
            }
        }
        return false;
    }

    /** Counts the work against the user's download limit; false when the limit is reached. */
    private static boolean grantDownload(JsonObject user, String workId) {
        if (!user.has("downloads")) {
            user.add("downloads", new JsonArray());
        }
        JsonArray downloads = user.getAsJsonArray("downloads");
        if (!downloads.contains(new JsonPrimitive(workId)) && user.has("downloadsMax")
                && downloads.size() >= user.get("downloadsMax").getAsInt()) {
            return false;
        }
        addOnce(user, "downloads", workId);
        return true;
    }

    private static void addOnce(JsonObject user, String key, String id) {
        if (!user.has(key)) {
            user.add(key, new JsonArray());
        }
        if (!user.getAsJsonArray(key).contains(new JsonPrimitive(id))) {
            user.getAsJsonArray(key).add(id);
        }
    }

    /** A small image of one colour, chosen by the path, so that each image differs. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
