/*
 * Extends ImageFilter with a second input texture on texture unit 3 and its own per-vertex
 * coordinates. setBitmap and uploadBitmap remember the bitmap and queue, via runOnDraw, a GL task
 * that replaces the texture. initProgram looks up the attribute and uniform and re-uploads any
 * remembered bitmap, so one set before the program existed still gets loaded. onPreDraw binds the
 * texture and coordinate buffer for each draw, and onDestroy deletes the texture.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.Rotation;
import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base filter for two texture input shaders
 */
public class TwoInputFilter extends ImageFilter {
    public int textureCoordinate2Handle;
    public int inputImageTexture2Handle;
    /**
     * The value -1 means no texture is loaded; the upload task checks for it and onDestroy
     * restores it.
     */
    public int textureId = -1;

    private ByteBuffer textureCoordBuffer;
    private Bitmap bitmap;

    public TwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Fills textureCoordBuffer during construction, so onPreDraw never sees it null.
        setRotation(Rotation.NORMAL, false, false);
    }

    public TwoInputFilter(String fragmentShader) {
        this(AESCryptor.getShader(55), fragmentShader);
    }

    @Override
    public void initProgram() {
        super.initProgram();
        textureCoordinate2Handle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        inputImageTexture2Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);

        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }
    }

    public void setBitmap(final Bitmap bitmap) {
        uploadBitmap(bitmap, false);
    }

    /**
     * Loads the bitmap as the second input texture.
     */
    public void uploadBitmap(final Bitmap bitmap, final boolean recycle) {
        // A recycled bitmap is ignored and the previously remembered one stays. Null clears the
        // remembered bitmap but leaves any loaded texture in place.
        if (null != bitmap && bitmap.isRecycled()) {
            return;
        }

        this.bitmap = bitmap;

        if (this.bitmap == null) {
            return;
        }

        // The upload is deferred through runOnDraw rather than done here. The old texture is
        // deleted first so repeated uploads do not accumulate textures, and unit 3 is made active
        // before loading.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Release second input texture
                if (textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{
                            textureId
                    }, 0);
                }

                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                textureId = GlHelper.loadTexture(bitmap, -1, recycle);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = -1;
    }

    @Override
    protected void onPreDraw() {
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Points the inputImageTexture2 sampler at unit 3, the same unit the texture is loaded and
        // bound on.
        GLES20.glUniform1i(inputImageTexture2Handle, 3);
        ((Buffer) textureCoordBuffer).position(0);
        // The buffer is rewound just above because the pointer is read from its current position.
        GLES20.glVertexAttribPointer(textureCoordinate2Handle, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] textureCoords = TextureCoordinates.getCoordinates(rotation, flipHorizontal, flipVertical);
        // 4 vertices × 2 floats × 4 bytes = 32 bytes, in native byte order as GL client-side
        // arrays require.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4*2*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(textureCoords);
        ((Buffer) floatBuffer).flip();
        textureCoordBuffer = byteBuffer;
    }
}
