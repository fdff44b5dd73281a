/*
 * Stand-in service (see StubServer): the signed-in user's purchases (the ids in the user's
 * "purchases", looked up among the data file's works, series and bundles) and the works the
 * subscription includes (the data file's "subscriptionWorks").
 */
package com.cyrelor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PurchaseRoutes {

    private static final String[] KINDS = {"series", "works", "bundles"};

    private PurchaseRoutes() {
    }

    static void register(StubServer server) {
        // {"series": [...], "works": [...], "bundles": [...]}: each purchase under its kind.
        server.route("GET /account/purchases", (s, exchange, request) -> {
            JsonObject user = s.user(exchange);
            if (user == null) {
                return StubServer.error(401, "Sign in to see your purchases");
            }
            JsonObject reply = new JsonObject();
            for (String kind : KINDS) {
                reply.add(kind, new JsonArray());
            }
            JsonArray purchases = user.has("purchases") ? user.getAsJsonArray("purchases") : new JsonArray();
            for (JsonElement id : purchases) {
                for (String kind : KINDS) {
                    JsonObject item = find(s, kind, id.getAsString());
                    if (item != null) {
                        reply.getAsJsonArray(kind).add(item);
                    }
                }
            }
            return StubServer.reply(200, reply);
        });
        server.route("GET /account/subscription-works", (s, exchange, request) -> {
            if (s.user(exchange) == null) {
                return StubServer.error(401, "Sign in to see the subscription");
            }
            JsonArray works = new JsonArray();
            for (JsonElement id : s.data.getAsJsonArray("subscriptionWorks")) {
                works.add(find(s, "works", id.getAsString()));
            }
            return StubServer.reply(200, works);
        });
    }

    /** The item of that kind as a list shows it (a work without its page data and links), or null. */
    private static JsonObject find(StubServer server, String kind, String id) {
        JsonElement item = server.data.getAsJsonObject(kind).get(id);
        if (item == null) {
            return null;
        }
        JsonObject copy = item.getAsJsonObject().deepCopy();
        copy.remove("pageCount");
        copy.remove("nextWork");
        copy.remove("related");
        return copy;
    }
}
