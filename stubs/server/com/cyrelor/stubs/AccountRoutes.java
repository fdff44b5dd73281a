/* Stand-in service (see StubServer): sign-in and password reset against the data file's users. */
package com.cyrelor.stubs;

import com.google.gson.JsonObject;

import java.util.Map;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer server) {
        server.route("POST /account/signin", (s, exchange, request) -> {
            Map.Entry<String, JsonObject> user = findByEmail(s, request.get("email").getAsString());
            if (user == null) {
                return StubServer.error(404, "No account with this email");
            }
            if (!user.getValue().get("passwordHash").getAsString().equals(request.get("password").getAsString())) {
                return StubServer.error(401, "Wrong password");
            }
            JsonObject reply = user.getValue().deepCopy();
            reply.remove("passwordHash");
            reply.addProperty("id", user.getKey());
            reply.addProperty("token", s.newSession(user.getKey()));
            return StubServer.reply(200, reply);
        });
        server.route("POST /account/reset-password", (s, exchange, request) -> {
            if (findByEmail(s, request.get("email").getAsString()) == null) {
                return StubServer.error(404, "We could not find an account for that email address.");
            }
            return StubServer.reply(200, new JsonObject());
        });
    }

    private static Map.Entry<String, JsonObject> findByEmail(StubServer server, String email) {
        for (Map.Entry<String, com.google.gson.JsonElement> user : server.data.getAsJsonObject("users").entrySet()) {
            if (user.getValue().getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return Map.entry(user.getKey(), user.getValue().getAsJsonObject());
            }
        }
        return null;
    }
}
