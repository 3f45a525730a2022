/*
 * Handles the reply to a request that removes the page banner. Any success shows a success alert,
 * clears the banner URL and flag, saves, then reloads the editor.
 */
package app.page.edit;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Clears the page banner fields and reloads the editor. */
class ClearAndRefreshCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;

    ClearAndRefreshCallback(LocationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        TorteTor.showAlert(fragment.getHostContext(), "Success");

        // The success code is not checked, so every success reply clears the banner locally.
        fragment.editor.page.bannerUrl = null;
        fragment.editor.page.hasBanner = false;
        fragment.editor.page.save();

        fragment.editor.reload();
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // Example: 403 is in 400–499 and shows NotAuthorised; 500, or any code outside that range,
        // shows ServerError.
        if ((code >= 400) && (code < 500))
            TorteTor.showAlert(fragment.getHostContext(), "NotAuthorised");
        else TorteTor.showAlert(fragment.getHostContext(), "ServerError");
    }
}
