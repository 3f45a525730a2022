/*
 * Runs on the GLSurfaceView's render thread and draws the camera's external texture.
 * onSurfaceCreated builds the renderer and texture, wraps the texture in a SurfaceTexture and
 * sends it to the activity's handler as message 0. The activity later supplies the capture size
 * and rotation through queued events. Each onDrawFrame latches the newest camera frame, switches
 * filters when the version fields differ, resizes the filter when the size changed, applies the
 * rotation to the texture's transform and draws.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.gl.GlRenderer;
import app.gl.ShaderFilter;

/**
 * Renders the camera's external texture and hands its SurfaceTexture to the
 * activity's handler once the GL surface is created.
 */
class GlPreviewRenderer implements GLSurfaceView.Renderer {
    private GlRenderer glRenderer;
    private SurfaceTexture surfaceTexture;
    private int rotation;
    /**
     * Reused every frame: filled from the SurfaceTexture, then changed by the rotation helpers
     * before drawing.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Becomes true once setRotation is called; until then each frame is also flipped vertically.
     */
    private boolean rotationLocked = false;
    private final CameraPreviewActivity.PreviewHandler handler;
    private int textureId;
    /**
     * Set when the size or filter changes so the next frame passes the current size to the filter.
     */
    private boolean frameDirty;
    private int viewHeight;
    private int viewWidth;
    public int appliedVersion;
    /**
     * A mismatch between appliedVersion and filterVersion makes the next frame call applyFilter,
     * which sets them equal again.
     */
    public int filterVersion;

    GlPreviewRenderer(CameraPreviewActivity.PreviewHandler handler){
        this.handler=handler;
        textureId = -1;
        frameDirty=false;
        viewWidth=viewHeight=-1;
        appliedVersion = 0;
        filterVersion = 1;
    }

    /**
     * Rotating 180 about x and then the translate map texture coordinate (u, v) to (u, 1 - v).
     */
    private void flipVertically(float[] xform){
        Matrix.rotateM(xform, 0, 180, 1f, 0, 0);
        Matrix.translateM(xform, 0, 0, -1f, 0);
    }
    /**
     * A zero-degree rotation and zero translation leave the matrix as it is.
     */
    private void identityTransform(float[] xform){
        Matrix.rotateM(xform, 0, 0, 0, 0, 1f);
        Matrix.translateM(xform, 0, 0, 0, 0);
    }
    /**
     * Maps (u, v) to (1 - u, 1 - v), keeping coordinates inside 0..1.
     */
    private void rotate180(float[] xform) {
        Matrix.rotateM(xform, 0, 180, 0, 0, 1f);
        Matrix.translateM(xform, 0, -1f, -1f, 0);
    }
    /**
     * Maps (u, v) to (v, 1 - u).
     */
    private void rotate270(float[] xform) {
        Matrix.rotateM(xform, 0, 270, 0, 0, 1f);
        Matrix.translateM(xform, 0, -1f, 0, 0);
    }
    /**
     * Maps (u, v) to (1 - v, u).
     */
    private void rotate90(float[] xform) {//Rotate it 90 degrees counter clockwise
        Matrix.rotateM(xform, 0, 90, 0, 0, 1f);
        Matrix.translateM(xform, 0, 0, -1f, 0);
    }
    // switches to the green external-texture filter if it is not active yet
    private void applyFilter() {
        ShaderFilter.FilterType desired = ShaderFilter.FilterType.TEXTURE_EXT_GREEN;

        // A new ShaderFilter is built only when the type differs; if building it throws, the old
        // filter stays but the versions are still marked equal.
        if(desired != glRenderer.getFilter().getType()) {
            try {
                glRenderer.setFilter(new ShaderFilter(desired));
                frameDirty = true;
            } catch (Exception e){
                // keep the current filter
            }
        }
        appliedVersion = filterVersion;
    }

    void setSurfaceSize(int w,int h){
        viewWidth=w;
        viewHeight=h;
        frameDirty=true;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
        rotationLocked = true;
    }

    /**
     * A frame is drawn only after a SurfaceTexture exists, a frame has been latched and a positive
     * size has been set by setSurfaceSize.
     */
    @Override public void onDrawFrame(GL10 gl) {
        if(surfaceTexture == null) return;
        try {
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            return;
        }
        if(viewWidth<=0 || viewHeight<=0) return;
        if(appliedVersion != filterVersion) {
            applyFilter();
        }
        if (frameDirty) {
            glRenderer.getFilter().setSize(viewWidth, viewHeight);
            frameDirty = false;
        }
        // Rotation 0 leaves the texture's own transform unchanged; 90, 180 and 270 apply the
        // matching helper.
        surfaceTexture.getTransformMatrix(transformMatrix);
        // The rotation applies on top of the texture's own transform. Any rotation other than 0,
        // 90, 180 or 270 leaves that transform as it is.
        if (rotation == 270) rotate270(transformMatrix);
        else if (rotation == 90) rotate90(transformMatrix);
        else if (rotation == 0) identityTransform(transformMatrix);
        else if (rotation == 180) rotate180(transformMatrix);
        if (!rotationLocked) flipVertically(transformMatrix);
        glRenderer.draw(textureId, transformMatrix);
    }
    /**
     * Only sets the viewport; the filter size comes from setSurfaceSize, not from the view size.
     */
    @Override public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
    }
    /**
     * Recreating the surface builds a new texture and SurfaceTexture and sends it to the activity
     * again; resetting the versions makes the first frame switch from TEXTURE_EXT to the green
     * filter.
     */
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig cfg) {
        glRenderer = new GlRenderer(new ShaderFilter(ShaderFilter.FilterType.TEXTURE_EXT));
        textureId = glRenderer.createTexture();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        surfaceTexture = new SurfaceTexture(textureId);
        handler.sendMessage(handler.obtainMessage(0, surfaceTexture));
        filterVersion = 1;
        appliedVersion = 0;
    }
}
