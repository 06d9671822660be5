/*
 * Extends Texture4InputFilter with two more textures, sampled through inputImageTexture5 on unit 8
 * and inputImageTexture6 on unit 9, each with its own coordinate attribute. The vertex shader
 * copies all six coordinate sets through, and the fragment shader source comes from the
 * constructor argument. setBitmap4 stores a bitmap and queues its upload into textureId,
 * initProgram re-queues it for a new program, and setRotation builds the two coordinate buffers.
 * onPreDraw binds both textures and buffers just before each draw.
 */
package com.solderia.rippleeffectmaker.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MultiTextureFilter extends Texture4InputFilter {
    /**
     * GL name of the unit-8 texture; -1 means none has been loaded yet.
     */
    public int textureId = -1;
    public int textureId22 = -1;
    public int coord5Attrib;
    public int texture5Uniform;
    public int coord6Attrib;
    public int texture6Uniform;
    /**
     * Kept so initProgram can upload it again after the program is rebuilt.
     */
    private Bitmap bitmap2;
    private ByteBuffer coordBuffer5;

    private ByteBuffer coordBuffer6;

    public MultiTextureFilter(String path) {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        "attribute vec4 inputTextureCoordinate3;\n" +
                        "attribute vec4 inputTextureCoordinate4;\n" +
                        "attribute vec4 inputTextureCoordinate5;\n" +
                        "attribute vec4 inputTextureCoordinate6;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "varying vec2 textureCoordinate3;\n" +
                        "varying vec2 textureCoordinate4;\n" +
                        "varying vec2 textureCoordinate5;\n" +
                        "varying vec2 textureCoordinate6;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                        "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
                        "    textureCoordinate4 = inputTextureCoordinate4.xy;\n" +
                        "    textureCoordinate5 = inputTextureCoordinate5.xy;\n" +
                        "    textureCoordinate6 = inputTextureCoordinate6.xy;\n" +
                        "}",
                path);
    }

    @Override
    public void initProgram() {
        super.initProgram();
        coord5Attrib = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate5");
        texture5Uniform = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");
        GLES20.glEnableVertexAttribArray(coord5Attrib);

        // The upload is only queued here; it happens on the next draw, after the program is in
        // use.
        if (bitmap2 != null && !bitmap2.isRecycled()) {
            setBitmap4(bitmap2);
        }

        coord6Attrib = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate6");
        texture6Uniform = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
        GLES20.glEnableVertexAttribArray(coord6Attrib);
    }


    public void setBitmap4(final Bitmap bitmap) {
        // A recycled bitmap is ignored and leaves the current one in place; null clears the stored
        // bitmap but keeps any texture already uploaded.
        if (bitmap != null && bitmap.isRecycled()) {

            return;
        }
        this.bitmap2 = bitmap;

        if (this.bitmap2 == null)
            return;

        runOnDraw(new Runnable() {
            public void run() {

                // The old texture is deleted before the new one loads, so repeated calls do not
                // keep extra textures alive.
                if (textureId != -1) {
                    int[] textures = new int[1];
                    textures[0] = textureId;
                    GLES20.glDeleteTextures(1, textures, 0);

                }
                // Unit 8 is made active before GlHelper.loadTexture runs, matching the unit
                // onPreDraw samples from.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
                textureId = GlHelper.loadTexture(bitmap, -1, false);

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        textureId = -1;

        int[] textures22 = new int[1];
        textures22[0] = textureId22;
        GLES20.glDeleteTextures(1, textures22, 0);
        textureId22 = -1;


    }


    @Override
    protected void onPreDraw() {
        super.onPreDraw();


        // The sampler values 8 and 9 must match GL_TEXTURE8 and GL_TEXTURE9 selected beside them.
        // coordBuffer5 and coordBuffer6 are assigned only in setRotation, so it has to run before
        // the first draw.
        GLES20.glEnableVertexAttribArray(coord5Attrib);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(texture5Uniform, 8);
        coordBuffer5.position(0);
        GLES20.glVertexAttribPointer(coord5Attrib, 2, GLES20.GL_FLOAT, false, 0, coordBuffer5);


        GLES20.glEnableVertexAttribArray(coord6Attrib);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId22);
        GLES20.glUniform1i(texture6Uniform, 9);


        coordBuffer6.position(0);
        GLES20.glVertexAttribPointer(coord6Attrib, 2, GLES20.GL_FLOAT, false, 0, coordBuffer6);


    }

    @Override
    public void setRotation(final Rotation rotation,
                            final boolean flipHorizontal, final boolean flipVertical) {
        super.setRotation(rotation, flipHorizontal, flipVertical);

        float[] textureCords = TextureCoordinates.getCoordinates(rotation, flipHorizontal, flipVertical);
        // 32 bytes hold eight floats, four x,y pairs, one per vertex of the strip.
        ByteBuffer bb2 = ByteBuffer.allocateDirect(32);
        bb2.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = bb2.asFloatBuffer();
        floatBuffer.put(textureCords);
        // flip moves only the float view's position; onPreDraw rewinds the byte buffer itself
        // before handing it to GL.
        floatBuffer.flip();
        coordBuffer5 = bb2;

        // Texture 6 gets the same rotation and flips as texture 5, but in a buffer of its own.
        float[] textureCords2 = TextureCoordinates.getCoordinates(rotation, flipHorizontal, flipVertical);
        ByteBuffer bb3 = ByteBuffer.allocateDirect(32);
        bb3.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer2 = bb3.asFloatBuffer();
        floatBuffer2.put(textureCords2);
        floatBuffer2.flip();
        coordBuffer6 = bb3;

    }


    @Override
    public void onClear() {


    }

}
