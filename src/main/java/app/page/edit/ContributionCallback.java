/*
 * Reacts to a contribution request made through a ContributionFlow, reaching the fragment through
 * the flow's fragment field.
 */
package app.page.edit;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

/** Thanks the user on 202, otherwise reloads the editor; reports an unverified e-mail on 405. */
class ContributionCallback implements ApiClient.ResponseCallback {
    final ContributionFlow flow;

    ContributionCallback(ContributionFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        // 202 only thanks the user; any other success code reloads the editor instead, and no page
        // field is set here.
        if (code == 202) {
            TorteTor.showAlert(flow.fragment.getHostContext(), "ThanksForContribution");
        } else {
            // refresh and update editor
            flow.fragment.editor.reload();
        }
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        // Only 405 is reported, with the titled verification alert; other error codes show no
        // alert.
        if (code == 405) TorteTor.showTitledAlert(flow.fragment.getHostContext(),
                "VerifyEmailNagTitle", "EmailVerificationError");
    }
}
