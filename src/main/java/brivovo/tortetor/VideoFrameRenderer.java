/*
 * Renders the camera preview through OpenGL and drives a TextureMovieEncoder from the same frames.
 * onSurfaceCreated builds the GlRenderer, its texture and a SurfaceTexture, sends the
 * SurfaceTexture to renderHandler, and sets recordingState from whether the encoder is already
 * running. Each onDrawFrame first moves the recording state toward the recording flag. Once a
 * surface, a view size and the rendering flag are present, it applies any pending filter change,
 * latches the newest camera image and draws it with a rotation and optional flip while holding
 * frameSemaphore. A recording frame is then passed to the encoder, or only a timestamp is offered
 * while video is off.
 */
package brivovo.tortetor;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tortetor.utils.TorteTor;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import gles.GlRenderer;
import gles.ShaderFilter;
import gles.ShaderFilter.FilterType;

/**
 * Methods and data for rendering textured video frames with OpenGL.
 */
class VideoFrameRenderer implements GLSurfaceView.Renderer
{

    private final float[] transformMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private TextureMovieEncoder recorder;
    private final Context context;
    private boolean mirrored = false;
    boolean videoOn = true;
    boolean previewFlipped = false;
    private int viewWidth, viewHeight;

    // Orthographic projection spanning the surface size in pixels.
    private final float[] orthoMatrix = new float[16];

    public int outputWidth, outputHeight;
    private int bitRate, audioBitRate, frameRate;
    private int rotationDegrees;
    private GlRenderer glRenderer;
    private int textureId;
    /**
     * Stays -1 until onSurfaceCreated sets 0 (idle) or 2 (encoder already running and needing the
     * new EGL context); 1 means recording. onDrawFrame throws on any other value while a recorder
     * is set.
     */
    private int recordingState;
    public int lastFilterMode;
    /**
     * filterMode is the requested shader index (0–5) and lastFilterMode is the one applied;
     * onDrawFrame calls applyFilterMode whenever they differ.
     */
    public int filterMode;
    private boolean recording, filterChanged;
    private String outputPath;
    private final MainActivity.RenderHandler renderHandler;

    Boolean rendering = false;

    /**
     * recordedNanos accumulates timestamps for frames offered while video is off; a
     * lastFrameMillis of 0 means no such frame has been timed yet.
     */
    long recordedNanos = 0;
    long lastFrameMillis = 0;

    /**
     * Held while a frame is drawn.
     */
    final Semaphore frameSemaphore;

    /**
     * Constructor.
     *
     * @param recorder      The TextureMovieEncoder object.
     */
    VideoFrameRenderer(MainActivity.RenderHandler renderHandler, TextureMovieEncoder recorder, String outputPath, int outputWidth, int bitRate, int audioBitRate, Context context, int filterMode, Semaphore frameSemaphore)
    {
        this.outputWidth = outputWidth;
        this.outputHeight = 720;
        this.bitRate = bitRate;
        this.frameRate = 90;
        this.audioBitRate = audioBitRate;
        this.context = context;
        this.frameSemaphore = frameSemaphore;
        this.renderHandler = renderHandler;
        this.recorder = recorder;
        this.outputPath = outputPath;
        textureId = -1;
        recordingState = -1;
        recording = false;
        filterChanged = false;
        viewWidth = viewHeight = -1;
        lastFilterMode = 0;
        this.filterMode = filterMode;
    }

    /**
     * Adjusts the transform matrix, using a standard 4x4 transform (for vertex shader use).
     *
     * @param matrix 4x4 matrix.
     */
    private void flipVertically(float[] matrix)
    {
        // rotateM and translateM post-multiply, so the translation acts first: y becomes y − 1,
        // then the 180° turn about X negates it, giving y → 1 − y (0.25 becomes 0.75) with x
        // unchanged.
        Matrix.rotateM(matrix, 0, 180, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(matrix, 0, 0.0f, -1.0f, 0.0f);
    }

    private void resetTransform(float[] matrix)
    {
        Matrix.rotateM(matrix, 0, 0, 0, 0, 1.0f);
        Matrix.translateM(matrix, 0, 0.0f, 0.0f, 0.0f);
    }

    private void rotate180(float[] matrix)
    {
        // Net effect on a coordinate: (x, y) → (1 − x, 1 − y), e.g. (0.2, 0.3) → (0.8, 0.7).
        Matrix.rotateM(matrix, 0, 180, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(matrix, 0, -1, -1, 0);
    }

    private void rotate270(float[] matrix)
    {
        // Net effect: (x, y) → (y, 1 − x), e.g. (0.2, 0.3) → (0.3, 0.8).
        Matrix.rotateM(matrix, 0, 270, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(matrix, 0, -1, 0, 0);
    }

    private void rotate90(float[] matrix)
    {
        // Net effect: (x, y) → (1 − y, x), e.g. (0.2, 0.3) → (0.7, 0.2).
        Matrix.rotateM(matrix, 0, 90, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(matrix, 0, 0.0f, -1, 0);
    }

    /**
     * Maps filterMode 0–5 to a shader type and throws for any other index. A new ShaderFilter is
     * built only when the type differs from the current one, and the recorder is told the new type
     * along with the previous mode, because lastFilterMode is updated only at the end. Exceptions
     * while switching are swallowed, yet lastFilterMode still advances, so a failed switch is not
     * retried.
     */
    private void applyFilterMode()
    {
        ShaderFilter.FilterType filterType;
        switch (filterMode)
        {
            case 0:
                filterType = FilterType.TEXTURE_EXT;
                break;
            case 1:
                filterType = FilterType.TEXTURE_EXT_GREEN;
                break;
            case 2:
                filterType = FilterType.TEXTURE_EXT_PURPLE;
                break;
            case 3:
                filterType = FilterType.TEXTURE_EXT_DEPTH;
                break;
            case 4:
                filterType = FilterType.TEXTURE_EXT_HEAT;
                break;
            case 5:
                filterType = FilterType.TEXTURE_EXT_INVERT;
                break;
            default:
                throw new RuntimeException("Unknown filter mode " + filterMode);
        }
        if(filterType != glRenderer.getFilter().getType())
        {
            try
            {
                glRenderer.setFilter(new ShaderFilter(filterType));
                glRenderer.setFlipped(previewFlipped);
                filterChanged = true;

                recorder.setFilter(filterType, null, 0, lastFilterMode);

            }catch(Exception ignored){}
        }
        lastFilterMode = filterMode;
    }

    public void setFilterMode(int filterMode)
    {
        this.filterMode = filterMode;
    }

    void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    void release()
    {
        if (surfaceTexture != null)
        {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (glRenderer != null)
        {
            glRenderer.setActive(false);
            glRenderer = null;
        }
        viewWidth = viewHeight = -1;
    }

    public void disableRendering()
    {
        rendering = false;
    }

    public void enableRendering()
    {
        rendering = true;
    }

    void setViewSize(int viewWidth, int viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        filterChanged = true;
    }

    void setRecorder(TextureMovieEncoder recorder)
    {
        this.recorder = recorder;
    }

    void setPreviewFlipped(boolean isFlipped)
    {
        if (glRenderer != null) glRenderer.setFlipped(isFlipped);
        previewFlipped = isFlipped;
    }

    void setVideoOn(boolean isOn)
    {
        videoOn = isOn;
        TorteTor.setGlobalBoolean("videoOn", isOn);
    }

    @Override
    public void onDrawFrame(GL10 unused)
    {

        if (recorder != null)
        {
            if (recording && !recorder.hasError)
            {
                // State 0 starts the encoder with the current settings and this thread's EGL
                // context; state 2 only hands an already-running encoder the new context after the
                // surface was recreated.
                switch (recordingState)
                {
                    case 0:
                        recorder.startWithConfig(new TextureMovieEncoder.RecordConfig(outputPath, outputWidth, outputHeight, bitRate, frameRate, rotationDegrees, audioBitRate, lastFilterMode, EGL14.eglGetCurrentContext()));
                        recordingState = 1;
                        break;
                    case 1:
                        // Already recording
                        break;
                    case 2:
                        recorder.sendEglContext(EGL14.eglGetCurrentContext());
                        recordingState = 1;
                        break;
                    default:
                        throw new RuntimeException("unknown status " + recordingState);
                }
            }
            else
            {
                if (recorder.hasError)
                {
                    MainActivity activity = (MainActivity) context;
                    activity.showError(recorder.errorMessage);
                    recorder.clearError();
                }
                // Stopping: states 1 and 2 stop the encoder and return to 0, so a later recording
                // request starts it afresh.
                switch (recordingState)
                {
                    case 0:
                        break;
                    case 1:
                    case 2:
                        if (recorder != null)
                        {
                            recorder.stop();
                        }
                        recordingState = 0;
                        break;
                    default:
                        throw new RuntimeException("unknown status " + recordingState);
                }
            }
        }

        if (surfaceTexture == null)
        {
            return;
        }

        if(viewWidth <= 0 || viewHeight <= 0 || !rendering)
        {
            return;
        }

        if(lastFilterMode != filterMode)
        {
            applyFilterMode();
        }

        if(filterChanged)
        {
            glRenderer.getFilter().setSize(viewWidth, viewHeight);
            filterChanged = false;
        }

        // Update the camera preview texture.
        try
        {
            // Latches the newest camera image into textureId; if that throws, the frame is skipped
            // without touching the semaphore.
            surfaceTexture.updateTexImage();
        } catch (Exception e)
        {
            return;
        }

        try
        {
            // The semaphore is held only around the draw calls; an interrupted acquire skips the
            // frame.
            frameSemaphore.acquire();
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        surfaceTexture.getTransformMatrix(transformMatrix);

        // The matrix read from the SurfaceTexture is replaced by the identity, so only the
        // rotation and mirroring below shape the draw.
        Matrix.setIdentityM(transformMatrix, 0);

        if (rotationDegrees == 270) rotate270(transformMatrix);
        else if (rotationDegrees == 90) rotate90(transformMatrix);
        else if (rotationDegrees == 0) resetTransform(transformMatrix);
        else if (rotationDegrees == 180) rotate180(transformMatrix);

        // Multiplied last, the flip acts on coordinates first: at 90°, (0.2, 0.3) flips to (0.2,
        // 0.7) and then rotates to (0.3, 0.2).
        if (!mirrored) flipVertically(transformMatrix);

        // Draw the rect from the camera.
        if (videoOn)
        {
            glRenderer.draw(textureId, transformMatrix);
        }
        else
        {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        frameSemaphore.release();

        if (recorder != null && recording)
        {
            recorder.sendRotation(textureId);

            // notify the recorder that we have a new frame
            if (videoOn) recorder.onFrameAvailable(surfaceTexture);
            // without video, advance the timecode by the elapsed time
            else
            {
                // The first video-off frame only records the time; later ones add the gap, so
                // frames at 1000 and 1033 ms advance recordedNanos by 33,000,000.
                long currentMillis = System.currentTimeMillis();
                long elapsedMillis = currentMillis - lastFrameMillis;
                if (lastFrameMillis != 0)
                {
                    recordedNanos += elapsedMillis * 1000000;
                    recorder.offerFrame(recordedNanos);
                }
                lastFrameMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        // Updates the graphics engine with the current surface dimensions.
        GLES20.glViewport(0, 0, width, height);

        // create orthographic projection matrix
        Matrix.orthoM(orthoMatrix, 0, 0, width, 0, height, -1, 1);
    }


    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        // recorder must be non-null here. An encoder that is still running means the GL context
        // was recreated mid-recording, hence state 2.
        recording = recorder.isRunning();

        if (recording)
        {
            recordingState = 2;
        }
        else
        {
            recordingState = 0;
        }

        ShaderFilter newFilter = new ShaderFilter(FilterType.TEXTURE_EXT);

        glRenderer = new GlRenderer(newFilter);
        textureId = glRenderer.createTexture();

        GLES20.glDisable(GL10.GL_DEPTH_TEST);

        surfaceTexture = new SurfaceTexture(textureId);

        // hand the new texture to the handler
        renderHandler.sendMessage(renderHandler.obtainMessage(0, surfaceTexture));

        // re-apply the last filter on the next frame
        int lastMode = filterMode = lastFilterMode;
        // The fresh renderer uses the plain TEXTURE_EXT filter, which is mode 0, so lastFilterMode
        // is reset to match while filterMode keeps the old mode; a renderer left on mode 3 gets
        // its depth filter back on the next frame.
        lastFilterMode = 0;

        setFilterMode(lastMode);
    }

    void setOutputPath(String newPath)
    {
        outputPath = newPath;
    }

    void configure(int outputWidth, int outputHeight, int bitRate, int frameRate, int rotationDegrees, int audioBitRate, boolean mirrored)
    {
        // These values reach the encoder only at its next start in state 0; rotation and mirroring
        // change the preview from the next frame.
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.rotationDegrees = rotationDegrees;
        this.audioBitRate = audioBitRate;
        this.mirrored = mirrored;
    }

}
