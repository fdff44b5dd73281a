/* Stand-in service (see StubServer): browsing the catalogue, searching it, and a user's subscriptions. */
package com.cyrelor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

final class CatalogueRoutes {

    private CatalogueRoutes() {
    }

    static void register(StubServer server) {
        // A collection's sections, or a category or bundle as one section; items in full.
        server.route("GET /collections/", (s, exchange, request) -> {
            String path = exchange.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1);
            JsonObject item = item(s, id);
            if (item == null || !(item.has("sections") || item.has("objects"))) {
                return StubServer.error(404, "No collection " + id);
            }
            JsonArray sections = new JsonArray();
            if (item.has("sections")) {
                for (JsonElement sectionId : item.getAsJsonArray("sections")) {
                    sections.add(section(s, item(s, sectionId.getAsString())));
                }
            } else {
                JsonObject section = section(s, item);
                section.addProperty("type", "category");
                sections.add(section);
            }
            return StubServer.reply(200, collection(id, item.get("name").getAsString(), sections));
        });
        // The items (not categories or collections) whose names contain the query, as one section.
        server.route("GET /search", (s, exchange, request) -> {
            String query = "";
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.startsWith("q=")) {
                    query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
                }
            }
            JsonArray matches = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : s.data.getAsJsonObject("items").entrySet()) {
                JsonObject item = entry.getValue().getAsJsonObject();
                String type = item.get("type").getAsString();
                if (!query.isEmpty() && !type.equals("category") && !type.equals("collection")
                        && item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                    matches.add(summary(entry.getKey(), item));
                }
            }
            JsonObject section = new JsonObject();
            section.addProperty("id", "search");
            section.addProperty("type", "category");
            section.addProperty("name", "Results");
            section.add("objects", matches);
            JsonArray sections = new JsonArray();
            sections.add(section);
            return StubServer.reply(200, collection("search", query, sections));
        });
        server.route("GET /account/subscriptions", (s, exchange, request) -> {
            JsonObject user = s.user(exchange);
            if (user == null) {
                return StubServer.error(401, "Not signed in");
            }
            return StubServer.reply(200, user.get("subscriptions"));
        });
    }

    /** A catalogue item by id with its id filled in, or null. */
    static JsonObject item(StubServer server, String id) {
        JsonElement item = server.data.getAsJsonObject("items").get(id);
        if (item == null) {
            return null;
        }
        JsonObject copy = item.getAsJsonObject().deepCopy();
        copy.addProperty("id", id);
        return copy;
    }

    /** An item as a list shows it: without the ids of what it holds. */
    static JsonObject summary(String id, JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.addProperty("id", id);
        copy.remove("objects");
        copy.remove("sections");
        return copy;
    }

    private static JsonObject section(StubServer server, JsonObject holder) {
        JsonObject section = holder.deepCopy();
        JsonArray objects = new JsonArray();
        for (JsonElement objectId : holder.getAsJsonArray("objects")) {
            String id = objectId.getAsString();
            objects.add(summary(id, server.data.getAsJsonObject("items").getAsJsonObject(id)));
        }
        section.add("objects", objects);
        return section;
    }

    private static JsonObject collection(String id, String name, JsonArray sections) {
        JsonObject collection = new JsonObject();
        collection.addProperty("id", id);
        collection.addProperty("name", name);
        collection.add("sections", sections);
        return collection;
    }
}
