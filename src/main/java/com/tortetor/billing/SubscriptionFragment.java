/*
 * Renders a subscription table and account controls from values kept in TorteTor preferences under
 * keys such as "subscription_<key>", "subscription_<key>_user_id" and "subscription_bundle".
 * onCreateView finds the buttons, decides whether the bundle button is shown, then calls
 * updateAccountLabel and populateList, which rebuilds one row per product and also assigns
 * manageButton and wires the back button. The sync button runs restorePurchases, which shows the
 * spinner and asks BillingManager to link purchases; BillingManager then calls onDataChanged or
 * onError, and both put the content back and rebuild the rows on the UI thread. Logging off goes
 * through TorteTor.logout with an AccountRefreshCallback, and the troubleshoot button sends a JSON
 * summary of the same preferences to a support page.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;
import compat.DrawableLoader;
import encoding.Codec;
import app.network.ApiClient;

/**
 * Shows subscription status for each TorteTor product and the account controls. It is also the
 * billing listener that refreshes the table when purchases are synced.
 */
public class SubscriptionFragment extends Fragment implements View.OnClickListener, BillingManager.BillingListener{
    Button syncButton;
    Button manageButton;
    Button logButton;
    /**
     * Starts visible and is hidden in onCreateView unless the user lacks SUBSCRIBED_ALL, billing
     * is READY and BillingManager holds products or purchases.
     */
    Button bundleButton;
    /**
     * Hidden at creation; showContent makes it visible only while syncing is true and
     * TorteTor.isSubscribed() is false.
     */
    Button troubleshootButton;
    ProgressBar progressBar;
    /**
     * Kept from onCreateView because populateList inflates rows with it when called later from
     * onError or onDataChanged.
     */
    LayoutInflater inflater;
    /**
     * Set by restorePurchases, cleared by contactSupport, and read by showContent to decide
     * whether the troubleshoot button appears.
     */
    boolean syncing = false;
    /**
     * Saved under "hideBackMenu" in onSaveInstanceState and read back by restoreState;
     * populateList hides the back button when it is true.
     */
    boolean hideBackMenu;
    /**
     * The table that populateList clears and refills; null until onCreateView finds it.
     */
    TableLayout subscriptionList = null;
    /**
     * Passed as the parent when inflating rows so they get layout parameters, though rows are
     * attached to subscriptionList instead.
     */
    ViewGroup container = null;

    /**
     * The no-argument form shows the back button.
     */
    public SubscriptionFragment(){
        hideBackMenu = false;
    }

    public SubscriptionFragment(boolean hideBackMenu) {
        // Passing true hides the back button when populateList runs.
        this.hideBackMenu = hideBackMenu;
    }

    /**
     * Used by populateList to look up the back and manage buttons, so it must be inflated before
     * the first populateList call.
     */
    View rootView;

    /**
     * key is matched against TorteTor.appName and forms the preference names
     * "subscription_<key>...". packageName is used for the installed check and the store link.
     */
    public static class ProductInfo {
        public final String displayName;
        public final String key;
        public final String packageName;
        public final int iconRes;

        /**
         * Field values are stored as given, with no checks on key or package.
         */
        ProductInfo(String displayName, String key, String packageName, int iconRes) {
            this.displayName = displayName;
            this.key = key;
            this.iconRes = iconRes;
            this.packageName = packageName;
        }
    }

    /**
     * Row order after the current app's product follows this array; populateList compares key with
     * TorteTor.appName, while contactSupport keeps its own key list that adds "bundle".
     */
    public static final ProductInfo[] PRODUCTS = new ProductInfo[]{
            new ProductInfo("TorteTor Original",    "original",         "com.example.original",     DrawableIds.ICON_ORIGINAL           ),
            new ProductInfo("TorteTor SLS",         "sls",              "com.example.sls",          DrawableIds.ICON_SLS                ),
            new ProductInfo("TorteTor VOX",         "vox",              "com.tortetor.vox",        DrawableIds.ICON_VOX                ),
            new ProductInfo("TorteTor SEER",        "seer",             "com.tortetor.seer",       DrawableIds.ICON_SEER               ),
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before the rows are built so populateList sees the saved hideBackMenu.
        if(savedInstanceState != null)
            restoreState(savedInstanceState);

        // Kept for populateList, which reuses it as the inflation parent for every row it builds.
        this.container = container;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutIds.SUBSCRIPTION_FRAGMENT, container, false);
        // populateList calls removeAllViews on this, so the table must exist before the first
        // population.
        subscriptionList = rootView.findViewById(ResourceIdTable.SUBSCRIPTION_TABLE);

        syncButton = rootView.findViewById(ResourceIdTable.SYNC_BUTTON);
        syncButton.setOnClickListener(this);

        logButton = rootView.findViewById(ResourceIdTable.LOG_BUTTON);
        logButton.setOnClickListener(this);

        progressBar = rootView.findViewById(ResourceIdTable.PROGRESS_BAR);
        // The spinner is hidden until showLoading runs.
        progressBar.setVisibility(View.GONE);

        bundleButton = rootView.findViewById(ResourceIdTable.BUNDLE_BUTTON);
        bundleButton.setOnClickListener(this);

        troubleshootButton = rootView.findViewById(ResourceIdTable.TROUBLESHOOT_BUTTON);
        troubleshootButton.setOnClickListener(this);
        // Hidden until a sync has been started; see showContent.
        troubleshootButton.setVisibility(View.GONE);

        // The bundle button stays visible only when every nested check fails, for example a
        // partially subscribed user with billing READY and a non-null product list.
        if(TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL)
            bundleButton.setVisibility(View.GONE);
        else {
            if (BillingManager.getInstance().state != BillingManager.BillingState.READY)
                bundleButton.setVisibility(View.GONE);
            else {
                // Both lists being null means there is nothing to offer, so the button is hidden.
                if (BillingManager.getInstance().products == null && BillingManager.getInstance().purchases == null)
                    bundleButton.setVisibility(View.GONE);
            }
        }

        // Must be stored before populateList, which inflates rows through this field.
        this.inflater = inflater;
        // logButton was looked up above, so the label can be set here.
        updateAccountLabel();
        populateList();
        return rootView;
    }




    /**
     * BillingManager reports a failure code here; the content is restored and the table rebuilt
     * whatever the code, and only 401, 403, 410, 404 and 1 add an alert.
     */
    @Override
    public void onError(int code) {
        showContentOnUiThread();
        Activity activity = getActivity();
        Context context = getContext();
        // Without an activity or context the fragment is detached, so neither the rebuild nor an
        // alert is attempted.
        if (activity != null && context != null) {
            activity.runOnUiThread(this::populateList);

            switch (code) {
                // 401 and 403 share one alert whose callback opens the login screen.
                case 401:
                case 403:
                    TorteTor.showAlertCallback(getContext(), TorteTor.getLocalizedString(getContext(), "NeedToLoginToAccessPremium"), this::openLogin);
                    break;

                case 410:
                    TorteTor.showAlert(getContext(), TorteTor.getLocalizedString(getContext(), "YourSubscriptionHasExpired"));
                    break;

                case 404:
                    TorteTor.showAlert(context, TorteTor.getLocalizedString(context, "NotSubscribed"));
                    break;

                // Code 1 reuses the error path to report that the purchase refresh finished.
                case 1:
                    TorteTor.showAlert(getContext(), TorteTor.getLocalizedString(getContext(), "PurchaseRefreshCompleteDescription"));
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreState when the view is recreated.
        outState.putBoolean("hideBackMenu", hideBackMenu);
    }

    /**
     * getContext() returns null once detached, so this is meant to run from the alert shown while
     * attached.
     */
    private void openLogin() {
        Intent loginIntent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(loginIntent);
    }

    /**
     * Dereferences manageButton, which is assigned only inside populateList's row loop, so
     * populateList must have built at least one row first.
     */
    private void showLoading() {
        syncButton.setVisibility(View.GONE);
        logButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        manageButton.setVisibility(View.GONE);
        troubleshootButton.setVisibility(View.GONE);
    }

    private void showContent() {
        syncButton.setVisibility(View.VISIBLE);
        // The log button is shown here but not hidden; hiding it for logged-out users is left to
        // updateAccountLabel.
        if(TorteTor.isLoggedIn())
            logButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        manageButton.setVisibility(View.VISIBLE);
        // Example: after the sync button is pressed syncing is true, so if the user is still
        // unsubscribed when the content returns, the troubleshoot button appears.
        troubleshootButton.setVisibility((syncing && !TorteTor.isSubscribed() ? View.VISIBLE : View.GONE));
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached; the catch turns
     * the call into a no-op then.
     */
    public void showLoadingOnUiThread(){
        try {
            requireActivity().runOnUiThread(()->{
                showLoading();
            });
        } catch (Exception e) {

        }
    }
    /**
     * Same detached handling as showLoadingOnUiThread; called from billing and network callbacks
     * that may arrive off the UI thread.
     */
    public void showContentOnUiThread(){
        try {
            requireActivity().runOnUiThread(()->{
                showContent();
            });
        } catch (Exception e) {

        }
    }

    /**
     * Tries the host activity types in order: a BottomNavigationActivity goes home, a
     * PurchasePopupActivity hides this fragment, any other host is finished; a failed cast moves
     * to the next step.
     */
    public void goBack(){
        try {
            ((BottomNavigationActivity)requireContext()).openHome();
        } catch (Exception e) {
            try {
                ((PurchasePopupActivity)requireContext()).hideSubscriptionFragment();
            } catch (Exception e2) {
                ((Activity)requireContext()).finish();
            }
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }
    /**
     * Shows the spinner, then logs out; AccountRefreshCallback restores the content, updates the
     * label and finishes the host activity on success and on error.
     */
    private void logoffConfirmed(DialogInterface dialog, int which){
        dialog.dismiss();
        requireActivity().runOnUiThread(this::showLoadingOnUiThread);
        TorteTor.logout(new AccountRefreshCallback(this));
    }

    /**
     * The log button doubles as a login button: logged-in users get a Yes/No confirmation, others
     * go straight to LoginActivity.
     */
    public void logoff(){
        if(TorteTor.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(TorteTor.getLocalizedString(getContext(), "Logoff?"));
            builder.setPositiveButton(TorteTor.getLocalizedString(getContext(), "Yes"), (dialog, which) -> logoffConfirmed(dialog, which));
            builder.setNegativeButton(TorteTor.getLocalizedString(getContext(), "No"), (dialog, which) -> cancelDialog(dialog, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            requireContext().startActivity(loginIntent);
        }
    }

    /**
     * Builds a troubleshooting report from the stored subscriptions and opens the support contact
     * page with it encoded in the query.
     */
    void contactSupport(){
        // Clearing the flag hides the troubleshoot button the next time showContent runs.
        syncing = false;

        JSONArray subscriptions = new JSONArray();

        // Includes "bundle", which PRODUCTS lacks, so bundle subscriptions are reported too.
        String[] subKeys = new String[]{"original", "sls", "vox", "seer", "bundle"};
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        for (String subKey : subKeys) {
            // Keys with no stored transaction id are skipped entirely, so a never-purchased
            // product adds no entry.
            if (!TorteTor.getStringPref("subscription_" + subKey + "_transaction_id", "").equals("")) {
                String userId = TorteTor.getStringPref("subscription_" + subKey + "_user_id", "");
                if (subKey.equals("bundle")) {
                    // The bundle's user id lives in the shared "subscription_user_id" preference,
                    // not in a "subscription_bundle_user_id" key.
                    userId = TorteTor.getStringPref("subscription_user_id", "");
                }
                long expires = TorteTor.getLongPref("subscription_" + subKey, 0);
                // Defaulting to the key itself makes a single-product subscription count as
                // including that product.
                String includes = TorteTor.getStringPref("subscription_" + subKey + "_includes", subKey);
                Date expiresDate = new Date(expires);
                String expiresText = formatter.format(expiresDate);
                String subStatus;
                // The first matching test sets the status, so checking order matters; a missing
                // expiry of 0 is below 31501800 and yields CANCELLED/REFUNDED, and no grace week
                // is applied before EXPIRED.
                if (expires < 31501800) {
                    subStatus = "CANCELLED/REFUNDED";
                } else if (expiresDate.getTime() < System.currentTimeMillis()) {
                    subStatus = "EXPIRED";
                } else if (!userId.equals("") && !userId.equals(TorteTor.getCurrentUserId())) {
                    subStatus = "INCORRECT USER";
                } else if (!includes.toUpperCase().contains(TorteTor.appName.toUpperCase())) {
                    subStatus = "WRONG APP";
                } else {
                    subStatus = "ACTIVE";
                }
                JSONObject subObject = new JSONObject();
                // JSONObject.put declares JSONException, and a separate try per field keeps one
                // failing field from dropping the rest.
                try {
                    subObject.put("transactionId", TorteTor.getStringPref("subscription_" + subKey + "_transaction_id", ""));
                } catch (Exception ignored) {
                }
                try {
                    subObject.put("user", userId);
                } catch (Exception ignored) {
                }
                try {
                    subObject.put("email", TorteTor.getStringPref("subscription_" + subKey + "_email", ""));
                } catch (Exception ignored) {
                }
                try {
                    // Unlike the status test above, the reported includes value defaults to an
                    // empty string.
                    subObject.put("includes", TorteTor.getStringPref("subscription_" + subKey + "_includes", ""));
                } catch (Exception ignored) {
                }
                try {
                    subObject.put("expires", expiresText);
                } catch (Exception ignored) {
                }
                try {
                    subObject.put("status", subStatus);
                } catch (Exception ignored) {
                }
                subscriptions.put(subObject);
            }
        }

        JSONObject troubleShootingRequest = new JSONObject();
        try {
            troubleShootingRequest.put("userId", TorteTor.getCurrentUserId());
        } catch (Exception ignored){
        }
        try {
            troubleShootingRequest.put("email", TorteTor.getEmail());
        } catch (Exception ignored){
        }
        try {
            troubleShootingRequest.put("deviceId", TorteTor.getAppDeviceId());
        } catch (Exception ignored){
        }
        try {
            troubleShootingRequest.put("app", TorteTor.appName);
        } catch (Exception ignored){
        }
        try {
            // Sent as an empty array; only current subscriptions are collected.
            troubleShootingRequest.put("previousSubscriptions", new JSONArray());
        } catch (Exception ignored){
        }
        try {
            troubleShootingRequest.put("currentSubscriptions", subscriptions);
        } catch (Exception ignored){
        }

        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException, and encoding or launch
            // failures fall through to the plain contact page below.
            String data = Codec.getInstance().encode(troubleShootingRequest.toString().getBytes("UTF-8"));
            String contactUrl = "https://support.example/contact?reason=Subscription Troubleshooting&data="+data;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactUrl));
            startActivity(browserIntent);
        } catch (Exception ignored){
            // Fallback without the data parameter; if no activity can open it either, nothing
            // happens.
            try {
                String contactUrl = "https://support.example/contact?reason=Subscription Troubleshooting";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactUrl));
                startActivity(browserIntent);
            } catch (Exception ignored2){

            }
        }
    }

    @Override
    public void onClick(View view) {
        // Branches on the clicked view's id; back and manage buttons get this listener in
        // populateList, the others in onCreateView.
        if(view.getId() == ResourceIdTable.BACK_BUTTON){
            goBack();
        } else if(view.getId() == ResourceIdTable.MANAGE_BUTTON){
            openSubscriptionSettings();
        } else if(view.getId() == ResourceIdTable.LOG_BUTTON){
            logoff();
        } else if(view.getId() == ResourceIdTable.SYNC_BUTTON) {
            restorePurchases();
        } else if(view.getId() == ResourceIdTable.BUNDLE_BUTTON) {
            Intent intent = new Intent(getContext(), BundleSubscriptionActivity.class);
            requireContext().startActivity(intent);
        } else if(view.getId() == ResourceIdTable.TROUBLESHOOT_BUTTON) {
            contactSupport();
        }
    }

    /**
     * Opens the store's subscription management page; a missing handler for the intent is ignored.
     */
    public void openSubscriptionSettings(){
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(browserIntent);
        }
        catch (Exception e){

        }
    }
    public void restoreState(Bundle savedInstanceState){
        // A missing key gives false, the same as the no-argument constructor.
        hideBackMenu = savedInstanceState.getBoolean("hideBackMenu", false);
    }

    /**
     * Shows the spinner, then asks BillingManager to link purchases with this fragment as
     * listener.
     */
    public void restorePurchases(){
        showLoadingOnUiThread();
        BillingManager.linkSubscription(this, false);
        // Set after linkSubscription returns, so a listener callback made before that returns sees
        // the previous value.
        syncing = true;
    }
    @Override
    public void onDataChanged(){
        // Restores buttons, then rebuilds rows on the UI thread; a detached fragment skips the
        // rebuild through the catch.
        showContentOnUiThread();
        try {
            requireActivity().runOnUiThread(this::populateList);
        } catch (Exception ex){

        }
    }

    /**
     * Rebuilds one row per product, with the current app's product first.
     */
    public void populateList(){
        // The current app's product is listed first
        ProductInfo[] sortedList = new ProductInfo[PRODUCTS.length];
        // Shared write index for both passes, so the second pass continues where the first
        // stopped.
        int i = 0;
        // Example: appName "vox" gives the order vox, original, sls, seer; with no matching key
        // the array order is kept.
        for(ProductInfo productInfo : PRODUCTS){
            if(productInfo.key.equals(TorteTor.appName)) {
                sortedList[i] = productInfo;
                i++;
            }
        }
        // The second pass copies the rest in array order, so sortedList ends up the same length as
        // PRODUCTS with no gaps.
        for(ProductInfo productInfo : PRODUCTS){
            if(!productInfo.key.equals(TorteTor.appName)) {
                sortedList[i] = productInfo;
                i++;
            }
        }
        // Clearing first keeps repeated calls from onError and onDataChanged from stacking
        // duplicate rows.
        subscriptionList.removeAllViews();
        for(int j = 0; j < sortedList.length; j++){
            // A final copy of j for the install button's click listener, which runs after the loop
            // ends.
            final int rowIndex = j;
            // Inflated detached from the parent; the row is added to the table at the end of the
            // iteration.
            View newRow = inflater.inflate(LayoutIds.SUBSCRIPTION_ROW, container, false);
            ((ImageView)newRow.findViewById(ResourceIdTable.PRODUCT_ICON)).setImageDrawable(DrawableLoader.getDrawable(requireContext(), sortedList[j].iconRes));
            // The first row gets the "This App" suffix whether or not a product key matched
            // appName.
            if(j == 0){
                ((TextView)newRow.findViewById(ResourceIdTable.PRODUCT_NAME)).setText(String.format("%1$s (%2$s)", sortedList[j].displayName, TorteTor.getLocalizedString(getContext(), "This App")));

            } else {
                ((TextView)newRow.findViewById(ResourceIdTable.PRODUCT_NAME)).setText(sortedList[j].displayName);
            }
            // Uses the device locale and a 12-hour clock with AM/PM for the expiry text.
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();

            // Bundle values are read again for every row, so all rows see the same bundle state.
            long bundleExpires = TorteTor.getLongPref("subscription_bundle", 0);
            String bundleUserId = TorteTor.getStringPref("subscription_user_id", "");
            String bundleEmail = TorteTor.getStringPref("subscription_bundle_email", "");
            // A stored "0" is treated as no user, which lets the bundle match whoever is signed
            // in.
            if(bundleUserId.equals("0"))
                bundleUserId = "";
            // Null makes bundleUserEmail fall back to the user id below.
            if(bundleEmail.equals(""))
                bundleEmail = null;
            calendar.setTimeInMillis(bundleExpires);
            String bundleExpiresString = formatter.format(calendar.getTime());
            // With no stored value the bundle is shown as renewing.
            boolean bundleRenews = TorteTor.getBooleanPrefAll("subscription_bundle_renews", true);
            String bundleTransactionId = TorteTor.getStringPref("subscription_bundle_transaction_id", "");
            // Without stored includes the bundle covers the keys original, sls and vox; contains
            // is a plain substring test on this string.
            String bundleIncludes = TorteTor.getStringPref("subscription_bundle_includes", "original,sls,vox");

            // 0 when never stored, which later separates "not subscribed" from "expired".
            long expires = TorteTor.getLongPref("subscription_"+sortedList[j].key, 0);
            // This variable holds the product's "_user_id" preference and is compared with the
            // current user id below.
            String transactionId = TorteTor.getStringPref("subscription_"+sortedList[j].key+"_user_id", "");
            String email = TorteTor.getStringPref("subscription_"+sortedList[j].key+"_email", "");
            boolean renews = TorteTor.getBooleanPrefAll("subscription_"+sortedList[j].key+"_renews", true);
            // This variable holds the product's "_transaction_id" preference and is shown as
            // account text when no user id is stored.
            String bundleId = TorteTor.getStringPref("subscription_"+sortedList[j].key+"_transaction_id", "");
            // A stored "0" counts as no user, as for the bundle.
            if(transactionId.equals("0"))
                transactionId = "";
            if(email.equals(""))
                email = null;
            calendar.setTimeInMillis(expires);
            String expiresString = formatter.format(calendar.getTime());

            // One timestamp per row, used for every grace comparison below.
            long currentDate = System.currentTimeMillis();
            String currentUserId = TorteTor.getCurrentUserId();
            // Null becomes an empty string so the equals tests below cannot throw; a logged-out
            // user then matches only rows with no stored user id.
            if(currentUserId == null)
                currentUserId = "";

            // Shows the email when one is stored, otherwise the stored user id.
            String currentUserEmail = String.format("Account: %1$s",
                    email == null ? transactionId : email
            );

            String bundleUserEmail = String.format("Account: %1$s",
                    bundleEmail == null ? bundleUserId : bundleEmail
            );

            // Subscriptions stay valid for a week after their expiry time
            if(bundleIncludes.contains(sortedList[j].key) && (bundleExpires + 604800000 >= currentDate) && (bundleUserId.equals("") || bundleUserId.equals(currentUserId))){
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CHECK));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionActive"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.argb(255, 153, 204, 0));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.argb(255, 153, 204, 0));
                // The bundle branch is checked before the product's own expiry, so a covering
                // bundle wins. Example: 604800000 ms is 7 days, so a bundle that expired 3 days
                // ago still shows active, one that expired 8 days ago does not.
                if(bundleRenews) {
                    ((TextView) newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Renews: %1$s", bundleExpiresString));
                } else {
                    ((TextView) newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Expires: %1$s", bundleExpiresString));
                }
                // With no stored bundle user, the bundle's transaction id is shown instead of an
                // account.
                if(!bundleUserId.equals("")) {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleUserEmail);
                }
                else {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleTransactionId);
                }
                // An active row offers no action.
                newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setVisibility(View.GONE);
            } else if((expires + 604800000 >= currentDate) && (transactionId.equals("") || transactionId.equals(currentUserId))){
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CHECK));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionActive"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.argb(255, 153, 204, 0));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.argb(255, 153, 204, 0));
                // Reached when no bundle applies but the product's own expiry plus the week is
                // still ahead and its user is empty or current.
                if(renews) {
                    ((TextView) newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Renews: %1$s", expiresString));
                } else {
                    ((TextView) newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Expires: %1$s", expiresString));
                }
                // Without a stored user id the product's transaction id is shown.
                if(!transactionId.equals("")) {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(currentUserEmail);
                }
                else {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleId);
                }
                // Same as the bundle case: no action for an active row.
                newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setVisibility(View.GONE);
            } else if(bundleIncludes.contains(sortedList[j].key) && (bundleExpires + 604800000 >= currentDate) && !bundleUserId.equals("") && !bundleUserId.equals(currentUserId)) {
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CROSS));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "LoginRequired"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Expires: %1$s", bundleExpiresString));
                ((TextView)newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleUserEmail);
                // Reached when a valid bundle belongs to a different user; the button offers Login
                // when nobody is signed in and Switch User otherwise.
                if (currentUserId.equalsIgnoreCase("")) {
                    ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Login"));
                } else {
                    ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Switch User"));
                }
                // The action button takes the status icon's place in the row.
                newRow.findViewById(ResourceIdTable.STATUS_ICON).setVisibility(View.GONE);
                // The anonymous class needs an effectively final value, and currentUserId may have
                // been reassigned above.
                String finalCurrentUserId = currentUserId;
                newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Signed-out users go straight to login; signed-in users are logged out
                        // first.
                        if (finalCurrentUserId.equalsIgnoreCase("")) {
                            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                            requireContext().startActivity(loginIntent);
                        } else {
                            // The login screen opens only after a successful logout; onError
                            // leaves the user where they are.
                            TorteTor.logout(new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess(int responseCode, JSONObject response) {
                                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                                    requireContext().startActivity(loginIntent);
                                }

                                @Override
                                public void onError(String error, int responseCode, JSONObject response) {
                                }
                            });
                        }
                    }
                });
            } else if((expires + 604800000 >= currentDate) && !transactionId.equals("") && !transactionId.equals(currentUserId)) {
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CROSS));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "LoginRequired"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Expires: %1$s", expiresString));
                ((TextView)newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(currentUserEmail);
                ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Login"));
                // Reached when the product's own valid subscription belongs to another user; the
                // button reads Login even when someone is signed in, but the click still logs them
                // out first.
                newRow.findViewById(ResourceIdTable.STATUS_ICON).setVisibility(View.GONE);
                // Effectively final copy for the listener, as in the bundle branch.
                String finalCurrentUserId = currentUserId;
                newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalCurrentUserId.equalsIgnoreCase("")) {
                            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                            requireContext().startActivity(loginIntent);
                        } else {
                            TorteTor.logout(new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess(int responseCode, JSONObject response) {
                                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                                    requireContext().startActivity(loginIntent);
                                }

                                @Override
                                public void onError(String error, int responseCode, JSONObject response) {
                                }
                            });
                        }
                    }
                });
            } else if((bundleIncludes.contains(sortedList[j].key) && bundleExpires > 0 && bundleExpires + 604800000 < currentDate)) {
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CROSS));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionExpired"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Expired: %1$s", bundleExpiresString));
                // Expired bundle branch, reached when the bundle covers this key and bundleExpires
                // is positive but more than a week past; the account line follows the same rule as
                // the active bundle row.
                if(!bundleUserId.equals("")) {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleUserEmail);
                }
                else {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleTransactionId);
                }
                // Only the first row, the current app's product, gets a Renew button; other
                // expired rows show no action.
                if(j == 0) {
                    ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Renew"));
                    newRow.findViewById(ResourceIdTable.STATUS_ICON).setVisibility(View.GONE);
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Renewal opens PurchasePopupActivity with isDark set.
                            Intent intent = new Intent(getContext(), PurchasePopupActivity.class);
                            intent.putExtra("isDark", true);
                            requireContext().startActivity(intent);
                        }
                    });
                } else {
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setVisibility(View.GONE);
                }
            } else if(expires > 0 && (expires + 604800000 < currentDate)){
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CROSS));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionExpired"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.RED);
                ((TextView)newRow.findViewById(ResourceIdTable.EXPIRY_TEXT)).setText(String.format("Expired: %1$s", expiresString));
                // Expired product branch: a positive expiry older than the grace week; a stored 0
                // skips this and lands in "not subscribed".
                if(!transactionId.equals("")) {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(currentUserEmail);
                }
                else {
                    ((TextView) newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT)).setText(bundleId);
                }
                // As for an expired bundle, only the first row can renew.
                if(j == 0) {
                    ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Renew"));
                    newRow.findViewById(ResourceIdTable.STATUS_ICON).setVisibility(View.GONE);
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), PurchasePopupActivity.class);
                            intent.putExtra("isDark", true);
                            requireContext().startActivity(intent);
                        }
                    });
                } else {
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setVisibility(View.GONE);
                }
            } else {
                // Fallback when nothing applies, for example a product whose expiry and the
                // bundle's are both 0; expiry and account lines are hidden.
                newRow.findViewById(ResourceIdTable.EXPIRY_TEXT).setVisibility(View.GONE);
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.ICON_CROSS));
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setText(TorteTor.getLocalizedString(getContext(), "NotSubscribed"));
                ((ImageView)newRow.findViewById(ResourceIdTable.STATUS_ICON)).setColorFilter(Color.LTGRAY);
                newRow.findViewById(ResourceIdTable.ACCOUNT_TEXT).setVisibility(View.GONE);
                ((TextView)newRow.findViewById(ResourceIdTable.STATUS_TEXT)).setTextColor(Color.GRAY);
                // For the current app's product the action is Purchase, opening the same popup as
                // Renew.
                if(j == 0) {
                    ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Purchase"));
                    newRow.findViewById(ResourceIdTable.STATUS_ICON).setVisibility(View.GONE);
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), PurchasePopupActivity.class);
                            intent.putExtra("isDark", true);
                            requireContext().startActivity(intent);
                        }
                    });
                } else if(TorteTor.isPackageInstalled(sortedList[j].packageName, requireContext().getPackageManager())) {
                    // For another product that is already installed there is nothing to offer.
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setVisibility(View.GONE);
                } else {
                    ((Button)newRow.findViewById(ResourceIdTable.ACTION_BUTTON)).setText(TorteTor.getLocalizedString(requireContext(), "Install"));
                    // Not installed: the button links to the product's store page by packageName.
                    newRow.findViewById(ResourceIdTable.STATUS_ICON).setVisibility(View.GONE);
                    newRow.findViewById(ResourceIdTable.ACTION_BUTTON).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The market scheme needs a store app; if none handles it,
                                // ActivityNotFoundException falls back to the web store page.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sortedList[rowIndex].packageName)));
                            } catch (ActivityNotFoundException ignored) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + sortedList[rowIndex].packageName)));
                            }
                        }
                    });
                }
            }

            // Runs inside the row loop, so it is repeated for every row with the same result; with
            // no rows it never runs.
            if(hideBackMenu) {
                rootView.findViewById(ResourceIdTable.BACK_BUTTON).setVisibility(View.GONE);
            } else {
                rootView.findViewById(ResourceIdTable.BACK_BUTTON).setOnClickListener(this);
            }


            // manageButton is only assigned here, which is why showLoading and showContent need a
            // prior populateList.
            manageButton = rootView.findViewById(ResourceIdTable.MANAGE_BUTTON);
            manageButton.setOnClickListener(this);

            // Rows are added in sortedList order, the current app's product first.
            subscriptionList.addView(newRow);
        }
    }

    /**
     * Logged in, the button shows the account; example: with no email and raw id 42, "Logged in as
     * #" becomes "Logged in as Acct# 42".
     */
    public void updateAccountLabel(){
        if(TorteTor.isLoggedIn()) {
            logButton.setVisibility(View.VISIBLE);
            String accountDisplay = TorteTor.getEmail();
            if(accountDisplay == null)
                accountDisplay = "Acct# "+TorteTor.getRawUserId();
            // replace swaps every "#" in the localized template for the account text.
            logButton.setText(TorteTor.getLocalizedString(getContext(), "Logged in as #").replace("#", accountDisplay));
        }
        else {
            // The text is set to "Log in" but the button is then hidden, so logged-out users do
            // not see it.
            logButton.setText(TorteTor.getLocalizedString(getContext(), "Log in"));
            logButton.setVisibility(View.GONE);
        }
    }
}
