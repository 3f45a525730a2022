/*
 * Shows a merch screen with two actions: topButton opens the online store page in a browser, and
 * bottomButton closes the screen.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.resources.ColorRes;
import app.resources.LayoutIds;

import com.tortetor.utils.TorteTor;

public class MerchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.merch);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
    }

    /**
     * When no app can handle the view intent, startActivity throws, so the user is alerted and the
     * screen closes.
     */
    public void topButton(View view) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://merch-store.example/stores/merch"));
            startActivity(browserIntent);
        } catch (Exception e) {
            TorteTor.showAlert(this, "No browser detected!");
            finish();
        }
    }

    public void bottomButton(View view) {
        finish();
    }

}
