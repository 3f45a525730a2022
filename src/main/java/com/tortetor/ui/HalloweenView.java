/*
 * Shows a seasonal subscription offer screen and runs its purchase. onCreate sets up the screen
 * according to billing state: when billing is ready it wires the links and buttons and fills in
 * the price and days-left text, and otherwise it shows the unavailable state. A purchase goes
 * through BillingManager.launchPurchase with this activity as listener; errors lead to the
 * unavailable view and data changes lead to the thank-you view. The public show and clear methods
 * post the private view methods to the UI thread, so billing callbacks can call them from any
 * thread.
 */
package com.tortetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.billing.BillingManager;
import com.tortetor.utils.TorteTor;

import java.util.Calendar;
import java.util.Date;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class HalloweenView extends Activity implements BillingManager.BillingListener {


    /**
     * Any failure to open the terms page, such as having no app to handle the view intent, is
     * ignored.
     */
    private void openTerms(View view)
    {
        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms"));
            startActivity(browserIntent);
        }
        catch (Exception e){}
    }

    private void closeScreen(View view)
    {
        finish();
    }

    /**
     * Shows progress before the product check; if there are no product details it switches
     * straight to the unavailable view.
     */
    private void onBuyClicked(View view)
    {
        showPlans();
        ProductDetails product = BillingManager.getPurchaseOffer().productDetails;
        if(product == null)
        {
            showUnavailable();
            return;
        }
        BillingManager.launchPurchase(this, product, null, this);
    }


    /**
     * Hides the buy button and relabels the done button, leaving only the status message and a way
     * out.
     */
    private void showThankYouView()
    {
        clearStatus();
        findViewById(ResourceIdTable.statusLabel).setVisibility(View.VISIBLE);
        findViewById(ResourceIdTable.buyButton).setVisibility(View.GONE);
        ((LocalizedLabel) findViewById(ResourceIdTable.statusLabel)).setLocalizedText("ThankYouSubscription");
        ((LocalizedButton) findViewById(ResourceIdTable.doneButton)).setLocalizedText("Done");
    }

    private void showUnavailableView()
    {
        clearStatus();
        findViewById(ResourceIdTable.statusLabel).setVisibility(View.VISIBLE);
        findViewById(ResourceIdTable.progressView).setVisibility(View.GONE);
        findViewById(ResourceIdTable.purchaseOptions).setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the purchase options for a progress view while a purchase is pending.
     */
    private void showPlansView()
    {
        findViewById(ResourceIdTable.progressView).setVisibility(View.VISIBLE);
        findViewById(ResourceIdTable.purchaseOptions).setVisibility(View.GONE);
    }

    private void clearStatusView()
    {
        findViewById(ResourceIdTable.progressView).setVisibility(View.GONE);
        findViewById(ResourceIdTable.purchaseOptions).setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(int error)
    {
        showUnavailable();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.halloweenView);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));

        findViewById(ResourceIdTable.statusLabel).setVisibility(View.GONE);
        findViewById(ResourceIdTable.progressView).setVisibility(View.GONE);

        if(!BillingManager.isReady())
        {
            showUnavailable();
        }
        else
        {
            findViewById(ResourceIdTable.termsLink).setClickable(true);
            findViewById(ResourceIdTable.termsLink).setOnClickListener(this::openTerms);
            findViewById(ResourceIdTable.doneButton).setOnClickListener(this::closeScreen);
            findViewById(ResourceIdTable.buyButton).setOnClickListener(this::onBuyClicked);

            // Replaces the two fixed price figures in the localized description with the formatted
            // price of the first pricing phase of the first offer. A null anywhere in that chain
            // keeps the layout's text.
            if(BillingManager.getPurchaseOffer().productDetails != null)
            {
                try
                {
                    String format = TorteTor.getLocalizedString(this, "HalloweenCostDescription");
                    format = format.replace("8.99",  BillingManager.getPurchaseOffer().productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    format = format.replace("11.99", BillingManager.getPurchaseOffer().productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    String promoDescription = format;
                    ((TextView)  findViewById(ResourceIdTable.costDescription)).setText(promoDescription);
                }
                catch(NullPointerException e){}
            }

            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            cal.setTime(date);

            // Counts today as a day left, so on day 25 this gives 31 - 25 + 1 = 7.
            int daysUntilEnd = 31 - cal.get(Calendar.DAY_OF_MONTH) + 1; // count today

            String text = TorteTor.getLocalizedString(this, "30DaysLeft");

            // The number in the localized template is replaced with the real count; a count of 1
            // or less uses the singular string instead.
            text = text.replace("30", "" + daysUntilEnd);
            if(daysUntilEnd <= 1)
            {
                text = TorteTor.getLocalizedString(this, "1DayLeft");
            }

            ((TextView)findViewById(ResourceIdTable.daysLeftLabel)).setText(text);
        }

    }

    public void showUnavailable()
    {
        runOnUiThread(this::showUnavailableView);
    }
    public void showPlans()
    {
        runOnUiThread(this::showPlansView);
    }
    public void clearStatus()
    {
        runOnUiThread(this::clearStatusView);
    }



    /**
     * Called once purchase data changes; the thank-you view is posted after the unavailable view,
     * so the thank-you state is what stays on screen.
     */
    @Override
    public void onDataChanged() {
        showUnavailable();
        runOnUiThread(this::showThankYouView);
    }

}
