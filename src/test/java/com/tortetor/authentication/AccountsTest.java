/*
 * Drives the account screens under Robolectric against ApiServer, an in-process server whose
 * Account objects the tests create and then inspect directly. Each test starts logged out, builds
 * the login, sign-up, password-reset, subscription-linking, avatar and profile-settings screens,
 * types into their fields and clicks. It then waits with await for the results of background
 * calls, checking both the alerts shown and the fields stored on the server. start chains screens
 * by first checking that the intent fired by the previous screen names the expected class.
 * loggedIn stores a server session directly, so the settings tests skip the login screen.
 */
package com.tortetor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import brivovo.tortetor.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tortetor.billing.BillingManager;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;
import server.PremiumRoutes;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Started once for the whole class; accounts persist across tests, so each test uses its own
     * email.
     */
    static final ApiServer server = ApiServer.start();
    final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void loggedOut() {
        // Login state is held by TorteTor rather than by any activity, so a session left by an
        // earlier test is cleared here.
        if (TorteTor.isLoggedIn()) TorteTor.clearSession();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep, roughly five seconds in all, idling the main
        // looper each round so callbacks from background requests can run. The final assert fails
        // the test if the condition never became true.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the alert that shows the key's text and presses its OK button. */
    void dismissAlert(String key) throws InterruptedException {
        // The expected text comes from the app's own localization, so the match follows the
        // configured locale.
        String text = TorteTor.getLocalizedString(app, key);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            // Matching on the message text, not just on any showing dialog, avoids pressing OK on
            // an earlier alert that is still the latest.
            return dialog != null && dialog.isShowing() && message != null && text.equals(message.getText().toString());
        });
        // button1 is the platform id of an alert's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes a plain View because dialog fields are reached as untyped children; any TextView
     * subclass, EditText included, works.
     */
    static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A navigation to the wrong screen fails here instead of surfacing later as a missing
        // view.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
    }

    /**
     * The password is kept on the account as given, which later asserts compare against after
     * changes and resets.
     */
    static ApiServer.Account account(String email, String password) {
        ApiServer.Account account = server.createAccount(email, password);
        account.displayName = "Ann";
        return account;
    }

    @Test
    public void logInWithEmailAndPasswordAfterAWrongPassword() throws Exception {
        ApiServer.Account account = account("login@example.com", "Secret123");
        LoginActivity login = openLogin();
        type(login.findViewById(R.id.username), "login@example.com");
        // Differs from the stored password only in the case of its first letter, and the login
        // must fail, so the comparison is case-sensitive.
        type(login.findViewById(R.id.password), "secret123");
        login.findViewById(R.id.loginButton).performClick();
        dismissAlert("AuthFailedTryAgain");
        // Pins the default-locale wording of that alert, not just the key it was looked up by.
        assertEquals("Log in failed. Please check your email and password and try again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(TorteTor.isLoggedIn());
        // After a failure the login button is visible again so the user can retry, and no session
        // has been saved.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());

        type(login.findViewById(R.id.password), "Secret123");
        login.findViewById(R.id.loginButton).performClick();
        // A successful login finishes the activity; the email arrives separately, hence the second
        // wait.
        await(login::isFinishing);
        assertEquals(account.id, TorteTor.getCurrentUserId());
        await(() -> "login@example.com".equals(TorteTor.getEmail()));
        assertFalse(TorteTor.isLocked());
    }

    @Test
    public void bannedAccountIsLockedAfterLogIn() throws Exception {
        // lockedUntil set one day ahead (86,400,000 ms) bans the account; login still completes,
        // but the app then reports itself locked.
        account("banned@example.com", "Secret123").lockedUntil = System.currentTimeMillis() + 86_400_000L;
        LoginActivity login = openLogin();
        type(login.findViewById(R.id.username), "banned@example.com");
        TextView password = login.findViewById(R.id.password);
        type(password, "Secret123");
        // Submits with the keyboard's done action instead of the button, covering that route to
        // login.
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        await(login::isFinishing);
        await(TorteTor::isLocked);
    }

    @Test
    public void forgotPasswordMailLinkSetsANewPassword() throws Exception {
        ApiServer.Account account = account("forgot@example.com", "Secret123");
        LoginActivity login = openLogin();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The address is typed with different letter case, yet the reset key is still set on the
        // account, so the email lookup ignores case.
        type(shadowOf(ask).getView(), "Forgot@Example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dismissAlert("TroubleSigningInDone");
        // The test reads the reset key from the server account instead of from a mailed message.
        assertNotNull(account.resetKey);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/reset-password?email=forgot%40example.com&key="
                + account.resetKey + "&account=" + account.id));
        // Resolves the activity that the manifest registers for this link, so the test fails if
        // the link is not routed to ResetPasswordActivity.
        link.setComponent(app.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, link);
        // The email shown is decoded from the link's percent-encoded query parameter.
        assertEquals("forgot@example.com", ((TextView) reset.findViewById(R.id.reset_password_email)).getText().toString());
        type(reset.findViewById(R.id.reset_password_field), "NewSecret1");
        type(reset.findViewById(R.id.reset_password_repeat), "NewSecret2");
        reset.findViewById(R.id.reset_password_save).performClick();
        dismissAlert("PasswordMismatch");

        type(reset.findViewById(R.id.reset_password_repeat), "NewSecret1");
        reset.findViewById(R.id.reset_password_save).performClick();
        dismissAlert("Success");
        assertTrue(reset.isFinishing());
        // Success clears the reset key, which is why reusing the same link below ends in an error
        // and leaves the password unchanged.
        assertEquals("NewSecret1", account.password);
        assertNull(account.resetKey);

        // the link works once
        reset = start(ResetPasswordActivity.class, link);
        type(reset.findViewById(R.id.reset_password_field), "Other1234");
        type(reset.findViewById(R.id.reset_password_repeat), "Other1234");
        reset.findViewById(R.id.reset_password_save).performClick();
        dismissAlert("ErrorResettingPassword");
        assertEquals(View.VISIBLE, reset.findViewById(R.id.reset_password_save).getVisibility());
        assertEquals("NewSecret1", account.password);
    }

    @Test
    public void signInWithAppleRedirectLogsIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.appleLoginButton).performClick();
        // The sign-in dialog hosts a WebView as the first child of its content; no page is loaded,
        // and the redirect is fed straight to the view's client.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The redirect URL carries the sign-in result as query parameters, which the client must
        // parse to log in.
        String url = LoginActivity.Companion.getAppleRedirectUri() + "?success=true&appleId=apple-7&email=a7%40example.com&name=Bea&token=t7";
        WebResourceRequest redirect = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Returning true means the client intercepts the redirect rather than letting the WebView
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        await(login::isFinishing);
        // The server account created by this sign-in stores the identifier taken from the
        // redirect.
        ApiServer.Account account = server.accounts.get(TorteTor.getCurrentUserId());
        assertEquals("apple-7", account.appleId);
        await(() -> "a7@example.com".equals(TorteTor.getEmail()));
    }

    /**
     * Both email fields always get the same value, so a mismatched repeated email is never
     * exercised here.
     */
    void fillSignUp(CreateAccountActivity signUp, String name, String password, String repeat, String email) {
        type(signUp.findViewById(R.id.displayNameField), name);
        type(signUp.findViewById(R.id.passwordField), password);
        type(signUp.findViewById(R.id.repeatPasswordField), repeat);
        type(signUp.findViewById(R.id.emailField), email);
        type(signUp.findViewById(R.id.repeatEmailField), email);
        ((CheckBox) signUp.findViewById(R.id.termsCheckBox)).setChecked(true);
    }

    @Test
    public void signUpThenAvatarThenAccountCreated() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.createAccountButton).performClick();
        CreateAccountActivity signUp = start(CreateAccountActivity.class, shadowOf(login).getNextStartedActivity());
        // The privacy consent row is hidden in the default locale; the ko-rKR test below relies on
        // the extra consent rows.
        assertEquals(View.GONE, signUp.findViewById(R.id.privacyConsentRow).getVisibility());
        fillSignUp(signUp, "Cara", "hauntedHouse7", "hauntedHouse7", "cara@example.com");
        signUp.findViewById(R.id.createButton).performClick();
        // the avatar goes to the profile, which the answer stores through the provider's writer
        await(() -> signUp.isFinishing() && !TorteTor.getCurrentProfile().isEmpty());
        ApiServer.Account account = server.findByEmail("cara@example.com");
        assertEquals("Cara", account.displayName);
        assertEquals(account.id, TorteTor.getCurrentUserId());

        AvatarSelectionActivity avatar = start(AvatarSelectionActivity.class, shadowOf(signUp).getNextStartedActivity());
        avatar.findViewById(R.id.avatarImage).performClick();
        // Writes an 800 by 600 PNG into the cache so that the returned URI points to a readable
        // image.
        File photo = new File(app.getCacheDir(), "avatar.png"); // the image the gallery hands back
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the intent that the avatar click started with this file's URI, as a successful
        // pick would.
        shadowOf(avatar).receiveResult(shadowOf(avatar).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Passed null, as a click handler with no view; the chosen image must reach the server
        // account, which the wait checks.
        avatar.doneAction(null);
        await(() -> account.avatar != null);

        CreateAccountSuccessfulActivity done = start(CreateAccountSuccessfulActivity.class, shadowOf(avatar).getNextStartedActivity());
        done.doneAction(null);
        assertTrue(done.isFinishing());
    }

    @Test
    public void signUpRefusesEmptyOrMismatchedFieldsAndATakenEmail() throws Exception {
        // Created up front so that the last attempt runs into the taken-email check.
        account("taken@example.com", "Secret123");
        CreateAccountActivity signUp = start(CreateAccountActivity.class, new Intent(app, CreateAccountActivity.class));
        // Each attempt leaves exactly one problem, in turn an empty name, a password mismatch, a
        // weak password, missing terms consent and a taken email, so each alert can be tied to one
        // rule.
        fillSignUp(signUp, "", "hauntedHouse7", "hauntedHouse7", "dan@example.com");
        signUp.findViewById(R.id.createButton).performClick();
        dismissAlert("MissingInformation");

        fillSignUp(signUp, "Dan", "hauntedHouse7", "hauntedHouse8", "dan@example.com");
        signUp.findViewById(R.id.createButton).performClick();
        dismissAlert("PasswordMismatch");

        // All lowercase with no digit, unlike the accepted hauntedHouse7, so the password is
        // rejected as not complex enough.
        fillSignUp(signUp, "Dan", "hauntedhouse", "hauntedhouse", "dan@example.com");
        signUp.findViewById(R.id.createButton).performClick();
        dismissAlert("PasswordNotComplex");

        fillSignUp(signUp, "Dan", "hauntedHouse7", "hauntedHouse7", "dan@example.com");
        ((CheckBox) signUp.findViewById(R.id.termsCheckBox)).setChecked(false);
        signUp.findViewById(R.id.createButton).performClick();
        dismissAlert("ConsentError");

        fillSignUp(signUp, "Dan", "hauntedHouse7", "hauntedHouse7", "taken@example.com");
        signUp.findViewById(R.id.createButton).performClick();
        dismissAlert("DuplicateEmail");
        // After the server refuses, the create button is visible again and no session is saved.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.createButton).getVisibility());
        assertFalse(TorteTor.isLoggedIn());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void signUpInKoreaNeedsEveryConsent() throws Exception {
        // Under the ko-rKR qualifier the extra consent rows appear, and the second of them shows
        // the age consent string.
        CreateAccountActivity signUp = start(CreateAccountActivity.class, new Intent(app, CreateAccountActivity.class));
        assertEquals(app.getString(R.string.Consent14Years),
                ((TextView) signUp.findViewById(R.id.extraConsentText2)).getText().toString());
        fillSignUp(signUp, "Eun", "hauntedHouse7", "hauntedHouse7", "eun@example.com");
        ((CheckBox) signUp.findViewById(R.id.privacyCheckBox)).setChecked(true);
        ((CheckBox) signUp.findViewById(R.id.thirdPartiesCheckBox)).setChecked(true);
        ((CheckBox) signUp.findViewById(R.id.extraConsentCheckBox1)).setChecked(true);
        signUp.findViewById(R.id.createButton).performClick();
        // Terms, privacy, third-party and first extra consent are not enough; the second extra box
        // is also required before the account is created.
        dismissAlert("ConsentError");

        ((CheckBox) signUp.findViewById(R.id.extraConsentCheckBox2)).setChecked(true);
        signUp.findViewById(R.id.createButton).performClick();
        await(signUp::isFinishing);
        assertNotNull(server.findByEmail("eun@example.com"));
    }

    static ApiServer.Account loggedIn(String email) throws InterruptedException {
        ApiServer.Account account = account(email, "Secret123");
        // Saves a real server session without going through the login screen, then waits until
        // getEmail reports the stored email.
        TorteTor.saveSession(account.id, server.newSession(account));
        TorteTor.setStringAllApps("email", email);
        await(() -> email.equals(TorteTor.getEmail()));
        return account;
    }

    String text(String key) {
        return TorteTor.getLocalizedString(app, key);
    }

    @Test
    public void linkingWithoutAStoreSubscriptionSaysSoAndSkipGoesToAvatar() throws Exception {
        loggedIn("link@example.com");
        // With NewAccount set, the screen is part of sign-up: its cancel button reads Skip and
        // leads on to avatar selection.
        Intent intent = new Intent(app, LinkSubscriptionActivity.class).putExtra("NewAccount", true);
        LinkSubscriptionActivity link = start(LinkSubscriptionActivity.class, intent);
        link.findViewById(R.id.link_subscription_button).performClick();
        // Logged in but with no store purchase, linking shows NotSubscribed and closes the screen.
        dismissAlert("NotSubscribed");
        assertTrue(link.isFinishing());

        link = start(LinkSubscriptionActivity.class, intent);
        TextView skip = link.findViewById(R.id.link_subscription_cancel);
        assertEquals(text("Skip"), skip.getText().toString());
        skip.performClick();
        assertEquals(AvatarSelectionActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeSubscriptionIsLinkedFromTheAccountSettings() throws Exception {
        ApiServer.Account account = loggedIn("linked@example.com");
        // Creates a server subscription record under the purchase token; its user field is what
        // the assert after linking reads.
        JSONObject record = PremiumRoutes.addSubscription("link-1", TorteTor.appName + "_monthly", TorteTor.appName,
                System.currentTimeMillis() + 86_400_000L, null);
        // The purchase JSON names the same product and token as the server record, so the two can
        // be matched.
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"" + TorteTor.appName + "_monthly\",\"purchaseToken\":\"link-1\"}", ""));
        try {
            // The wait calls updateSubscriptionState on each round until the app sees the restored
            // subscription.
            BillingManager.linkSubscription(null, false); // restored on this device, linked to no account yet
            await(() -> {
                TorteTor.getInstance().updateSubscriptionState();
                return TorteTor.isSubscribed();
            });
            BottomNavigationActivity host = accountSettings();
            host.findViewById(R.id.subscribe).performClick();
            LinkSubscriptionActivity link = start(LinkSubscriptionActivity.class, shadowOf(host).getNextStartedActivity());
            link.findViewById(R.id.link_subscription_button).performClick();
            dismissAlert("AccountLinkSuccessMessage");
            assertTrue(link.isFinishing());
            assertEquals(account.id, record.getString("user"));

            // The linked user id is cached in a preference whose key is built from the app name;
            // once it matches, the settings screen hides the subscribe button.
            await(() -> account.id.equals(TorteTor.getStringPref("subscription_" + TorteTor.appName + "_user_id", "")));
            assertEquals(View.GONE, accountSettings().findViewById(R.id.subscribe).getVisibility());
        } finally {
            BillingClient.ownedPurchases.clear();
        }
    }

    /** The profile tab's settings item, as the app opens the account settings. */
    static BottomNavigationActivity accountSettings() {
        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        host.bottomNavigation.setSelectedItemId(R.id.tab_profile);
        shadowOf(host).clickMenuItem(R.id.action_settings);
        // Lets the settings screen finish loading before callers read its views.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * Types texts into the dialog's children by position, so the dialog's view must be a group
     * with at least as many children as there are texts.
     */
    static void fillDialog(View button, String... texts) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < texts.length; i++) type(fields.getChildAt(i), texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void accountSettingsChangeEmailPasswordAndPush() throws Exception {
        ApiServer.Account account = loggedIn("settings@example.com");
        BottomNavigationActivity host = accountSettings();
        assertEquals("settings@example.com", ((TextView) host.findViewById(R.id.email)).getText().toString());

        fillDialog(host.findViewById(R.id.changeEmail), "moved@example.com");
        // The first field of the change-email dialog must be an email-type text input.
        EditText emailField = (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, emailField.getInputType());
        dismissAlert("EmailVerificationInstruction");
        // The server stores the new email at once, while the app shows an instruction to verify
        // it.
        assertEquals("moved@example.com", account.email);

        // The fields are the current password, the new one and its repeat; a current password that
        // differs only in case is refused and the stored password stays the same.
        fillDialog(host.findViewById(R.id.password), "secret123", "Newer1234", "Newer1234");
        dismissAlert("UsernameOrPasswordIncorrect");
        fillDialog(host.findViewById(R.id.password), "Secret123", "Newer1234", "Newer1234");
        dismissAlert("Success");
        assertEquals("Newer1234", account.password);

        host.findViewById(R.id.push).performClick();
        // The push setting opens its bottom sheet only after a request, hence the wait. It starts
        // out enabled, and the toggle turns push off on the server.
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(text("PushNotificationsEnabled"), ((TextView) sheet.findViewById(R.id.status)).getText().toString());
        sheet.findViewById(R.id.toggle).performClick();
        await(() -> !account.push);
    }

    @Test
    public void deleteAccountNeedsThePasswordThenGoesHomeLoggedOut() throws Exception {
        ApiServer.Account account = loggedIn("delete@example.com");
        BottomNavigationActivity host = accountSettings();
        // Deletion asks for the password; a wrong one keeps the account on the server.
        fillDialog(host.findViewById(R.id.deleteAccount), "secret123");
        dismissAlert("UsernameOrPasswordIncorrect");
        assertTrue(server.accounts.containsKey(account.id));

        fillDialog(host.findViewById(R.id.deleteAccount), "Secret123");
        dismissAlert("Success");
        assertFalse(server.accounts.containsKey(account.id));
        assertFalse(TorteTor.isLoggedIn());
        // A successful deletion logs out and returns the host to the home tab.
        assertEquals(R.id.tab_home, host.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void loggedOutProfileTabListsTheFeatures() {
        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        host.bottomNavigation.setSelectedItemId(R.id.tab_profile);
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout features = host.findViewById(R.id.featureTable);
        // Logged out, the profile tab lists five features, and the fifth row is the special events
        // item.
        assertEquals(5, features.getChildCount());
        assertEquals(text("SpecialEventsAndPromotions"),
                ((TextView) features.getChildAt(4).findViewById(R.id.featureText)).getText().toString());
    }
}
