/*
 * Handles the server's reply to a banner upload for the editor's page. A 202 reply only shows a
 * thanks alert. Any other success code caches the bitmap under the page's banner key, marks the
 * banner shown and no longer pending, and saves the page. Both success paths then close the screen
 * if a host context exists.
 */
package app.page.edit;

import android.graphics.Bitmap;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Caches the uploaded banner and closes the screen. */
class BannerUploadCallback implements ApiClient.ResponseCallback {
    final LocationDetailFragment fragment;
    final Bitmap bitmap;

    BannerUploadCallback(LocationDetailFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        if (code == 202) TorteTor.showAlert(fragment.getHostContext(), "ThanksForContribution");
        else {
            // The cache key is built from the page id: id 42 gives "/page/42/banner".
            TorteTor.getInstance().mediaCache.saveBitmap(
                    "/page/" + fragment.editor.page.id + "/banner", bitmap);
            fragment.editor.page.bannerShown = true;
            fragment.editor.page.bannerPending = false;
            fragment.editor.page.save();
        }

        // The screen is closed after either success branch, including the 202 thanks path.
        var context = fragment.getHostContext();
        if (context == null) return;
        ((BottomNavigationActivity)context).popFragment();
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // No error path closes the screen; the user stays on it after any alert.
        if (code != 405) TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
        if (code == 405) TorteTor.showTitledAlert(fragment.getHostContext(),
                "VerifyEmailNagTitle", "EmailVerificationError");
        else if (code == 404) {
            // 404 hides the banner locally and saves; the generic alert above shows for every
            // error but 405.
            fragment.editor.page.bannerShown = false;
            fragment.editor.page.save();
        }
    }
}
