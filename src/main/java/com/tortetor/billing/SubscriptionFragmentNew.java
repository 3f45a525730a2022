/*
 * Builds and refreshes the premium-subscription screen. The layout, links, feature list and
 * dark-mode colours are set up once, and updateView() then picks which buttons and status messages
 * to show from BillingManager's state, the loaded products and the login/subscription flags held
 * by TorteTor. Purchase, refresh and retry clicks set the loading flag, redraw to show the spinner
 * and start async work in BillingManager or TorteTor. The answer comes back through the
 * BillingListener callbacks onDataChanged and onError, which clear loading and redraw on the UI
 * thread.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.HalloweenView;
import com.tortetor.utils.TorteTor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import compat.DrawableLoader;
import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

/**
 * Fragment for the purchase screen; it is its own click handler for every button and its own
 * BillingListener, so BillingManager reports purchase and refresh results straight back here.
 */
public class SubscriptionFragmentNew extends Fragment implements View.OnClickListener,
        BillingManager.BillingListener {
    /**
     * Title and description passed in by newInstance or restored from saved state; they replace
     * the layout's texts only when both are non-null and non-empty.
     */
    String localizedDescription = "";
    String localizedTitle = "";
    /**
     * True while a purchase, refresh or retry is in flight. While it is set, updateView shows only
     * the progress spinner, and the listener callbacks and onLoadingFinished clear it.
     */
    public boolean loading = false;
    /**
     * Set by beginRefresh and cleared by sendTroubleshootingEmail. When set and the user is still
     * not subscribed, updateView shows the troubleshoot button.
     */
    boolean refreshRequested = false;

    Button yearlyButton, monthlyButton, bundleButton;
    Button refreshButton, supportButton;
    Button manageButton, troubleshootButton;
    Button loginButton, retryButton;
    TextView descriptionText, titleText, termsText;
    ImageView logoImage;

    View rootView;
    /**
     * Decides the accent colours, the surface background and whether the close button is shown. It
     * is read only in onCreateView and updateView, so changing it later has no effect until the
     * view is rebuilt.
     */
    Boolean darkMode = false;
    TableLayout featureTable;

    View statusContainer;

    ImageView statusIcon;
    TextView statusMessage;

    ProgressBar progressBar;

    /**
     * Inflates the layout, wires every button to onClick, builds the clickable terms text and the
     * feature list, applies dark-mode styling and ends with updateView() so the first frame
     * already reflects the billing state.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Only saved instance state is read here; arguments from newInstance are not, because
        // newInstance already copied them into the fields.
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        }

        rootView = inflater.inflate(LayoutIds.subscriptionFragment, container, false);
        monthlyButton = rootView.findViewById(ResourceIdTable.monthlyButton);
        yearlyButton = rootView.findViewById(ResourceIdTable.yearlyButton);
        refreshButton = rootView.findViewById(ResourceIdTable.refreshButton);
        troubleshootButton = rootView.findViewById(ResourceIdTable.troubleshootButton);
        descriptionText = rootView.findViewById(ResourceIdTable.descriptionText);
        titleText = rootView.findViewById(ResourceIdTable.titleText);
        logoImage = rootView.findViewById(ResourceIdTable.logoImage);
        manageButton = rootView.findViewById(ResourceIdTable.manageButton);
        supportButton = rootView.findViewById(ResourceIdTable.supportButton);
        loginButton = rootView.findViewById(ResourceIdTable.loginButton);
        bundleButton = rootView.findViewById(ResourceIdTable.bundleButton);

        monthlyButton.setOnClickListener(this);
        yearlyButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        bundleButton.setOnClickListener(this);
        troubleshootButton.setOnClickListener(this);

        statusContainer = rootView.findViewById(ResourceIdTable.statusContainer);
        statusIcon = rootView.findViewById(ResourceIdTable.statusIcon);
        statusMessage = rootView.findViewById(ResourceIdTable.statusMessage);
        // Neutral colours are applied at first, and updateView later recolours the status row for
        // the error and warning states.
        statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorDefault));
        statusIcon.setColorFilter(ContextCompat.getColor(requireContext(), ColorRes.colorDefault), PorterDuff.Mode.MULTIPLY);
        // The status row starts with no click action; only the other-subscriptions warning in
        // updateView makes it open the subscriptions page.
        statusContainer.setOnClickListener(null);
        featureTable = rootView.findViewById(ResourceIdTable.featureTable);
        progressBar = rootView.findViewById(ResourceIdTable.progressBar);

        retryButton = rootView.findViewById(ResourceIdTable.retryButton);
        retryButton.setOnClickListener(this);

        // Both values must be present, or the layout's default title and description are kept;
        // restoreState can leave them null, hence the null checks.
        if (localizedTitle != null && localizedDescription != null && !localizedTitle.equals("") && !localizedDescription.equals("")) {
            descriptionText.setText(localizedDescription);
            titleText.setText(localizedTitle);
        }

        termsText = rootView.findViewById(ResourceIdTable.termsText);

        // The terms template holds two runs of '#' that become the terms and privacy labels, and
        // the label positions are found afterwards so the links can be attached to them.
        String source = TorteTor.getLocalizedString(getContext(), "SubscriptionTermsAndroid");
        String tos = TorteTor.getLocalizedString(getContext(), "TermsOfUse");
        String privacy = TorteTor.getLocalizedString(getContext(), "PrivacyPolicy");

        // The template's first run of '#' becomes the terms label and its second the privacy label.
        source = source.replaceFirst("#+", tos);
        source = source.replaceFirst("#+", privacy);

        // indexOf finds the first match of each label. If a label is missing from the final text
        // the start is -1, setSpan throws, and the catch below shows the plain text instead.
        int idxLegal = source.indexOf(tos);
        int idxLegalEnd = idxLegal + tos.length();
        int idxPrivacy = source.indexOf(privacy);
        int idxPrivacyEnd = idxPrivacy + privacy.length();

        // Creating an object of SpannableStringBuilder
        SpannableStringBuilder sb = new SpannableStringBuilder(source);

        // A clickable span object that creates a click event when clicked
        ClickableSpan legal = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/terms"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Both links are drawn in the same fixed light-blue colour with an underline,
                // whatever the theme.
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        // creating a click event when clicked
        ClickableSpan privacyClick = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/privacy"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };
        // LinkMovementMethod is required for ClickableSpan taps to reach onClick; without it the
        // spans render but do nothing.
        try {
            // Set the attributes to the SpannableStringBuilder
            sb.setSpan(legal, idxLegal, idxLegalEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(privacyClick, idxPrivacy, idxPrivacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (darkMode) {
                TextView textView = rootView.findViewById(ResourceIdTable.termsText);
                textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));
            }
            // set the text and the movement method
            termsText.setText(sb);
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            // Fallback when the spans cannot be placed: the whole terms text becomes one plain
            // view that opens the terms page on tap, so the privacy link is lost.
            if (darkMode) {
                TextView textView = rootView.findViewById(ResourceIdTable.termsText);
                textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));
            }
            termsText.setText(source);
            termsText.setOnClickListener(v -> openTerms(v));
        }

        //Load Premium Features
        featureTable.removeAllViews();

        // One row is inflated per entry in the app-wide premium feature list, each entry being a
        // localisation key. The table is cleared first so a rebuilt view does not duplicate rows.
        for (int i = 0; i < TorteTor.getAppInstance().premiumFeatures.size(); i++) {
            View row = getLayoutInflater().inflate(LayoutIds.featureRow, container, false);
            TextView feature = row.findViewById(ResourceIdTable.featureText);
            feature.setText(TorteTor.getLocalizedString(getContext(), TorteTor.getAppInstance().premiumFeatures.get(i)));
            if (darkMode) {
                feature.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));
            }
            featureTable.addView(row);
        }

        //=================DARK MODE===================
        if (darkMode) {
            // Dark mode tints the logo, texts and button drawables with the accent colour and
            // reveals a close button that finishes the host activity.
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes.colorSurface));

            ImageView logo = rootView.findViewById(ResourceIdTable.logoImage);
            logo.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);

            TextView description = rootView.findViewById(ResourceIdTable.descriptionText);
            description.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));

            TextView title = rootView.findViewById(ResourceIdTable.titleText);
            title.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));

            TextView terms = rootView.findViewById(ResourceIdTable.termsText);
            terms.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));

            Button link = rootView.findViewById(ResourceIdTable.refreshButton);
            link.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));

            //Close Button
            rootView.findViewById(ResourceIdTable.closeButton).setVisibility(View.VISIBLE);
            // The close button ends the whole host activity rather than popping this fragment.
            rootView.findViewById(ResourceIdTable.closeButton).setOnClickListener(v -> closeActivity(v));

            troubleshootButton.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));
            troubleshootButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), ColorRes.colorAccent)));

            refreshButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), ColorRes.colorAccent)));

            loginButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), ColorRes.colorAccent)));
            loginButton.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorAccent));
        } else {
            //Hide Close Button
            rootView.findViewById(ResourceIdTable.closeButton).setVisibility(View.GONE);

        }

        // Visibility and texts depend on live billing state, so the view is synced once before it
        // is returned.
        updateView();
        return rootView;
    }

    /**
     * Negative-button handler for the log-off dialog; it only dismisses.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * End of the retry chain: clears loading and redraws so the spinner gives way to the new
     * state.
     */
    private void onLoadingFinished() {
        this.loading = false;
        updateView();
    }

    /**
     * Refresh completion can arrive off the main thread, so the redraw is posted to the activity's
     * UI thread. A detached fragment has no activity and simply skips it.
     */
    private void onReloadOnUiThread() {
        Activity activity = getActivity();

        if (activity == null) return;

        // Posted rather than called directly because updateView touches views.
        activity.runOnUiThread(this::onLoadingFinished);
    }

    /**
     * Second step of the retry chain started in onClick: after the check-in completes, the
     * purchases are re-read, and then onReloadOnUiThread runs.
     */
    private void reloadPurchases() {
        BillingManager.refreshPurchases(this::onReloadOnUiThread);
    }

    /**
     * Used only by the fallback click on the terms text when the spans could not be set.
     */
    private void openTerms(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/terms"));
        startActivity(browserIntent);
    }

    /**
     * Assumes the fragment's context is an Activity; any other context fails the cast.
     */
    private void closeActivity(View v) {
        final Activity activity = (Activity) requireContext();
        activity.finish();
    }

    /**
     * Positive-button handler for the log-off dialog: dismisses it, then logs out, with a
     * RefreshCallback bound to this fragment as the continuation.
     */
    private void onLogoffConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        TorteTor.logout(new RefreshCallback(this));
    }

    /**
     * Static so the lambda in onError captures only the context, not the fragment.
     */
    private static void startLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Opens the existing subscriptions list. The host is tried first as a bottom-navigation
     * activity, where the list is pushed as a titled fragment, and then as the purchase popup.
     */
    private void openSubscriptionsPage(View v) {
        SubscriptionFragment fragment = new SubscriptionFragment(false);

        // A failed cast throws ClassCastException, which is swallowed so the next host type can be
        // tried; a host of neither type leaves the click doing nothing.
        try {
            BottomNavigationActivity activity = (BottomNavigationActivity) requireContext();
            activity.pushFragment(fragment, true, TorteTor.getLocalizedString(getContext(), "Subscriptions"), true);
            return;
        } catch (Exception ignored) {
        }

        try {
            PurchasePopupActivity popup = (PurchasePopupActivity) requireContext();

            popup.showSubscriptionFragment();
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens the store's subscription management page in a browser or store app; a failure to start
     * the activity is swallowed.
     */
    private void openPlayStoreSubscriptions() {
        try {
            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")));
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Factory that stores the values both in the arguments bundle and directly in the fields,
     * because onCreateView reads only the fields and saved state.
     */
    public static SubscriptionFragmentNew newInstance(boolean darkMode, String title, String description) {
        Bundle args = new Bundle();
        args.putString("titleLocalized", title);
        args.putString("descriptionLocalized", description);
        args.putBoolean("darkMode", darkMode);

        SubscriptionFragmentNew fragment = new SubscriptionFragmentNew();
        fragment.darkMode = darkMode;
        fragment.localizedTitle = title;
        fragment.localizedDescription = description;
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Manual refresh of existing purchases: marks restoring so onDataChanged shows the refresh
     * alert instead of the purchase thank-you, and loading so the spinner appears.
     */
    public void beginRefresh() {
        this.restoring = true;
        this.loading = true;
        // The second argument is passed as false; the result comes back through onDataChanged or
        // onError on this listener.
        BillingManager.linkSubscription(this, false);
        // requireActivity throws if the fragment is detached at this point.
        requireActivity().runOnUiThread(this::updateView);
        this.refreshRequested = true;
    }

    /**
     * Recomputes the screen from scratch on each call. Every widget is first reset to a default
     * visibility, then the first matching state wins: loading, subscribed, no internet, store
     * failure, server failure, no products. Only after all of these is the normal purchase layout
     * with prices filled in.
     */
    void updateView() {
        final Context context = getContext();
        // Skips all work when detached, since every branch needs a context for strings and
        // colours.
        if (context == null) return;

        // The login button stays hidden for logged-out users; when logged in it shows the account
        // and acts as the log-off trigger through onClick.
        loginButton.setText(TorteTor.getLocalizedString(getContext(), "Log in"));
        loginButton.setVisibility(View.GONE);
        if (TorteTor.isLoggedIn()) {
            loginButton.setVisibility(View.VISIBLE);
            String userDescription = TorteTor.getEmail();
            // Without an email the raw user id is shown, so id 42 fills the '#' of the localized
            // template with "Acct# 42".
            if (userDescription == null) userDescription = "Acct# " + TorteTor.getRawUserId();
            loginButton.setText(TorteTor.getLocalizedString(getContext(), "Logged in as #").replace("#", userDescription));
        }

        // Reset to the defaults of the normal purchase layout; each branch below hides or shows
        // only what differs from this.
        logoImage.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        statusContainer.setVisibility(View.GONE);
        yearlyButton.setVisibility(View.VISIBLE);
        monthlyButton.setVisibility(View.VISIBLE);
        termsText.setVisibility(View.VISIBLE);
        manageButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        bundleButton.setVisibility(View.GONE);
        troubleshootButton.setVisibility(View.GONE);

        // The support button is looked up again and guarded for null, and it is shown only while
        // BillingManager reports support as available.
        Button supportButton = rootView.findViewById(ResourceIdTable.supportButton);
        if (supportButton != null) {
            if (BillingManager.isSupportAvailable()) {
                supportButton.setVisibility(View.VISIBLE);
                supportButton.setOnClickListener(this);
            } else supportButton.setVisibility(View.GONE);
        }
//=========================Progress spinner while loading
////////////////////////////////////////////////////////////////
        if (BillingManager.getState() == BillingManager.BillingState.LOADING || this.loading) {
            // Either BillingManager's own LOADING state or this fragment's flag is enough to show
            // only the spinner and stop.
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);
            statusContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            bundleButton.setVisibility(View.GONE);
            if (supportButton != null) supportButton.setVisibility(View.GONE);
            return;
        }
///////////////////////////Already Subscribed

        if (TorteTor.isSubscribed()) {
            // An active subscription takes priority over every connection error: the purchase
            // controls are hidden and a check-mark status with the manage button is shown.
            refreshButton.setVisibility(View.GONE);
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);

            // These texts overwrite whatever title and description came from newInstance.
            titleText.setText(TorteTor.getLocalizedString(getContext(), "PremiumSubscription"));
            descriptionText.setText(TorteTor.getLocalizedString(getContext(), "HasActiveSubscription"));

            statusIcon.setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.iconCheck));
            statusIcon.setColorFilter(getContext().getColor(darkMode ? ColorRes.colorAccent : ColorRes.colorDefault));
            statusIcon.setVisibility(View.VISIBLE);
            statusMessage.setText(TorteTor.getLocalizedString(getContext(), "SubscriptionSuccess"));
            statusMessage.setTextColor(getContext().getColor(darkMode ? ColorRes.colorAccent : ColorRes.colorDefault));
            bundleButton.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);

            manageButton.setVisibility(View.VISIBLE);

            if (supportButton != null) supportButton.setVisibility(View.GONE);

            // Repeats the status colour choice made a few lines above, with the same result.
            if (darkMode)
                statusMessage.setTextColor(getContext().getColor(ColorRes.colorAccent));
            else statusMessage.setTextColor(getContext().getColor(ColorRes.colorDefault));

            // In dark mode the close button reads "Done" once the user is subscribed.
            if (darkMode) {
                Button cancelBtn = rootView.findViewById(ResourceIdTable.closeButton);
                cancelBtn.setText(TorteTor.getLocalizedString(getContext(), "Done"));
            }
            return;
        }
//////////////////////////NO INTERNET CONNECTION
        else if (BillingManager.getState() == BillingManager.BillingState.NO_INTERNET_CONNECTION) {
            // No connection: the error status and the retry button are shown, and the purchase
            // controls are hidden.
            refreshButton.setVisibility(View.GONE);
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);
            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));
            statusIcon.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorError), PorterDuff.Mode.MULTIPLY);
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.iconError));
            statusMessage.setText(TorteTor.getLocalizedString(getContext(), "ConnectionError"));
            statusContainer.setVisibility(View.VISIBLE);
            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));
            bundleButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            if (supportButton != null) supportButton.setVisibility(View.GONE);

            return;
        }
////////////////////////////Failed to connect to the store
        else if (BillingManager.getState() == BillingManager.BillingState.STORE_CONNECTION_FAILED) {
            refreshButton.setVisibility(View.GONE);
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);

            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));
            statusIcon.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorError), PorterDuff.Mode.MULTIPLY);
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.iconError));
            // The store error text carries the numeric code; for example, code 3 replaces "##"
            // with "3".
            statusMessage.setText(TorteTor.getLocalizedString(getContext(), "ErrorGooglePlayConnection").replace("##", BillingManager.getErrorCode() + ""));
            statusContainer.setVisibility(View.VISIBLE);
            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));

            retryButton.setVisibility(View.VISIBLE);
            bundleButton.setVisibility(View.GONE);
            if (supportButton != null) supportButton.setVisibility(View.GONE);

            return;
        }
///////////////////Failed to connect to the server
        else if (BillingManager.getState() == BillingManager.BillingState.TORTETOR_CONNECTION_FAILED) {
            // Server failure matches the store failure branch, and it also offers the troubleshoot
            // button.
            refreshButton.setVisibility(View.GONE);
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);

            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));
            statusIcon.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorError), PorterDuff.Mode.MULTIPLY);
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.iconError));
            statusMessage.setText(TorteTor.getLocalizedString(getContext(), "ServerError"));
            statusContainer.setVisibility(View.VISIBLE);
            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));

            retryButton.setVisibility(View.VISIBLE);
            bundleButton.setVisibility(View.GONE);
            // Only this branch and the no-products branch show troubleshoot regardless of
            // refreshRequested.
            troubleshootButton.setVisibility(View.VISIBLE);
            if (supportButton != null) supportButton.setVisibility(View.GONE);
            return;
        }
///////////////////Error retrieving subscription product details
        else if (BillingManager.getProducts().lifetimeProduct == null && BillingManager.getProducts().monthlyOffer == null && BillingManager.getProducts().yearlyBasePlan == null && BillingManager.getProducts().monthlyBasePlan == null) {
            // Reached when none of the four checked products loaded. The refresh button is not
            // hidden here, unlike the other error branches, so a refresh stays available.
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);

            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));
            statusIcon.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.colorError), PorterDuff.Mode.MULTIPLY);
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.iconError));
            statusMessage.setText(TorteTor.getLocalizedString(getContext(), "ErrorProducts"));
            statusContainer.setVisibility(View.VISIBLE);
            statusMessage.setTextColor(ContextCompat.getColor(requireContext(), ColorRes.colorError));
            retryButton.setVisibility(View.VISIBLE);
            bundleButton.setVisibility(View.GONE);
            if (supportButton != null) supportButton.setVisibility(View.GONE);
            troubleshootButton.setVisibility(View.VISIBLE);
            return;
        }
        //////////////////////OTHER Subscriptions Messages

        if (TorteTor.hasSiblingSubscription()) {
            // Warns about subscriptions held elsewhere without returning, so the price buttons
            // below still appear under the warning.
            statusMessage.setText(TorteTor.getLocalizedString(requireContext(), "OtherSubscriptionsMessage"));
            statusMessage.setTextColor(ContextCompat.getColor(context, ColorRes.colorWarning));
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(DrawableLoader.getDrawable(getContext(), DrawableIds.iconWarning));
            statusIcon.setColorFilter(ContextCompat.getColor(context, ColorRes.colorWarning), PorterDuff.Mode.MULTIPLY);
            statusContainer.setVisibility(View.VISIBLE);
            // Tapping the warning opens the subscriptions list through openSubscriptionsPage.
            statusContainer.setOnClickListener(this::openSubscriptionsPage);

        }

        // ============================================
        // NORMAL SUBSCRIPTION PRICE DISPLAY (MONTHLY)
        // ============================================
        if (BillingManager.getProducts().monthlyOffer == null && BillingManager.getProducts().monthlyBasePlan == null) {
            // With no monthly product the method stops here, so the yearly, bundle and
            // troubleshoot steps below are not run on this pass.
            monthlyButton.setVisibility(View.GONE);
            return;
        } else {
            monthlyButton.setVisibility(View.VISIBLE);

            // The offer is preferred over the base plan. Each label is "price / unit", for example
            // "4.99 / Month" with the localized unit word.
            if (BillingManager.getProducts().monthlyOffer != null) {
                // The price is taken from the first element of each nested list, so an empty
                // list throws.
                monthlyButton.setText(String.format(
                        "%1$s / %2$s",
                        BillingManager.getProducts().monthlyOffer.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
                        TorteTor.getLocalizedString(context, "Month")));
            } else {
                // The base plan path reads its first pricing phase directly, with no offer list in
                // between.
                monthlyButton.setText(String.format(
                        "%1$s / %2$s",
                        BillingManager.getProducts().monthlyBasePlan.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
                        TorteTor.getLocalizedString(context, "Month")));
            }
        }

        // ============================================
        // NORMAL SUBSCRIPTION PRICE DISPLAY (YEARLY)
        // ============================================
        if (BillingManager.getProducts().yearlyOffer == null && BillingManager.getProducts().yearlyBasePlan == null)
            yearlyButton.setVisibility(View.GONE);
        else {
            // The yearly button follows the same offer-then-base-plan order as monthly, with the
            // localized "Year" unit.
            yearlyButton.setVisibility(View.VISIBLE);

            if (BillingManager.getProducts().yearlyOffer != null) {
                yearlyButton.setText(String.format(
                        "%1$s / %2$s",
                        BillingManager.getProducts().yearlyOffer.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
                        TorteTor.getLocalizedString(context, "Year")));
            } else {
                yearlyButton.setText(String.format(
                        "%1$s / %2$s",
                        BillingManager.getProducts().yearlyBasePlan.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
                        TorteTor.getLocalizedString(context, "Year")));
            }
        }

        // ===========================================================
        // SHOW BUNDLE BUTTON IF AVAILABLE
        // ===========================================================
        if (BillingManager.getProducts().bundleOffer == null && BillingManager.getProducts().bundleBasePlan == null) {
            // Bundle is not available
        } else {
            // The bundle button is only made visible; its purchase runs in a separate activity
            // opened from onClick.
            bundleButton.setVisibility(View.VISIBLE);
        }

        // Offer troubleshooting when a requested refresh found no subscription
        if (!TorteTor.isSubscribed() && this.refreshRequested) {
            // Shown only after a refresh the user asked for still found no subscription.
            troubleshootButton.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Saves the same three values newInstance put into the arguments, under the same keys, so
     * restoreState can read either bundle.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("titleLocalized", localizedTitle);
        outState.putString("descriptionLocalized", localizedDescription);
        outState.putBoolean("darkMode", darkMode);
    }

    /**
     * Missing keys give darkMode false and null texts, and the null texts make onCreateView keep
     * the layout's default title and description.
     */
    public void restoreState(@NonNull Bundle args) {
        this.darkMode = args.getBoolean("darkMode", false);
        this.localizedTitle = args.getString("titleLocalized", null);
        this.localizedDescription = args.getString("descriptionLocalized", null);
    }

    /**
     * Logged-in users get a yes/no log-off dialog; anyone else is sent to the login screen.
     */
    public void showLogoffDialog() {
        if (TorteTor.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(TorteTor.getLocalizedString(getContext(), "Logoff?"));
            builder.setPositiveButton(TorteTor.getLocalizedString(getContext(), "Yes"), this::onLogoffConfirmed);
            builder.setNegativeButton(TorteTor.getLocalizedString(getContext(), "No"), SubscriptionFragmentNew::dismissDialog);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            requireContext().startActivity(intent);
        }
    }

    /**
     * Collects the stored subscription records into JSON and opens the support contact page with
     * that data attached. Clearing refreshRequested hides the troubleshoot button on the next
     * redraw.
     */
    void sendTroubleshootingEmail() {
        this.refreshRequested = false;
        JSONArray currentSubscriptions = new JSONArray();

        // Each key names a preference prefix such as "subscription_<key>_transaction_id"; keys
        // with no stored transaction id are skipped.
        String[] subsKeys = {"original", "sls", "vox", "seer", "bundle"};
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);

        for (String sub : subsKeys) {
            // An empty default marks the key as never purchased on this device.
            String transactionId = TorteTor.getStringPref(String.format("subscription_%s_transaction_id", sub), "");

            if (transactionId.equals("")) continue;

            String subId = TorteTor.getStringPref(String.format("subscription_%s_user_id", sub), "");

            // For the bundle the assigned user comes from the shared "subscription_user_id"
            // preference instead of a per-key one.
            if (sub.equals("bundle"))
                subId = TorteTor.getStringPref("subscription_user_id", "");

            // Expiry in epoch milliseconds; a missing value reads as 0.
            long epoch = TorteTor.getLongPref(String.format("subscription_%s", sub), 0);
            String email = TorteTor.getStringPref(String.format("subscription_%s_email", sub), "");
            // The includes list defaults to the key itself, so a record with no stored list counts
            // as covering only that key when the app name is checked.
            String includes = TorteTor.getStringPref(String.format("subscription_%s_includes", sub), sub);

            // The date is printed with a 12-hour "hh" field in the US locale; a missing expiry of
            // 0 prints the epoch start.
            String dateString = formatter.format(new Date(epoch));
            Date date = new Date(epoch);

            String status = "ACTIVE";

            // The checks run in order and the first match wins. An expiry below 31501800,
            // including the default 0, is reported as cancelled/refunded, and a past date as
            // expired. A non-empty owner different from the current user gives incorrect user.
            // Otherwise the record counts as wrong app when the includes list does not contain the
            // app name, compared case-insensitively.
            if (epoch < 31501800)
                status = "CANCELLED/REFUNDED";
            else if (date.getTime() < System.currentTimeMillis())
                status = "EXPIRED";
            else if (!subId.equals("") && !subId.equals(TorteTor.getCurrentUserId()))
                status = "INCORRECT USER";
            else if (!includes.toUpperCase().contains(TorteTor.appName.toUpperCase()))
                status = "WRONG APP";

            // Each field is put in its own try so a failure on one still leaves the others in the
            // record.
            JSONObject obj = new JSONObject();

            try {
                obj.put("transactionId", transactionId);
            } catch (Exception ignored) {
            }

            try {
                obj.put("user", subId); // Account the purchase is assigned to
            } catch (Exception ignored) {
            }

            try {
                obj.put("email", email);
            } catch (Exception ignored) {
            }

            try {
                // The reported includes value is re-read with an empty default, so it can be blank
                // even where the status check above used the key as its default.
                obj.put("includes", TorteTor.getStringPref(String.format("subscription_%s_includes", sub), ""));
            } catch (Exception ignored) {
            }

            try {
                obj.put("expires", dateString);
            } catch (Exception ignored) {
            }

            try {
                obj.put("status", status);
            } catch (Exception ignored) {
            }

            currentSubscriptions.put(obj);
        }

        // Never filled, so it is always sent as an empty array.
        JSONArray pastSubscriptions = new JSONArray();

        // Top-level body with the account, device, app name and both subscription arrays.
        JSONObject body = new JSONObject();

        try {
            body.put("userId", TorteTor.getCurrentUserId());
        } catch (Exception ignored) {
        }

        try {
            body.put("email", TorteTor.getEmail());
        } catch (Exception ignored) {
        }

        try {
            body.put("deviceId", TorteTor.getAppDeviceId());
        } catch (Exception ignored) {
        }

        try {
            body.put("app", TorteTor.appName);
        } catch (Exception ignored) {
        }

        try {
            body.put("previousSubscriptions", pastSubscriptions);
        } catch (Exception ignored) {
        }

        try {
            body.put("currentSubscriptions", currentSubscriptions);
        } catch (Exception ignored) {
        }

        // The JSON is turned into UTF-8 bytes, encoded with the shared codec and appended to the
        // contact address as the data parameter.
        try {
            String encodedBody = encoding.Codec.getInstance().encode(body.toString().getBytes("UTF-8"));
            String url = "https://support.example/contact?reason=Subscription Troubleshooting&data=" + encodedBody;
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            // If encoding or launching fails, the contact page is opened again without the data
            // parameter, and a second failure is ignored.
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://support.example/contact?reason=Subscription Troubleshooting")));
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Dispatches on view id. Purchase, retry and refresh set loading and redraw before starting
     * async work so the spinner shows at once, and the listener callbacks later clear it.
     */
    @Override
    public void onClick(View v) {
        // The login button doubles as the log-off trigger, which is why it opens the dialog rather
        // than a login screen.
        if (v.getId() == ResourceIdTable.manageButton) {
            openPlayStoreSubscriptions();
        } else if (v.getId() == ResourceIdTable.loginButton) {
            showLogoffDialog();
        } else if (v.getId() == ResourceIdTable.retryButton) {//retryButton
            // Retry chain: the spinner is shown, then a check-in runs, then reloadPurchases, then
            // onReloadOnUiThread, and finally onLoadingFinished redraws.
            this.loading = true;
            updateView();

            TorteTor.checkIn(true, false, this::reloadPurchases);
        } else if (v.getId() == ResourceIdTable.supportButton) {
            startActivity(new Intent(getContext(), HalloweenView.class));
        } else if (v.getId() == ResourceIdTable.monthlyButton) {
            // The monthly offer is used when loaded, otherwise the fallback product; only when
            // both are null is an alert shown instead of a purchase.
            ProductDetails offer;
            if (BillingManager.getProducts().monthlyOffer == null)
                offer = BillingManager.getProducts().fallbackProduct;
            else offer = BillingManager.getProducts().monthlyOffer;

            if (offer == null) {
                TorteTor.showAlert(
                        getContext(),
                        "There was an issue processing your request. If this issue persists, please report this issue using the contact form at support.example"
                );
                return;
            }

            // The spinner stays up until BillingManager calls onDataChanged or onError on this
            // listener.
            this.loading = true;
            updateView();

            // The chosen product and the monthly base plan are passed together; the result comes
            // back through this fragment's BillingListener methods.
            BillingManager.launchPurchase(
                    getActivity(),
                    offer,
                    BillingManager.getProducts().monthlyBasePlan,
                    this
            );
        } else if (v.getId() == ResourceIdTable.yearlyButton) {

            // Same selection as monthly, using the yearly offer and then the shared fallback
            // product.
            ProductDetails offer;
            if (BillingManager.getProducts().yearlyOffer == null)
                offer = BillingManager.getProducts().fallbackProduct;
            else offer = BillingManager.getProducts().yearlyOffer;

            if (offer == null) {
                TorteTor.showAlert(
                        getContext(),
                        "There was an issue processing your request. If this issue persists, please report this issue using the contact form at support.example"
                );
                return;
            }

            this.loading = true;
            updateView();

            BillingManager.launchPurchase(
                    getActivity(),
                    offer,
                    BillingManager.getProducts().yearlyBasePlan,
                    this
            );
        } else if (v.getId() == ResourceIdTable.refreshButton) {// refreshButton
            // Refresh reuses beginRefresh, which also marks restoring for the result alert.
            beginRefresh();
        } else if (v.getId() == ResourceIdTable.bundleButton) { //bundle Subscription
            // The bundle purchase is handled by a separate activity, not by this fragment.
            Intent intent = new Intent(getContext(), BundleSubscriptionActivity.class);
            requireContext().startActivity(intent);
        } else if (v.getId() == ResourceIdTable.troubleshootButton) {
            // Shown only after an unsuccessful refresh or with a server or product error.
            sendTroubleshootingEmail();
        }
    }

    /**
     * Set by beginRefresh and read once by onDataChanged to choose which alert to show, then
     * cleared.
     */
    boolean restoring = false;

    /**
     * BillingManager reports new purchase data here. loading is cleared before the redraw is
     * posted so the spinner is gone when updateView runs.
     */
    @Override
    public void onDataChanged() {
        Activity activity = getActivity();
        // Cleared even when detached so a later redraw does not stay stuck on the spinner.
        this.loading = false;

        if (activity != null) {
            activity.runOnUiThread(this::updateView);

            // A subscribed result after a refresh shows the refresh-complete alert, and after a
            // purchase the thank-you alert. When not subscribed but past purchases exist, the
            // existing-purchases message is shown.
            if (TorteTor.isSubscribed()) {
                if (this.restoring) {
                    TorteTor.showTitledAlert(activity, "PurchaseRefreshCompleteDescription", "");
                } else {
                    TorteTor.showTitledAlert(activity, "PurchaseSuccessful", "ThankYouSubscription");
                }
            } else if (BillingManager.hasPastPurchases()) {
                TorteTor.showTitledAlert(activity, "PurchaseRefreshCompleteDescription", "Existing purchases message");
            }
        }

        // Reset even when detached so the next purchase is not reported as a refresh.
        this.restoring = false;
    }

    /**
     * BillingManager reports failures here with a numeric code; loading is cleared first and the
     * redraw is posted only while attached.
     */
    @Override
    public void onError(int code) {
        // Cleared before the attachment check so the flag does not stay set if the fragment is
        // detached.
        this.loading = false;
        Activity activity = getActivity();
        Context context = getContext();

        if (activity != null && context != null) {
            activity.runOnUiThread(this::updateView);

            // Codes 401 and 403 prompt a login, which starts once the alert is accepted. 410 and
            // 404 show expiry and not-subscribed alerts.
            switch (code) {
                case 401:
                case 403:
                    TorteTor.showAlertCallback(context, TorteTor.getLocalizedString(getContext(), "NeedToLoginToAccessPremium"), () -> startLogin(context));
                    break;
                case 410:
                    TorteTor.showAlert(context, TorteTor.getLocalizedString(context, "YourSubscriptionHasExpired"));
                    break;
                case 404:
                    TorteTor.showAlert(context, TorteTor.getLocalizedString(context, "NotSubscribed"));
                    break;
                // Code 1 is ignored with no alert; the redraw above has already removed the
                // spinner.
                case 1:
                    break;
                // Code 7 starts a refresh, which sets loading and restoring again and waits for
                // the next callback.
                case 7:
                    beginRefresh();
                    break;
                default:
                    // Any other code is shown after the server error text, so 500 appends "(500)".
                    TorteTor.showAlert(context, TorteTor.getLocalizedString(context, "ServerError") + "(" + code + ")");
                    break;
            }
        }
    }
}
