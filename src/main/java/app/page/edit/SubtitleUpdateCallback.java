/*
 * Handles the server's reply to a subtitle edit on the editor's page. On a 200 reply it stores the
 * sent value, saves the page and closes the screen. Other success codes only show a thanks alert
 * and leave the page as it was.
 */
package app.page.edit;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Updates the page subtitle */
class SubtitleUpdateCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;
    final String value;

    SubtitleUpdateCallback(LocationDetailFragment fragment, String value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        if (code == 200) {
            // Unlike the address, city and similar callbacks, the value is stored as given, so an
            // empty subtitle stays "" rather than null.
            fragment.editor.page.subtitle = value;
            fragment.editor.page.save();
            var context = fragment.getHostContext();
            // Without a host context the save still happens, but nothing is popped.
            if (context == null) return;
            ((BottomNavigationActivity)context).popFragment();
        } else
            TorteTor.showAlert(fragment.getHostContext(), "ThanksForContribution");
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // 405 gets the titled verification alert; every other code gets the generic error alert.
        if (code == 405) TorteTor.showTitledAlert(fragment.getHostContext(),
                "VerifyEmailNagTitle", "EmailVerificationError");
        else TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }
}
