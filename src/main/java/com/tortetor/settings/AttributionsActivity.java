/*
 * Shows a static layout with no logic of its own; it keeps no state and returns no result.
 */
package com.tortetor.settings;

import android.app.Activity;
import android.os.Bundle;

import app.resources.LayoutIds;

/** Lists the libraries the app is built on, with their licences. */
public class AttributionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.attributionsActivity);
    }
}
