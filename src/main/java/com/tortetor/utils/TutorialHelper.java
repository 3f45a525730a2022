/*
 * Runs the tutorial's last-page action, a runtime request for camera and microphone with request
 * code 0, whose answer comes back through the activity's onRequestPermissionsResult.
 */
package com.tortetor.utils;

import android.Manifest;
import android.app.Activity;

/** What the tutorial does on its last page. */
public final class TutorialHelper {
    private TutorialHelper() {
    }

    /** Asks for the permissions that the permissions page described: camera and microphone. */
    public static void handleFinalPage(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
    }
}
