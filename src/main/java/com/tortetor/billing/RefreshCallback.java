package com.tortetor.billing;

import org.json.JSONObject;

import app.api.ApiClient;

/**
 * Handles the logout result. Both outcomes redraw the paywall on its UI thread, so the account
 * button follows the new login state.
 */
public final class RefreshCallback implements ApiClient.ResponseCallback {
	final BundleSubscriptionActivity activity;

	RefreshCallback(BundleSubscriptionActivity activity) {
		this.activity = activity;
	}

	private static final void refreshOnFailure(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	private static final void refreshOnSuccess(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	@Override
	public void onSuccess(int code, JSONObject json) {
		BundleSubscriptionActivity activity = this.activity;
		activity.runOnUiThread(() -> refreshOnSuccess(activity));
	}

	@Override
	public void onFailure(String error, int code, JSONObject json) {
		BundleSubscriptionActivity activity = this.activity;
		activity.runOnUiThread(() -> refreshOnFailure(activity));
	}
}
