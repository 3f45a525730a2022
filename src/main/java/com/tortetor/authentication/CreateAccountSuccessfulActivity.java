/*
 * Final sign-up screen: doneAction reports to the account authenticator response if the launching
 * intent supplied one, then finishes every activity in this task's affinity.
 */
package com.tortetor.authentication;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.resources.LayoutIds;

public class CreateAccountSuccessfulActivity extends Activity {
    AccountAuthenticatorResponse authenticatorResponse;

    public void doneAction(View v)
    {
        if(authenticatorResponse != null)
            authenticatorResponse.onResult(null);

        this.finishAffinity();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.createAccountSuccessful);

        try {
            // Missing extras throw here and are ignored, leaving the field null so doneAction
            // skips the onResult call.
            authenticatorResponse = (AccountAuthenticatorResponse) getIntent().getExtras().get(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        catch (Exception e){}
    }
}
