/* Stand-in service (see StubServer): a series' page data, the series with its works in the editors' order. */
package com.cyrelor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SeriesRoutes {

    private SeriesRoutes() {
    }

    static void register(StubServer server) {
        // GET series/{id}: the series with its works as a list shows them (no page data or ids).
        server.route("GET /series/", (s, exchange, request) -> {
            String id = exchange.getRequestURI().getPath().substring("/series/".length());
            JsonObject series = CatalogueRoutes.item(s, id);
            if (series == null || !series.get("type").getAsString().equals("series")) {
                return StubServer.error(404, "No such series");
            }
            JsonArray works = new JsonArray();
            for (JsonElement workId : series.getAsJsonArray("workIds")) {
                works.add(WorkRoutes.summary(CatalogueRoutes.item(s, workId.getAsString())));
            }
            series.remove("workIds");
            series.add("works", works);
            return StubServer.reply(200, series);
        });
    }
}
