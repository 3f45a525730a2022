/*
 * Shows the bundle subscription offer: monthly and annual purchase buttons priced from
 * BillingManager's selected product, plus restore, account and close buttons and terms text with
 * tappable links. updateUi alone decides what is visible. It reads the loading flag,
 * BillingManager's state and the subscription state held by TorteTor. It runs after onCreate binds
 * the views and again whenever billing calls back through onDataChanged or onError. Purchases and
 * restores set loading first, so the spinner replaces the buttons and the screen re-polls every
 * three seconds until a callback clears the flag. Reaching SUBSCRIBED_ALL closes the screen.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.TextUtilsKt;

import java.util.List;

/**
 * Registers itself as the click listener for every button and is passed as the BillingListener to
 * launchPurchase, so billing results come back to onDataChanged and onError.
 */
public final class BundleSubscriptionActivity extends Activity implements View.OnClickListener, BillingManager.BillingListener {

	/**
	 * Marks the screen busy and refreshes on the UI thread, so the spinner shows until onDataChanged
	 * or onError clears the flag.
	 */
	public final void restorePurchases() {
		// Set before the refresh is queued so that updateUi takes its busy branch.
		loading = true;
		BillingManager.linkSubscription(this, false);

		// runOnUiThread runs the refresh at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(() -> refreshOnRestore(BundleSubscriptionActivity.this));
	}
	/**
	 * While true, updateUi hides the buttons and terms and shows the spinner. Apart from
	 * restorePurchases, the monthly and annual buttons set it. onDataChanged and onError clear it,
	 * as does the annual click when no product exists.
	 */
	private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onRestoreInstanceState is an empty override here, so this call restores nothing.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // When getWindow returns null the navigation bar keeps its theme colour.
        if (getWindow() != null) {
            getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
        }

        setContentView(LayoutIds.bundleSubscription);

        titleView = findViewById(ResourceIdTable.bundleTitle);

        descriptionView = findViewById(ResourceIdTable.bundleDescription);
        imageView = findViewById(ResourceIdTable.bundleImage);

        // After this point in time the Seer description and image are shown
        long now = System.currentTimeMillis();
        // The current time in epoch milliseconds is compared with a fixed cutoff. Before it, the
        // description and image defined by the layout stay in place.
        if (now > 1696114800000L) {
            descriptionView.setText(TextUtilsKt.getLocalizedString("BundleSubscriptionDescriptionSeer"));
            imageView.setImageResource(DrawableIds.bundleSeer);
        }

        monthlyButton = findViewById(ResourceIdTable.monthlyButton);
        annualButton = findViewById(ResourceIdTable.annualButton);
        restoreButton = findViewById(ResourceIdTable.restoreButton);
        accountButton = findViewById(ResourceIdTable.accountButton);
        closeButton = findViewById(ResourceIdTable.closeButton);

        monthlyButton.setOnClickListener(this);
        annualButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        progressBar = findViewById(ResourceIdTable.progressBar);

        // Find the terms TextView
        termsView = findViewById(ResourceIdTable.termsText);

        String terms = TextUtilsKt.getLocalizedString("SubscriptionTermsAndroidBundle");
        String termsOfUse = TextUtilsKt.getLocalizedString("TermsOfUse");
        String privacyPolicy = TextUtilsKt.getLocalizedString("PrivacyPolicy");
        // replaceFirst takes a regular expression, so each call swaps the first run of one or more
        // '#' characters. With a template like 'Read ## and ###', the first run becomes the
        // terms-of-use label and the next one the privacy label.
        terms = terms.replaceFirst("#+", termsOfUse);
        terms = terms.replaceFirst("#+", privacyPolicy);

        // Find the indexes of the "Terms of Use" and "Privacy Policy" in the resulting string
        int termsOfUseStartIndex = terms.indexOf(termsOfUse);
        // indexOf returns the first occurrence, or -1 when the label is absent. A 12-character
        // label that is missing gives start -1 and end 11, and setSpan then throws into the
        // fallback below.
        int termsOfUseEndIndex = termsOfUseStartIndex + termsOfUse.length();
        int privacyPolicyStartIndex = terms.indexOf(privacyPolicy);
        int privacyPolicyEndIndex = privacyPolicyStartIndex + privacyPolicy.length();

        // Create a SpannableStringBuilder to hold the text and spans
        SpannableStringBuilder builder = new SpannableStringBuilder(terms);

        // Create a ClickableSpan for "Terms of Use"
        ClickableSpan termsOfUseSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms"));
                startActivity(intent);
            }

            // Overrides ClickableSpan's drawing so the link text uses a fixed RGB colour with an
            // underline.
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        // Create a ClickableSpan for "Privacy Policy"
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy"));
                startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        // Both spans are set before any text is shown, so a bad range for either one drops to
        // plain text.
        try {
            builder.setSpan(termsOfUseSpan, termsOfUseStartIndex, termsOfUseEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(privacyPolicySpan, privacyPolicyStartIndex, privacyPolicyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsView.setText(builder);
            termsView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            // Fallback with no links: a tap anywhere on the text opens the terms of use only.
            termsView.setText(terms);
            termsView.setOnClickListener(v -> openTerms(BundleSubscriptionActivity.this, v));
        }

        // Runs only after every view it touches has been bound above.
        updateUi();
	}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen after the bundle was bought, for instance from the success
        // screen, closes it.
        if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL) {
            finish();
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Tap handler used only by the plain-text fallback of the terms view.
	 */
	private static final void openTerms(BundleSubscriptionActivity activity, View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms")));
    }

	@Override
	public void onDataChanged() {
        loading = false;
		// On full subscription the success screen opens without a refresh, and this screen closes
		// itself in onResume when it returns to the front.
		if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL) {
			Intent popup = new Intent(this, BundleSubscriptionSuccessActivity.class);
			startActivity(popup);
		}
		else {
			runOnUiThread(() -> refreshOnUpdate(BundleSubscriptionActivity.this));
		}
	}

    @Override
	public void onError(int code) {
        loading = false;
        runOnUiThread(() -> refreshOnError(BundleSubscriptionActivity.this));
        // 401 and 403 ask the user to log in and open the login screen on confirm. 404 and 410
        // report an expired subscription. Any other code only gets the refresh above.
        switch (code) {
            case 401:
            case 403:
                TorteTor.showAlertCallback(this, "NeedToLoginToAccessPremium", () -> openLogin(BundleSubscriptionActivity.this));
            break;
            case 410:
            case 404:
                TorteTor.showAlert(this, "YourSubscriptionHasExpired");
            break;
        }
	}

    @Override
    public void onClick(View view) {
        // The logoff dialog opens the login screen instead when nobody is logged in.
        if (view.getId() == ResourceIdTable.accountButton) {
            showLogoffDialog();
        }
        else if (view.getId() == ResourceIdTable.monthlyButton) {
            // Purchases need an account; without one the user is prompted and loading stays false.
            if (!TorteTor.isLoggedIn()) {
                promptAccount();
            }
            else {
                // The busy state is drawn before the purchase flow starts, so the buttons are
                // hidden while billing runs.
                loading = true;
                updateUi();
                // Uses the monthly product details, or the default details when monthly is null,
                // together with the monthly offer.
                BillingManager.launchPurchase(this, BillingManager.getSelected().monthlyDetails == null ? BillingManager.getSelected().defaultDetails : BillingManager.getSelected().monthlyDetails, BillingManager.getSelected().monthlyOffer, this);
            }
        }
        else if (view.getId() == ResourceIdTable.annualButton) {
            if (!TorteTor.isLoggedIn()) {
                promptAccount();
            }
            else {
                loading = true;
                updateUi();
                ProductDetails details;
                if (BillingManager.getSelected().annualDetails == null) {
                    details = BillingManager.getSelected().defaultDetails;
                }
                else {
                    details = BillingManager.getSelected().annualDetails;
                }
                // With neither product available, no purchase is launched and the screen is not busy.
                if (details == null) {
                    loading = false;
                    updateUi();
                    return;
                }
                BillingManager.launchPurchase(this, details, BillingManager.getSelected().annualOffer, this);
            }
        }
        else if (view.getId() == ResourceIdTable.restoreButton) {
            this.restorePurchases();
        }
        else if (view.getId() == ResourceIdTable.closeButton) {
            this.finish();
        }
    }

    /**
     * Target of the three-second post in updateUi. While the screen is still busy, updateUi posts
     * the next one, so polling continues until loading is false and billing has left LOADING. Each
     * busy call starts its own chain.
     */
    private static final void refreshDelayed(BundleSubscriptionActivity activity) {
        try {
            activity.updateUi();
        }
        catch (Exception e) {
            // Failures during the delayed refresh are ignored
        }
    }

	public final void updateUi() {
		if (TorteTor.isLoggedIn()) {
			accountButton.setVisibility(View.VISIBLE);
			// The '@' in the localized label is replaced by the stored email, or by an empty
			// string when none is stored.
			accountButton.setText(TextUtilsKt.getLocalizedString("LoggedInAs@").replace("@", TorteTor.getStringPref("email", "")));
		}
		else {
			accountButton.setText(TextUtilsKt.getLocalizedString("Login"));
			accountButton.setVisibility(View.GONE);
		}

		// This is only the initial visibility. The branches below override it.
		annualButton.setVisibility(BillingManager.getSelected().annualDetails == null && BillingManager.getSelected().annualOffer == null ? View.GONE : View.VISIBLE);
		monthlyButton.setVisibility(BillingManager.getSelected().monthlyDetails == null && BillingManager.getSelected().monthlyOffer == null ? View.GONE : View.VISIBLE);

		List<ProductDetails.SubscriptionOfferDetails> offers;

		termsView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		restoreButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);

		// The busy branch is checked first, so finish is never reached while loading is true or
		// billing is LOADING.
		if (BillingManager.getState() == BillingManager.BillingState.LOADING || loading) {
			annualButton.setVisibility(View.GONE);
			monthlyButton.setVisibility(View.GONE);
			termsView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			// Check again later while billing is still busy
			Handler handler = new Handler(Looper.getMainLooper());
			// Posting on the main looper makes the check run on the UI thread.
			handler.postDelayed(() -> refreshDelayed(BundleSubscriptionActivity.this), 3000L);
		}
		else if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL) {
			finish();
		}
		else {
			String price;

			// Here the monthly button depends only on monthlyDetails, overriding the offer-based
			// visibility set above.
			if (BillingManager.getSelected().monthlyDetails == null) {
				monthlyButton.setVisibility(View.GONE);
			}
			else {
				try {
					offers = BillingManager.getSelected().monthlyDetails.getSubscriptionOfferDetails();
					// The label uses the first offer's first pricing phase, so a formatted price
					// of 4.99 with the localized word Month gives '4.99 / Month'.
					price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
					monthlyButton.setText(String.format("%1$s / %2$s", price, TextUtilsKt.getLocalizedString("Month")));
				}
				catch (NullPointerException e) {
					// No price available, the button keeps its text
				}

				monthlyButton.setVisibility(View.VISIBLE);
			}

			// The annual button stays if either details or a standalone annual offer exists. With
			// details it is priced from the first offer's first phase, otherwise from the first
			// phase of annualOffer itself.
			if (BillingManager.getSelected().annualDetails == null && BillingManager.getSelected().annualOffer == null) {
				annualButton.setVisibility(View.GONE);
				Log.e("SUBSCRIPTION", "Annual subscription is null!");
			}
			else {
				annualButton.setVisibility(View.VISIBLE);
				if (BillingManager.getSelected().annualDetails != null) {
					offers = BillingManager.getSelected().annualDetails.getSubscriptionOfferDetails();
					price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
					annualButton.setText(String.format("%1$s / %2$s", price, TextUtilsKt.getLocalizedString("Year")));
				}
				else {
					annualButton.setText(String.format("%1$s / %2$s", BillingManager.getSelected().annualOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(), TextUtilsKt.getLocalizedString("Year")));
				}
			}
		}
	}

	/**
	 * On confirm, the login screen is launched through launchLogin.
	 */
	public final void promptAccount() {
        TorteTor.showAlertCallback(this, "AccountNeededForBundleSubscription", () -> launchLogin(BundleSubscriptionActivity.this));
	}

    public final void showLogoffDialog() {
        // The account button is hidden while logged out, but this method still opens the login
        // screen in that case.
        if (TorteTor.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(TextUtilsKt.getLocalizedString("Logoff?"));
            builder.setPositiveButton(TextUtilsKt.getLocalizedString("Yes"), (dialog, id) -> {
                dismissAndReload(BundleSubscriptionActivity.this, dialog, id);
            });
            builder.setNegativeButton(TextUtilsKt.getLocalizedString("No"), (dialog, id) -> {
                dismissDialog(dialog, id);
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

	private static final void dismissAndReload(BundleSubscriptionActivity activity, DialogInterface  dialog, int id) {
        dialog.dismiss();
        // RefreshCallback calls updateUi on the UI thread after both success and error, so the
        // screen is redrawn either way.
        TorteTor.logout(new RefreshCallback(activity));
	}

	private static final void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
	}

	private static final void openLogin(BundleSubscriptionActivity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	private static final void refreshOnUpdate(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	private static final void refreshOnRestore(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	private static final void refreshOnError(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	private static final void launchLogin(BundleSubscriptionActivity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
        // The login screen is started on the UI thread, whatever thread the alert callback runs
        // on.
        activity.runOnUiThread(()-> startIntentOnUi(activity, intent));
	}

    private static final void startIntentOnUi(BundleSubscriptionActivity activity, final Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * View references bound in onCreate. updateUi reads most of them, so it must not run before
     * they are set.
     */
    private TextView titleView;
	private TextView descriptionView;
	private ImageView imageView;
	private Button monthlyButton;
	private Button annualButton;
	private ProgressBar progressBar;
	private TextView termsView;
	private Button restoreButton;
	private Button closeButton;
	private Button accountButton;
}
