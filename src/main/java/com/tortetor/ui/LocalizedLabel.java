/*
 * A text view whose text is looked up through TorteTor.getLocalizedString, using the key from its
 * localizedText attribute in the app namespace. A missing or empty key leaves the layout's text.
 * setLocalizedText changes the text without updating localizedKey.
 */
package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tortetor.utils.TorteTor;

public class LocalizedLabel extends AppCompatTextView
{
    public String localizedKey = "";

    public LocalizedLabel(Context context, AttributeSet attributes) {
        super(context, attributes);
        // This replaces the empty default and can become null when the attribute is absent.
        localizedKey = attributes.getAttributeValue("http://schemas.android.com/apk/res-auto", "localizedText");
        if(localizedKey == null)
        {
            return;
        }
        if(!localizedKey.equals(""))
        {
            setText(TorteTor.getLocalizedString(context, localizedKey));
        }
    }

    public void setLocalizedText(String key)
    {
        super.setText(TorteTor.getLocalizedString(this.getContext(), key));
    }
}
