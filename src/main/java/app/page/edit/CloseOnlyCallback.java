/*
 * Closes the screen on any successful reply without changing page data or showing an alert; a
 * failure shows the generic error alert.
 */
package app.page.edit;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Closes screen with no toast/alert feedback. */
class CloseOnlyCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;

    CloseOnlyCallback(LocationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        // A null host context means the fragment is detached, so there is nothing to pop and the
        // reply is dropped.
        var context = fragment.getHostContext();
        if (context == null) return;
        ((BottomNavigationActivity)context).popFragment();
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }
}
