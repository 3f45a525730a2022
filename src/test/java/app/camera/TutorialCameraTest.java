/*
 * Robolectric tests of the camera layout screen. Before each test a front camera with two output
 * sizes is registered. open() builds the screen with activity contexts and runs the renderer's
 * surface callback by hand, since the GL thread doesn't run. The tests check the chosen camera and
 * preview size, the thumbnail and the stored value for each layout, closing and reopening the
 * camera across pause and resume, and the screen finishing on disconnect or without permission.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import brivovo.tortetor.R;
import brivovo.tortetor.VideoLayoutActivityOriginal;
import com.tortetor.ui.AspectFrameLayout;
import com.tortetor.utils.TorteTor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialCameraTest {
    /**
     * Started once when the class loads and shared by every test in it.
     */
    static final ApiServer server = ApiServer.start();
    final Application app = ApplicationProvider.getApplicationContext();
    final CameraManager cameras = app.getSystemService(CameraManager.class);
    /**
     * Set by open(), so the first test can drive pause and resume through it.
     */
    ActivityController<VideoLayoutActivityOriginal> controller;

    /** The host's device: one front camera with two output sizes. */
    @Before
    public void device() {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Two sizes, 1280x720 and 640x480, let the test see which one the screen picks; it expects
        // 640x480.
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        // The id "1" is what selectedCameraId must equal later.
        shadowOf(cameras).addCamera("1", front);
    }

    /** Opens the screen and does what the GL thread does once its surface exists (it does not run here). */
    CameraPreviewActivity open() {
        // an activity context with a display, as Android gives every activity
        System.setProperty("robolectric.createActivityContexts", "true");
        VideoLayoutActivityOriginal screen;
        try {
            // setup runs create, start, resume and visible, so the screen comes back already
            // resumed.
            controller = Robolectric.buildActivity(VideoLayoutActivityOriginal.class).setup();
            screen = controller.get();
        } finally {
            // Cleared in finally, so the property never reaches later tests, even if setup throws.
            System.clearProperty("robolectric.createActivityContexts");
        }
        // The renderer is read by its field name, so renaming that field breaks the test at run
        // time, not at compile time.
        GlPreviewRenderer renderer = ReflectionHelpers.getField(screen, "renderer");
        // Null GL arguments are passed, so this path of onSurfaceCreated must not use them.
        renderer.onSurfaceCreated(null, null);
        // Runs whatever setup and the surface callback posted to the main looper before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void screenOpensOnTheCameraAndStoresThePickedLayout() {
        // Granted before opening, since without it the screen closes, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraPreviewActivity screen = open();
        assertNotNull(ReflectionHelpers.getField(screen, "cameraDevice"));
        assertEquals("1", screen.selectedCameraId);
        // 640x480 gives the ratio of 480/640 = 0.75 that the next line checks.
        assertEquals(new Size(640, 480), screen.previewSize);
        // aspectRatio is a private field read by reflection, and 0.001 allows for float rounding.
        assertEquals(0.75, (double) ReflectionHelpers.getField((AspectFrameLayout) screen.findViewById(R.id.previewAspectFrame), "aspectRatio"), 0.001);
        assertEquals(R.drawable.sampleoriginal, shadowOf(screen.thumbnailView.getDrawable()).getCreatedFromResId());

        for (int icon : new int[]{R.id.defaultButtonIcon, R.id.tiktokButtonIcon, R.id.instaReelsButtonIcon}) {
            assertEquals(View.VISIBLE, screen.findViewById(icon).getVisibility());
        }
        ((View) screen.findViewById(R.id.tiktokButtonIcon).getParent()).performClick();
        // The choice is stored globally under videoLayout as TIKTOK.
        assertEquals("TIKTOK", TorteTor.getStringGlobal("videoLayout", ""));
        assertEquals(R.drawable.sampletiktok, shadowOf(screen.thumbnailView.getDrawable()).getCreatedFromResId());

        // leaving the screen closes the camera; coming back opens it again
        controller.pause();
        // No looper idle comes first, so pause must close the camera and null the field
        // synchronously.
        assertNull(ReflectionHelpers.getField(screen, "cameraDevice"));
        controller.resume();
        // Reopening goes through the looper, hence the idle before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ReflectionHelpers.getField(screen, "cameraDevice"));

        // the camera goes away: the screen closes; a later visit opens on the stored layout
        shadowOf(cameras).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // open() builds a fresh screen, which must read the stored TIKTOK back into filterMode.
        assertEquals(CameraPreviewActivity.FilterMode.TIKTOK, open().filterMode);
    }

    @Test
    public void withoutCameraPermissionTheScreenCloses() {
        // No permission is granted here, so the screen finishes during setup and never opens a
        // device.
        CameraPreviewActivity screen = open();
        assertTrue(screen.isFinishing());
        assertNull(ReflectionHelpers.getField(screen, "cameraDevice"));
    }
}
