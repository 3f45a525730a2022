package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Accounts of the server stand-in: log in (email and password, or Sign in with Apple, whose
 * sign-in service is not to be had, so the identity the app's redirect names is taken as given),
 * sign up, password reset and change, email change, account deletion, push setting and avatar.
 * The profile of an account has the account's id.
 */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(ApiServer server) {
        server.on("POST", "/auth", request -> {
            ApiServer.Account account = server.findByEmail(request.body.optString("username"));
            if (account == null || !account.password.equals(request.body.optString("password"))) {
                return ApiServer.Reply.error(401, "wrong email or password");
            }
            return ApiServer.Reply.json(200, login(server, account));
        });

        server.on("POST", "/auth/apple", request -> {
            String appleId = request.body.optString("appleId");
            if (appleId.isEmpty() || request.body.optString("token").isEmpty() || !validHash(request.body)) {
                return ApiServer.Reply.error(400, "incomplete data");
            }
            ApiServer.Account account = null;
            for (ApiServer.Account a : server.accounts.values()) {
                if (appleId.equals(a.appleId)) account = a;
            }
            if (account == null) {
                account = server.createAccount(request.body.optString("email"), UUID.randomUUID().toString());
                account.appleId = appleId;
                account.displayName = request.body.optString("name");
            }
            return ApiServer.Reply.json(200, login(server, account));
        });

        server.on("POST", "/account", request -> {
            JSONObject body = request.body;
            String email = body.optString("email");
            if (body.optString("name").isEmpty() || body.optString("password").isEmpty() || email.isEmpty()
                    || !validHash(body)) {
                return ApiServer.Reply.error(400, "incomplete data");
            }
            if (server.findByEmail(email) != null) return ApiServer.Reply.error(409, "email already in use");
            ApiServer.Account account = server.createAccount(email, body.optString("password"));
            account.displayName = body.optString("name");
            return ApiServer.Reply.json(200, login(server, account));
        });

        server.on("POST", "/account/{email}/reset", request -> {
            ApiServer.Account account = server.findByEmail(request.vars.get("email"));
            if (account == null) return ApiServer.Reply.error(404, "no such account");
            // the key goes out in the reset mail's link (https://app.example/reset-password?email=&key=&account=)
            account.resetKey = UUID.randomUUID().toString();
            // Nothing is mailed here; the key only sits on the account, replacing any earlier one.
            return ApiServer.Reply.ok();
        });

        server.on("POST", "/account/{id}/password", request -> {
            ApiServer.Account account = server.accounts.get(request.vars.get("id"));
            if (request.body.has("key")) {
                if (account == null || account.resetKey == null || !account.resetKey.equals(request.body.optString("key"))
                        || !account.email.equalsIgnoreCase(request.body.optString("email"))) {
                    return ApiServer.Reply.error(403, "invalid reset link");
                }
                account.resetKey = null;
            } else {
                ApiServer.Reply refused = checkOwner(request);
                if (refused != null) return refused;
                if (!account.password.equals(request.body.optString("old_password"))) {
                    return ApiServer.Reply.error(403, "wrong password");
                }
            }
            account.password = request.body.optString("password");
            return ApiServer.Reply.ok();
        });

        server.on("POST", "/account/{id}/email", request -> {
            ApiServer.Reply refused = checkOwner(request);
            if (refused != null) return refused;
            String email = request.body.optString("email");
            if (email.isEmpty()) return ApiServer.Reply.error(400, "incomplete data");
            ApiServer.Account other = server.findByEmail(email);
            if (other != null && other != request.account) return ApiServer.Reply.error(409, "email already in use");
            request.account.email = email;
            return ApiServer.Reply.ok();
        });

        server.on("DELETE", "/account/{id}", request -> {
            ApiServer.Reply refused = checkOwner(request);
            if (refused != null) return refused;
            if (!request.account.password.equals(request.body.optString("password"))) {
                return ApiServer.Reply.error(403, "wrong password");
            }
            server.accounts.remove(request.account.id);
            server.sessions.values().removeIf(request.account.id::equals);
            return ApiServer.Reply.ok();
        });

        server.on("GET", "/me/push", request -> {
            if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
            return ApiServer.Reply.json(200, new JSONObject().put("status", request.account.push));
        });
        server.on("POST", "/me/push", request -> setPush(request, true));
        server.on("DELETE", "/me/push", request -> setPush(request, false));

        server.on("POST", "/page/{profile}/avatar", request -> {
            if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
            if (!request.account.id.equals(request.vars.get("profile"))) return ApiServer.Reply.error(403, "not your page");
            if (request.files.isEmpty()) return ApiServer.Reply.error(400, "no image");
            request.account.avatar = request.files.values().iterator().next();
            return ApiServer.Reply.ok();
        });
        server.on("GET", "/page/{profile}/avatar", request -> {
            ApiServer.Account account = server.accounts.get(request.vars.get("profile"));
            if (account == null || account.avatar == null) return ApiServer.Reply.error(404, "no avatar");
            return new ApiServer.Reply(200, "image/jpeg", account.avatar);
        });
    }

    /** The answer to a log in or sign up, which LoginActivity.handleLoginResponse reads. */
    private static JSONObject login(ApiServer server, ApiServer.Account account) throws Exception {
        JSONObject json = new JSONObject()
                .put("name", account.displayName)
                .put("profile_name", account.displayName)
                .put("session_token", server.newSession(account))
                .put("user_id", account.id)
                .put("profile_id", account.id)
                .put("email", account.email);
        if (account.lockedUntil > System.currentTimeMillis()) json.put("locked", account.lockedUntil);
        JSONArray subscriptions = new JSONArray();
        for (JSONObject record : CoreRoutes.subscriptions) {
            if (account.id.equals(record.optString("user"))) subscriptions.put(record);
        }
        return json.put("subscriptions", subscriptions).put("starred", PageRoutes.followedBy(account));
    }

    /** The session must belong to the account that the path names. */
    private static ApiServer.Reply checkOwner(ApiServer.Request request) {
        if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
        if (!request.account.id.equals(request.vars.get("id"))) return ApiServer.Reply.error(403, "not your account");
        return null;
    }

    private static ApiServer.Reply setPush(ApiServer.Request request, boolean enabled) {
        if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
        request.account.push = enabled;
        return ApiServer.Reply.ok();
    }

    /** The app signs sign-ups with sha256("0:" + app + ":" + device + ":" + salt). */
    private static boolean validHash(JSONObject body) throws Exception {
        String input = "0:" + body.optString("app") + ":" + body.optString("device") + ":" + body.optString("salt");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest)).equalsIgnoreCase(body.optString("hash"));
    }
}
