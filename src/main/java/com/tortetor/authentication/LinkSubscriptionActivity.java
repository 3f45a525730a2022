/*
 * Shows a screen where a subscribed, signed-in user links their subscription to their account,
 * then either closes or, for a newly created account, moves on to avatar selection. onCreate reads
 * the "NewAccount" extra, fills the localized texts and builds a terms line with two clickable
 * links. onClick sends the link button through subscription and login checks before calling
 * BillingManager.linkSubscription, and treats any other clicked view as cancel or skip. The
 * newAccount flag is the state both paths read to decide where they end, and the buttons and
 * progress bar swap visibility while a link request is running.
 */
package com.tortetor.authentication;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import compat.DrawableLoader;

import com.tortetor.billing.BillingManager;
import com.tortetor.utils.TorteTor;

public class LinkSubscriptionActivity extends ComponentActivity implements View.OnClickListener {
    /**
     * Set from the "NewAccount" intent extra in onCreate; false makes the screen simply close when
     * done, true forwards to AvatarSelectionActivity instead.
     */
    boolean newAccount = false;

    ImageView iconView;

    TextView titleView;
    TextView explanationView;
    TextView unlockView;
    TextView termsView;
    Button linkButton;
    Button cancelButton;
    ProgressBar progressBar;

    /**
     * Click handler used only when the clickable spans cannot be placed, so tapping anywhere on
     * the terms text still opens the terms page.
     */
    private void openTermsPage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-site.example/terms"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the link button starts linking; every other view registered with this listener
        // falls to the else branch below.
        if (v == linkButton) {
            // Subscription is checked before login, so a user who is neither sees only the
            // not-subscribed alert; each alert closes the screen once dismissed.
            if (!TorteTor.isSubscribed()) {
                TorteTor.showAlertCallback(this, "NotSubscribed", () -> {finish();});
            } else {
                if (!TorteTor.isLoggedIn()) {
                    TorteTor.showAlertCallback(this, "YouNeedToLogIn", () -> {
                        finish();
                    });
                } else {
                    // Hiding both buttons and the terms blocks a second request while one is
                    // pending; hideProgress reverses exactly these four changes.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.animate();

                    cancelButton.setVisibility(View.GONE);
                    linkButton.setVisibility(View.GONE);
                    termsView.setVisibility(View.GONE);

                    // The listener's view work and navigation go through runOnUiThread, so they
                    // run on the main thread whichever thread BillingManager calls back on.
                    BillingManager.linkSubscription(new BillingManager.BillingListener() {
                        private void openNextScreen() {
                            if (!newAccount) {
                                finish();
                            } else {
                                Intent intent = new Intent(LinkSubscriptionActivity.this, AvatarSelectionActivity.class);
                                // NEW_TASK with TASK_ON_HOME starts avatar selection in a task
                                // that returns to the home screen on back, and finish removes this
                                // screen so it is not returned to.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                startActivity(intent);
                                finish();
                            }
                        }

                        private void finishAfterMessage() {
                            runOnUiThread(this::openNextScreen);
                        }

                        @Override
                        public void onDataChanged() {
                            // Any exception from showing the alert is swallowed; openNextScreen is
                            // then never reached and the progress bar stays shown.
                            try {
                                TorteTor.showAlertCallback(LinkSubscriptionActivity.this, "AccountLinkSuccessMessage",
                                        this::finishAfterMessage);
                            } catch (Exception ignored) {}
                        }

                        private void hideProgress() {
                            progressBar.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.VISIBLE);
                            linkButton.setVisibility(View.VISIBLE);
                            termsView.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onError(int code) {
                            // The error code is not shown; the form is restored so the user can
                            // try again.
                            runOnUiThread(this::hideProgress);
                        }
                    }, true);
                }
            }
        } else {
            // Cancel or Skip uses the same navigation as a successful link, so a new account that
            // skips linking still reaches avatar selection.
            if (!newAccount) {
                finish();
            } else {
                Intent intent = new Intent(LinkSubscriptionActivity.this, AvatarSelectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null)
            getWindow().setNavigationBarColor(getColor(ColorRes.navigation_bar));

        setContentView(LayoutIds.activity_link_subscription);

        try {
            // With no extras getExtras() is null and this throws; the catch then sets false, the
            // same result as a missing key.
            newAccount = getIntent().getExtras().getBoolean("NewAccount");
        } catch (Exception ignored) { newAccount = false; }

        iconView = findViewById(ResourceIdTable.link_subscription_icon);
        titleView = findViewById(ResourceIdTable.link_subscription_title);
        explanationView = findViewById(ResourceIdTable.link_subscription_explanation);
        unlockView = findViewById(ResourceIdTable.link_subscription_unlock);
        linkButton = findViewById(ResourceIdTable.link_subscription_button);
        cancelButton = findViewById(ResourceIdTable.link_subscription_cancel);
        termsView = findViewById(ResourceIdTable.link_subscription_terms);
        progressBar = findViewById(ResourceIdTable.progress_bar);

        titleView.setText(TorteTor.getLocalizedString(this, "LinkYourSubscription"));
        explanationView.setText(TorteTor.getLocalizedString(this, "LinkSubscriptionExplanation"));
        unlockView.setText(TorteTor.getLocalizedString(this, "LinkToUnlock"));
        linkButton.setText(TorteTor.getLocalizedString(this, "LinkYourSubscription"));
        cancelButton.setText(TorteTor.getLocalizedString(this, "Cancel"));
        iconView.setImageDrawable(DrawableLoader.getDrawable(this, DrawableIds.link_subscription_icon));

        if (newAccount) {
            // Only the label changes for a new account; the click still goes through the same else
            // branch in onClick.
            cancelButton.setText(TorteTor.getLocalizedString(this, "Skip"));
        }

        String termsLink = TorteTor.getLocalizedString(this, "TermsOfUse");
        String privacyLink = TorteTor.getLocalizedString(this, "PrivacyPolicy");
        String termsText = TorteTor.getLocalizedString(this, "ReadOur#and#");
        // Placeholders may be written as ASCII or fullwidth '#'
        termsText = termsText.replaceFirst("#+", termsLink);
        termsText = termsText.replaceFirst("#+", privacyLink);
        // These only act where the text used fullwidth marks; each replaceFirst swaps the first
        // remaining run of one or more marks, so the first run gets the terms title and the second
        // the privacy title.
        termsText = termsText.replaceFirst("＃+", termsLink);
        termsText = termsText.replaceFirst("＃+", privacyLink);
        // For "Read our # and #" with titles "Terms" and "Privacy" the text becomes "Read our
        // Terms and Privacy", giving terms 9 to 14 and privacy 19 to 26. If a title is absent,
        // indexOf returns -1 and setSpan throws, which triggers the fallback below.
        int termsLinkStart = termsText.indexOf(termsLink);
        int termsLinkEnd = termsLinkStart + termsLink.length();
        int privacyLinkStart = termsText.indexOf(privacyLink);
        int privacyLinkEnd = privacyLinkStart + privacyLink.length();

        SpannableStringBuilder termsBuilder = new SpannableStringBuilder(termsText);

        // Both spans use the same underlined light-blue colour; overriding updateDrawState
        // replaces the default link styling.
        ClickableSpan termsSpan = new ClickableSpan() {

            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-site.example/terms"));
                startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legal-site.example/privacy"));
                startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        try {
            // EXCLUSIVE_EXCLUSIVE keeps text added at a span's edges outside it, and
            // LinkMovementMethod is what delivers taps to the ClickableSpans.
            termsBuilder.setSpan(termsSpan, termsLinkStart, termsLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsBuilder.setSpan(privacySpan, privacyLinkStart, privacyLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsView.setText(termsBuilder);
            termsView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            // Links could not be placed; make the whole text open the terms page
            termsView.setText(termsText);
            termsView.setOnClickListener(this::openTermsPage);
        }

    }
}
