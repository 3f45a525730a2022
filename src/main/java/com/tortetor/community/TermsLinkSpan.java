package com.tortetor.community;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/** The "Terms of Use" part of a legal line: a tap opens the terms page. */
public class TermsLinkSpan extends ClickableSpan {
    private final Context context;

    public TermsLinkSpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")));
    }
}
