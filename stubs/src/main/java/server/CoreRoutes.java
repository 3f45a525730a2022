package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core of the server stand-in: device check-in (it records each device and answers the
 * account's lock, the subscription records of the device's transactions or of the account, and
 * the time of the next check-in), error reports, logout, and the referral check of an install.
 */
public final class CoreRoutes {
    /** device id -> the body of the device's last check-in */
    static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** the error reports received, oldest first */
    static final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    /** subscription records as the app reads them (product, subscription_expiry, app,
     *  original_transaction_id, will_renew, user, email, status, includes); none is made here */
    static final List<JSONObject> subscriptions = new CopyOnWriteArrayList<>();
    /** "app:device" -> the referrer (campaign) that brought that install */
    public static final Map<String, String> referrals = new ConcurrentHashMap<>();

    private static final long CHECK_IN_INTERVAL_MS = 60 * 60 * 1000;

    private CoreRoutes() {
    }

    static void register(ApiServer server) {
        server.on("POST", "/checkin", request -> {
            if (request.header("Authorization") != null && request.account == null) {
                return ApiServer.Reply.error(401, "session expired");
            }
            String device = request.body.optString("device");
            if (device.isEmpty()) return ApiServer.Reply.error(400, "no device");
            devices.put(device, request.body);
            JSONObject reply = new JSONObject();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            reply.put("nextCheckInDate", format.format(new Date(System.currentTimeMillis() + CHECK_IN_INTERVAL_MS)));
            if (request.account != null && request.account.lockedUntil > System.currentTimeMillis()) {
                reply.put("locked", request.account.lockedUntil);
            }
            if (request.account != null) reply.put("starred", PageRoutes.followedBy(request.account));
            JSONArray transactions = request.body.optJSONArray("subscriptions");
            JSONArray records = new JSONArray();
            for (JSONObject record : subscriptions) {
                boolean ofDevice = false;
                for (int i = 0; transactions != null && i < transactions.length(); i++) {
                    ofDevice |= transactions.optString(i).equals(record.optString("original_transaction_id"));
                }
                boolean ofAccount = request.account != null && request.account.id.equals(record.optString("user"));
                if (ofDevice || ofAccount) records.put(record);
            }
            if (records.length() > 0) reply.put("subscriptions", records);
            return ApiServer.Reply.json(200, reply);
        });

        server.on("POST", "/error", request -> {
            if (request.body.optString("error").isEmpty()) return ApiServer.Reply.error(400, "no error");
            errors.add(request.body);
            return ApiServer.Reply.ok();
        });

        server.on("DELETE", "/auth", request -> {
            if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
            String credentials = new String(Base64.getDecoder().decode(request.header("Authorization").substring(6)),
                    StandardCharsets.UTF_8);
            server.sessions.remove(credentials.substring(credentials.indexOf(':') + 1));
            return ApiServer.Reply.ok();
        });

        server.on("POST", "/checkreferral.php", request -> {
            String referrer = referrals.get(request.body.optString("app") + ":" + request.body.optString("device"));
            if (referrer == null) return ApiServer.Reply.error(404, "no referral");
            return ApiServer.Reply.json(200, new JSONObject().put("referrer", referrer));
        });
    }
}
