/*
 * Signs the package, starts TorteTor, then holds onCreate until a rollout id is stored.
 */
package com.tortetor.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The host's part of installing the app, which Robolectric leaves out: Android installs every app
 * signed, Robolectric installs it unsigned, so TorteTor's check that its provider is signed like
 * itself would fail. Robolectric runs this class (Test + the manifest's application class) in place
 * of TorteTor in every test; it signs the package, then starts TorteTor unchanged, and lets the test
 * begin once the start's own work (device and rollout ids, on a thread of its own) is stored.
 */
public class TestTorteTor extends TorteTor {
    @Override
    public void onCreate() {
        // Must precede super.onCreate(), because the start checks this signature.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("c0ffee")};
        super.onCreate();
        try {
            // Waits at most 500 × 10 ms, about five seconds; if no id appears, or the sleep is
            // interrupted, the test simply proceeds.
            for (int i = 0; i < 500 && getIntPref("rolloutId", 0) == 0; i++) Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }
}
