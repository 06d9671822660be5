package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.filter.VideoFilterGroup;

/**
 * Export frames of the effects and motion editors: the base picture through the editor's filter
 * chain (layers, mask, animation), with the decoded videos as the video layers. The animation
 * advances with the frame time.
 */
public class VideoRenderer extends FrameRenderer {
    private Bitmap baseBitmap, maskBitmap;
    private VideoFilterGroup group;
    private ImageFilter outputFilter;
    private boolean videoInput = true;
    private int baseTexture = GlHelper.NO_TEXTURE;
    private long firstFrameUs = -1;

    public void setBaseBitmap(Bitmap bitmap) {
        baseBitmap = bitmap;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
    }

    /** The chain to draw, its last stage and the output size. */
    public void setup(VideoFilterGroup group, ImageFilter outputFilter, int width, int height) {
        this.group = group;
        this.outputFilter = outputFilter;
        this.width = width;
        this.height = height;
    }

    /**
     * true (default): the sources are the video layers' videos, in layer order. false: the
     * sources before them only set the timing (a still project, or the motion editor's base).
     */
    public void setVideoInput(boolean videoInput) {
        this.videoInput = videoInput;
    }

    @Override
    public void onSetup(int width, int height) {
        super.onSetup(width, height);
        baseTexture = upload(baseBitmap, baseTexture);
        if (group != null) {
            if (group.getRenderer() != null && maskBitmap != null) group.getRenderer().setMaskTexture(maskBitmap);
            group.setOutputSize(width, height);
        }
    }

    @Override
    public void onDraw(int[] textures, float[][] texMatrices, long timeUs) {
        if (group == null) return;
        lendTextures(group.getRenderer(), textures, !videoInput);
        if (firstFrameUs < 0) firstFrameUs = timeUs;
        if (outputFilter != null && group.getPosition() > 0) {
            // one animation cycle per 2 seconds of video
            group.setProgress(((timeUs - firstFrameUs) % 2000000L) / 2000000f);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        group.draw(baseTexture, CUBE, TEXTURE);
    }

    @Override
    public void onRelease() {
        returnTextures();
        delete(baseTexture);
        baseTexture = GlHelper.NO_TEXTURE;
        if (group != null) group.setProgress(0f);
    }
}
