/*
 * Completes a password reset started from a link whose URI carries email, key and account query
 * parameters. onCreate stores those values, shows the email and opens the keyboard on the password
 * field. saveAction checks the two entries and posts the new password to the account's password
 * endpoint. While the request runs the form is locked; an error alert unlocks it again and a
 * success alert closes the screen.
 */
package com.tortetor.authentication;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import app.network.ApiClient;

public class ResetPasswordActivity extends Activity {
    /**
     * Read from the launch URI in onCreate and reused in saveAction for both the request path and
     * its body.
     */
    String account;
    String email;
    String resetKey;

    TextView emailLabel;
    EditText passwordField;
    EditText repeatPasswordField;
    Button saveButton;

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null)
            getWindow().setNavigationBarColor(getColor(ColorRes.navigation_bar));

        setContentView(LayoutIds.activity_reset_password);

        Uri data = getIntent().getData();
        email = data.getQueryParameter("email");
        resetKey = data.getQueryParameter("key");
        account = data.getQueryParameter("account");
        // If any parameter is missing an alert is shown and the screen finishes once it is
        // dismissed; the setup below still runs meanwhile.
        if (email == null || resetKey == null || account == null) {
            TorteTor.showAlertCallback(this, "InvalidData " + email + " " + resetKey + " " + account,
                    this::finish);
        }

        emailLabel = findViewById(ResourceIdTable.reset_password_email);
        passwordField = findViewById(ResourceIdTable.reset_password_field);
        repeatPasswordField = findViewById(ResourceIdTable.reset_password_repeat);
        progressBar = findViewById(ResourceIdTable.progress_bar);
        saveButton = findViewById(ResourceIdTable.reset_password_save);

        emailLabel.setText(email);
        passwordField.setHint(TorteTor.getLocalizedString(this, "Password"));
        repeatPasswordField.setHint(TorteTor.getLocalizedString(this, "PasswordRepeat"));

        progressBar.setVisibility(View.GONE);

        // The field has to hold focus for showSoftInput to open the keyboard on it.
        passwordField.requestFocus();
        InputMethodManager manager = (InputMethodManager)passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    public void saveAction(View view) {
        // The mismatch check comes first, then length; accepted lengths run from 4 to 49
        // characters, so "abc" (3) is TooShort and a 50-character entry is TooLong.
        if (!passwordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
            TorteTor.showAlert(this, "PasswordMismatch");
        } else if (passwordField.getText().toString().length() <= 3) {
            TorteTor.showAlert(this, "TooShort");
        } else if (passwordField.getText().toString().length() >= 50) {
            TorteTor.showAlert(this, "TooLong");
        } else {
            // Locking the form and hiding the button stops a second submission while one is
            // pending; restoreForm reverses these four steps.
            progressBar.setVisibility(View.VISIBLE);
            passwordField.setEnabled(false);
            repeatPasswordField.setEnabled(false);
            saveButton.setVisibility(View.GONE);

            JSONObject data = new JSONObject();
            try {
                data.put("password", passwordField.getText());
                data.put("key", resetKey);
                data.put("email", email);
                data.put("account", account);
            } catch (Exception ignored) {
                // Returning here leaves the form locked, since restoreForm runs only from the
                // error alert.
                return;
            }
            // The account value goes into both the URL path and the JSON body.
            TorteTor.sendPost("/account/" + account + "/password",
                    data, null, this, new ApiClient.ResponseCallback() {
                       @Override
                        public void onError(String responseString, int responseCode, JSONObject responseJSON) {
                           // The alert's callback posts restoreForm to the main thread, so the
                           // form is unlocked only after the user dismisses the message.
                           TorteTor.showAlertCallback(ResetPasswordActivity.this, "ErrorResettingPassword",
                                   this::restoreFormOnUiThread);
                        }

                        private void restoreFormOnUiThread() {
                            runOnUiThread(this::restoreForm);
                        }

                        private void restoreForm() {
                            progressBar.setVisibility(View.GONE);
                            passwordField.setEnabled(true);
                            repeatPasswordField.setEnabled(true);
                            saveButton.setVisibility(View.VISIBLE);
                        }

                        private void finishOnUiThread() {
                            runOnUiThread(ResetPasswordActivity.this::finish);
                        }

                        @Override
                        public void onSuccess(int responseCode, JSONObject responseJSON) {
                            // The screen closes only after the success message is dismissed, with
                            // finish posted to the main thread.
                            TorteTor.showAlertCallback(ResetPasswordActivity.this, "Success",
                                    this::finishOnUiThread);
                        }
                    });
        }
    }
}
