package com.tortetor.utils;

import ac.k_2;

import android.util.Patterns;

public abstract class TextUtilsKt {
    public static final boolean isValidEmail(CharSequence target) {
        // isEmpty is true when target has at least one character, despite its name.
        boolean isEmpty = !(target == null || target.length() == 0);
        // Null or empty input returns false without running the pattern.
        if (isEmpty) {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
        return false;
    }

    /**
     * Goes through the application context, so callers need no Context of their own.
     */
    public static final String getLocalizedString2(String str) {
        k_2.f(str, "<this>");
        String localized = TorteTor.getLocalizedString(TorteTor.getInstance().getApplicationContext(), str);
        k_2.e(localized, "getLocalizedString(Ghost….applicationContext,this)");
        return localized;
    }
}
