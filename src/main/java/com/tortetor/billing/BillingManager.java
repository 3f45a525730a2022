/*
 * A lazily created singleton: the constructor builds the BillingClient, and the first getInstance
 * starts loading. Loading is a callback chain. It connects, queries the subscription details, then
 * the lifetime in-app product, then the owned subscriptions, then sets READY and runs the queued
 * whenLoaded callbacks. A store failure anywhere goes to fail, which records the code and state
 * and still runs the queue. New purchases (onPurchasesUpdated) and restores (linkSubscription)
 * both go through verify, which posts them to /subscription and stores each returned record
 * through updateSubscription.
 */
package com.tortetor.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.tortetor.utils.TorteTor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.network.ApiClient;

/**
 * The app's side of the store: loads this app's and the bundle's products, launches purchases,
 * has the server verify the store's purchases (restore, link), and keeps the server's subscription
 * records in the prefs that TorteTor.updateSubscriptionState and SubscriptionFragment read.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * LOADING until the load chain ends. fail sets the two store states, and verify sets
     * TORTETOR_CONNECTION_FAILED when the server call reports status 0.
     */
    public enum BillingState {LOADING, READY, NO_INTERNET_CONNECTION, STORE_CONNECTION_FAILED, TORTETOR_CONNECTION_FAILED}

    /** Either callback may come from any thread. */
    public interface BillingListener {
        /** A purchase, restore or link went through and the records are stored. */
        void onDataChanged();

        /** A store response code, or the server's HTTP status (404: nothing to restore). */
        void onError(int code);
    }

    /** This app's products, and the bundle for the paywall's bundle button. */
    public static class Products {
        /**
         * fallbackProduct is the monthly product if the store lists it, otherwise the yearly one.
         * bundleOffer and bundleBasePlan copy the bundle's default from Selection.
         */
        public ProductDetails lifetimeProduct, monthlyOffer, yearlyOffer, bundleOffer, fallbackProduct;
        public ProductDetails.SubscriptionOfferDetails monthlyBasePlan, yearlyBasePlan, bundleBasePlan;
    }

    /** The bundle's products, as the bundle paywall sells them. */
    public static class Selection {
        /**
         * defaultDetails prefers the monthly bundle over the annual one.
         */
        public ProductDetails monthlyDetails, annualDetails, defaultDetails;
        public ProductDetails.SubscriptionOfferDetails monthlyOffer, annualOffer;
    }

    public static class Offer {
        public ProductDetails productDetails;
    }

    /**
     * Created by getInstance under the class lock. Every static accessor goes through getInstance,
     * so calling any of them starts loading.
     */
    private static BillingManager instance;

    public BillingState state = BillingState.LOADING;
    /**
     * Holds only the subscription query's result; the lifetime product is kept only in
     * appProducts.
     */
    public List<ProductDetails> products;
    public List<Purchase> purchases;

    private final BillingClient client;
    private final String app = TorteTor.appName;
    /**
     * Callbacks waiting for the current load; loaded runs them and empties the list on both
     * success and failure.
     */
    private final List<Runnable> whenLoaded = new ArrayList<>();
    /**
     * These three fields are replaced by new objects at the end of a successful query and never
     * edited in place, so a reference a caller already holds keeps its old values.
     */
    private Products appProducts = new Products();
    private Selection bundle = new Selection();
    private Offer promo = new Offer();
    /**
     * There is only one listener. A later launchPurchase or linkSubscription replaces it, and
     * onPurchasesUpdated reports to whichever was set last.
     */
    private BillingListener listener;
    /**
     * Only fail sets this; verify's errors leave it unchanged.
     */
    private int errorCode;

    private BillingManager() {
        // setListener(this) routes purchase results to onPurchasesUpdated.
        client = BillingClient.newBuilder(TorteTor.getInstance()).setListener(this).enablePendingPurchases().build();
    }

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
            // Loading is started inside the synchronized block, but its results arrive later
            // through callbacks.
            instance.loadSubscriptions();
        }
        return instance;
    }

    public static BillingState getState() {
        return getInstance().state;
    }

    public static int getErrorCode() {
        return getInstance().errorCode;
    }

    public static boolean isReady() {
        // The state and the client's own connection status must both say ready.
        return getInstance().state == BillingState.READY && getInstance().client.isReady();
    }

    /** The promotion (HalloweenView) is on offer while the store lists its product. */
    public static boolean isSupportAvailable() {
        return getInstance().promo.productDetails != null;
    }

    public static boolean hasPastPurchases() {
        List<Purchase> purchases = getInstance().purchases;
        // null until a purchase query succeeds or a purchase update arrives.
        return purchases != null && !purchases.isEmpty();
    }

    public static Products getProducts() {
        return getInstance().appProducts;
    }

    public static Selection getSelected() {
        return getInstance().bundle;
    }

    public static Offer getPurchaseOffer() {
        return getInstance().promo;
    }

    /** Connects to the store if needed, then loads the products and the store's purchases. */
    public void loadSubscriptions() {
        state = BillingState.LOADING;
        // When already connected, it skips startConnection and goes straight to the product
        // queries.
        if (client.isReady()) {
            queryProducts();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) queryProducts();
                else fail(result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A later disconnect also goes through fail, so the state changes and any queued
                // callbacks run.
                fail(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    /** Reloads everything from the store, then runs done. */
    public static void refreshPurchases(Runnable done) {
        BillingManager manager = getInstance();
        // Queued before loading starts, so it runs once when the chain ends, whether it succeeds
        // or fails.
        manager.whenLoaded.add(done);
        manager.loadSubscriptions();
    }

    /**
     * Restores the store's purchases: the server verifies them and answers with the records, which
     * are stored. With link, the server assigns them to the logged-in account.
     */
    public static void linkSubscription(BillingListener listener, boolean link) {
        BillingManager manager = getInstance();
        manager.listener = listener;
        // Only the owned purchases are queried again, not the products. verify runs whatever the
        // query result; after a failed query it uses the previous list.
        manager.queryPurchases(() -> manager.verify(link));
    }

    public static void launchPurchase(Activity activity, ProductDetails product, ProductDetails.SubscriptionOfferDetails offer, BillingListener listener) {
        BillingManager manager = getInstance();
        manager.listener = listener;
        // With no offer given, a subscription uses its first offer. An in-app product has no
        // subscription offers, so no offer token is set.
        if (offer == null && product.getSubscriptionOfferDetails() != null)
            offer = product.getSubscriptionOfferDetails().get(0);
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
        if (offer != null) params.setOfferToken(offer.getOfferToken());
        BillingResult result = manager.client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params.build())).build());
        // Only the launch is checked here; the purchase itself arrives in onPurchasesUpdated. This
        // call skips notifyError's null check, so listener must not be null.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) listener.onError(result.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled flow or an empty result also takes the else branch and is reported with its
        // response code.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            this.purchases = purchases;
            // Purchases are linked to the account only while a user is logged in.
            verify(TorteTor.isLoggedIn());
        } else {
            notifyError(result.getResponseCode());
        }
    }

    /**
     * Stores one subscription record of the server (check-in, login, verification). A bundle is
     * kept under "bundle", its owner also under subscription_user_id.
     */
    public void updateSubscription(String product, String transactionId, Long expiry, String user, String email, boolean willRenew, String app, String includes) {
        // Example: "bundle_monthly" writes subscription_bundle and its sub-keys, plus
        // subscription_user_id. Any other product is stored as subscription_<app>, under the app
        // argument.
        String key = product.contains("bundle") ? "bundle" : app;
        TorteTor.setLongAllApps("subscription_" + key, expiry);
        TorteTor.setStringAllApps("subscription_" + key + "_user_id", user == null ? "" : user);
        if (key.equals("bundle")) TorteTor.setStringAllApps("subscription_user_id", user == null ? "" : user);
        TorteTor.setStringAllApps("subscription_" + key + "_transaction_id", transactionId);
        TorteTor.setStringAllApps("subscription_" + key + "_email", email == null ? "" : email);
        TorteTor.setStringAllApps("subscription_" + key + "_includes", includes);
        TorteTor.setBooleanAllApps("subscription_" + key + "_renews", willRenew);
    }

    private void fail(int code) {
        errorCode = code;
        // SERVICE_UNAVAILABLE is treated as no internet; every other code counts as a store
        // failure.
        state = code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ? BillingState.NO_INTERNET_CONNECTION : BillingState.STORE_CONNECTION_FAILED;
        // The waiters run on failure too, so refreshPurchases' done always runs.
        loaded();
    }

    private void loaded() {
        // The list is copied and cleared first, so a callback that queues another (for example
        // through refreshPurchases) waits for the next load instead of changing the list during
        // this loop.
        List<Runnable> done = new ArrayList<>(whenLoaded);
        whenLoaded.clear();
        for (Runnable runnable : done) runnable.run();
    }

    /**
     * Builds one query with every id under the same product type; for example query(SUBS, "a",
     * "b") asks for two subscriptions.
     */
    private static QueryProductDetailsParams query(String type, String... ids) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : ids)
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
        return QueryProductDetailsParams.newBuilder().setProductList(list).build();
    }

    private static ProductDetails.SubscriptionOfferDetails basePlan(ProductDetails details) {
        // Takes the first subscription offer as the base plan; null details give null.
        return details == null ? null : details.getSubscriptionOfferDetails().get(0);
    }

    private void queryProducts() {
        // Example with appName "x": a single subscription query asks for x_monthly, x_yearly,
        // x_promo, bundle_monthly and bundle_annual.
        client.queryProductDetailsAsync(query(BillingClient.ProductType.SUBS, app + "_monthly", app + "_yearly", app + "_promo", "bundle_monthly", "bundle_annual"), (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                fail(result.getResponseCode());
                return;
            }
            Products found = new Products();
            Selection selection = new Selection();
            Offer offer = new Offer();
            // Products the store does not list stay null, and unexpected ids are ignored.
            for (ProductDetails details : list) {
                String id = details.getProductId();
                if (id.equals(app + "_monthly")) found.monthlyOffer = details;
                else if (id.equals(app + "_yearly")) found.yearlyOffer = details;
                else if (id.equals(app + "_promo")) offer.productDetails = details;
                else if (id.equals("bundle_monthly")) selection.monthlyDetails = details;
                else if (id.equals("bundle_annual")) selection.annualDetails = details;
            }
            found.monthlyBasePlan = basePlan(found.monthlyOffer);
            found.yearlyBasePlan = basePlan(found.yearlyOffer);
            found.fallbackProduct = found.monthlyOffer != null ? found.monthlyOffer : found.yearlyOffer;
            selection.monthlyOffer = basePlan(selection.monthlyDetails);
            selection.annualOffer = basePlan(selection.annualDetails);
            selection.defaultDetails = selection.monthlyDetails != null ? selection.monthlyDetails : selection.annualDetails;
            found.bundleOffer = selection.defaultDetails;
            found.bundleBasePlan = basePlan(selection.defaultDetails);
            // The lifetime product is an in-app product, so it needs a second query with the INAPP
            // type.
            client.queryProductDetailsAsync(query(BillingClient.ProductType.INAPP, app + "_lifetime"), (inappResult, inapp) -> {
                // A failed or empty lifetime query is not fatal: lifetimeProduct stays null and
                // loading goes on.
                if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !inapp.isEmpty())
                    found.lifetimeProduct = inapp.get(0);
                // All four fields are published together here, only after both queries have
                // answered.
                products = list;
                appProducts = found;
                bundle = selection;
                promo = offer;
                queryPurchases(() -> {
                    // Only a state still at LOADING becomes READY; a failure recorded during the
                    // chain, such as a disconnect, is kept.
                    if (state == BillingState.LOADING) state = BillingState.READY;
                    loaded();
                });
            });
        });
    }

    private void queryPurchases(Runnable then) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, list) -> {
            // On a failed query the previous purchases are kept, and then still runs.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) purchases = list;
            then.run();
        });
    }

    /** Sends the store's purchases to the server, which answers with their subscription records. */
    private void verify(boolean link) {
        if (purchases == null || purchases.isEmpty()) {
            // Reported as 404, the code the interface uses for nothing to restore, without calling
            // the server.
            notifyError(404);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (Purchase purchase : purchases)
                list.put(new JSONObject().put("product", purchase.getProducts().get(0)).put("token", purchase.getPurchaseToken()));
            body.put("purchases", list).put("app", app).put("link", link);
        } catch (Exception ignored) {
        }
        TorteTor.sendPost("/subscription", body, null, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                // A missing subscriptions array stores nothing but still counts as success.
                JSONArray records = json == null ? null : json.optJSONArray("subscriptions");
                for (int i = 0; records != null && i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    // original_transaction_id is stored as the transaction id. A missing expiry
                    // reads as 0, and includes falls back to the record's app.
                    updateSubscription(record.optString("product"), record.optString("original_transaction_id"),
                            record.optLong("subscription_expiry"), record.optString("user", null), record.optString("email", null),
                            record.optBoolean("will_renew"), record.optString("app"), record.optString("includes", record.optString("app")));
                }
                // The prefs are written before the state update and the listener, so both read the
                // new records.
                TorteTor.getInstance().updateSubscriptionState();
                if (listener != null) listener.onDataChanged();
            }

            @Override
            public void onError(String error, int status, JSONObject json) {
                // Status 0 counts as no server response; other statuses leave the state unchanged.
                if (status == 0) state = BillingState.TORTETOR_CONNECTION_FAILED;
                notifyError(status);
            }
        });
    }

    private void notifyError(int code) {
        // With no listener set, the error is dropped.
        if (listener != null) listener.onError(code);
    }
}
