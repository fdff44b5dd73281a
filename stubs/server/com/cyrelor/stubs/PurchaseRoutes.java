/*
 * Stand-in service (see StubServer): the signed-in user's purchases (the catalogue ids in the
 * user's "purchases") by kind, and the works the subscription includes (the catalogue ids in
 * "subscriptionWorks").
 */
package com.cyrelor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PurchaseRoutes {

    private PurchaseRoutes() {
    }

    static void register(StubServer server) {
        // {"series": [...], "works": [...], "bundles": [...]}
        server.route("GET /account/purchases", (s, exchange, request) -> {
            JsonObject user = s.user(exchange);
            if (user == null) {
                return StubServer.error(401, "Sign in to see your purchases");
            }
            JsonObject reply = new JsonObject();
            reply.add("series", new JsonArray());
            reply.add("works", new JsonArray());
            reply.add("bundles", new JsonArray());
            JsonArray purchases = user.has("purchases") ? user.getAsJsonArray("purchases") : new JsonArray();
            for (JsonElement id : purchases) {
                JsonObject item = CatalogueRoutes.item(s, id.getAsString());
                String type = item.get("type").getAsString();
                reply.getAsJsonArray(type.equals("series") ? "series" : type + "s")
                        .add(CatalogueRoutes.summary(id.getAsString(), item));
            }
            return StubServer.reply(200, reply);
        });
        server.route("GET /account/subscription-works", (s, exchange, request) -> {
            if (s.user(exchange) == null) {
                return StubServer.error(401, "Sign in to see the subscription");
            }
            JsonArray works = new JsonArray();
            for (JsonElement id : s.data.getAsJsonArray("subscriptionWorks")) {
                works.add(CatalogueRoutes.summary(id.getAsString(), CatalogueRoutes.item(s, id.getAsString())));
            }
            return StubServer.reply(200, works);
        });
    }
}
