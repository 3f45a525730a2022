/*
 * Shows the signed-in user's account screen and turns its buttons into dialogs and HTTP calls
 * through the TorteTor helper. onCreateView attaches the click listeners and decides whether the
 * subscribe button appears and which account label is shown. The click handlers open AlertDialogs
 * whose OK handlers check the input locally and then send POST or DELETE requests. Each request
 * takes an inner ResponseCallback that maps the server status to a localized alert and dismisses
 * the dialog on success. The push flow chains three steps: a GET of the current state, a bottom
 * sheet built from that reply, and a POST or DELETE that flips the state.
 */
package app.crypto

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.resources.R
import com.tortetor.authentication.LinkSubscriptionActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.ui.LocalizedLabel
import com.tortetor.utils.TorteTor
import com.tortetor.utils.getLocalizedString
import com.tortetor.utils.isValidEmail
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject
import app.network.ApiClient

/**
 * Must be hosted by a BottomNavigationActivity, because navigateHome and DeleteAccountCallback
 * cast the activity to that type.
 */
class AccountFragment : Fragment() {

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        rootView = view

        // Each click goes through a small private handler that forwards to the matching dialog or
        // action method.
        view.findViewById<View>(R.id.password).setOnClickListener { v: View -> this.onChangePasswordClick(v) }
        view.findViewById<View>(R.id.push).setOnClickListener { v: View -> this.onPushClick(v) }
        view.findViewById<View>(R.id.deleteAccount).setOnClickListener { v: View -> this.onDeleteAccountClick(v) }
        view.findViewById<View>(R.id.changeEmail).setOnClickListener { v: View -> this.onChangeEmailClick(v) }

        val subscribeButton = view.findViewById<View>(R.id.subscribe)
        subscribeButton.setOnClickListener { v: View -> this.onSubscribeClick(v) }
        // Hidden by default and shown only when the user holds a subscription that has no user id
        // stored for it yet.
        subscribeButton.visibility = View.GONE
        if (TorteTor.isSubscribed()) {
            // A per-app subscription keeps its user id under a key built from the app name,
            // subscription_<appName>_user_id, while one covering all apps uses the single key
            // subscription_user_id; any other state leaves the button hidden.
            if (TorteTor.getAppInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_APP) {
                if (TorteTor.getStringPref("subscription_" + TorteTor.appName + "_user_id", "") == "") {
                    subscribeButton.visibility = View.VISIBLE
                }
            } else if (TorteTor.getAppInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL) {
                if (TorteTor.getStringPref("subscription_user_id", "") == "") {
                    subscribeButton.visibility = View.VISIBLE
                }
            }
        }

        view.findViewById<View>(R.id.restore).setOnClickListener { v: View -> this.onRestoreClick(v) }
        view.findViewById<View>(R.id.home).setOnClickListener { v: View -> this.onHomeClick(v) }

        // Falls back to the account id when no email is stored, so user id 42 with a null or empty
        // email shows Account# 42.
        var label: String? = TorteTor.getEmail()
        if (label == null || label == "") {
            label = "Account# " + TorteTor.getCurrentUserId()
        }

        view.findViewById<LocalizedLabel>(R.id.email).setText(label)
        return rootView
    }

    private fun onChangePasswordClick(v: View) {
        this.showChangePasswordDialog(v)
    }

    private fun onPushClick(v: View) {
        this.checkPushStatus(v)
    }

    private fun onDeleteAccountClick(v: View) {
        this.showDeleteAccountDialog(v)
    }

    private fun onChangeEmailClick(v: View) {
        this.showChangeEmailDialog(v)
    }

    private fun onSubscribeClick(v: View) {
        this.openLinkSubscription()
    }

    private fun onRestoreClick(v: View) {
        // Re-enables the media cache and reports success at once; no request is sent.
        TorteTor.getInstance().mediaCache.setEnabled(true)
        TorteTor.showAlert(this.context, "Success")
    }

    private fun onHomeClick(v: View) {
        this.navigateHome(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * The cast throws ClassCastException if the host activity is not a BottomNavigationActivity.
     */
    fun navigateHome(v: View?) {
        (activity as BottomNavigationActivity).openHome()
    }

    fun checkPushStatus(v: View) {
        // The clicked view must be a Button; its label reads Checking until PushStatusCallback
        // resets it.
        val button = v as Button
        button.setText(TorteTor.getLocalizedString(context, "Checking"))

        // Both outcomes of GET /me/push go to PushStatusCallback, which keeps the button so it can
        // restore the label.
        TorteTor.getRequest("/me/push", null, false, context, PushStatusCallback(button))
    }

    fun showChangeEmailDialog(v: View?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getLocalizedString("ChangeEmail"))

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        builder.setView(layout)

        val text = EditText(context)
        // The combined flags give a single-line field with an email keyboard.
        text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        layout.addView(text)
        text.hint = getLocalizedString("Email")
        // Prefilled with the stored email so the user can edit it in place.
        text.setText(TorteTor.getEmail(), TextView.BufferType.EDITABLE)

        // The EditText is captured, so the handler reads whatever is typed when OK is pressed.
        builder.setPositiveButton("OK") { dialog: DialogInterface, option: Int -> this.onChangeEmailConfirmed(text, dialog, option) }
        builder.setNegativeButton("Cancel") { dialog: DialogInterface, option: Int -> this.onChangeEmailCancel(dialog, option) }

        builder.show()
    }

    fun showChangePasswordDialog(v: View?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Title")

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        builder.setView(layout)

        val currentPassword = EditText(context)
        // The password variation masks the typed characters.
        currentPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.addView(currentPassword)
        currentPassword.hint = TorteTor.getLocalizedString(context, "Password")

        val newPassword = EditText(context)
        newPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.addView(newPassword)
        newPassword.hint = TorteTor.getLocalizedString(context, "NewPassword")

        val repeatNewPassword = EditText(context)
        repeatNewPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.addView(repeatNewPassword)
        repeatNewPassword.hint = TorteTor.getLocalizedString(context, "RepeatNewPassword")

        // Replaces the placeholder title set above; the last setTitle before show() is the one
        // displayed.
        builder.setTitle(TorteTor.getLocalizedString(context, "ChangePassword"))

        // The fields are passed in new, repeat, current order to match onChangePasswordConfirmed's
        // parameters.
        builder.setPositiveButton("OK") { dialog: DialogInterface, option: Int ->
            this.onChangePasswordConfirmed(
                newPassword,
                repeatNewPassword,
                currentPassword,
                dialog,
                option
            )
        }
        builder.setNegativeButton("Cancel") { dialog: DialogInterface, option: Int -> this.onChangePasswordCancel(dialog, option) }

        builder.show()
    }

    fun showDeleteAccountDialog(v: View?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Title")

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        builder.setView(layout)

        val password = EditText(context)
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.addView(password)
        password.hint = TorteTor.getLocalizedString(context, "Password")

        builder.setTitle(TorteTor.getLocalizedString(context, "AreYouSure?"))
        // The message is shown above the password field that was set as the dialog's view.
        builder.setMessage(TorteTor.getLocalizedString(context, "DeleteAccountWarning"))

        builder.setPositiveButton("OK") { dialog: DialogInterface, option: Int ->
            this.onDeleteAccountConfirmed(
                password,
                dialog,
                option
            )
        }
        builder.setNegativeButton("Cancel") { dialog: DialogInterface, option: Int -> this.onDeleteAccountCancel(dialog, option) }

        builder.show()
    }

    private fun onChangeEmailConfirmed(emailInput: EditText, dialog: DialogInterface, which: Int) {
        // The format check runs first, so an address that fails isValidEmail reports
        // InvalidEmailAddress even if it is also too short.
        if (!emailInput.getText().toString().isValidEmail()) {
            TorteTor.showAlert(this.context, "InvalidEmailAddress")
            return
        }
        // Together with the next check, this accepts 4 to 99 characters: a 3-character entry gives
        // TooShort and a 100-character one gives TooLong.
        if (emailInput.getText().toString().length <= 3) {
            TorteTor.showAlert(this.context, "TooShort")
            return
        }
        if (emailInput.getText().toString().length >= 100) {
            TorteTor.showAlert(this.context, "TooLong")
            return
        }

        val body = JSONObject()
        try {
            body.put("email", emailInput.getText())
            // POST /account/<id>/email with an email field; EmailChangeCallback receives the
            // dialog so it can close it on success.
            TorteTor.sendPost(
                "/account/" + TorteTor.getCurrentUserId() + "/email",
                body,
                null,
                context,
                EmailChangeCallback(dialog)
            )
        } catch (e: Exception) {
            // Any exception from building the body or issuing the request ends in the generic
            // error alert.
            TorteTor.showAlert(this.context, "ThereWasAnError")
        }
    }

    private fun onChangeEmailCancel(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onChangePasswordCancel(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onChangePasswordConfirmed(
        newPasswordInput: EditText,
        repeatPasswordInput: EditText,
        oldPasswordInput: EditText,
        dialog: DialogInterface,
        which: Int
    ) {
        // The mismatch check comes before the length checks. Only the new password is checked
        // locally, and the current one is left to the server.
        if (newPasswordInput.getText().toString() != repeatPasswordInput.getText().toString()) {
            TorteTor.showAlert(this.context, "PasswordMismatch")
            return
        }
        // The new password must be 4 to 49 characters: abc gives TooShort, and a 50-character
        // password gives TooLong.
        if (newPasswordInput.getText().toString().length <= 3) {
            TorteTor.showAlert(this.context, "TooShort")
            return
        }
        if (newPasswordInput.getText().toString().length >= 50) {
            TorteTor.showAlert(this.context, "TooLong")
            return
        }

        val body = JSONObject()
        try {
            body.put("old_password", oldPasswordInput.getText())
            body.put("password", newPasswordInput.getText())
            // POST /account/<id>/password carries both old_password and password;
            // PasswordChangeCallback shows a 403 reply as a wrong password.
            TorteTor.sendPost(
                "/account/" + TorteTor.getCurrentUserId() + "/password",
                body,
                null,
                context,
                PasswordChangeCallback(dialog)
            )
        } catch (e: Exception) {
            TorteTor.showAlert(this.context, "ThereWasAnError")
        }
    }

    private fun onDeleteAccountConfirmed(password: EditText, dialog: DialogInterface, which: Int) {
        // Only an empty field is rejected locally, and it gets the same message a 403 reply
        // produces; the server checks the password itself.
        if (password.getText().toString() == "") {
            TorteTor.showAlert(this.context, "UsernameOrPasswordIncorrect")
            return
        }

        val body = JSONObject()
        try {
            body.put("password", password.getText())
            // DELETE /account/<id> with the password in the request body.
            TorteTor.sendDelete(
                "/account/" + TorteTor.getCurrentUserId(),
                body,
                context,
                DeleteAccountCallback(dialog)
            )
        } catch (e: Exception) {
            TorteTor.showAlert(this.context, "ThereWasAnError")
        }
    }

    private fun onDeleteAccountCancel(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    fun openLinkSubscription() {
        // Reached only from the subscribe button, which onCreateView shows only for a subscription
        // without a stored user id.
        val intent = Intent(context, LinkSubscriptionActivity::class.java)
        startActivity(intent)
    }

    /**
     * Inner, so it reads the fragment's context when the reply arrives rather than when the
     * request is sent.
     */
    private inner class EmailChangeCallback(private val dialog: DialogInterface) : ApiClient.ResponseCallback {

        override fun onSuccess(code: Int, json: JSONObject?) {
            TorteTor.showAlert(this@AccountFragment.context, "EmailVerificationInstruction")
            this.dialog.dismiss()
        }

        override fun onError(error: String?, statusCode: Int, json: JSONObject?) {
            // A 409 Conflict is reported as a duplicate email; every other failure gets the
            // generic message.
            if (statusCode == 409) {
                TorteTor.showAlert(this@AccountFragment.context, "DuplicateEmail")
            } else {
                TorteTor.showAlert(this@AccountFragment.context, "ThereWasAnError")
            }
        }
    }

    private inner class PasswordChangeCallback(private val dialog: DialogInterface) : ApiClient.ResponseCallback {

        override fun onSuccess(code: Int, json: JSONObject?) {
            TorteTor.showAlert(this@AccountFragment.context, "Success")
            this.dialog.dismiss()
        }

        override fun onError(error: String?, statusCode: Int, json: JSONObject?) {
            // A 403 Forbidden is shown as an incorrect current password; any other status gets the
            // generic message.
            if (statusCode == 403) {
                TorteTor.showAlert(this@AccountFragment.context, "UsernameOrPasswordIncorrect")
            } else {
                TorteTor.showAlert(this@AccountFragment.context, "ThereWasAnError")
            }
        }
    }

    private inner class DeleteAccountCallback(private val dialog: DialogInterface) : ApiClient.ResponseCallback {

        override fun onSuccess(code: Int, json: JSONObject?) {
            // The session is cleared before openHome, so the home screen opens after the session
            // data is gone; the alert and the dismissal follow.
            TorteTor.clearSession()
            (this@AccountFragment.activity as BottomNavigationActivity).openHome()
            TorteTor.showAlert(this@AccountFragment.context, "Success")
            this.dialog.dismiss()
        }

        override fun onError(error: String?, statusCode: Int, json: JSONObject?) {
            // As with the password change, a 403 means the supplied password was rejected.
            if (statusCode == 403) {
                TorteTor.showAlert(this@AccountFragment.context, "UsernameOrPasswordIncorrect")
            } else {
                TorteTor.showAlert(this@AccountFragment.context, "ThereWasAnError")
            }
        }
    }

    /**
     * Holds the push button so that either outcome can restore its label after checkPushStatus set
     * it to Checking.
     */
    private inner class PushStatusCallback(private val button: Button) : ApiClient.ResponseCallback {

        /**
         * Used from onError once the error alert's callback runs.
         */
        fun resetPushButtonText(button: Button) {
            button.setText(TorteTor.getLocalizedString(this@AccountFragment.context, "PushNotificationSettings"))
        }

        private fun dismissPushDialog(dialog: BottomSheetDialog, v: View?) {
            dialog.dismiss()
        }

        /**
         * Closes the sheet first, then sends DELETE /me/push when enable is false or POST /me/push
         * when it is true.
         */
        private fun togglePushNotifications(dialog: BottomSheetDialog, enable: Boolean, v: View?) {
            dialog.dismiss()
            if (!enable) {
                TorteTor.sendDelete("/me/push", null, this@AccountFragment.context, DisablePushCallback())
            } else {
                TorteTor.sendPost("/me/push", null, null, this@AccountFragment.context, EnablePushCallback())
            }
        }

        override fun onSuccess(code: Int, json: JSONObject?) {
            // The label is restored before parsing, so it returns to normal even when the body
            // cannot be read.
            this.button.setText(TorteTor.getLocalizedString(this@AccountFragment.context, "PushNotificationSettings"))

            try {
                // A null body or a missing or non-boolean status throws and falls through to the
                // catch below, which shows ServerError.
                val status = json!!.getBoolean("status")
                val dialogView: View = LayoutInflater.from(this@AccountFragment.context).inflate(R.layout.dialog_push, null)

                // The sheet is built fresh from this reply on every status check and needs a
                // non-null context.
                val dialog = BottomSheetDialog(this@AccountFragment.context!!, R.style.BottomSheetDialogTheme)
                dialog.setContentView(dialogView)

                val closeButton = dialog.findViewById<Button>(R.id.close)!!
                if (closeButton != null) closeButton.setOnClickListener { v: View? -> dismissPushDialog(dialog, v) }

                val statusText = dialog.findViewById<TextView>(R.id.status)!!
                // Worked case: status true shows PushNotificationsEnabled and a
                // DisablePushNotifications button in push_enabled colour, while false shows
                // PushNotificationsDisabled and EnablePushNotifications in push_disabled.
                if (statusText != null) statusText.setText(TorteTor.getLocalizedString(this@AccountFragment.context, if (status) "PushNotificationsEnabled" else "PushNotificationsDisabled"))

                val toggleButton = dialog.findViewById<Button>(R.id.toggle)!!
                if (toggleButton != null) {
                    toggleButton.setText(
                        TorteTor.getLocalizedString(
                            this@AccountFragment.context,
                            if (status) "DisablePushNotifications" else "EnablePushNotifications"
                        )
                    )
                    toggleButton.setTextColor(
                        this@AccountFragment.context!!.getColor(
                            if (status) R.color.push_enabled else R.color.push_disabled
                        )
                    )
                    // true when the toggle turns push notifications on
                    val toggledValue = !status
                    // The value is captured from this reply, so with status true a click passes
                    // false and sends DELETE /me/push.
                    toggleButton.setOnClickListener { v: View? ->
                        togglePushNotifications(
                            dialog,
                            toggledValue,
                            v
                        )
                    }
                }

                dialog.show()
            } catch (e: Exception) {
                // Shows the localized ServerError text; the button label was already reset at the
                // top of onSuccess.
                TorteTor.showAlert(
                    this@AccountFragment.context,
                    TorteTor.getLocalizedString(this@AccountFragment.context, "ServerError")
                )
            }
        }

        override fun onError(error: String?, statusCode: Int, json: JSONObject?) {
            // The label reset is passed to showAlertCallback as its callback rather than run here,
            // so Checking stays on the button until that callback fires.
            TorteTor.showAlertCallback(
                this@AccountFragment.context,
                TorteTor.getLocalizedString(this@AccountFragment.context, "ServerError")
            ) { this.resetPushButtonText(this.button) }
        }

        private inner class EnablePushCallback : ApiClient.ResponseCallback {
            override fun onSuccess(code: Int, json: JSONObject?) {
            }

            override fun onError(error: String?, statusCode: Int, json: JSONObject?) {
            }
        }

        private inner class DisablePushCallback : ApiClient.ResponseCallback {
            override fun onSuccess(code: Int, json: JSONObject?) {
            }

            override fun onError(error: String?, statusCode: Int, json: JSONObject?) {
            }
        }
    }
}
