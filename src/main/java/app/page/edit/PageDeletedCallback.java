/*
 * Handles the reply to a page deletion. On success it marks the editor's page deleted, saves it
 * and refreshes the editor view. Then, on the activity's UI thread, it pops the fragment and shows
 * a success alert. A failure shows the generic error alert.
 */
package app.page.edit;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Marks the page deleted, then closes the screen with a "Success" alert. */
class PageDeletedCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;

    PageDeletedCallback(LocationDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Pops first, then shows the alert with the same context, which the caller captured before
     * posting to the UI thread.
     */
    private static void closeWithSuccess(Context context) {
        ((BottomNavigationActivity)context).popFragment();
        TorteTor.showAlert(context, "Success");
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        fragment.editor.page.deleted = true;
        fragment.editor.page.save();
        fragment.editor.refreshView();

        var context = fragment.getHostContext();
        // Without a host context the page is still marked deleted and saved, but the screen isn't
        // closed.
        if (context == null)
            return;

        ((BottomNavigationActivity)context).runOnUiThread(() -> closeWithSuccess(context));
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }
}
