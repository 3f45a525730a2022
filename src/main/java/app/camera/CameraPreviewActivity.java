/*
 * Shows a live Camera2 preview inside a GLSurfaceView and lets the user pick one of three video
 * layouts, which is saved under "videoLayout". The GL thread's renderer creates the external
 * texture and its SurfaceTexture, then sends it as message 0 to PreviewHandler on the main looper,
 * which calls onSurfaceAvailable. That method opens the camera through ensureCameraReady and
 * openCamera; because opening is asynchronous, the capture session is normally built only when
 * stateCallback.onOpened calls createPreviewSession. The session's repeating request fills the
 * SurfaceTexture, and each new frame asks the GLSurfaceView to redraw. onPause closes the session
 * and device, and onResume reopens the camera once the surface exists.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.resources.Colors;
import app.resources.Ids;
import app.resources.Layouts;

import com.tortetor.ui.AspectFrameLayout;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** A live Camera2 preview rendered through a GLSurfaceView, plus three video layout modes
 *  (Default / TikTok / Insta Reels) stored under "videoLayout".
 *
 *  Frames are delivered by a SurfaceTexture wrapped around the external GL texture
 *  created by the preview renderer.
 */
public abstract class CameraPreviewActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Layout choice; its name() is the string stored under "videoLayout" and read back with
     * valueOf in onCreate.
     */
    public enum FilterMode { DEFAULT, TIKTOK, INSTA_REELS }
    protected FilterMode filterMode = FilterMode.DEFAULT;

    protected ImageView thumbnailView;

    // GL preview
    private GLSurfaceView glView;
    /**
     * Created once in setupGlView and shared with the GL thread; its size and rotation are only
     * changed through glView.queueEvent.
     */
    private GlPreviewRenderer renderer;
    /**
     * Main-looper handler that delivers the renderer's SurfaceTexture and also acts as the
     * Executor and Handler for camera callbacks.
     */
    private PreviewHandler handler;

    // Camera selection
    String frontCameraId = null;
    /**
     * Front, back and selected camera data are filled by the single enumeration pass in
     * openCamera; each slot keeps the first usable camera of its facing.
     */
    CameraCharacteristics frontCharacteristics = null;
    String backCameraId = null;
    CameraCharacteristics backCharacteristics = null;
    String selectedCameraId = null;
    CameraCharacteristics selectedCharacteristics = null;
    /**
     * Counts usable cameras found, at most 2, because only one front and one back camera are kept.
     */
    int cameraCount = 0;
    /**
     * Set after the first pass, so later openCamera calls reuse the stored ids and the current
     * selection.
     */
    boolean camerasEnumerated = false; // cameras are enumerated only once
    String[] cameraIds;

    // Camera2 capture objects
    View rootView;
    /**
     * Non-null only between onOpened and close; createPreviewSession and ensureCameraReady test it
     * to decide whether to act.
     */
    private CameraDevice cameraDevice;
    /**
     * This allows one open at a time. openCamera acquires the permit, and stateCallback releases
     * it on onOpened, or on onDisconnected or onError before the device opened.
     */
    private final Semaphore cameraLock = new Semaphore(1);

    /**
     * Set from the GL thread's message; null until the renderer's surface exists, which makes
     * openCamera and onResume do nothing.
     */
    SurfaceTexture surfaceTexture;
    Surface previewSurface;
    CaptureRequest.Builder requestBuilder;
    CameraCaptureSession captureSession;

    //SurfaceTexture.OnFrameAvailable callback
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        glView.requestRender();
    }

    /**
     * Rebuilt by configureTransform; it stays identity unless the display is rotated 90 or 270
     * degrees.
     */
    Matrix transformMatrix;

    /**
     * Both defaults are replaced in openCamera: previewSize by the chosen encoder size and
     * captureSize by the matching SurfaceTexture size.
     */
    Size previewSize = new Size(1280,720);
    Size captureSize = new Size(1280,720);
    public Size[] outputSizes; // encoder output sizes of the selected camera

    /**
     * Given a set of sizes and the view's width/height, choose a size whose aspect ratio
     * exactly matches the given one: the smallest that covers the view (sizes are compared
     * in landscape, so width against the view height and height against the view width),
     * else the largest with that ratio, else the first choice.
     *
     * @param choices The list of sizes that the camera supports for
     *                the intended output class
     * @param fullscreenWidth The view's width in pixels
     * @param fullscreenHeight The view's height in pixels
     * @param aspectRatio The aspect ratio
     * @return The chosen size
     */
    private Size chooseOptimalSize(Size[] choices, int fullscreenWidth, int fullscreenHeight, Size aspectRatio) {
        // Only sizes whose float width/height equals the target ratio are kept. Example with
        // target 1280x720 and a 720x1280 view: 1280x720, 1920x1080 and 3840x2160 all need width >=
        // 1280 and height >= 720, so the smallest area, 1280x720, wins.
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        final float ratio = (float) aspectRatio.getWidth() / aspectRatio.getHeight();
        for (Size option : choices) {
            // Exact float equality: 1920/1080 and 1280/720 both round to the same float, so both
            // count as 16:9, while 1440x1080 does not.
            if ((float) option.getWidth() / option.getHeight() == ratio) {
                if (option.getWidth() >= fullscreenHeight && option.getHeight() >= fullscreenWidth) {
                    bigEnough.add(option);
                }
                else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        }
        else if (notBigEnough.size() > 0) { // can't find the ideal size !
            // None covers the view, so the largest same-ratio size gives the closest fit.
            return Collections.max(notBigEnough, new SizeComparator());
        }
        else {
            return choices[0];
        }
    }

    /**
     * Returns null only for a null array. The first entry is taken as is; a later entry replaces
     * it only if its width is smaller and width/height in integer division is 1, which is true
     * when the width is at least the height but less than twice it (1280/720 = 1, but 720/1280 =
     * 0).
     */
    private Size chooseSmallestSize(Size[] choices) {
        if(choices == null) return null;

        Size smallest = null;
        for(Size one : choices) {
            if(smallest == null) {
                smallest = one;
            }
            else {
                if(one.getWidth()/one.getHeight()==1 && one.getWidth() < smallest.getWidth()) { // integer width/height ratio of 1 only
                    smallest = one;
                }
            }
        }
        return smallest;
    }

    public int getSensorOrientation() {
        // With no camera selected yet, no sensor rotation is assumed.
        if (selectedCharacteristics == null) return 0;
        return selectedCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * The screen term is fixed at 0, so the result depends only on the sensor orientation and
     * facing. Example: a back camera with sensor 90 gives (90 - 180 + 360) % 360 = 270; a front
     * camera with sensor 270 keeps 270. The value is passed to the renderer through
     * updateRendererSize.
     */
    public int computeDisplayRotation() {
        int screen = 0;
        int sensor = getSensorOrientation();
        boolean isFront = selectedCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        int total = (sensor + screen + 360) % 360;
        if (!isFront) {
            total -= 180; total = (total + 360) % 360;
        }
        return total < 0 ? 360 - (total * -1) : total;
    }


    /**
     * Only for a landscape display rotation: the buffer rectangle (capture size with width and
     * height swapped) is centred on the preview rectangle, filled, scaled to cover, then rotated.
     * ROTATION_90 (1) gives 90 * (1 - 2) = -90 degrees and ROTATION_270 (3) gives +90.
     */
    private void configureTransform() {
        int rotation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rotation = getDisplay().getRotation();
        } else {
            rotation = getWindowManager().getDefaultDisplay().getRotation();
        }

        transformMatrix = new Matrix();
        RectF viewRect = new RectF(0,0,previewSize.getWidth(),previewSize.getHeight());
        RectF bufferRect = new RectF(0,0,captureSize.getHeight(),captureSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            transformMatrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio is used so the scaled buffer covers the whole preview rather than
            // fitting inside it.
            float scale = Math.max(
                    (float) previewSize.getHeight() / captureSize.getHeight(),
                    (float) previewSize.getWidth() / captureSize.getWidth());
            transformMatrix.postScale(scale, scale, centerX, centerY);
            transformMatrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
    }

    /**
     * Runs on the main looper after the renderer has built the texture. The Surface wraps the same
     * SurfaceTexture so the camera can write into it, and the frame listener triggers GL redraws.
     * createPreviewSession returns at once if the device is not open yet; the asynchronous open
     * then builds the session in onOpened.
     */
    private void onSurfaceAvailable(SurfaceTexture texture) {
        surfaceTexture = texture;
        previewSurface = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        ensureCameraReady(); // handles permission check + openCamera
        createPreviewSession();
    }

    /**
     * Must run on the GL thread, so openCamera posts it with queueEvent; the renderer reads these
     * values in onDrawFrame.
     */
    private void updateRendererSize() {
        renderer.setSurfaceSize(captureSize.getWidth(), captureSize.getHeight());
        renderer.setRotation(computeDisplayRotation());
    }

    /**
     * Tries to open a {@link CameraDevice}. The result is listened by `stateCallback`.
     */
    private void openCamera() {
        // Returns early until the renderer's SurfaceTexture exists, because the buffer size below
        // is set on it.
        if (isFinishing()) return;
        if(surfaceTexture == null) return;

        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Pick the first usable front and back camera
            if(!camerasEnumerated) {
                cameraIds = manager.getCameraIdList();
                for(String oneId : cameraIds) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(oneId);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Cameras without a stream map or without any MediaCodec output size are
                    // skipped and never counted.
                    if(map==null
                        || chooseSmallestSize(map.getOutputSizes(MediaCodec.class))==null) {
                        continue;
                    }
                    if(characteristics.get(CameraCharacteristics.LENS_FACING)==CameraCharacteristics.LENS_FACING_FRONT) {
                        if(frontCharacteristics != null) continue;
                        frontCharacteristics = characteristics;
                        frontCameraId = oneId;
                        cameraCount++;
                    }
                    else if(characteristics.get(CameraCharacteristics.LENS_FACING)==CameraCharacteristics.LENS_FACING_BACK) {
                        if(backCharacteristics != null) continue;
                        backCharacteristics = characteristics;
                        backCameraId = oneId;
                        cameraCount++;
                    }

                    // Keeps the characteristics of a camera chosen before enumeration, if its id
                    // is seen here.
                    if(selectedCameraId != null && selectedCameraId.equals(oneId)) {
                        selectedCharacteristics = characteristics;
                    }
                }
                camerasEnumerated = true;
                // Only reached on the first pass; with no usable camera nothing is selected and
                // the lock is not taken.
                if(cameraCount==0) return; // we cannot open without a Camera.
                // with no camera chosen yet, prefer the front camera
                if(selectedCameraId==null) {
                    // With exactly one usable camera, whichever facing was found is used; with
                    // both present, the front camera is chosen.
                    if(cameraCount==1) {
                        if(frontCameraId != null) {
                            selectedCameraId = frontCameraId;
                            selectedCharacteristics = frontCharacteristics;
                        }
                        else {
                            selectedCameraId = backCameraId;
                            selectedCharacteristics = backCharacteristics;
                        }
                    }
                    else{
                        selectedCameraId = frontCameraId;
                        selectedCharacteristics = frontCharacteristics;
                    }
                }
            }

            // Wait up to 3500ms for the camera lock
            if (!cameraLock.tryAcquire(3500, TimeUnit.MILLISECONDS)) {
                // The RuntimeException is caught by the handler at the end of this method, so a
                // timed-out open is only logged.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // From here on only the selected camera is inspected.
            CameraCharacteristics characteristics = selectedCharacteristics;
            if (characteristics==null) return;

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(map==null) return;
            // Encoder sizes of the selected camera, kept public for other code that reads them.
            outputSizes = map.getOutputSizes(MediaCodec.class);

            // smallest encoder size
            previewSize = chooseSmallestSize(outputSizes);
            if(previewSize == null) return;

            // SurfaceTexture size with the same aspect ratio as previewSize
            captureSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rootView.getWidth(), rootView.getHeight(), previewSize);
            // Height over width, e.g. 720 / 1280 = 0.5625 for a 1280x720 capture, sets the aspect
            // of the frame holding the preview.
            double aspectRatio = (double) captureSize.getHeight() / captureSize.getWidth();

            //apply the aspect ratio to the preview frame.
            AspectFrameLayout aspectFrame = findViewById(Ids.previewAspectFrame);
            aspectFrame.setAspectRatio(aspectRatio);

            //tell the surfacetexture to capture the captureSize and pass it to the renderer on the GL thread.
            surfaceTexture.setDefaultBufferSize(captureSize.getWidth(), captureSize.getHeight());
            glView.queueEvent(() -> {
                updateRendererSize();
            });

            configureTransform();

            // Checked again right before opening: without the CAMERA permission, the thrown
            // SecurityException is caught below and the activity finishes.
            boolean permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!permitted) {
                throw new SecurityException();
            }
            // Result arrives on stateCallback through the main-looper handler; the lock taken
            // above is released there.
            manager.openCamera(selectedCameraId, stateCallback, handler);

        } catch (SecurityException e) {
            // No camera permission means the preview cannot run, so the activity is closed.
            finish();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (CameraAccessException | InterruptedException |  RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with the lock acquired in openCamera. onOpened releases it and builds the session. The
     * other two release it only when cameraDevice is still null, meaning onOpened never ran for
     * this open; then they close the device and finish the activity.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice device) {
            cameraDevice = device;
            cameraLock.release();
            createPreviewSession();
        }

        @Override public void onDisconnected(CameraDevice device) {
            if (cameraDevice == null) cameraLock.release();
            device.close();
            cameraDevice = null;
            finish();
        }

        @Override public void onError(CameraDevice device, int error) {
            if (cameraDevice == null) cameraLock.release();
            device.close();
            cameraDevice = null;
            finish();
        }
    };

    /**
     * Orders sizes by pixel area. The products are computed in long so large sizes cannot overflow
     * int, and signum reduces the difference to -1, 0 or 1; for example 1280x720 (921600) against
     * 1920x1080 (2073600) gives -1.
     */
    static class SizeComparator implements Comparator {
        @Override
        public int compare(Object left, Object right) {
            return compareArea((Size)left,(Size)right);
        }
        public int compareArea(Size left,Size right) {
            return Long.signum((long) left.getWidth()*left.getHeight()-(long)right.getWidth()*right.getHeight());
        }
    }

    /**
     * execute posts the task to the handler's looper, so session callbacks run on the main looper.
     */
    static class PreviewHandler extends Handler implements Executor{
        /**
         * Weak reference so a queued message does not hold on to the activity; a message arriving
         * after the activity is collected is dropped.
         */
        final WeakReference activityRef;
        CameraPreviewActivity owner;

        PreviewHandler(CameraPreviewActivity activity, Looper looper){
            super(looper);
            activityRef=new WeakReference(activity);
        }

        /**
         * Lets the same handler serve as the Executor for SessionConfiguration, so session
         * callbacks run on the main looper.
         */
        public void execute(Runnable r){
            post(r);
        }

        public void handleMessage(Message msg){
            int what=msg.what;
            owner=(CameraPreviewActivity) activityRef.get();
            if(activityRef.get()==null)return;
            // Message 0 is the only one defined; it carries the renderer's SurfaceTexture. Any
            // other code throws, and owner is cleared on both paths.
            switch(what){
                case 0:
                    owner.onSurfaceAvailable((SurfaceTexture)msg.obj);
                    owner=null;
                    break;
                default:
                    owner=null;
                    throw new RuntimeException("unknown msg "+what);
            }
        }
    }

    /**
     * Needs both an open device and the preview Surface; it returns without effect otherwise,
     * which is why it is called from both onSurfaceAvailable and onOpened.
     */
    public void createPreviewSession() {
        if(cameraDevice == null) return;
        if(surfaceTexture == null || previewSurface == null) return;
        try {
            // Uses the recording template, with the preview Surface as the only target and
            // automatic 3A control.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Stores the session so onPause can close it; the repeating request then
                    // streams frames into the SurfaceTexture, which triggers onFrameAvailable and
                    // a redraw.
                    captureSession = session;
                    HandlerThread cameraThread = new HandlerThread("CameraPreview");
                    cameraThread.start();
                    try {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) { e.printStackTrace(); }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only a toast is shown; no retry is made and the activity stays open.
                    Toast.makeText(CameraPreviewActivity.this, "Camera Capture Failed", Toast.LENGTH_SHORT).show();
                }
            };

            // Use the API 28 SessionConfiguration path when available, falling back to the
            // deprecated createCaptureSession(List<Surface>, ...) on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                OutputConfiguration outputConfig = new OutputConfiguration(previewSurface);

                // Called before the configuration is built, right after the output configuration
                // is made.
                PreviewHelper.warmUp();

                SessionConfiguration config = SessionConfigFactory.createSessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        Collections.singletonList(outputConfig),
                        handler,
                        sessionStateCallback);
                cameraDevice.createCaptureSession(config);
            } else {
                cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                        sessionStateCallback, handler);
            }
        }catch (Exception e) {
            // failures are ignored
        }
    }

    /**
     * Finishes the activity when PermissionUtils reports missing permissions. It opens the camera
     * only when no device is open, so repeated calls after a successful open do nothing.
     */
    public void ensureCameraReady() {
        if (!PermissionUtils.hasRequiredPermissions(this)) {
            finish();
            return;
        }
        if (cameraDevice == null) {
            openCamera();
        }
    }

    /**
     * Called by updateFilterButtons, including during onCreate, so subclasses must be able to
     * apply the layout before the camera has opened.
     */
    public abstract void applyFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.videoLayoutActivity);
        getWindow().setNavigationBarColor(getColor(Colors.navigationBar));
        // valueOf throws IllegalArgumentException if the stored string is not one of the three
        // enum names; the default "DEFAULT" is used when nothing is stored.
        filterMode = FilterMode.valueOf(TorteTor.getStringGlobal("videoLayout", "DEFAULT"));
        rootView = findViewById(Ids.cameraRoot);
        thumbnailView = findViewById(Ids.thumbnailImage);
        // Runs before updateFilterButtons so the GL view and handler exist before the subclass's
        // applyFilter is called.
        setupGlView();//set up glview and its renderer
        updateFilterButtons();
    }

    public void tiktokButton(View v) {
        // The three layout buttons share one pattern: set the mode, store its name for the next
        // onCreate, then restyle the icons and reapply the layout.
        filterMode = FilterMode.TIKTOK;
        TorteTor.setStringGlobal("videoLayout", filterMode.name());
        updateFilterButtons();
    }

    public void instaReelsButton(View v) {
        filterMode = FilterMode.INSTA_REELS;
        TorteTor.setStringGlobal("videoLayout", filterMode.name());
        updateFilterButtons();
    }

    public void defaultButton(View v) {
        filterMode = FilterMode.DEFAULT;
        TorteTor.setStringGlobal("videoLayout", filterMode.name());
        updateFilterButtons();
    }

    public void applyButton(View v) {
        finish();
    }

    /** The camera closed in onPause opens again once the renderer's surface exists. */
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the GL surface is not ready, so surfaceTexture is null and the
        // handler message opens the camera instead.
        if (surfaceTexture != null) ensureCameraReady();
    }

    @Override
    protected void onPause() {
        // The session is closed before its device, and both are set to null so ensureCameraReady
        // opens the camera again on resume.
        if (captureSession != null) captureSession.close();
        captureSession = null;
        if (cameraDevice != null) cameraDevice.close();
        cameraDevice = null;
        super.onPause();
    }

    /**
     * Each step runs only while its object is null, so repeated calls reuse the view, handler and
     * renderer.
     */
    public void setupGlView() {
        if (glView == null){
            glView = findViewById(Ids.previewGlView);
        }
        if (handler == null) {
            handler = new PreviewHandler(this, Looper.getMainLooper());
        }
        if (renderer == null) {
            // OpenGL ES 2 context. RENDERMODE_WHEN_DIRTY means frames are drawn only when
            // onFrameAvailable calls requestRender.
            glView.setEGLContextClientVersion(2);
            renderer = new GlPreviewRenderer(handler);
            // Matches the renderer's filterVersion of 1; onSurfaceCreated later sets
            // appliedVersion to 0 so the first drawn frame switches filters.
            renderer.appliedVersion = 1;
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.setVisibility(View.VISIBLE);
        }
        glView.setKeepScreenOn(true);
    }

    // INTERNAL HELPER METHODS.
    private void updateFilterButtons() {
        ((ImageView)findViewById(Ids.defaultButtonIcon)).setColorFilter(Color.parseColor("#686161"), PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(Ids.tiktokButtonIcon)).setColorFilter(Color.parseColor("#686161"), PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(Ids.instaReelsButtonIcon)).setColorFilter(Color.parseColor("#686161"), PorterDuff.Mode.SRC_IN);

        // All three icons are dimmed first, then only the active mode's icon is lightened, so
        // exactly one is highlighted; applyFilter runs after the icons are updated.
        switch(filterMode){
            case DEFAULT:
                ((ImageView)findViewById(Ids.defaultButtonIcon)).setColorFilter(Color.parseColor("#A39A9A"), PorterDuff.Mode.SRC_IN);
                break;
            case TIKTOK:
                ((ImageView)findViewById(Ids.tiktokButtonIcon)).setColorFilter(Color.parseColor("#A39A9A"), PorterDuff.Mode.SRC_IN);
                break;
            case INSTA_REELS:
                ((ImageView)findViewById(Ids.instaReelsButtonIcon)).setColorFilter(Color.parseColor("#A39A9A"), PorterDuff.Mode.SRC_IN);
                break;
        }
        applyFilter();
    }
}
