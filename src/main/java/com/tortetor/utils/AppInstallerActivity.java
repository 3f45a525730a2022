/*
 * A screen with no UI that hands off to an app store listing and closes at once.
 */
package com.tortetor.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Opens the app store's page of the sibling app named by the extra "app" (its package name). */
public class AppInstallerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String app = getIntent().getStringExtra("app");
        // The market scheme is handled by an installed store app; finish() follows right away, so
        // this activity never shows content.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        finish();
    }
}
