/*
 * On any successful reply, sets the page's markedReady flag, saves the page and reloads the
 * editor; a failure shows the generic error alert.
 */
package app.page.edit;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Marks the page ready and reloads the editor. */
class MarkedReadyCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;

    MarkedReadyCallback(LocationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        // The success code is not checked, so every success reply marks the page ready.
        fragment.editor.page.markedReady = true;
        fragment.editor.page.save();
        fragment.editor.reload();
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // The page is left unchanged when the request fails.
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }
}
