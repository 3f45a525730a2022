/*
 * A sign-up form with fields for a display name, a password and an email address, a repeat field
 * for the password and the email, and consent checkboxes. onCreate binds the views, turns "#"
 * placeholders in the consent texts into clickable links, and hides the extra consent rows unless
 * the locale country is "kr". validateInput runs the field and consent checks in a fixed order and
 * reads those row visibilities to decide which boxes are required. createAccountAction posts the
 * form, device details and a salted hash to /account. On success it hands the response to
 * LoginActivity's handler, then opens LinkSubscriptionActivity or AvatarSelectionActivity
 * depending on the subscription state. setLoading swaps the buttons for a progress bar while a
 * request is in flight, and onResume closes the form once a session exists.
 */
package com.tortetor.authentication;

import app.camera.LanguageAdapter;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.resources.ColorRes;
import app.resources.ResourceIdTable;
import app.resources.LayoutIds;

import app.crypto.CryptoUtil;

import app.network.ApiClient;

public class CreateAccountActivity extends Activity {
    EditText displayNameField;
    EditText passwordField;
    EditText repeatPasswordField;
    EditText emailField;
    EditText repeatEmailField;
    Button createButton;
    Button cancelButton;
    ProgressBar progressBar;
    TextView termsText;
    /**
     * Whether this row is visible decides whether privacyCheckBox must be ticked; the same holds
     * for the third-parties row and the two extra rows.
     */
    View privacyConsentRow;
    TextView privacyText;
    CheckBox privacyCheckBox;
    CheckBox termsCheckBox;
    /**
     * Taken from the launching intent's extras in onCreate; stays null when absent and is
     * forwarded to the avatar screen only if set.
     */
    AccountAuthenticatorResponse authenticatorResponse;
    View thirdPartiesConsentRow;
    TextView thirdPartiesText;
    CheckBox thirdPartiesCheckBox;
    View extraConsentRow1;
    TextView extraConsentText1;
    CheckBox extraConsentCheckBox1;
    View extraConsentRow2;
    TextView extraConsentText2;
    CheckBox extraConsentCheckBox2;

    /**
     * Click handlers used only as fallbacks when a clickable span cannot be placed in the matching
     * text view.
     */
    private void showTermsOfUse(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms"));
        startActivity(browserIntent);
    }

    private void showPrivacyPolicy(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy"));
        startActivity(browserIntent);
    }

    private void showThirdPartiesPolicy(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pages/help-third-parties"));
        startActivity(browserIntent);
    }

    /**
     * Closes the form without contacting the server.
     */
    public void cancelButtonAction(View v)
    {
        finish();
    }

    public void createAccountAction(View v)
    {
        // validateInput shows its own alert on failure, so a plain return is enough here.
        if (!validateInput())
            return;

        // Hiding the create and cancel buttons while loading keeps a second request from being
        // started until setLoading(false) runs.
        setLoading(true);

        // hide the keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

        // a random salt and a hash over the app name, the device id and the salt are both sent
        Random rand = new SecureRandom();
        // The salt is a decimal string from 0 to 999999.
        String salt = ""+rand.nextInt(1000000);
        // For example, salt 4821 hashes the string "0:" + app name + ":" + device id + ":4821";
        // the salt and the hash are both sent in params below.
        String hash = CryptoUtil.sha256("0:"+TorteTor.appName+":"+TorteTor.getAppDeviceId()+":"+salt);

        JSONObject params = new JSONObject();

        // JSONObject.put throws JSONException on bad values; any failure here restores the form
        // and reports missing information instead of sending a partial body.
        try {
            params.put("name", displayNameField.getText().toString());
            params.put("password", passwordField.getText().toString());
            params.put("email", emailField.getText().toString());
            // New accounts start with a localized default blurb rather than user input.
            params.put("blurb", TorteTor.getLocalizedString(this, "ParanormalEnthusiast"));
            params.put("device", TorteTor.getAppDeviceId());
            params.put("app", TorteTor.appName);
            params.put("utc_offset_ms", TorteTor.getUtcOffset());
            params.put("language", LanguageAdapter.getLanguageLabel(getApplicationContext()));
            params.put("push_token", TorteTor.getPushToken());
            params.put("model", Build.MODEL);
            params.put("make", Build.MANUFACTURER);
            params.put("salt", salt);
            params.put("hash", hash);

        }
        catch (Exception e)
        {
            setLoading(false);
            TorteTor.showAlert(this, "MissingInformation");
            return;
        }

        // null means no files are attached to this post.
        TorteTor.sendPost("/account", params, null, this, new ApiClient.ResponseCallback() {
            private void resetLoading()
            {
                setLoading(false);
            }

            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                // The login handler processes the account response and reports back through
                // LoginCallback, so navigation happens only after it succeeds.
                LoginActivity.Companion.handleLoginResponse(response, new LoginActivity.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        // A subscribed-app state goes to subscription linking with the NewAccount
                        // flag; every other state goes to avatar selection.
                        if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_APP) {
                            Intent intent = new Intent(CreateAccountActivity.this, LinkSubscriptionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("NewAccount", true);
                            startActivity(intent);

                            finish();
                        } else {
                            Intent intent = new Intent(CreateAccountActivity.this, AvatarSelectionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The authenticator response is passed along so that later screens can
                            // report back to AccountManager.
                            if(authenticatorResponse != null)
                                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, authenticatorResponse);

                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure() {
                        setLoading(false);
                        TorteTor.showAlert(CreateAccountActivity.this, "ConnectionFailure");
                    }
                });
            }

            @Override
            public void onError(String error, int responseCode, JSONObject response) {
                // 409 Conflict maps to a duplicate email, 400 Bad Request to incomplete data, and
                // every other code to a general server error.
                if(responseCode == HttpURLConnection.HTTP_CONFLICT)
                    TorteTor.showAlert(CreateAccountActivity.this, "DuplicateEmail");
                else if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
                    TorteTor.showAlert(CreateAccountActivity.this, "IncompleteData");
                else
                    TorteTor.showAlert(CreateAccountActivity.this, "ServerError");

                // View visibility must change on the main thread; runOnUiThread runs the reset at
                // once if already there, otherwise it posts it.
                runOnUiThread(() -> resetLoading());
            }
        });
    }

    public boolean isValidEmail(String target) {
        // matches() requires the whole string to fit the platform email pattern, not just a part
        // of it.
        return (Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Toggles only these four views: the progress bar shows exactly when the two buttons and the
     * terms text are hidden.
     */
    public void setLoading(boolean loading)
    {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        createButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        termsText.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks stop at the first failure, so the user sees one alert at a time; the result is true
     * only when every check below passes.
     */
    public boolean validateInput()
    {
        if(displayNameField.getText().toString().equals(""))
        {
            TorteTor.showAlert(this, "MissingInformation");
            return false;
        }

        // Names must be 3 to 25 characters inclusive, counted as Java string length.
        if(displayNameField.getText().toString().length() < 3)
        {
            TorteTor.showAlert(this, "NameTooShort");
            return false;
        }

        if(displayNameField.getText().toString().length() > 25)
        {
            TorteTor.showAlert(this, "NameTooLong");
            return false;
        }

        if(passwordField.getText().toString().equals(""))
        {
            TorteTor.showAlert(this, "MissingInformation");
            return false;
        }

        if(passwordField.getText().toString().length() < 8)
        {
            // Logs only the length, not the password itself.
            Log.v("pass", "Password too short: "+passwordField.getText().toString().length());
            TorteTor.showAlert(this, "PasswordNotComplex");
            return false;
        }

        // The match check comes before the upper limit, so two different 30-character passwords
        // report a mismatch and two identical ones report too long.
        if(!passwordField.getText().toString().equals(repeatPasswordField.getText().toString()))
        {
            TorteTor.showAlert(this, "PasswordMismatch");
            return false;
        }

        // Together with the earlier check, valid passwords are 8 to 25 characters.
        if(passwordField.getText().toString().length() > 25)
        {
            TorteTor.showAlert(this, "PasswordTooLong");
            return false;
        }

        // the password needs characters from at least two classes
        String passwordStrengthTest = passwordField.getText().toString();
        // Counts how many of four classes appear: digits, lowercase, uppercase, and any other
        // character except space. For example, "password1" scores 2 and passes, while "abcdefgh"
        // scores 1 and fails.
        int passwordStrength = 0;

        String characterClass = "[0-9]";
        Pattern r = Pattern.compile(characterClass);
        Matcher m = r.matcher(passwordStrengthTest);
        if(m.find( ))
            passwordStrength += 1;

        characterClass = "[a-z]";
        r = Pattern.compile(characterClass);
        m = r.matcher(passwordStrengthTest);
        if(m.find( ))
            passwordStrength += 1;

        characterClass = "[A-Z]";
        r = Pattern.compile(characterClass);
        m = r.matcher(passwordStrengthTest);
        if(m.find( ))
            passwordStrength += 1;

        // Spaces count toward no class, and non-ASCII letters such as "é" fall into this last
        // class.
        characterClass = "[^a-zA-Z0-9 ]";
        r = Pattern.compile(characterClass);
        m = r.matcher(passwordStrengthTest);
        if(m.find( ))
            passwordStrength += 1;

        if(passwordStrength < 2)
        {
            TorteTor.showAlert(this, "PasswordNotComplex");
            return false;
        }


        // An empty email is reported as missing before the match and format checks run.
        if(emailField.getText().toString().equals(""))
        {
            TorteTor.showAlert(this, "MissingInformation");
            return false;
        }

        if(!emailField.getText().toString().equals(repeatEmailField.getText().toString()))
        {
            TorteTor.showAlert(this, "EmailMismatch");
            return false;
        }

        if(emailField.getText().toString().length() > 250)
        {
            TorteTor.showAlert(this, "EmailTooLong");
            return false;
        }

        if(!isValidEmail(emailField.getText().toString()))
        {
            TorteTor.showAlert(this, "InvalidEmailAddress");
            return false;
        }

        // The terms box is required in every locale; the four rows below are required only when
        // visible, which onCreate decides from the country.
        if (!termsCheckBox.isChecked())
        {
            TorteTor.showAlert(this, "ConsentError");
            return false;
        }

        if ((privacyConsentRow.getVisibility() == View.VISIBLE) && !privacyCheckBox.isChecked())
        {
            TorteTor.showAlert(this, "ConsentError");
            return false;
        }

        if ((thirdPartiesConsentRow.getVisibility() == View.VISIBLE) && !thirdPartiesCheckBox.isChecked())
        {
            TorteTor.showAlert(this, "ConsentError");
            return false;
        }

        if ((extraConsentRow1.getVisibility() == View.VISIBLE) && !extraConsentCheckBox1.isChecked())
        {
            TorteTor.showAlert(this, "ConsentError");
            return false;
        }

        if ((extraConsentRow2.getVisibility() == View.VISIBLE) && !extraConsentCheckBox2.isChecked())
        {
            TorteTor.showAlert(this, "ConsentError");
            return false;
        }

        return true;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            // Starting without extras makes getExtras() return null, and the resulting exception
            // is swallowed, leaving authenticatorResponse null.
            authenticatorResponse = (AccountAuthenticatorResponse) getIntent().getExtras().get(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        catch (Exception e){}

        if (getWindow() != null) {
            getWindow().setNavigationBarColor(getColor(ColorRes.navigationBarColor));
        }
        setContentView(LayoutIds.createAccount);

        displayNameField = findViewById(ResourceIdTable.displayNameField);
        passwordField = findViewById(ResourceIdTable.passwordField);
        repeatPasswordField = findViewById(ResourceIdTable.repeatPasswordField);
        emailField = findViewById(ResourceIdTable.emailField);
        repeatEmailField = findViewById(ResourceIdTable.repeatEmailField);
        createButton = findViewById(ResourceIdTable.createButton);
        progressBar = findViewById(ResourceIdTable.progressBar);
        cancelButton = findViewById(ResourceIdTable.cancelButton);
        termsText = findViewById(ResourceIdTable.termsText);
        termsCheckBox = findViewById(ResourceIdTable.termsCheckBox);
        privacyConsentRow = findViewById(ResourceIdTable.privacyConsentRow);
        privacyText = findViewById(ResourceIdTable.privacyText);
        privacyCheckBox = findViewById(ResourceIdTable.privacyCheckBox);
        thirdPartiesConsentRow = findViewById(ResourceIdTable.thirdPartiesConsentRow);
        thirdPartiesText = findViewById(ResourceIdTable.thirdPartiesText);
        thirdPartiesCheckBox = findViewById(ResourceIdTable.thirdPartiesCheckBox);
        extraConsentRow1 = findViewById(ResourceIdTable.extraConsentRow1);
        extraConsentText1 = findViewById(ResourceIdTable.extraConsentText1);
        extraConsentCheckBox1 = findViewById(ResourceIdTable.extraConsentCheckBox1);
        extraConsentRow2 = findViewById(ResourceIdTable.extraConsentRow2);
        extraConsentText2 = findViewById(ResourceIdTable.extraConsentText2);
        extraConsentCheckBox2 = findViewById(ResourceIdTable.extraConsentCheckBox2);

        // The key is used both to fetch the localized link text and to find where that text sits
        // after substitution.
        final String termsKey = "TermsOfUse";
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms"));
                startActivity(browserIntent);
            }

            public void updateDrawState(TextPaint ds) {
                // Link styling, a light blue with an underline, repeated in all three spans.
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        final String privacyKey = "PrivacyPolicy";
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan thirdPartiesSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pages/help-third-parties"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        // The country comes from the first configured locale and controls both the terms wording
        // and which consent rows stay visible.
        String country = getResources().getConfiguration().getLocales().get(0).getCountry();

        // Here the terms text is replaced before the placeholders below are filled, so the
        // replacement string must carry its own "#" runs.
        if (country.equalsIgnoreCase("kr")) {
            termsText.setText(TorteTor.getLocalizedString(this, "ConsentReadPolicy"));
        }

        String text = termsText.getText().toString();
        // The first run of "#" becomes the terms title and the next run the privacy title, e.g.
        // "Accept ### and ##" becomes "Accept Terms of Use and Privacy Policy" in English.
        text = text.replaceFirst("#+", TorteTor.getLocalizedString(this, termsKey));
        text = text.replaceFirst("#+", TorteTor.getLocalizedString(this, privacyKey));
        // indexOf returns -1 if the localized title is absent, which makes setSpan throw and sends
        // control to the fallback below.
        int termsStart = text.indexOf(TorteTor.getLocalizedString(this, termsKey));
        int termsLength = TorteTor.getLocalizedString(this, termsKey).length();
        int privacyStart = text.indexOf(TorteTor.getLocalizedString(this, privacyKey));
        int privacyLength = TorteTor.getLocalizedString(this, privacyKey).length();

        final SpannableStringBuilder termsBuilder = new SpannableStringBuilder(text);

        try {
            termsBuilder.setSpan(termsSpan, termsStart, (termsStart + termsLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The privacy link is added only when its title is found past position 0; a text with
            // a single placeholder gets just the terms link.
            if (privacyStart > 0)
                termsBuilder.setSpan(privacySpan, privacyStart, (privacyStart + privacyLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            termsText.setText(termsBuilder);
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e)
        {
            // Fallback: plain text, with a tap anywhere on the view opening the terms page.
            termsText.setText(text);
            termsText.setOnClickListener(this::showTermsOfUse);
        }


        // The privacy row has its own placeholder; the same privacySpan object is also used in the
        // second builder.
        String privacyString = privacyText.getText().toString();
        privacyString = privacyString.replaceFirst("#+", TorteTor.getLocalizedString(this, privacyKey));
        int privacyTextStart = privacyString.indexOf(TorteTor.getLocalizedString(this, privacyKey));
        int privacyTextLength = TorteTor.getLocalizedString(this, privacyKey).length();

        final SpannableStringBuilder privacyBuilder = new SpannableStringBuilder(privacyString);

        try {
            privacyBuilder.setSpan(privacySpan, privacyTextStart, (privacyTextStart + privacyTextLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyText.setText(privacyBuilder);
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e)
        {
            privacyText.setText(privacyString);
            privacyText.setOnClickListener(this::showPrivacyPolicy);
        }

        // Third parties
        String thirdPartiesClickText = TorteTor.getLocalizedString(this, "See third parties and countries");

        // This link text is appended after a space instead of filling a placeholder; indexOf finds
        // its first occurrence, which is the appended copy unless the base text already contains
        // it.
        String textThirdParties = thirdPartiesText.getText().toString() + " " + thirdPartiesClickText;

        int thirdPartiesStart = textThirdParties.indexOf(thirdPartiesClickText);
        int thirdPartiesLength = thirdPartiesClickText.length();

        final SpannableStringBuilder thirdPartiesBuilder = new SpannableStringBuilder(textThirdParties);

        try {
            thirdPartiesBuilder.setSpan(thirdPartiesSpan, thirdPartiesStart, (thirdPartiesStart + thirdPartiesLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            thirdPartiesText.setText(thirdPartiesBuilder);
            thirdPartiesText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e)
        {
            thirdPartiesText.setText(textThirdParties);
            thirdPartiesText.setOnClickListener(this::showThirdPartiesPolicy);
        }

        // the extra consent rows are only shown in Korea
        if (!country.equalsIgnoreCase("kr")) {
            // Hidden rows also drop out of validateInput's consent checks.
            extraConsentRow2.setVisibility(View.GONE);
            extraConsentRow1.setVisibility(View.GONE);
            thirdPartiesConsentRow.setVisibility(View.GONE);
            privacyConsentRow.setVisibility(View.GONE);
        }

        // Field hints come from the localized string table rather than the layout.
        displayNameField.setHint(TorteTor.getLocalizedString(this, "DisplayName"));
        passwordField.setHint(TorteTor.getLocalizedString(this, "Password"));
        repeatPasswordField.setHint(TorteTor.getLocalizedString(this, "RepeatPassword"));
        emailField.setHint(TorteTor.getLocalizedString(this, "Email"));
        repeatEmailField.setHint(TorteTor.getLocalizedString(this, "RepeatEmail"));

        repeatPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key or the Done action toggles the soft keyboard;
                // returning false leaves the default editor-action handling in place.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // hide the keyboard
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                return false;
            }
        });

        // The form starts in its non-loading state.
        progressBar.setVisibility(View.GONE);
    }

    protected void onResume()
    {
        super.onResume();

        // Any return to this screen while a session exists closes it.
        if (TorteTor.isLoggedIn())
        {
            finish();
        }
    }

}
