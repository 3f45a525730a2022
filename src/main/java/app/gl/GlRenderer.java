package app.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws an external (camera) texture over the whole viewport through a {@link ShaderFilter}. */
public class GlRenderer {
    private static final FloatBuffer VERTICES = buffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEX_COORDS = buffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private ShaderFilter filter;

    public GlRenderer(ShaderFilter filter) {
        this.filter = filter;
    }

    public ShaderFilter getFilter() {
        return filter;
    }

    /** Replaces the filter; the old one's program is deleted. */
    public void setFilter(ShaderFilter filter) {
        this.filter.release();
        this.filter = filter;
    }

    /** Creates a texture for a SurfaceTexture to write camera frames into. */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Draws the texture, its coordinates transformed by texMatrix. */
    public void draw(int textureId, float[] texMatrix) {
        filter.draw(textureId, texMatrix, VERTICES, TEX_COORDS);
    }

    private static FloatBuffer buffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
