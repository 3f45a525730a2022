/*
 * Runs the sign-up screen: onCreate binds the form and consent views, createAccountAction checks
 * them through validateInputs, then posts the account data with a salted hash and passes a
 * successful reply to LoginActivity's login processing. The loading flag, changed through
 * setLoading, swaps the buttons for a progress bar and hides the extra consent rows while a
 * request is in flight. Those extra rows are shown only when the first configured locale's country
 * is kr, and their visibility is also what makes their checkboxes mandatory. LoginCallback moves
 * the user on after login, and LinkClickableSpan turns parts of the consent texts into colored,
 * underlined links.
 */
package com.tortetor.authentication

import locale.LocaleHelper

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.tortetor.utils.TorteTor
import com.tortetor.utils.StringUtils

import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.Locale
import java.util.Random
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONObject

import res.R

import network.HttpClient

class NewAccountActivity : Activity() {
    private var nicknameField: EditText? = null
    private var passwordField: EditText? = null
    private var repeatPasswordField: EditText? = null
    private var emailField: EditText? = null
    private var repeatEmailField: EditText? = null
    private var createAccountButton: Button? = null
    /**
     * True while an account request is in flight; only updateLoadingState reads it, and setLoading
     * calls that method after each change.
     */
    private var loading = false
    private var progressBar: ProgressBar? = null
    private var cancelButton: Button? = null
    private var mainConsentText: TextView? = null
    private var mainConsentCheckBox: CheckBox? = null
    /**
     * Each of the four optional consent rows also acts as a requirement switch: validateInputs
     * demands its checkbox only while the row is VISIBLE.
     */
    private var termsConsentRow: View? = null
    private var termsConsentText: TextView? = null
    private var termsConsentCheckBox: CheckBox? = null
    private var privacyConsentRow: View? = null
    private var privacyConsentText: TextView? = null
    private var privacyConsentCheckBox: CheckBox? = null
    private var collectionConsentRow: View? = null
    private var collectionConsentText: TextView? = null
    private var collectionConsentCheckBox: CheckBox? = null
    private var thirdPartyConsentRow: View? = null
    private var thirdPartyConsentText: TextView? = null
    private var thirdPartyConsentCheckBox: CheckBox? = null

    /**
     * Stores the flag first, then posts the view update through runOnUiThread, so the network
     * response handlers can call it; on the UI thread the update runs at once.
     */
    fun setLoading(value: Boolean) {
        loading = value
        runOnUiThread { updateLoadingState() }

    }

    /**
     * With loading on, all four consent rows are hidden. With loading off, they are shown again
     * only for country kr; for other countries they keep their current visibility, which onCreate
     * sets to GONE. The country comes from the first locale of the current configuration, so a
     * list starting with ko_KR counts as kr.
     */
    private fun updateLoadingState() {
        progressBar?.setVisibility(if (loading) View.VISIBLE else View.GONE)
        cancelButton?.setVisibility(if (loading) View.GONE else View.VISIBLE)
        createAccountButton?.setVisibility(if (loading) View.GONE else View.VISIBLE)
        val locales = getResources().getConfiguration().getLocales()
        val country = locales.get(0).country
        if (loading) {
            termsConsentRow?.setVisibility(View.GONE)
            collectionConsentRow?.setVisibility(View.GONE)
            privacyConsentRow?.setVisibility(View.GONE)
            thirdPartyConsentRow?.setVisibility(View.GONE)
        }
        else if (country.lowercase(Locale.ROOT) == "kr") {
            termsConsentRow?.setVisibility(View.VISIBLE)
            collectionConsentRow?.setVisibility(View.VISIBLE)
            privacyConsentRow?.setVisibility(View.VISIBLE)
            thirdPartyConsentRow?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Uses the platform EMAIL_ADDRESS pattern with matches(), so the whole string must fit, not
     * just part of it.
     */
    private fun isValidEmail(email: String): Boolean {
        val emailPattern: Pattern = Patterns.EMAIL_ADDRESS
        val matcher: Matcher = emailPattern.matcher(email)
        return matcher.matches()
    }

    /**
     * Localizes mainText and replaces each run of # characters, left to right, with the localized
     * link label of the same index. It then marks the first occurrence of each label as a
     * LinkClickableSpan. For example, a localized text 'Read # and #' with labels TermsOfUse and
     * PrivacyPolicy gets the terms label in the first slot and the privacy label in the second.
     * Arrays of different sizes leave the view untouched, and empty arrays give plain localized
     * text.
     */
    private fun setClickableText(textView: TextView, color: Int, mainText: String, linkText: Array<String>, linkUrl: Array<String>) {
        if (linkText.size != linkUrl.size) {
            return
        }
        var message = StringUtils.localize(mainText)
        for (i in linkText.indices) {
            message = Regex("#+").replaceFirst(message, StringUtils.localize(linkText[i]))
        }

        val spannableStringBuilder = SpannableStringBuilder(message)
        textView.setText(message)

        for (i in linkUrl.indices) {
            val url = linkUrl[i]
            var clickableSpan = NewAccountActivity.LinkClickableSpan(url, this, color)
            // indexOf returns -1 when the label is absent from the message; setSpan then throws,
            // the empty catch below ignores it, and that label stays plain text.
            var start = message.indexOf(StringUtils.localize(linkText[i]))
            var end = start + StringUtils.localize(linkText[i]).length
                try {
                    spannableStringBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } catch (ex: Exception) {

                }
        }
        textView.setText(spannableStringBuilder)
        // LinkMovementMethod is what lets taps on the spans reach LinkClickableSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (window != null) {
            window.navigationBarColor = this.getColor(R.color.navigation_bar)
        }
        setContentView(R.layout.activity_new_account)

        nicknameField = findViewById(R.id.nickname_field)
        passwordField = findViewById(R.id.password_field)
        repeatPasswordField = findViewById(R.id.repeat_password_field)
        emailField = findViewById(R.id.email_field)
        repeatEmailField = findViewById(R.id.repeat_email_field)
        createAccountButton = findViewById(R.id.create_account_button)
        progressBar = findViewById(R.id.progress_bar)
        cancelButton = findViewById(R.id.cancel_button)
        // Main consent
        mainConsentText = findViewById(R.id.main_consent_text)
        mainConsentCheckBox = findViewById(R.id.main_consent_check_box)
        termsConsentRow = findViewById(R.id.terms_consent_row)
        termsConsentText = findViewById(R.id.terms_consent_text)
        termsConsentCheckBox = findViewById(R.id.terms_consent_check_box)
        privacyConsentRow = findViewById(R.id.privacy_consent_row)
        privacyConsentText = findViewById(R.id.privacy_consent_text)
        privacyConsentCheckBox = findViewById(R.id.privacy_consent_check_box)
        collectionConsentRow = findViewById(R.id.collection_consent_row)
        collectionConsentText = findViewById(R.id.collection_consent_text)
        collectionConsentCheckBox = findViewById(R.id.collection_consent_check_box)
        thirdPartyConsentRow = findViewById(R.id.third_party_consent_row)
        thirdPartyConsentText = findViewById(R.id.third_party_consent_text)
        thirdPartyConsentCheckBox = findViewById(R.id.third_party_consent_check_box)
        nicknameField?.setHint(StringUtils.localize("Nickname"))
        passwordField?.setHint(StringUtils.localize("Password"))
        repeatPasswordField?.setHint(StringUtils.localize("RepeatPassword"))
        emailField?.setHint(StringUtils.localize("Email"))
        repeatEmailField?.setHint(StringUtils.localize("RepeatEmail"))

        // Runs before the country check below, so for kr it already shows the four rows, and for
        // other countries the else branch hides them afterwards.
        setLoading(false)

        // ALL countries
        // --------------
        // Consent strings
        setClickableText(mainConsentText!!, Color.rgb(34, 199, 234), "ByCreatingAnAccountYouAgree",
            arrayOf("TermsOfUse", "PrivacyPolicy"),
            arrayOf("https://app-site.example/terms", "https://app-site.example/privacy"))

        // KR-specific
        // -----------
        val locales = getResources().getConfiguration().getLocales()
        val country = locales.get(0).country
        // Both the lowercase conversion and ignoreCase apply, so KR, Kr or kr all take this
        // branch.
        if (country.lowercase(Locale.ROOT).equals("kr", ignoreCase = true)) {
            // Replaces the general consent text set just above with the kr wording on the same
            // view.
            setClickableText(mainConsentText!!, Color.rgb(34, 199, 234), "ConsentReadPolicy",
                arrayOf("TermsOfUse"),
                arrayOf("https://app-site.example/terms"))
            setClickableText(termsConsentText!!, Color.rgb(34, 199, 234), "ConsentCollection",
                arrayOf("PrivacyPolicy"),
                arrayOf("https://app-site.example/privacy"))
            setClickableText(privacyConsentText!!, Color.rgb(34, 199, 234), "ConsentThirdPartiesOverseas",
                arrayOf("See third parties and countries"),
                arrayOf("https://app-site.example/pages/help-third-parties"))
            // Empty arrays give these two texts no links, only the localized wording.
            setClickableText(collectionConsentText!!, Color.rgb(34, 199, 234), "ConsentMarketing",
                arrayOf<String>(),
                arrayOf<String>())
            setClickableText(thirdPartyConsentText!!, Color.rgb(34, 199, 234), "Consent14Years",
                arrayOf<String>(),
                arrayOf<String>())
        } else {
            // ALL other countries
            thirdPartyConsentRow?.setVisibility(View.GONE)
            collectionConsentRow?.setVisibility(View.GONE)
            privacyConsentRow?.setVisibility(View.GONE)
            termsConsentRow?.setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Closes the screen once a session exists, for example when it resumes after a login has
        // finished elsewhere.
        if (TorteTor.isLoggedIn()) {
            finish()
        }
    }

    public fun cancelButtonAction(view: View?) {
        finish()
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so each attempt shows one alert:
     * consents first, then nickname, password and email. Returns true only when every check
     * passes.
     */
    private fun validateInputs(): Boolean {
        // The main consent is required in every country; the !! after the safe call throws if the
        // view was not bound.
        if (!mainConsentCheckBox?.isChecked()!!) {
            TorteTor.showAlert(this, "ConsentError")
            return false
        }
        if (termsConsentRow?.getVisibility()!! == View.VISIBLE) { // Korea only, must validate
            if (!termsConsentCheckBox?.isChecked()!!) {
                TorteTor.showAlert(this, "ConsentError")
                return false
            }
        }
        if (privacyConsentRow?.getVisibility()!! == View.VISIBLE) { // Korea only, must validate
            if (!privacyConsentCheckBox?.isChecked()!!) {
                TorteTor.showAlert(this, "ConsentError")
                return false
            }
        }
        if (collectionConsentRow?.getVisibility()!! == View.VISIBLE) { // Korea only, must validate
            if (!collectionConsentCheckBox?.isChecked()!!) {
                TorteTor.showAlert(this, "ConsentError")
                return false
            }
        }
        if (thirdPartyConsentRow?.getVisibility()!! == View.VISIBLE) {
            if (!thirdPartyConsentCheckBox?.isChecked()!!) {
                TorteTor.showAlert(this, "ConsentError")
                return false
            }
        }
        // Nickname rules: empty gives MissingInformation, otherwise the length must be 3 to 25
        // characters. 'ab' fails as NameTooShort, and a 26-character name fails as NameTooLong.
        if (nicknameField!!.getText().toString() == "") {
            TorteTor.showAlert(this, "MissingInformation")
            return false
        }
        if (nicknameField!!.getText().toString().length < 3) {
            TorteTor.showAlert(this, "NameTooShort")
            return false
        }
        if (nicknameField!!.getText().toString().length > 25) {
            TorteTor.showAlert(this, "NameTooLong")
            return false
        }
        if (passwordField!!.getText().toString() == "") {
            TorteTor.showAlert(this, "MissingInformation")
            return false
        }
        // Mismatch is tested before length, so two different 30-character entries report
        // PasswordMismatch rather than PasswordTooLong.
        if (passwordField!!.getText().toString() !=
            repeatPasswordField!!.getText().toString()
        ) {
            TorteTor.showAlert(this, "PasswordMismatch")
            return false
        }
        if (passwordField!!.getText().toString().length > 25) {
            TorteTor.showAlert(this, "PasswordTooLong")
            return false
        }
        if (passwordField!!.getText().toString().length < 8) {
            TorteTor.showAlert(this, "PasswordNotComplex")
            return false
        }
        // Counts how many of four classes occur: digits, lowercase, uppercase, and any other
        // character except a space. At least two are needed, so 'abcdefgh' scores 1 and fails,
        // while 'abcdefg1' scores 2 and passes. Spaces never add to the count.
        var complexity: Int = 0
        if (Pattern.compile("[0-9]").matcher(passwordField!!.getText().toString())
                .find()
        ) complexity++
        if (Pattern.compile("[a-z]").matcher(passwordField!!.getText().toString())
                .find()
        ) complexity++
        if (Pattern.compile("[A-Z]").matcher(passwordField!!.getText().toString())
                .find()
        ) complexity++
        if (Pattern.compile("[^a-zA-Z0-9 ]").matcher(passwordField!!.getText().toString())
                .find()
        ) complexity++
        if (complexity < 2) {
            TorteTor.showAlert(this, "PasswordNotComplex")
            return false
        }
        if (emailField!!.getText().toString() == "") {
            TorteTor.showAlert(this, "MissingInformation")
            return false
        }
        // The email must be non-empty, equal to the repeat field, at most 250 characters long and
        // match the address pattern, checked in that order.
        if (emailField!!.getText().toString() !=
            repeatEmailField!!.getText().toString()
        ) {
            TorteTor.showAlert(this, "EmailMismatch")
            return false
        }
        if (emailField!!.getText().toString().length > 250) {
            TorteTor.showAlert(this, "EmailTooLong")
            return false
        }
        if (!isValidEmail(emailField!!.getText().toString())) {
            TorteTor.showAlert(this, "InvalidEmailAddress")
            return false
        }

        return true
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
    /**
     * Validates before touching the loading state, so a rejected form leaves the buttons and
     * consent rows as they are.
     */
    public fun createAccountAction(view: View?) {
        hideKeyboard()
        if (!validateInputs()) {
            return
        }
        // From here the buttons are hidden, so the user cannot submit again until an error path
        // calls setLoading(false).
        setLoading(true)
        var random: Random? = SecureRandom()
        // The salt is sent alongside the hash in the request.
        var salt: String? = random!!.nextInt(1000000).toString()
        // The hashed input is the literal 0, the app id, the device id and the salt, joined by
        // colons, e.g. 0:appId:deviceId:4821.
        var hash = StringUtils.hash("0:" + TorteTor.appId + ":" + TorteTor.getDeviceId() + ":" + salt)
        var jsonData: JSONObject? = JSONObject()
        // Any exception while filling the JSON resets the loading state and reports
        // MissingInformation, so no partial request is sent.
        try {
            jsonData!!.put("name", nicknameField!!.getText().toString())
            jsonData.put("password", passwordField!!.getText().toString())
            jsonData.put("email", emailField!!.getText().toString())
            jsonData.put("blurb", TorteTor.getLocalizedString(this, "ParanormalEnthusiast"))
            jsonData.put("device", TorteTor.getDeviceId())
            jsonData.put("app", TorteTor.appId)
            jsonData.put("utc_offset_ms", TorteTor.getUtcOffsetMs())
            jsonData.put("language", LocaleHelper.Companion.getLanguage(getApplicationContext()))
            jsonData.put("push_token", TorteTor.getPushToken())
            jsonData.put("model", Build.MODEL)
            jsonData.put("make", Build.MANUFACTURER)
            jsonData.put("salt", salt)
            jsonData.put("hash", hash)
        } catch (exception: Exception) {
            setLoading(false)
            TorteTor.showAlert(this, "MissingInformation")
            return
        }
        TorteTor.postRequest("/account", jsonData, null, this, object:
            HttpClient.ResponseHandler {
            // Success does not clear the loading flag here; LoginCallback either leaves the screen
            // or resets the flag on connection failure.
            override fun onSuccess(responseCode: Int, jsonObject: JSONObject?) {
                LoginActivity.Companion.processLoginResponse(jsonObject!!, LoginCallback(this@NewAccountActivity))
            }

            override fun onError(errorMessage: String, httpStatusCode: Int, jsonObject: JSONObject?) {
                // A 409 status shows DuplicateEmail and a 400 shows IncompleteData; every other
                // status shows ServerError. Loading is cleared after the alert so the form can be
                // submitted again.
                when (httpStatusCode) {
                    HttpURLConnection.HTTP_CONFLICT -> TorteTor.showAlert(this@NewAccountActivity, "DuplicateEmail")
                    HttpURLConnection.HTTP_BAD_REQUEST -> TorteTor.showAlert(this@NewAccountActivity, "IncompleteData")
                    else -> TorteTor.showAlert(this@NewAccountActivity, "ServerError")
                }
                setLoading(false)
            }
        })
    }

    /**
     * As a nested, not inner, class it has no implicit outer reference, so the activity is passed
     * in to start the next screen and finish this one.
     */
    private class LoginCallback(private val activity: NewAccountActivity) :
        LoginActivity.LoginListener {
        override fun onLoginSuccess() {
            // SUBSCRIBED_APP users go to LinkSubscriptionActivity with the NewAccount extra set to
            // true; all other users go to AvatarSelectionActivity. Both screens start with
            // NEW_TASK plus TASK_ON_HOME (the platform honors TASK_ON_HOME only together with
            // NEW_TASK), and this screen then finishes.
            if (TorteTor.getUser().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_APP) {
                val i = Intent(activity, LinkSubscriptionActivity::class.java)
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                i.putExtra("NewAccount", true)
                activity.startActivity(i)
                activity.finish()
            }
            else {
                val i = Intent(activity, AvatarSelectionActivity::class.java)
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                activity.startActivity(i)
                activity.finish()
            }
        }

        /**
         * Restores the form so the user can retry, then shows the ConnectionFailure alert.
         */
        override fun onConnectionFailed() {
            activity.setLoading(false)
            TorteTor.showAlert(activity, "ConnectionFailure")
        }
    }

    /**
     * Holds the target URL, the owning activity and the link color for one marked span.
     */
    private class LinkClickableSpan (url: String, activity: NewAccountActivity, color: Int) : ClickableSpan() {
        private val activity: NewAccountActivity = activity
        private val url: String = url
        private val color: Int = color

        override fun onClick(widget: View) {
            // Opens the URL with ACTION_VIEW through the activity, so the system picks the app
            // that handles it.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(i)
        }
        /**
         * Called when the span is drawn; sets the given color and an underline on the link text.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = true
        }
    }
}
