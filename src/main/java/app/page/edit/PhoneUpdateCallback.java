/*
 * Handles the server's reply to a phone edit on the editor's page. On a 200 reply it stores the
 * sent value, saves the page and closes the screen. Other success codes only show a thanks alert
 * and leave the page as it was.
 */
package app.page.edit;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Updates the page phone; an empty value clears it */
class PhoneUpdateCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;
    final String value;

    PhoneUpdateCallback(LocationDetailFragment fragment, String value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        if (code == 200) {
            fragment.editor.page.phone = value;
            // An empty string becomes null, so a cleared phone is stored as absent rather than as
            // "".
            if (fragment.editor.page.phone.equals("")) fragment.editor.page.phone = null;
            fragment.editor.page.save();
            var context = fragment.getHostContext();
            // The save happens either way; the screen is popped only while a host context exists.
            if (context == null) return;
            ((BottomNavigationActivity)context).popFragment();
        } else
            TorteTor.showAlert(fragment.getHostContext(), "ThanksForContribution");
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // 405 shows the titled e-mail verification alert; any other code shows the generic error.
        if (code == 405) TorteTor.showTitledAlert(fragment.getHostContext(),
                "VerifyEmailNagTitle", "EmailVerificationError");
        else TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }
}
