package com.solderia.rippleeffectmaker.opengl.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.video.BlendPass;

/**
 * The motion editor's filter: the photo (input texture) over a video played into an external
 * texture, where the mask lets the video show through. The video is placed by scale, rotation and
 * centre, and blended with the chosen mode at the given opacity. The normal blend mode; the blend
 * filters are subclasses with other fragment shaders.
 */
public class FilterPreset extends ImageFilter {
    private static final int GL_TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    private static final int VIDEO_UNIT = 4, MASK_UNIT = 5, OVERLAY_UNIT = 6;

    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private int frameWidth, frameHeight, frameRotation;
    private Bitmap maskBitmap, overlayBitmap;
    private int maskTexture = -1, overlayTexture = -1;
    private boolean maskDirty, overlayDirty;
    private float aspectRatio = 1f, inverseScaleX = 1f, inverseScaleY = 1f, scaleX = 1f, scaleY = 1f;
    private float rotation, opacity = 1f;
    private PointF shaderCenter = new PointF();
    private int videoLoc, maskLoc, overlayLoc, aspectLoc, invScaleXLoc, invScaleYLoc, scaleXLoc, scaleYLoc,
            rotationLoc, opacityLoc, centerLoc;

    public FilterPreset() {
        this(AESCryptor.getShader(ShaderIndex.BLEND_NORMAL));
    }

    protected FilterPreset(String fragmentShader) {
        super();
        this.fragmentShader = fragmentShader;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        int p = getProgram();
        videoLoc = GLES20.glGetUniformLocation(p, "inputImageTexture2");
        maskLoc = GLES20.glGetUniformLocation(p, "inputImageTexture3");
        overlayLoc = GLES20.glGetUniformLocation(p, "inputImageTexture4");
        aspectLoc = GLES20.glGetUniformLocation(p, "aspectRatio");
        invScaleXLoc = GLES20.glGetUniformLocation(p, "inverseScaleX");
        invScaleYLoc = GLES20.glGetUniformLocation(p, "inverseScaleY");
        scaleXLoc = GLES20.glGetUniformLocation(p, "scaleX");
        scaleYLoc = GLES20.glGetUniformLocation(p, "scaleY");
        rotationLoc = GLES20.glGetUniformLocation(p, "rotation");
        opacityLoc = GLES20.glGetUniformLocation(p, "opacity");
        centerLoc = GLES20.glGetUniformLocation(p, "center");
        maskDirty = maskBitmap != null;
        overlayDirty = overlayBitmap != null;
    }

    /**
     * Reads the video's size and rotation, then makes the external texture and its SurfaceTexture
     * on the GL thread (at the next draw) and hands the SurfaceTexture to the listener on the
     * main thread.
     */
    public void prepareVideo(Context context, String path, final BlendPass.FrameListener listener) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, Uri.parse(path), null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    frameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    frameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    frameRotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                textureId = GlHelper.createExternalTexture();
                surfaceTexture = new SurfaceTexture(textureId);
                final SurfaceTexture texture = surfaceTexture;
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTextureReady(texture);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        if (surfaceTexture != null) {
            try {
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                // the texture has been released or has no frame yet
            }
        }
        if (maskDirty) {
            maskTexture = GlHelper.uploadTexture(maskBitmap, maskTexture, MASK_UNIT);
            maskDirty = false;
        }
        if (overlayDirty) {
            overlayTexture = GlHelper.uploadTexture(overlayBitmap, overlayTexture, OVERLAY_UNIT);
            overlayDirty = false;
        }
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + VIDEO_UNIT);
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(videoLoc, VIDEO_UNIT);
        }
        GlHelper.bindTexture(maskTexture, MASK_UNIT, maskLoc);
        GlHelper.bindTexture(overlayTexture, OVERLAY_UNIT, overlayLoc);
        GLES20.glUniform1f(aspectLoc, aspectRatio);
        GLES20.glUniform1f(invScaleXLoc, inverseScaleX);
        GLES20.glUniform1f(invScaleYLoc, inverseScaleY);
        GLES20.glUniform1f(scaleXLoc, scaleX);
        GLES20.glUniform1f(scaleYLoc, scaleY);
        GLES20.glUniform1f(rotationLoc, rotation);
        GLES20.glUniform1f(opacityLoc, opacity);
        GLES20.glUniform2f(centerLoc, shaderCenter.x, shaderCenter.y);
    }

    /** Takes the other filter's placement, opacity, mask and overlay (not its video texture). */
    public void copySettingsFrom(FilterPreset other) {
        aspectRatio = other.aspectRatio;
        inverseScaleX = other.inverseScaleX;
        inverseScaleY = other.inverseScaleY;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        rotation = other.rotation;
        opacity = other.opacity;
        shaderCenter = new PointF(other.shaderCenter.x, other.shaderCenter.y);
        frameRotation = other.frameRotation;
        frameWidth = other.frameWidth;
        frameHeight = other.frameHeight;
        setMaskBitmap(other.maskBitmap);
        setOverlayBitmap(other.overlayBitmap);
    }

    /** Drops the uploaded mask and overlay, so the next draw uploads what is set then. */
    public void reset() {
        maskDirty = true;
        overlayDirty = true;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
        maskDirty = true;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        overlayDirty = true;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setInverseScaleX(float value) {
        inverseScaleX = value;
    }

    public void setInverseScaleY(float value) {
        inverseScaleY = value;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    /** The video's placement rotation, in radians. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The rotation the video's container asks for, in degrees (0, 90, 180 or 270). */
    public int getRotation() {
        return frameRotation;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /** The video's centre relative to the photo, in photo widths. */
    public void setShaderCenter(PointF center) {
        if (center != null) shaderCenter = new PointF(center.x, center.y);
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
