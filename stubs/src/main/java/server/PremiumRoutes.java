package server;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store purchases of the server stand-in: POST /subscription verifies the purchases that the app
 * sends (the store stand-in only has those that a test gave it), keeps one subscription record per
 * purchase token in CoreRoutes.subscriptions (which check-in hands out) and, with "link", assigns
 * them to the logged-in account.
 */
public final class PremiumRoutes {
    private static final long DAY = 86400000L;

    private PremiumRoutes() {
    }

    /** A purchase the server has not seen is checked with the store, as the real server asks Google Play. */
    private static boolean ownedInStore(String token, String product) {
        // Here the store's purchases are a static list holding only what a test put in it, unlike
        // the Google Play Billing BillingClient, which has no such list and reports owned
        // purchases through an asynchronous query such as queryPurchasesAsync on a connected
        // client.
        for (Purchase purchase : BillingClient.ownedPurchases) {
            if (purchase.getPurchaseToken().equals(token) && purchase.getProducts().contains(product)) return true;
        }
        return false;
    }

    static void register(ApiServer server) {
        server.on("POST", "/subscription", request -> {
            JSONArray purchases = request.body.optJSONArray("purchases");
            boolean link = request.body.optBoolean("link");
            if (link && request.account == null) return ApiServer.Reply.error(401, "log in to link a subscription");
            if (purchases == null || purchases.length() == 0) return ApiServer.Reply.error(404, "no purchases");
            JSONArray result = new JSONArray();
            for (int i = 0; i < purchases.length(); i++) {
                String token = purchases.getJSONObject(i).getString("token");
                String product = purchases.getJSONObject(i).getString("product");
                JSONObject record = find(token);
                if (record == null) {
                    if (!ownedInStore(token, product)) return ApiServer.Reply.error(400, "the store knows no such purchase");
                    long period = product.contains("yearly") || product.contains("annual") ? 365 * DAY : 30 * DAY;
                    record = addSubscription(token, product, request.body.optString("app"), System.currentTimeMillis() + period, null);
                }
                if (link) {
                    String owner = record.optString("user", null);
                    if (owner != null && !owner.equals(request.account.id))
                        return ApiServer.Reply.error(409, "the subscription belongs to another account");
                    record.put("user", request.account.id).put("email", request.account.email);
                }
                result.put(record.put("status", record.getLong("subscription_expiry") > System.currentTimeMillis() ? "ACTIVE" : "EXPIRED"));
            }
            return ApiServer.Reply.json(200, new JSONObject().put("subscriptions", result));
        });
    }

    /** Records a store subscription (a verified purchase, or a test's own call); owner may be null. */
    public static JSONObject addSubscription(String transactionId, String product, String app, long expiry, ApiServer.Account owner) throws JSONException {
        JSONObject record = new JSONObject().put("product", product).put("app", app)
                .put("original_transaction_id", transactionId).put("subscription_expiry", expiry).put("will_renew", true)
                .put("includes", product.contains("bundle") ? "original,sls,vox,seer" : app)
                .put("status", expiry > System.currentTimeMillis() ? "ACTIVE" : "EXPIRED");
        if (owner != null) record.put("user", owner.id).put("email", owner.email);
        CoreRoutes.subscriptions.add(record);
        return record;
    }

    private static JSONObject find(String transactionId) {
        for (JSONObject record : CoreRoutes.subscriptions) {
            if (transactionId.equals(record.optString("original_transaction_id"))) return record;
        }
        return null;
    }
}
