/*
 * Shows a fixed success screen whose only action closes it. It keeps no state and sets no result.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.os.Bundle;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

/** Thanks the buyer after the bundle purchase went through; Done closes it. */
public final class BundleSubscriptionSuccessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.bundleSubscriptionSuccess);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
        // finish() returns to the screen that started this one, with the default result because
        // none is set.
        findViewById(ResourceIdTable.doneButton).setOnClickListener(v -> finish());
    }
}
