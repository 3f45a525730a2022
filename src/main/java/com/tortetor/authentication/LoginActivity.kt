/*
 * Runs the sign-in screen for an account-manager login request. Email and password go to /auth,
 * and Apple sign-in runs in a WebView dialog whose redirect is caught and posted to /auth/apple.
 * Both paths hand the server's JSON to handleLoginResponse, which stores the session, profile,
 * privilege, lock, subscription and starred data through TorteTor. After that it calls a
 * LoginCallback to close the screen or show an alert. The screen also offers a password-reset
 * dialog, account creation and cancel. setLoading swaps the form for a progress bar while a login
 * request is pending.
 */
package com.tortetor.authentication

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tortetor.billing.BillingManager
import com.tortetor.utils.TorteTor
import com.google.android.material.button.MaterialButton
import app.crypto.CryptoUtil
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import app.camera.LanguageAdapter
import app.network.ApiClient
import org.json.JSONObject
import app.resources.ColorRes
import app.resources.LayoutIds
import app.resources.ResourceIdTable

/**
 * Must be started by an intent that may carry an AccountAuthenticatorResponse; that response is
 * answered on password success and on cancel.
 */
class LoginActivity : FragmentActivity() {

    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText
    private lateinit var loginButton: Button
    private var appleLoginButton: MaterialButton? = null
    private lateinit var createAccountButton: Button
    private lateinit var forgotPasswordButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var cancelButton: Button
    private lateinit var termsTextView: TextView

    /**
     * Public getter so the nested LoginSuccessCallback can call onResult on it; stays null when
     * the intent carried no response.
     */
    var authenticatorResponse: AccountAuthenticatorResponse? = null
        private set

    /**
     * Built once in onCreate, so every Apple button tap reuses the same state value for the life
     * of this activity.
     */
    private lateinit var authUrl: String
    /**
     * Reassigned on each showAppleLoginDialog call, so it always refers to the most recent dialog.
     */
    private lateinit var dialog: Dialog

    // -- Lifecycle --

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.navigationBarColor = getColor(ColorRes.navigationBar)

        // extras!! throws when the intent has no extras, and the cast throws on a wrong type; both
        // are caught, leaving authenticatorResponse null.
        try {
            authenticatorResponse = intent.extras!!.get(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE
            ) as AccountAuthenticatorResponse?
        } catch (_: Exception) {
            // no response bundle
        }

        setContentView(LayoutIds.activityLogin)

        usernameField = findViewById(ResourceIdTable.username)
        passwordField = findViewById(ResourceIdTable.password)
        loginButton = findViewById(ResourceIdTable.loginButton)
        createAccountButton = findViewById(ResourceIdTable.createAccountButton)
        forgotPasswordButton = findViewById(ResourceIdTable.forgotPasswordButton)
        progressBar = findViewById(ResourceIdTable.progressBar)
        cancelButton = findViewById(ResourceIdTable.cancelButton)
        termsTextView = findViewById(ResourceIdTable.termsText)

        usernameField.hint = TorteTor.getLocalizedString(this, "Email")
        passwordField.hint = TorteTor.getLocalizedString(this, "Password")
        // Pressing Enter or Done in the password field starts login without a tap on the button;
        // see onEditorAction.
        passwordField.setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
        progressBar.visibility = View.GONE

        // Build clickable terms text
        val termsOfService = TorteTor.getLocalizedString(this, "TermsOfUse")
        val privacyPolicy = TorteTor.getLocalizedString(this, "PrivacyPolicy")
        val readOur = TorteTor.getLocalizedString(this, "ReadOur#and#")
        // Fills the first run of ASCII '#' with the terms label and the next with the privacy
        // label, then does the same for full-width '＃', so a template such as "Read our # and #"
        // becomes "Read our Terms and Privacy" whichever sign a translation uses.
        val plainText = readOur.replaceFirst("#+".toRegex(), termsOfService)
            .replaceFirst("#+".toRegex(), privacyPolicy)
            .replaceFirst("＃+".toRegex(), termsOfService)
            .replaceFirst("＃+".toRegex(), privacyPolicy)

        // indexOf finds the first occurrence only; if a label is absent it returns -1, setSpan
        // then throws, and the catch below shows plain text instead.
        val termsStart = plainText.indexOf(termsOfService)
        val termsEnd = termsStart + termsOfService.length
        val privacyStart = plainText.indexOf(privacyPolicy)
        val privacyEnd = privacyStart + privacyPolicy.length

        val spannable = SpannableStringBuilder(plainText)
        // Both links share one colour and underline. Any failure while setting spans falls back to
        // unstyled text, where a tap anywhere opens the terms page.
        try {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")))
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.rgb(34, 199, 234)
                    ds.isUnderlineText = true
                }
            }, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")))
                }
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.rgb(34, 199, 234)
                    ds.isUnderlineText = true
                }
            }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            termsTextView.text = spannable
            termsTextView.movementMethod = LinkMovementMethod.getInstance()
        } catch (_: Exception) {
            termsTextView.text = plainText
            termsTextView.setOnClickListener { openTerms(it) }
        }

        // Apple Sign-In setup
        val nonce = UUID.randomUUID().toString()
        val sb = StringBuilder()
        sb.append(APPLE_AUTH_URL)
        sb.append("?response_type=").append(APPLE_RESPONSE_TYPE)
        sb.append("&v=1.1.6")
        sb.append("&response_mode=form_post")
        sb.append("&client_id=").append(APP_PACKAGE)
        sb.append("&scope=").append(APPLE_SCOPE)
        sb.append("&state=").append(nonce)
        sb.append("&redirect_uri=").append(APPLE_REDIRECT_URI)
        authUrl = sb.toString()

        appleLoginButton = findViewById(ResourceIdTable.appleLoginButton)
        appleLoginButton?.setOnClickListener { openAppleLogin(it) }
    }

    /**
     * Closes this screen whenever a session already exists on return, so a logged-in user never
     * sees the form again.
     */
    override fun onResume() {
        super.onResume()
        if (TorteTor.isLoggedIn()) {
            finish()
        }
    }

    // -- Login response handling --

    private fun openAppleLogin(view: View) {
        Log.i("TAG", "onCreate: Auth url $authUrl")
        showAppleLoginDialog(authUrl)
    }

    /**
     * Each call creates a new Dialog and WebView. JavaScript is enabled for the sign-in page, and
     * AppleLoginWebViewClient watches every navigation so it can intercept the redirect.
     */
    private fun showAppleLoginDialog(authUrl: String) {
        dialog = Dialog(this)
        val webView = WebView(this)
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.webViewClient = AppleLoginWebViewClient(dialog, this)
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(authUrl)
        dialog.setContentView(webView)
        dialog.show()
    }

    /**
     * Outcome hook for handleLoginResponse: onFailure when required session fields are missing,
     * onSuccess after everything is stored.
     */
    interface LoginCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Used by the password path. Success reports a null result to the account manager caller and
     * closes the screen. Failure first checks isFinishing so it never touches views of a closing
     * activity.
     */
    class LoginSuccessCallback(private val activity: LoginActivity) : LoginCallback {
        override fun onSuccess() {
            activity.authenticatorResponse?.onResult(null)
            activity.finish()
        }

        override fun onFailure() {
            if (activity.isFinishing) return
            activity.setLoading(false)
            TorteTor.showAlert(activity, "ConnectionFailure")
        }
    }

    /**
     * Loading hides every input, button and the terms text and shows only the progress bar; false
     * restores them. The Apple button is nullable, hence the safe call.
     */
    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        usernameField.visibility = if (loading) View.GONE else View.VISIBLE
        passwordField.visibility = if (loading) View.GONE else View.VISIBLE
        loginButton.visibility = if (loading) View.GONE else View.VISIBLE
        appleLoginButton?.visibility = if (loading) View.GONE else View.VISIBLE
        createAccountButton.visibility = if (loading) View.GONE else View.VISIBLE
        forgotPasswordButton.visibility = if (loading) View.GONE else View.VISIBLE
        cancelButton.visibility = if (loading) View.GONE else View.VISIBLE
        termsTextView.visibility = if (loading) View.GONE else View.VISIBLE
    }

    // -- Auth --

    fun cancelButtonAction(view: View?) {
        // Reports error code 0 to the account manager caller, if there is one, before closing.
        authenticatorResponse?.onError(0, "Failed to authenticate!")
        finish()
    }

    /**
     * Passes the authenticator response on so the account creation screen can answer the original
     * request; the intent's flags are replaced with FLAG_ACTIVITY_CLEAR_TASK alone.
     */
    fun createAccountAction(view: View?) {
        val intent = Intent(this, CreateAccountActivity::class.java)
        authenticatorResponse?.let {
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, it)
        }
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Shows a dialog with a single email field, then focuses the field and forces the soft
     * keyboard up, because a dialog's EditText does not open it on its own.
     */
    fun forgotAction(view: View?) {
        val builder = AlertDialog.Builder(this)
        val emailInput = EditText(this)
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        emailInput.setSelection(emailInput.text.length)
        builder.setView(emailInput)
        builder.setTitle(TorteTor.getLocalizedString(this, "ForgotPassword"))
        builder.setMessage(TorteTor.getLocalizedString(this, "EnterEmail"))
        builder.setPositiveButton("OK") { dialog, which ->
            onForgotPasswordConfirmed(emailInput, dialog, which)
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            onForgotPasswordCancelled(dialog, 0)
        }
        builder.show()
        emailInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun onForgotPasswordConfirmed(emailInput: EditText, dialog: DialogInterface, which: Int) {
        val email = emailInput.text.toString()
        val lowered = email.lowercase(Locale.getDefault())
        if (Patterns.EMAIL_ADDRESS.matcher(lowered).matches()) {
            val params = JSONObject()
            try {
                params.put("email", lowered)
                TorteTor.sendPost("/account/$lowered/reset", params, null, null, PasswordResetCallback(this))
            } catch (_: Exception) {
                // ignore
            }
        } else {
            TorteTor.showAlert(this, "InvalidData")
        }
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * Toggles the keyboard that forgotAction forced open, then cancels the dialog.
     */
    private fun onForgotPasswordCancelled(dialog: DialogInterface, which: Int) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        dialog.cancel()
    }

    /**
     * Either outcome is only an alert, and both are skipped once the activity is finishing.
     */
    class PasswordResetCallback(private val activity: LoginActivity) : ApiClient.ResponseCallback {
        override fun onSuccess(statusCode: Int, body: JSONObject?) {
            if (activity.isFinishing) return
            TorteTor.showAlert(activity, "TroubleSigningInDone")
        }

        override fun onError(error: String?, statusCode: Int, body: JSONObject?) {
            if (activity.isFinishing) return
            TorteTor.showAlert(activity, "ThereWasAnError")
        }
    }

    fun loginAction(view: View?) {
        // The form hides before the request starts, so a second tap cannot send another login
        // while the first is pending.
        setLoading(true)
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        // Besides the credentials, the request carries device and locale details: device id, app
        // name, UTC offset in milliseconds, language label, push token and hardware model and
        // maker.
        val params = JSONObject()
        try {
            params.put("username", usernameField.text)
            params.put("password", passwordField.text)
            params.put("device", TorteTor.getAppDeviceId())
            params.put("app", TorteTor.appName)
            params.put("utc_offset_ms", TorteTor.getUtcOffset())
            params.put("language", LanguageAdapter.getLanguageLabel(applicationContext))
            params.put("push_token", TorteTor.getPushToken())
            params.put("model", Build.MODEL)
            params.put("make", Build.MANUFACTURER)
        } catch (_: Exception) {
            setLoading(false)
            TorteTor.showAlert(this, "AuthFailedTryAgain")
        }

        // A null body becomes an empty object. handleLoginResponse then fails on the missing name
        // and the user sees ConnectionFailure through LoginSuccessCallback.
        TorteTor.sendPost("/auth", params, null, null, object : ApiClient.ResponseCallback {
            override fun onSuccess(statusCode: Int, body: JSONObject?) {
                handleLoginResponse(body ?: JSONObject(), LoginSuccessCallback(this@LoginActivity))
            }

            override fun onError(error: String?, statusCode: Int, body: JSONObject?) {
                if (isFinishing) return
                // A 4xx code such as 401 means the credentials were refused and shows
                // AuthFailedTryAgain. Every other error code shows ConnectivityIssue.
                if (statusCode in 400..499) {
                    setLoading(false)
                    TorteTor.showAlert(this@LoginActivity, "AuthFailedTryAgain")
                } else {
                    setLoading(false)
                    TorteTor.showAlert(this@LoginActivity, "ConnectivityIssue")
                }
            }
        })
    }

    private fun openTerms(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")))
    }

    /**
     * Only the Enter key or the Done action triggers login. For example, a null event with
     * IME_ACTION_NEXT returns early. Both paths return false, so the editor's default handling
     * still runs.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if ((event == null || event.keyCode != KeyEvent.KEYCODE_ENTER) && actionId != EditorInfo.IME_ACTION_DONE) {
            return false
        }
        loginAction(passwordField)
        return false
    }

    // WebView client that intercepts the Apple OAuth redirect and
    // extracts the success/token params from the URL query string.
    class AppleLoginWebViewClient(
        val appleLoginDialog: Dialog,
        val context: Context
    ) : WebViewClient() {

        /**
         * Success only closes the activity, because the session is already stored. Failure shows
         * ConnectionFailure and dismisses the sign-in dialog when the alert is closed.
         */
        class AppleLoginCallback(
            private val client: AppleLoginWebViewClient
        ) : LoginCallback {
            override fun onSuccess() {
                (client.context as LoginActivity).finish()
            }

            override fun onFailure() {
                TorteTor.showAlertCallback(client.context, "ConnectionFailure") {
                    client.appleLoginDialog.dismiss()
                }
            }
        }

        /**
         * Returning false lets the WebView load the URL as usual. Only a URL that starts with the
         * redirect URI and contains "success=" is handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: return false
            if (!url.startsWith(LoginActivity.getAppleRedirectUri())) return false

            if (!url.contains("success=")) return false

            val params = parseQueryParams(url)
            val success = params["success"]
            // The match is case-sensitive, so "True" or a missing success parameter (null) counts
            // as failure, shows AuthFailedTryAgain and consumes the navigation.
            if (!success.equals("true", ignoreCase = false)) {
                TorteTor.showAlertCallback(context, "AuthFailedTryAgain") {
                    appleLoginDialog.dismiss()
                }
                return true
            }

            // Copies only the redirect parameters that are present, then adds the package name and
            // the same device fields that the password login sends.
            val body = JSONObject()
            params["appleId"]?.let { body.put("appleId", it) }
            params["email"]?.let { body.put("email", it) }
            params["name"]?.let { body.put("name", it) }
            params["token"]?.let { body.put("token", it) }
            params["state"]?.let { body.put("state", it) }
            params["code"]?.let { body.put("code", it) }
            body.put("bundle", context.packageName)
            body.put("device", TorteTor.getAppDeviceId())
            body.put("app", TorteTor.appName)
            body.put("utc_offset_ms", TorteTor.getUtcOffset())
            body.put("language", LanguageAdapter.getLanguageLabel(context.applicationContext))
            body.put("push_token", TorteTor.getPushToken())
            body.put("model", Build.MODEL)
            body.put("make", Build.MANUFACTURER)

            // The hash covers a fixed "0:" prefix, app name, device id and the new salt. For app
            // "A", device "D" and salt "S", it hashes "0:A:D:S". The salt is sent beside the hash.
            val salt = CryptoUtil.randomToken()
            body.put("salt", salt)
            val hash = CryptoUtil.sha256(
                "0:" + TorteTor.appName + ":" + TorteTor.getAppDeviceId() + ":" + salt
            )
            body.put("hash", hash)

            // Unlike the password path, this call passes the context and an empty array to
            // sendPost.
            TorteTor.sendPost("/auth/apple", body, emptyArray(), context, object : ApiClient.ResponseCallback {
                override fun onSuccess(statusCode: Int, result: JSONObject?) {
                    // Only HTTP 200 proceeds to handleLoginResponse. Codes of 500 and up show
                    // ThereWasAnError, and any other code, such as 201 or 401, shows
                    // AuthFailedTryAgain.
                    if (statusCode >= 500) {
                        TorteTor.showAlertCallback(context, "ThereWasAnError") {
                            appleLoginDialog.dismiss()
                        }
                    } else if (statusCode != HttpURLConnection.HTTP_OK) {
                        TorteTor.showAlertCallback(context, "AuthFailedTryAgain") {
                            appleLoginDialog.dismiss()
                        }
                    } else {
                        handleLoginResponse(result ?: JSONObject(), AppleLoginCallback(this@AppleLoginWebViewClient))
                    }
                }

                override fun onError(error: String?, statusCode: Int, body: JSONObject?) {
                    TorteTor.showAlertCallback(context, "ThereWasAnError") {
                        appleLoginDialog.dismiss()
                    }
                }
            })

            // Consumes the redirect so the WebView never loads the redirect page itself.
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Measures the visible display frame of the host window, which excludes system bars. A
            // frame 2000 px tall gives the WebView a height of 1800 px.
            val rect = Rect()
            val window = (context as Activity).window
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val layoutParams = view.layoutParams
            // This sizes the WebView to 90% of the visible window height.
            layoutParams.height = (rect.height() * 0.9f).toInt()
            view.layoutParams = layoutParams
        }

        /**
         * Takes everything after the first '?', splits it on '&' and then on '=', and URL-decodes
         * each value as UTF-8. "…?success=true&name=A%20B" yields success → "true" and name → "A
         * B". Trailing empty pieces are dropped, and a repeated key keeps its last value.
         */
        fun parseQueryParams(url: String): Map<String, String> {
            val paramStart = url.indexOf("?")
            val params = HashMap<String, String>()
            if (paramStart <= -1) return params
            val queryString = url.substring(url.indexOf("?") + 1)
            for (entry in queryString.split("&").dropLastWhile { it.isEmpty() }) {
                val parts = entry.split("=").dropLastWhile { it.isEmpty() }
                params[parts[0]] = URLDecoder.decode(parts[1], "UTF-8")
            }
            return params
        }
    }

    /**
     * Holds the Apple authorization constants. getAppleRedirectUri exposes the redirect prefix to
     * the nested WebView client.
     */
    companion object {
        private val APPLE_REDIRECT_URI = "https://api.app.example/auth/apple/redirect"
        private val APPLE_SCOPE = "name email"
        private val APPLE_RESPONSE_TYPE = "code id_token"
        private val APPLE_AUTH_URL = "https://appleid.apple.com/auth/authorize"
        private val APP_PACKAGE = "com.example.app"

        fun getAppleRedirectUri(): String = APPLE_REDIRECT_URI

        // -- Shared handling of login JSON response --

        fun handleLoginResponse(result: JSONObject, callback: LoginCallback) {
            val userId: String
            try {
                val displayName = result.getString("name")
                val profileName = result.getString("profile_name")
                val token = result.getString("session_token")
                userId = result.getString("user_id")
                val profileId = result.getString("profile_id")

                TorteTor.saveSession(userId, token)
                TorteTor.setStringAllApps("display_name", displayName)
                TorteTor.setStringAllApps("current_profile", profileId)
                TorteTor.setStringAllApps("current_profile_name", profileName)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure()
                return
            }

            // Email is optional; an absent or non-string value is stored as an empty string, so an
            // earlier account's email does not remain.
            try {
                val email = result.getString("email")
                TorteTor.setStringAllApps("email", email)
            } catch (_: Exception) {
                TorteTor.setStringAllApps("email", "")
            }

            // The level starts at 0 and each later check overwrites it. If is_admin and
            // is_moderator are both true and roles is absent, the level ends at 1. Roles is
            // checked last by substring, so "superadmin" gives 2, and admin wins over moderator
            // there.
            TorteTor.setPrivilegeLevel(0)
            try {
                if (result.getBoolean("is_admin")) {
                    TorteTor.setPrivilegeLevel(2)
                }
            } catch (_: Exception) {}
            try {
                if (result.getBoolean("is_moderator")) {
                    TorteTor.setPrivilegeLevel(1)
                }
            } catch (_: Exception) {}
            try {
                val roles = result.getString("roles")
                if (roles.contains("admin")) {
                    TorteTor.setPrivilegeLevel(2)
                } else if (roles.contains("moderator")) {
                    TorteTor.setPrivilegeLevel(1)
                }
            } catch (_: Exception) {}

            // A numeric "locked" value marks the account locked, and the value is stored as the
            // expiry. If the field is missing or not a number, the account is unlocked with expiry
            // 0.
            try {
                val lockedEpoch = result.getLong("locked")
                TorteTor.setBooleanAllApps("locked", true)
                TorteTor.setLongAllApps("lockedExpiry", lockedEpoch)
            } catch (_: Exception) {
                TorteTor.setBooleanAllApps("locked", false)
                TorteTor.setLongAllApps("lockedExpiry", 0L)
            }

            // A missing array skips the whole block. Each entry needs product, expiry, app, email,
            // original_transaction_id and will_renew, and a bad entry is skipped without stopping
            // the loop. "includes" defaults to the entry's app.
            try {
                val subscriptions = result.getJSONArray("subscriptions")
                for (i in 0 until subscriptions.length()) {
                    val sub = subscriptions.getJSONObject(i)
                    try {
                        val product = sub.getString("product")
                        val expiry = sub.getLong("subscription_expiry")
                        val app = sub.getString("app")
                        val email = sub.getString("email")
                        val originalTransactionId = sub.getString("original_transaction_id")
                        val includes = try {
                            sub.getString("includes")
                        } catch (_: Exception) { app }
                        val willRenew = sub.getBoolean("will_renew")
                        BillingManager.getInstance().updateSubscription(product, originalTransactionId, expiry, userId, email, willRenew, app, includes)
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}

            // Runs even when no subscription was recorded, so the subscription state is refreshed
            // from whatever BillingManager now holds.
            TorteTor.getInstance().updateSubscriptionState()

            // The starred entries are joined with '|', so ["a","b"] is stored as "a|b". A missing
            // array stores an empty string.
            try {
                val starredArray = result.getJSONArray("starred")
                val starredList = arrayOfNulls<String>(starredArray.length())
                for (j in 0 until starredArray.length()) {
                    starredList[j] = starredArray.getString(j)
                }
                TorteTor.setStringAllApps("starred_locations", starredList.joinToString("|"))
            } catch (_: Exception) {
                TorteTor.setStringAllApps("starred_locations", "")
            }

            // Reached only after every field has been stored, so the callback can finish the
            // screen with the new session in place.
            callback.onSuccess()
        }
    }
}
