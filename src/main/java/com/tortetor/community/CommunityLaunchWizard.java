/*
 * Runs a three-step onboarding screen for the community feature: an intro step, an optional
 * location-permission step and a done step, each described by a fixed WizardStep. currentStep is
 * the only mutable state. onClick and the permission callback move it between the static steps and
 * then call scheduleUpdate, which redraws every view from the current step on the UI thread.
 * onCreate must bind the views and listeners before the first update, because updateContent
 * dereferences every view field.
 */
package com.tortetor.community;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;

import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LocationHelper;

import java.util.Map;

public class CommunityLaunchWizard extends ComponentActivity implements View.OnClickListener {
    ImageView iconView;
    TextView titleText;
    TextView messageText;
    TextView subtitleText;
    Button primaryButton;
    Button secondaryButton;
    TextView legalText;

    /**
     * Starts at the intro step. introStep is static, so it is built at class initialisation,
     * before any instance field initialiser runs, and this reference is never null here.
     */
    WizardStep currentStep = introStep;

    static final WizardStep introStep = new WizardStep("IntroducingTorteTorExplore", "TorteTorExploreIntro", DrawableIds.iconExplore, "", false, "", "Next");
    static final WizardStep locationStep = new WizardStep("NearbyHauntedLocations", "WeCanNowRecommendNearbyHauntedLocations", DrawableIds.iconLocation, "AllowLocationServices", true, "", "Next");
    static final WizardStep doneStep = new WizardStep("BundleSubscriptionSuccessTitle", "CommunityNowAvailable", DrawableIds.iconSuccess,"", false, "", "Done");

    /**
     * Registered as a field initialiser so that registration happens before the activity is
     * started, which the activity result API requires.
     */
    final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

    /**
     * The granted map is not read: whether the user allows or denies location, the wizard moves to
     * the done step.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        this.currentStep = doneStep;
        this.scheduleUpdate();
    }

    /**
     * Click target for the legal line when the link spans could not be placed; it hands a view
     * intent for the terms page to whatever app handles it.
     */
    private void openTerms(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
        startActivity(intent);
    }

    /**
     * Redraws every view from currentStep and rebuilds the legal line on each call, even on steps
     * where showLegal hides it. All texts come from TorteTor.getLocalizedString using the step's
     * keys.
     */
    private void updateContent() {
        iconView.setImageDrawable(AppCompatResources.getDrawable(this, this.currentStep.iconRes));
        titleText.setText(TorteTor.getLocalizedString(this, this.currentStep.titleKey));
        messageText.setText(TorteTor.getLocalizedString(this, this.currentStep.messageKey));
        subtitleText.setText(TorteTor.getLocalizedString(this, this.currentStep.subtitleKey));
        primaryButton.setText(TorteTor.getLocalizedString(this, this.currentStep.primaryLabelKey));
        // A button whose localised label comes back equal to an empty string is removed from the
        // layout rather than shown blank.
        primaryButton.setVisibility(primaryButton.getText().equals("") ? View.GONE : View.VISIBLE);
        secondaryButton.setText(TorteTor.getLocalizedString(this, this.currentStep.secondaryLabelKey));
        secondaryButton.setVisibility(secondaryButton.getText().equals("") ? View.GONE : View.VISIBLE);
        this.legalText.setVisibility(this.currentStep.showLegal ? View.VISIBLE : View.GONE);
        String termsTitle = TorteTor.getLocalizedString(this, "TermsOfUse");
        String privacyTitle = TorteTor.getLocalizedString(this, "PrivacyPolicy");
        // Example: a template "Read our ## and #" becomes "Read our " + terms title + " and " +
        // privacy title, because each replaceFirst swaps only the first remaining run of one or
        // more number signs.
        String allText = TorteTor.getLocalizedString(this, "ReadOur#and#");
        allText = allText.replaceFirst("#+", termsTitle);
        allText = allText.replaceFirst("#+", privacyTitle);
        // Some translations use the full-width number sign as placeholder
        allText = allText.replaceFirst("\uff03+", termsTitle);
        allText = allText.replaceFirst("\uff03+", privacyTitle);
        // If a title is not found, indexOf returns -1, setSpan below throws and the catch branch runs.
        int termsStart = allText.indexOf(termsTitle);
        int termsEnd = termsStart + termsTitle.length();
        int privacyStart = allText.indexOf(privacyTitle);
        int privacyEnd = privacyStart + privacyTitle.length();
        SpannableStringBuilder ssb = new SpannableStringBuilder(allText);
        TermsLinkSpan termsSpan = new TermsLinkSpan(this);
        PrivacyLinkSpan privacySpan = new PrivacyLinkSpan(this);
        try {
            // Exclusive-exclusive bounds cover exactly the title characters found by indexOf;
            // LinkMovementMethod on the next lines lets taps on these spans reach them.
            ssb.setSpan(termsSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            legalText.setText(ssb);
            legalText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            // Titles not found in the text: fall back to a plain clickable label
            legalText.setText(allText);
            legalText.setOnClickListener(this::openTerms);
        }
    }

    /**
     * Entry point for every redraw. runOnUiThread runs updateContent at once when already on the
     * UI thread and posts it otherwise, so the permission callback and any other thread can call
     * it.
     */
    public void scheduleUpdate() {
        runOnUiThread(this::updateContent);
    }

    /**
     * Fixed description of one screen: resource keys for each text, an icon drawable id and
     * whether the legal line is shown. The constructor takes the primary label key before the
     * secondary one, so in the three steps above the primary key is empty and the Next/Done key
     * goes to the secondary button.
     */
    private static class WizardStep {
        final String titleKey;
        final String messageKey;
        final int iconRes;
        final String subtitleKey;
        final Boolean showLegal;
        final String secondaryLabelKey;
        final String primaryLabelKey;

        public WizardStep(String titleKey, String messageKey, int iconRes, String subtitleKey, boolean showLegal, String primaryLabelKey, String secondaryLabelKey) {
            this.titleKey = titleKey;
            this.messageKey = messageKey;
            this.iconRes = iconRes;
            this.subtitleKey = subtitleKey;
            this.showLegal = showLegal;
            this.secondaryLabelKey = secondaryLabelKey;
            this.primaryLabelKey = primaryLabelKey;
        }
    }

    @Override
    public void onClick(View view) {
        // Primary button: from the location step it skips the permission request and goes straight
        // to done. From the done step it opens the login screen in a new task placed over the home
        // screen, without finishing this activity or setting the shown flag.
        if (view.getId() == ResourceIdTable.wizardPrimaryButton) {
            if (this.currentStep == locationStep) {
                this.currentStep = doneStep;
                this.scheduleUpdate();
            }
            else if (this.currentStep == doneStep) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
            }
        }
        // The secondary button carries the Next/Done labels and drives the usual path through the
        // steps.
        if (view.getId() == ResourceIdTable.wizardSecondaryButton) {
            if (this.currentStep == introStep) {
                // Users who have already granted location skip the location step entirely.
                if (LocationHelper.hasPermission(this)) {
                    this.currentStep = doneStep;
                }
                else {
                    this.currentStep = locationStep;
                }
                this.scheduleUpdate();
                return;
            }
            else if (this.currentStep == locationStep) {
                String[] perms = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                };
                // The outcome arrives in onPermissionResult. currentStep is still locationStep
                // when launch returns, so the done check below does not fire on this click.
                permissionLauncher.launch(perms);
            }
            // Reached only when the click began on the done step; records that the wizard was
            // shown, then closes it.
            if (this.currentStep == doneStep) {
                TorteTor.setGlobalBoolean("hasShownCommunityWizard", true);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
        }

        setContentView(LayoutIds.wizardLayout);

        iconView = findViewById(ResourceIdTable.wizardIcon);
        titleText = findViewById(ResourceIdTable.wizardTitle);
        messageText = findViewById(ResourceIdTable.wizardMessage);
        subtitleText = findViewById(ResourceIdTable.wizardSubtitle);
        primaryButton = findViewById(ResourceIdTable.wizardPrimaryButton);
        secondaryButton = findViewById(ResourceIdTable.wizardSecondaryButton);
        legalText = findViewById(ResourceIdTable.wizardLegalText);
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        scheduleUpdate();
        // The community tab flag is set as soon as the wizard is created, whether or not the user
        // finishes it.
        TorteTor.setBooleanAllApps("hasCommunityTab", true);
    }
}
