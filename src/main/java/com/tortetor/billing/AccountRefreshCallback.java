package com.tortetor.billing;

import org.json.JSONObject;

import app.network.ApiClient;

/**
 * Logout result handler. Both outcomes restore the content, refresh the account label on the UI
 * thread, then finish the host activity.
 */
class AccountRefreshCallback implements ApiClient.ResponseCallback {

    final SubscriptionFragment fragment;
    AccountRefreshCallback(SubscriptionFragment fragment){
        this.fragment = fragment;
    }

    /**
     * Same as refreshAccountView; each is used by one outcome.
     */
    private void reloadAccount(){
        fragment.showContentOnUiThread();
        fragment.updateAccountLabel();
    }
    private void refreshAccountView(){
        fragment.showContentOnUiThread();
        fragment.updateAccountLabel();
    }

    @Override
    public void onSuccess(int responseCode, JSONObject response) {
        // Finishing right after posting means the refresh may run on an activity that is closing.
        // requireActivity throws when the fragment is detached; that exception is swallowed.
        try {
            fragment.requireActivity().runOnUiThread(this::refreshAccountView);
            fragment.requireActivity().finish();
        } catch (Exception e){
            // careful about this activity being null
        }
    }

    @Override
    public void onError(String error, int responseCode, JSONObject response) {
        // requireActivity throws when the fragment is detached. On failure that exception is
        // swallowed.
        try {
            fragment.requireActivity().runOnUiThread(this::reloadAccount);
            fragment.requireActivity().finish();
        } catch (Exception e){
            // careful about this activity being null
        }
    }
}
