/*
 * Gives alert-only feedback: a success alert on any successful reply, the generic error alert on
 * failure, and no change to the page or the screen.
 */
package app.page.edit;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Shows a "Success" alert while the host context is still available. */
class SuccessToastOnlyCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;

    SuccessToastOnlyCallback(LocationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        // With no host context the success reply is dropped without any feedback.
        if (fragment.getHostContext() == null) return;

        TorteTor.showAlert(fragment.getHostContext(), "Success");
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // Neither the code nor the message affects which alert is shown.
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }
}
