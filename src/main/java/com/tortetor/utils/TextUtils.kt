/*
 * Top-level Kotlin helpers: a check of nullable text against Android's email address pattern, and
 * a lookup of a key in TorteTor's localized texts.
 */
package com.tortetor.utils

import android.util.Patterns

fun CharSequence?.isValidEmail(): Boolean {
    // Null or empty input returns false without running the pattern.
    return !isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * Goes through the application context, so callers need no Context of their own.
 */
fun getLocalizedString(key: String): String {
    return TorteTor.getLocalizedString(TorteTor.getInstance().applicationContext, key)
}
