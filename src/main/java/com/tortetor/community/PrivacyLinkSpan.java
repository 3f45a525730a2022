/*
 * A clickable text span that, when tapped, asks the system to view a fixed web address in whatever
 * app handles it.
 */
package com.tortetor.community;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/** The "Privacy Policy" part of a legal line: a tap opens the privacy page. */
public class PrivacyLinkSpan extends ClickableSpan {
    private final Context context;

    public PrivacyLinkSpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        // The context must be able to start activities directly, such as an Activity, because no
        // new-task flag is set.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")));
    }
}
