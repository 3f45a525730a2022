package com.tortetor.billing;

import org.json.JSONObject;

import api.ApiClient;

/**
 * Repaints the fragment after logout, whatever the response.
 */
class RefreshCallback implements ApiClient.ResponseCallback {
    private final SubscriptionFragmentNew fragment;

    RefreshCallback(final SubscriptionFragmentNew fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int status, JSONObject jsonObject) {
        // requireActivity throws IllegalStateException if the fragment was detached before the
        // response arrived.
        fragment.requireActivity().runOnUiThread(fragment::updateView);
    }

    @Override
    public void onFailure(String error, int status, JSONObject jsonObject) {
        fragment.requireActivity().runOnUiThread(fragment::updateView);
    }
}
