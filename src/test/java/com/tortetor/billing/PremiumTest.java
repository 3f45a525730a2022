/*
 * Exercises the app's paid features end to end under Robolectric, against an in-process ApiServer
 * and a test BillingClient whose owned purchases and price the tests set. Each test begins logged
 * out and waits for BillingManager to reach READY. It then drives real screens: the paywall popup,
 * the bundle and promotion screens, the store tab and the subscription page. Subscription effects
 * are checked through TorteTor's stored preferences and subscription state. Helpers poll the main
 * looper for asynchronous results and follow started intents from one screen to the next.
 */
package com.tortetor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import brivovo.tortetor.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.HalloweenView;
import com.tortetor.utils.TorteTor;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;
import server.PremiumRoutes;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Started once for the class and shared by every test, so accounts and subscription records
     * created by one test stay on the server for later ones.
     */
    static final ApiServer server = ApiServer.start();
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to place expiries relative to now.
     */
    static final long DAY = 86_400_000L;

    @After
    public void loggedOut() {
        // the session is static: later test classes start logged out
        if (TorteTor.isLoggedIn()) TorteTor.clearSession();
    }

    @Before
    public void storeConnected() throws InterruptedException {
        // Called here as well as after each test, so a test starts logged out even if the previous
        // test class left a session behind.
        loggedOut();
        // the app connects to the store when it comes to the foreground (TorteTor.onAppResumed)
        await(() -> BillingManager.getInstance().state == BillingManager.BillingState.READY);
    }

    /**
     * Polls the condition up to 250 times, running queued main-looper work and sleeping 20 ms
     * between tries, which gives roughly 5 seconds. It then asserts, so a condition that never
     * holds fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void awaitAlert(String key) throws InterruptedException {
        // The key is resolved to its localized text once, outside the polling loop, so the match
        // is against what the user would read.
        String text = TorteTor.getLocalizedString(ApplicationProvider.getApplicationContext(), key);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            // Only the most recent dialog is checked, and it must still be showing, so an earlier
            // alert with the same text that has since closed does not count.
            return message != null && dialog.isShowing() && text.equals(message.getText().toString());
        });
    }

    /**
     * Takes the next intent the source screen started, asserts it targets the expected class, and
     * builds that screen from the same intent so its extras reach it.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** As the library, map and language screens open it. */
    static PurchasePopupActivity openPaywall() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PurchasePopupActivity.class)
                .putExtra("isDark", true).putExtra("title", "Unlock").putExtra("description", "Subscribe to unlock");
        PurchasePopupActivity popup = Robolectric.buildActivity(PurchasePopupActivity.class, intent).setup().get();
        // Runs the work the popup queued while starting up, so the store prices are on the buttons
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    /** Makes a subscriber as a buyer is made: the store holds a purchase and the app's restore stores it. */
    public static void subscribeThroughTheStore() throws Exception {
        // The second argument is an empty signature. The product id is built from the app name, so
        // the restore recognises it as this app's monthly plan.
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"" + TorteTor.appName + "_monthly\",\"purchaseToken\":\"store-1\"}", ""));
        // Performs the same restore the paywall's refresh runs. Its result arrives asynchronously,
        // so the loop below polls for it.
        BillingManager.linkSubscription(null, false);
        await(() -> {
            // The stored record only takes effect once the subscription state is recomputed, so
            // each poll recomputes it before reading isSubscribed.
            TorteTor.getInstance().updateSubscriptionState();
            return TorteTor.isSubscribed();
        });
    }

    static void checkInAs(ApiServer.Account account) throws InterruptedException {
        TorteTor.saveSession(account.id, server.newSession(account));
        // A one-element array, so the callback lambda can set a flag the enclosing method then
        // reads.
        boolean[] done = {false};
        TorteTor.checkIn(true, false, () -> done[0] = true);
        await(() -> done[0]);
    }

    @Test
    public void paywallShowsTheStorePricesAndBuyingEndsUnpaid() throws Exception {
        PurchasePopupActivity popup = openPaywall();
        assertEquals("Unlock", text(popup, R.id.titleText));
        assertEquals(BillingClient.PRICE + " / Month", text(popup, R.id.monthlyButton));
        assertEquals(BillingClient.PRICE + " / Year", text(popup, R.id.yearlyButton));

        popup.findViewById(R.id.monthlyButton).performClick();
        // The spinner has to be visible while the purchase is in flight. It is read before the
        // looper runs, because the flow ends as soon as the looper does.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.progressBar).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // the buyer backed out: the paywall is back, nothing is bought and nothing is said
        assertEquals(View.GONE, popup.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.monthlyButton).getVisibility());
        assertFalse(TorteTor.isSubscribed());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void restoreWithNoPurchasesSaysSoAndOffersATroubleshootingReport() throws Exception {
        PurchasePopupActivity popup = openPaywall();
        popup.findViewById(R.id.refreshButton).performClick();
        // With no purchases in the test store and no login, the restore has to end with the
        // not-subscribed alert.
        awaitAlert("NotSubscribed");

        View troubleshoot = popup.findViewById(R.id.troubleshootButton);
        assertEquals(View.VISIBLE, troubleshoot.getVisibility());
        troubleshoot.performClick();
        Uri page = shadowOf(popup).getNextStartedActivity().getData();
        // The troubleshooting page receives the report as a URL-safe Base64 "data" query parameter
        // that decodes to UTF-8 JSON. The test decodes it and checks that the device id and app
        // name are inside.
        JSONObject report = new JSONObject(new String(Base64.decode(page.getQueryParameter("data"), Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(TorteTor.getAppDeviceId(), report.getString("deviceId"));
        assertEquals(TorteTor.appName, report.getString("app"));
    }

    @Test
    public void restoringAStorePurchaseStoresTheServersRecord() throws Exception {
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"" + TorteTor.appName + "_yearly\",\"purchaseToken\":\"restored-1\"}", ""));
        try {
            PurchasePopupActivity popup = openPaywall();
            popup.findViewById(R.id.refreshButton).performClick();
            await(() -> {
                TorteTor.getInstance().updateSubscriptionState();
                return TorteTor.isSubscribed();
            });
            // A yearly record has to reach beyond 300 days from now. The margin keeps the check
            // from depending on the exact length the server grants.
            assertTrue(TorteTor.getLongPref("subscription_" + TorteTor.appName, 0) > System.currentTimeMillis() + 300 * DAY);
        } finally {
            // The store's owned-purchase list persists across tests, so it is emptied even when an
            // assertion fails. Otherwise later tests would see a restorable purchase.
            BillingClient.ownedPurchases.clear();
        }
    }

    @Test
    public void liveServerRecordSubscribesAndTheStatusPageShowsIt() throws Exception {
        ApiServer.Account account = server.createAccount("live@example.com", "Secret123");
        // The expiry is 10 days ahead, well outside any grace period, so the record counts as
        // live.
        PremiumRoutes.addSubscription("live-1", TorteTor.appName + "_monthly", TorteTor.appName,
                System.currentTimeMillis() + 10 * DAY, account);
        checkInAs(account);
        // the record's email, which the status page shows, is stored after its expiry
        await(() -> {
            TorteTor.getInstance().updateSubscriptionState();
            return TorteTor.isSubscribed()
                    && "live@example.com".equals(TorteTor.getStringPref("subscription_" + TorteTor.appName + "_email", ""));
        });
        // The record is for this app's own product, so the state must be the app-specific one
        // rather than any other SUBSCRIBED variant.
        assertEquals(TorteTor.SubscriptionState.SUBSCRIBED_APP, TorteTor.getInstance().subscriptionState);

        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        host.bottomNavigation.setSelectedItemId(R.id.tab_store);
        shadowOf(Looper.getMainLooper()).idle();
        // The first row of the store tab's subscription table is expected to describe the record
        // made above.
        View row = ((TableLayout) host.findViewById(R.id.subscriptionTable)).getChildAt(0);
        assertEquals(TorteTor.getLocalizedString(host, "SubscriptionActive"), ((TextView) row.findViewById(R.id.statusText)).getText().toString());
        assertEquals("Account: live@example.com", ((TextView) row.findViewById(R.id.accountText)).getText().toString());
    }

    @Test
    public void logoutAnsweredAfterTheStatusPageClosedLogsOut() throws Exception {
        ApiServer.Account account = server.createAccount("leaving@example.com", "Secret123");
        TorteTor.saveSession(account.id, server.newSession(account));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment is added to a plain FragmentActivity, which lets it be removed
        // independently of any tab host.
        SubscriptionFragment page = new SubscriptionFragment(true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.logoff();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Taps the positive button, confirming the logout.
        confirm.findViewById(android.R.id.button1).performClick();
        while (confirm.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
        // the user leaves the page before the server answers
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // The logout has to complete even though the fragment that asked for it is gone by the
        // time the answer arrives.
        await(() -> !TorteTor.isLoggedIn());
    }

    @Test
    public void aRecordCountsForAWeekPastItsExpiryAndNoLonger() throws Exception {
        ApiServer.Account account = server.createAccount("lapsed@example.com", "Secret123");
        JSONObject record = PremiumRoutes.addSubscription("lapsed-1", TorteTor.appName + "_monthly", TorteTor.appName,
                System.currentTimeMillis() - 6 * DAY, account);
        checkInAs(account);
        await(() -> {
            TorteTor.getInstance().updateSubscriptionState();
            return TorteTor.isSubscribed();
        });

        // Edits the returned record in place to 8 days past expiry. The second check-in has to
        // read this new value, and one day past the week the record must stop subscribing.
        record.put("subscription_expiry", System.currentTimeMillis() - 8 * DAY);
        checkInAs(account);
        await(() -> {
            TorteTor.getInstance().updateSubscriptionState();
            return !TorteTor.isSubscribed();
        });
    }

    @Test
    public void bundleScreenShowsItsPricesAndAsksForAnAccountBeforeBuying() throws Exception {
        PurchasePopupActivity popup = openPaywall();
        popup.findViewById(R.id.bundleButton).performClick();
        BundleSubscriptionActivity bundle = next(popup, BundleSubscriptionActivity.class);
        assertEquals(BillingClient.PRICE + " / Month", text(bundle, R.id.monthlyButton));
        assertEquals(BillingClient.PRICE + " / Year", text(bundle, R.id.annualButton));

        bundle.findViewById(R.id.monthlyButton).performClick();
        // Buying a bundle without an account has to stop at this alert instead of starting a
        // purchase.
        awaitAlert("AccountNeededForBundleSubscription");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity login = next(bundle, LoginActivity.class);
        // The account is created only after the login screen is open. The server first needs it
        // when the login button is pressed.
        server.createAccount("bundle@example.com", "Secret123");
        ((TextView) login.findViewById(R.id.username)).setText("bundle@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("Secret123");
        login.findViewById(R.id.loginButton).performClick();
        // Both conditions are needed: the login screen closes itself, and the session has to carry
        // the new email.
        await(() -> login.isFinishing() && "bundle@example.com".equals(TorteTor.getEmail()));

        popup.findViewById(R.id.bundleButton).performClick();
        bundle = next(popup, BundleSubscriptionActivity.class);
        // Reopening the bundle screen has to reflect the login that just happened.
        assertTrue(text(bundle, R.id.accountButton).endsWith("bundle@example.com"));
    }

    @Test
    public void promotionShowsItsPriceAndBuyingEndsUnpaid() throws Exception {
        PurchasePopupActivity popup = openPaywall();
        popup.findViewById(R.id.supportButton).performClick();
        HalloweenView promo = next(popup, HalloweenView.class);
        // The promotion's cost text has to embed the store's price.
        assertTrue(text(promo, R.id.costDescription).contains(BillingClient.PRICE));

        promo.findViewById(R.id.buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the purchase flow ends without payment, the status message and the purchase
        // options show again and the spinner hides.
        assertEquals(View.VISIBLE, promo.findViewById(R.id.statusLabel).getVisibility());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.purchaseOptions).getVisibility());
        assertEquals(View.GONE, promo.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void merchAndShopPagesOpenTheirLinks() {
        MerchActivity merch = Robolectric.buildActivity(MerchActivity.class).setup().get();
        // The merch screen's first content view is a container of link buttons, and the test taps
        // the first one.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) merch.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        Intent link = shadowOf(merch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://merch-store.example/stores/merch", link.getDataString());

        Intent intent = new Intent(merch, ShopifyPurchaseActivity.class)
                .putExtra("title", "Spirit box").putExtra("url", "https://shop.example/products/spirit-box");
        // The product title and product URL come only from the intent extras, so the buy button
        // has to open exactly the URL that was passed in.
        ShopifyPurchaseActivity shop = Robolectric.buildActivity(ShopifyPurchaseActivity.class, intent).setup().get();
        assertEquals("Spirit box", text(shop, R.id.productTitle));
        shop.findViewById(R.id.buyButton).performClick();
        assertEquals("https://shop.example/products/spirit-box", shadowOf(shop).getNextStartedActivity().getDataString());
    }
}
