package com.solderia.rippleeffectmaker.opengl.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.Completion;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.Pulse;
import com.solderia.rippleeffectmaker.opengl.QuadShape;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The layer compositor of the motion editor: a base video (played by the editor into the
 * SurfaceTexture handed to its listener) under image and video layers, plus up to MAX_PULSES
 * pulses whose settings go to the shader with the animation time. The base frame is copied into
 * a 2D texture each draw and used as the compositor's input picture.
 */
public class VideoPulseRenderer extends PlaybackFilter {
    public static final int MAX_PULSES = 5;
    private static final int PULSE_VALUES = 11;

    private final ArrayList<Pulse> pulses = new ArrayList<>();
    private final float[] pulseValues = new float[MAX_PULSES * PULSE_VALUES];
    private final float[] baseMatrix = new float[16];
    private int pulseCount;
    private BlendPass.FrameListener listener;
    private String videoPath;
    private int videoWidth;
    private int videoHeight;
    private float rotation;
    private int effectIndex;
    private boolean playing;
    private float time;
    private SurfaceTexture baseSurface;
    private int baseTexture = -1;
    private final int[] frameBuffer = {0};
    private final int[] frameTexture = {-1};
    private int frameWidth;
    private int frameHeight;
    private ExportBuilder.PassThrough baseCopy;

    /** The compositor shader this renderer draws with (the general one of the hidden table). */
    public static String bindItems() {
        return AESCryptor.getShader(28);
    }

    public void setListener(BlendPass.FrameListener listener) {
        this.listener = listener;
    }

    /** Reads the base video's size and rotation; its texture is made on the GL thread at init. */
    public void loadVideo(Context context, String path) {
        videoPath = path;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, Uri.parse(path), null);
            int track = findVideoTrack(extractor);
            if (track >= 0) {
                MediaFormat format = extractor.getTrackFormat(track);
                videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public float getRotation() {
        return rotation;
    }

    /** Height over width of the output, the aspect the layer quads are rotated with. */
    public void setAspect(float aspect) {
        setScale(aspect);
    }

    @Override
    public void onInit() {
        super.onInit();
        if (videoPath != null && baseTexture == -1) {
            baseTexture = GlHelper.createExternalTexture();
            baseSurface = new SurfaceTexture(baseTexture);
            final SurfaceTexture surface = baseSurface;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onTextureReady(surface);
                }
            });
        }
    }

    @Override
    public void onOutputSizeChanged() {
        super.onOutputSizeChanged();
        if (baseSurface != null) baseSurface.updateTexImage();
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.draw(prepareInput(textureId), cubeBuffer, textureBuffer);
    }

    @Override
    public void drawScaled(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, float intensity, float z,
                           float dx, float dy, float scalex, float scaley, Boolean scale) {
        super.drawScaled(prepareInput(textureId), cubeBuffer, textureBuffer, intensity, z, dx, dy, scalex, scaley, scale);
    }

    /**
     * Rebuilds the program after a shader change, and returns the input picture: the current
     * base video frame copied upright into a 2D texture, or the given texture without a video.
     */
    private int prepareInput(int textureId) {
        if (!isInitialized()) {
            init();
            onInit();
            uploadUniforms(true);
        }
        if (baseSurface == null || outputWidth <= 0 || outputHeight <= 0) return textureId;
        int[] previous = new int[1];
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        if (frameTexture[0] == -1 || frameWidth != outputWidth || frameHeight != outputHeight) createFrame();
        baseSurface.getTransformMatrix(baseMatrix);
        // the stored frame is turned upright by the container's rotation
        Matrix.translateM(baseMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(baseMatrix, 0, -rotation, 0f, 0f, 1f);
        Matrix.translateM(baseMatrix, 0, -0.5f, -0.5f, 0f);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        baseCopy.onDraw(new int[]{baseTexture}, new float[][]{baseMatrix}, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        return frameTexture[0];
    }

    private void createFrame() {
        deleteFrame();
        frameWidth = outputWidth;
        frameHeight = outputHeight;
        if (baseCopy == null) {
            baseCopy = new ExportBuilder.PassThrough();
            baseCopy.onSetup(frameWidth, frameHeight);
        }
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void deleteFrame() {
        if (frameTexture[0] != -1) {
            GLES20.glDeleteTextures(1, frameTexture, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        }
        frameTexture[0] = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteFrame();
        if (baseCopy != null) baseCopy.onRelease();
        baseCopy = null;
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        int program = getProgram();
        synchronized (pulseValues) {
            GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, "pulseValues"), MAX_PULSES * PULSE_VALUES, pulseValues, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "pulseCount"), pulseCount);
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "time"), time);
    }

    public void setMaskBitmap(Bitmap bitmap) {
        setMaskTexture(bitmap);
    }

    /** Any layer, pulse or animation effect: something a save would keep. */
    public boolean hasEdits() {
        return getItemCount() > 0 || !pulses.isEmpty() || effectIndex > 0;
    }

    public ArrayList<TextureItem> getLayers() {
        return getItems();
    }

    public TextureItem getLayer(int index) {
        return getItem(index);
    }

    /** An image or text layer: its bitmap becomes a texture on the GL thread. */
    public void addLayer(final VideoItem layer, Bitmap bitmap, final ItemCallback callback) {
        loadItemTexture(layer, bitmap, new ItemCallback() {
            @Override
            public void onItemReady(TextureItem item) {
                layersChanged();
                if (callback != null) callback.onItemReady(item);
            }
        });
    }

    public void replaceLayer(VideoItem layer, Bitmap bitmap, ItemCallback callback) {
        replaceItemTexture(layer, bitmap, callback);
    }

    /** A video layer: its external texture is made on the GL thread. */
    public void addItem(VideoItem item, final ItemCallback callback) {
        addVideoItemAsync(item, new ItemCallback() {
            @Override
            public void onItemReady(TextureItem ready) {
                layersChanged();
                if (callback != null) callback.onItemReady(ready);
            }
        });
    }

    public void removeLayer(TextureItem layer, Completion completion) {
        for (int i = pulses.size() - 1; i >= 0; i--) {
            if (pulses.get(i).getVideoFrame() == layer) pulses.remove(i);
        }
        writePulses();
        removeItem(layer, completion);
    }

    /** After the layer list was reordered: slots, textures and uniforms follow the new order. */
    public void refreshLayerOrder() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                reindexItems();
                writePulses();
            }
        });
    }

    /** After a layer's transform, opacity or blend changed. */
    public void refreshLayer(TextureItem layer) {
        addItemAndRefresh(layer);
    }

    /** The layer's default placement (fitted, centred, turned by its rotation). */
    public QuadShape createTransform(TextureItem layer) {
        return computeTransform(layer);
    }

    private void layersChanged() {
        updateShaders();
        for (TextureItem item : getItems()) updateItemUniforms(item);
        updateUniforms();
    }

    @Override
    public ArrayList<Pulse> getPulses() {
        return pulses;
    }

    public void addPulse(Pulse pulse) {
        if (pulses.size() < MAX_PULSES && !pulses.contains(pulse)) pulses.add(pulse);
        writePulses();
    }

    /** Returns the pulse's index, -1 when it is not one of these pulses. */
    public int updatePulse(Pulse pulse) {
        writePulses();
        return pulses.indexOf(pulse);
    }

    /** Returns the index the pulse had, -1 when it was not one of these pulses. */
    public int removePulse(Pulse pulse) {
        int index = pulses.indexOf(pulse);
        if (index >= 0) pulses.remove(index);
        writePulses();
        return index;
    }

    /** Per pulse: type, centre x/y, wave width, scale, rotation, x and y bounds, layer slot. */
    private void writePulses() {
        synchronized (pulseValues) {
            Arrays.fill(pulseValues, 0f);
            for (int i = 0; i < pulses.size(); i++) {
                Pulse pulse = pulses.get(i);
                float[] values = pulse.uniformValues;
                values[0] = pulse.getType();
                values[1] = pulse.getCenter() != null ? pulse.getCenterX() : 0.5f;
                values[2] = pulse.getCenter() != null ? pulse.getCenterY() : 0.5f;
                values[3] = pulse.getWaveWidth();
                values[4] = pulse.getScale();
                values[5] = pulse.getRotation();
                values[6] = pulse.getMinX();
                values[7] = pulse.getMaxX();
                values[8] = pulse.getMinY();
                values[9] = pulse.getMaxY();
                values[10] = pulse.getVideoFrame() != null ? pulse.getVideoFrame().index : -1;
                System.arraycopy(values, 0, pulseValues, i * PULSE_VALUES, PULSE_VALUES);
            }
            pulseCount = pulses.size();
        }
    }

    /** The whole-image animation chosen (0 none). */
    public void setEffectIndex(int effectIndex) {
        this.effectIndex = effectIndex;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The animation clock the pulses move by. */
    public void setTime(float time) {
        this.time = time;
    }

    /** Drops the layers, the pulses and the base video's texture. */
    public void releaseAll() {
        clearItems();
        pulses.clear();
        writePulses();
        if (baseSurface != null) baseSurface.release();
        baseSurface = null;
        final int texture = baseTexture;
        baseTexture = -1;
        if (texture != -1) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                }
            });
        }
    }
}
