package com.solderia.rippleeffectmaker.opengl;

import android.opengl.GLES20;

import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.nio.FloatBuffer;

/**
 * Filter with inputs 2 to 4 besides the main texture: each input has its own coordinate attribute
 * (inputTextureCoordinate2..4) and sampler (inputImageTexture2..4, texture units 3 to 5).
 */
public class Texture4InputFilter extends ImageFilter {
    protected final int[] inputTextureIds = {-1, -1, -1};
    private final int[] coordAttribs = new int[3];
    private final int[] samplerUniforms = new int[3];
    private FloatBuffer coordBuffer;

    public Texture4InputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void initProgram() {
        super.initProgram();
        for (int i = 0; i < 3; i++) {
            coordAttribs[i] = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate" + (i + 2));
            samplerUniforms[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
    }

    /* the coordinates of inputs 2 to 4 */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        coordBuffer = GlHelper.floats(TextureCoordinates.getCoordinates(rotation, flipHorizontal, flipVertical));
    }

    @Override
    protected void onPreDraw() {
        for (int i = 0; i < 3; i++) {
            GLES20.glEnableVertexAttribArray(coordAttribs[i]);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureIds[i]);
            GLES20.glUniform1i(samplerUniforms[i], 3 + i);
            coordBuffer.position(0);
            GLES20.glVertexAttribPointer(coordAttribs[i], 2, GLES20.GL_FLOAT, false, 0, coordBuffer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < 3; i++) {
            if (inputTextureIds[i] != -1) GLES20.glDeleteTextures(1, new int[]{inputTextureIds[i]}, 0);
            inputTextureIds[i] = -1;
        }
        onClear();
    }

    /* hook: subclasses drop what they keep for their extra inputs */
    public void onClear() {
    }
}
