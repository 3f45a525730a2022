/*
 * Turns the result of an ApiClient request into a UI refresh of one target: a
 * BundleSubscriptionActivity or a SubscriptionFragmentNew. Each constructor sets one target and
 * leaves the other null. Success and error are handled alike, and the refresh always runs on the
 * target's UI thread.
 */
package com.tortetor.billing;

import org.json.JSONObject;

import app.network.ApiClient;

public final class RefreshCallback implements ApiClient.ResponseCallback {
	final BundleSubscriptionActivity activity;
	private final SubscriptionFragmentNew fragment;

	RefreshCallback(BundleSubscriptionActivity activity) {
		this.activity = activity;
		this.fragment = null;
	}

	RefreshCallback(final SubscriptionFragmentNew fragment) {
		this.activity = null;
		this.fragment = fragment;
	}

	private static final void refreshOnFailure(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	private static final void refreshOnSuccess(BundleSubscriptionActivity activity) {
        activity.updateUi();
	}

	@Override
	public void onSuccess(int code, JSONObject json) {
		if (activity == null) {
			// requireActivity throws IllegalStateException if the fragment is no longer attached
			// when the response arrives.
			fragment.requireActivity().runOnUiThread(fragment::updateView);
			return;
		}
		activity.runOnUiThread(() -> refreshOnSuccess(activity));
	}

	@Override
	public void onError(String error, int code, JSONObject json) {
		if (activity == null) {
			fragment.requireActivity().runOnUiThread(fragment::updateView);
			return;
		}
		activity.runOnUiThread(() -> refreshOnFailure(activity));
	}
}
