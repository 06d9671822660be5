/*
 * Composites several image or video layers and a mask in one shader pass. addItem puts each layer
 * in a list and gives it, by list position, a texture unit, a sampler value and a sampler uniform
 * location. The layer's on-screen quad is turned by OpenCV into a 3x3 perspective matrix, and
 * these matrices are packed into a one-row float texture. Blend, transparency and overlay values
 * are kept in parallel arrays. Uniform uploads run immediately or are queued with runOnDraw so
 * they happen on the GL thread. At draw time onPreDraw binds the perspective texture on unit 1,
 * the mask on unit 2 and the layers on units 3 to 8.
 */
package com.solderia.rippleeffectmaker.opengl.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.text.TextUtils;

import com.solderia.rippleeffectmaker.Blendable;
import com.solderia.rippleeffectmaker.ProductItem;
import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.Pulse;
import com.solderia.rippleeffectmaker.opengl.QuadShape;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class MultiTextureFilter extends ImageFilter {
    /**
     * Sampler values 3 to 8, paired by position with textureUnits, so the layer at list position n
     * samples the unit it was bound to.
     */
    public static final int[] textureIndices;
    public static final int[] textureUnits = new int[]{GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8};
    public int maskTextureLocation;
    /**
     * Ten slots of 12 floats each, one 3x3 matrix per slot, uploaded as a 30x1 RGBA float texture.
     */
    protected float[] perspectiveData = new float[120];
    public int perspectiveTextureLocation;
    private int actualCountLocation;
    /**
     * Its length (10) is also sent as maxCount and sets the perspective texture width (length * 3
     * texels).
     */
    private float[] blendModeValues = new float[10];
    private int blendModesLocation;
    private float eraserStrength = 0.0f;
    private int eraserModeLocation;
    private int maxCountLocation;
    /**
     * Destination corners (0,0), (1,0), (1,1), (0,1), used for every perspective transform so that
     * each layer quad maps onto the unit square.
     */
    private MatOfPoint2f unitQuad;
    private float[] overlayTransparencies = new float[10];
    private int overlayTransparencyLocation;
    /**
     * -1 means the perspective texture has not been generated yet; initProgram and the bind and
     * upload paths check it.
     */
    private int[] perspectiveTextureIds = new int[]{-1};
    private float scale = 1.0f;
    private float[] transparencyValues = new float[10];
    private int transparencyValuesLocation;
    public TextureItem maskItem;
    private ArrayList<TextureItem> items = new ArrayList();
    private int outputHeightItem;
    private int outputWidthItem;
    /**
     * Sampler uniform locations for inputImageTexture1 to 10, filled in by initProgram; being
     * static, they are shared by all instances.
     */
    public static final int[] textureHandles;

    public interface ItemCallback {
        void onItemReady(TextureItem textureItem);
    }

    /**
     * A single layer. index, uniformLocation, textureIndex and textureUnit are assigned by addItem
     * from the list position; textureId stays -1 until a GL texture exists, and bindItem skips the
     * layer until then.
     */
    public static class TextureItem {
        public Bitmap bitmap;
        public int height;
        public int uniformLocation;
        public boolean muted = false;
        public int index;
        public int textureId = -1;
        public int textureIndex;
        public int previewTextureId = -1;
        public ImageFilter filter;
        public int textureUnit;
        /**
         * Written into blendModeValues by updateItemUniforms; VideoItem sets it to its filter's
         * blend type.
         */
        public float value = 0.0f;
        public QuadShape transform;
        public int width;
        public int rotation;

        public float getValue() {
            return this.value;
        }

        public void setValue(float f) {
            this.value = f;
        }

        public void toggleMuted() {
            // XOR with true flips the flag.
            this.muted ^= true;
        }

        public Bitmap getPreview() {
            return null;
        }

        public boolean isMuted() {
            return this.muted;
        }

        public void onRelease() {
        }

        public boolean isVideo() {
            return false;
        }

        public float getDefaultValue() {
            return 0.33f;
        }

        public float getMutedValue() {
            // Sent as the layer's transparency: 0 when muted, otherwise the quad's opacity, so
            // transform must already be set by addItem.
            return isMuted() ? 0.0f : this.transform.getOpacity();
        }

        public void onStart() {
            // Does nothing before addItem has assigned a transform.
            if (this.transform != null) {
                this.transform.flipHorizontal();
            }
        }

        public void onStop() {
            if (this.transform != null) {
                this.transform.flipVertical();
            }
        }
    }

    /**
     * Layer whose blend type and opacity come from a Blendable child of effectHolder, selected by
     * filterIndex; it counts as video only when path is non-empty, which makes bindItem use the
     * external OES target.
     */
    public static class VideoItem extends TextureItem {
        private int filterIndex;
        public MediaPlayer mediaPlayer;
        public boolean paused;
        public String path;
        public ProductItem effectHolder;
        public SurfaceTexture surfaceTexture;

        public void setFilterIndex(int filterIndex) {
            this.filterIndex = filterIndex;
            // Changing the filter also resets value to that filter's blend type, so the next
            // updateItemUniforms sends the new mode.
            this.value = getFilter().getBlendType();
        }

        public void refreshFilter() {
            // Advances the filter's configuration, then rereads the blend type, which may have
            // changed.
            this.getFilter().nextConfig();
            this.value = this.getFilter().getBlendType();
        }

        public int getFilterIndex() {
            return this.filterIndex;
        }

        public Blendable getFilter() {
            // Requires a non-null effectHolder and a filterIndex inside its child list; the child
            // must be a Blendable or the cast throws.
            return (Blendable) effectHolder.getChildItems().get(filterIndex);
        }

        @Override
        public boolean isVideo() {
            return !TextUtils.isEmpty(this.path);
        }

        @Override
        public float getDefaultValue() {
            // updateItemUniforms stores this value in overlayTransparencies.
            return getFilter().getOpacity(getValue());
        }

        public void setFilterValue(float f) {
            getFilter().setOpacity(f);
        }
    }

    static {
        // Units 1 and 2 are taken by the perspective texture and the mask, so layers start at 3;
        // with six entries, a seventh addItem would index past the end.
        int[] iArr = new int[6];
        iArr[0] = 3;
        iArr[1] = 4;
        iArr[2] = 5;
        iArr[3] = 6;
        iArr[4] = 7;
        iArr[5] = 8;
        textureIndices = iArr;
        // Ten slots, matching the ten-entry uniform arrays and the lookup loop in initProgram.
        textureHandles = new int[10];
    }

    public int getOutputHeightItem() {
        return outputHeightItem;
    }

    public int getOutputWidthItem() {
        return outputWidthItem;
    }

    public MultiTextureFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        Point point = new Point(0.0d, 0.0d);
        Point point2 = new Point(1.0d, 0.0d);
        Point point3 = new Point(1.0d, 1.0d);
        Point point4 = new Point(0.0d, 1.0d);
        // Built once and reused by every writePerspectiveData call.
        unitQuad = new MatOfPoint2f(new Point[]{point, point2, point3, point4});
    }

    public float[] getPerspectiveData() {
        return perspectiveData;
    }

    public void onReset() {
    }

    public float[] getBlendModeValues() {
        return blendModeValues;
    }

    public float[] getTransparencyValues() {
        return transparencyValues;
    }

    public float[] getOverlayTransparencies() {
        return overlayTransparencies;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        // Uniform locations depend on the linked program, so they are reread here each time the
        // program is initialised.
        maskTextureLocation = GLES30.glGetUniformLocation(getProgram(), "inputImageMaskTexture");
        // Every slot of textureHandles is looked up, so uniforms inputImageTexture1 to
        // inputImageTexture10 fill slots 0 to 9.
        for (int i = 0; i < textureHandles.length; i++) {
            textureHandles[i] = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 1));
        }
        maxCountLocation = GLES30.glGetUniformLocation(getProgram(), "maxCount");
        actualCountLocation = GLES30.glGetUniformLocation(getProgram(), "actualCount");
        eraserModeLocation = GLES30.glGetUniformLocation(getProgram(), "eraserMode");
        blendModesLocation = GLES30.glGetUniformLocation(getProgram(), "blendModes");
        transparencyValuesLocation = GLES30.glGetUniformLocation(getProgram(), "transparencyValues");
        perspectiveTextureLocation = GLES30.glGetUniformLocation(getProgram(), "perspectiveTransformTexture");
        overlayTransparencyLocation = GLES30.glGetUniformLocation(getProgram(), "overlayTransparency");
        // The id check makes sure the perspective texture is created only once, even if
        // initProgram runs again.
        if (perspectiveTextureIds[0] == -1) {
            createPerspectiveTexture();
        }
    }

    private void createPerspectiveTexture() {
        // Unit 1 (GL_TEXTURE1) matches the value 1 that bindPerspectiveTexture gives
        // the sampler.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glGenTextures(1, perspectiveTextureIds, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, perspectiveTextureIds[0]);
        // NEAREST filtering makes the shader read exact matrix values with no blending between
        // neighbouring texels.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    @Override
    protected void onPreDraw() {
        // Binding order is perspective texture, then mask, then layers, each on its own unit, so
        // no binding overwrites another.
        super.onPreDraw();
        bindPerspectiveTexture();
        bindItem(maskItem);
        bindItems();
    }

    private void bindItems() {
        for (TextureItem textureItem : getItems()) {
            bindItem(textureItem);
        }
    }

    protected void bindItem(TextureItem textureItem) {
        if (textureItem != null && textureItem.textureId != -1) {
            // The sampler is set to textureIndex before its unit is activated; both come from the
            // same list position, so the two always agree.
            GLES20.glUniform1i(textureItem.uniformLocation, textureItem.textureIndex);
            GLES20.glActiveTexture(textureItem.textureUnit);
            // Video layers are backed by a SurfaceTexture, which needs GL_TEXTURE_EXTERNAL_OES
            // instead of GL_TEXTURE_2D.
            if (textureItem.isVideo()) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureItem.textureId);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureItem.textureId);
            }
        }
    }

    private void bindPerspectiveTexture() {
        if (perspectiveTextureIds[0] != -1) {
            // Sampler value 1 matches GL_TEXTURE1, the unit the texture was created and uploaded
            // on.
            GLES30.glUniform1i(perspectiveTextureLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, perspectiveTextureIds[0]);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Queues an upload of the current arrays once the shader is initialised.
        if (blendModeValues != null) {
            updateUniforms();
        }
    }

    public void updateUniforms() {
        // Passing false queues the perspective texture upload with runOnDraw, so callers need not
        // be on the GL thread.
        uploadUniforms(false);
    }

    public void setEraserStrength(float f) {
        // The value is kept in the field and also sent to the eraserMode uniform.
        eraserStrength = f;
        setFloat(eraserModeLocation, f);
    }

    public void uploadUniforms(boolean immediate) {
        // maxCount is the array capacity (10), while actualCount is the number of layers now in
        // the list.
        setFloat(maxCountLocation, (float) blendModeValues.length);
        setFloat(actualCountLocation, (float) getItemCount());
        setFloatArray(blendModesLocation, blendModeValues);
        setFloatArray(transparencyValuesLocation, transparencyValues);
        setFloatArray(overlayTransparencyLocation, overlayTransparencies);
        // With immediate true the texture upload happens right away and needs a current GL
        // context; otherwise the same upload is queued for the next draw.
        if (immediate) {
            if (perspectiveTextureIds[0] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, perspectiveTextureIds[0]);
                FloatBuffer wrap = FloatBuffer.wrap(perspectiveData);
                // Width is 10 * 3 = 30 texels of 4 floats, which is 120 floats and exactly fills
                // perspectiveData; changing one size without the other breaks the upload.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F, blendModeValues.length * 3, 1, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT, wrap);
                wrap.clear();
                return;
            }
            return;
        }
        runOnDraw(new Runnable() {
            public void run() {
                if (perspectiveTextureIds[0] != -1) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, perspectiveTextureIds[0]);
                    FloatBuffer wrap = FloatBuffer.wrap(perspectiveData);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F, blendModeValues.length * 3, 1, 0, GLES20.GL_RGBA, GLES20.GL_FLOAT, wrap);
                    wrap.clear();
                }
            }
        });
    }

    public TextureItem getItem(int i) {
        // Returns null when i is at or past the end of the list.
        return (this.items != null & (this.items.size() > i)) ? this.items.get(i) : null;
    }

    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public int getExtraCount() {
        return 0;
    }

    public boolean isOverlayEnabled() {
        return false;
    }

    public int getVideoItemCount() {
        // Only items whose isVideo is true are counted, so a VideoItem with an empty path is left
        // out.
        if (this.items == null) {
            return 0;
        }
        int i = 0;
        for (TextureItem textureItem : this.items) {
            if (textureItem.isVideo()) {
                i++;
            }
        }
        return i;
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    public void loadItemTexture(VideoItem videoItem, final Bitmap bitmap, final ItemCallback itemCallback) {
        // Runs on the GL thread. Width and height are set before addItem because addItem computes
        // the transform from them; the callback runs only after the texture is loaded.
        runOnDraw(new Runnable() {
            public void run() {
                videoItem.height = bitmap.getHeight();
                videoItem.width = bitmap.getWidth();
                videoItem.filter = new DefaultItemFilter();
                addItem(videoItem);
                GLES20.glActiveTexture(videoItem.textureUnit);
                videoItem.textureId = GlHelper.loadTexture(bitmap, -1, false);
                if (itemCallback != null) {
                    itemCallback.onItemReady(videoItem);
                }
            }
        });
    }

    public void replaceItemTexture(final VideoItem videoItem, final Bitmap bitmap, final ItemCallback itemCallback) {
        runOnDraw(new Runnable() {
            public void run() {
                // The old texture is deleted before a new one is loaded on the same unit; the item
                // keeps its list position and slot.
                if (videoItem.textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{videoItem.textureId}, 0);
                }
                GLES20.glActiveTexture(videoItem.textureUnit);
                videoItem.textureId = GlHelper.loadTexture(bitmap, -1, false);
                // The item must already be in the list, because indexOf returns -1 otherwise and
                // set would throw.
                getItems().set(getItems().indexOf(videoItem), videoItem);
                if (itemCallback != null) {
                    itemCallback.onItemReady(videoItem);
                }
            }
        });
    }

    public void setOutputWidth(int i) {
        outputWidthItem = i;
    }

    public void setOutputHeight(int i) {
        outputHeightItem = i;
    }

    public void setScale(float f) {
        scale = f;
    }

    public void addItem(TextureItem textureItem) {
        // The transform uses the current output size and scale, so setOutputWidth, setOutputHeight
        // and setScale must be called before addItem.
        textureItem.transform = computeTransform(textureItem);
        // The current list size becomes this item's slot for the uniform location, sampler value
        // and texture unit.
        int size = this.items.size();
        textureItem.index = size;
        textureItem.uniformLocation = textureHandles[size];
        textureItem.textureIndex = textureIndices[size];
        textureItem.textureUnit = textureUnits[size];
        this.items.add(textureItem);
    }

    public QuadShape computeTransform(TextureItem textureItem) {
        // Example for an image of 1000x500 in a 1080x1920 output: widthRatio = 1000/1920,
        // heightRatio = 500/1080, f = min(1080/500, 1920/1000) = 1.92. This gives halfWidth 0.5
        // and halfHeight about 0.444, so the quad is x 0 to 1 and y about 0.056 to 0.944.
        float widthRatio = ((float) textureItem.width) / ((float) outputHeightItem);
        float heightRatio = ((float) textureItem.height) / ((float) outputWidthItem);
        float f;
        if (textureItem.isVideo()) {
            // Videos fill the output along its longer side
            if (outputWidthItem < outputHeightItem) {
                // Example: a 1920x1080 video in a 1080x1920 output gives f = 1 and both ratios 1,
                // so the quad covers the whole unit square.
                f = ((float) outputHeightItem) / ((float) textureItem.width);
            } else {
                f = ((float) outputWidthItem) / ((float) textureItem.height);
            }
        } else {
            f = ((float) outputWidthItem) / ((float) textureItem.height);
            float heightFit = ((float) outputHeightItem) / ((float) textureItem.width);
            if (f > heightFit) {
                f = heightFit;
            }
        }
        // A zero output size gives Infinity or NaN here, because this is float division.
        double halfWidth = ((double) (widthRatio * f)) / 2.0d;
        double halfHeight = ((double) (heightRatio * f)) / 2.0d;
        QuadShape quadShape = new QuadShape();
        Point point = new Point(0.5d - halfWidth, 0.5d - halfHeight);
        Point point2 = new Point(halfWidth + 0.5d, 0.5d - halfHeight);
        Point point3 = new Point(halfWidth + 0.5d, halfHeight + 0.5d);
        Point point4 = new Point(0.5d - halfWidth, halfHeight + 0.5d);
        quadShape.setPoint0(point);
        quadShape.setPoint1(point2);
        quadShape.setPoint2(point3);
        quadShape.setPoint3(point4);
        // Rotation is stored in degrees (for video it comes from the track metadata) and is turned
        // into radians here; scale comes from setScale.
        quadShape.rotatePoints((float) Math.toRadians(textureItem.rotation), 1.0f, scale);
        return quadShape;
    }

    public ArrayList<TextureItem> getItems() {
        return this.items;
    }

    public void setMaskTexture(final Bitmap bitmap) {
        // Recycled bitmaps are skipped; otherwise the mask is created lazily, fixed to unit 2 and
        // sampler value 2, and the old texture is deleted before the reload.
        if (bitmap == null || !bitmap.isRecycled()) {
            runOnDraw(new Runnable() {
                public void run() {
                    if (maskItem == null) {
                        maskItem = new TextureItem();
                    }
                    if (maskItem.textureId != -1) {
                        GLES20.glDeleteTextures(1, new int[]{maskItem.textureId}, 0);
                    }
                    maskItem.textureUnit = GLES20.GL_TEXTURE2;
                    maskItem.textureIndex = 2;
                    maskItem.uniformLocation = maskTextureLocation;
                    GLES20.glActiveTexture(maskItem.textureUnit);
                    maskItem.textureId = GlHelper.loadTexture(bitmap, -1, false);
                }
            });
        }
    }

    public void addItemAndRefresh(TextureItem textureItem) {
        // Expects an item that is already in the list: it writes that item's slot in the arrays,
        // then queues the upload.
        updateItemUniforms(textureItem);
        updateUniforms();
    }

    public ArrayList<Pulse> getPulses() {
        return null;
    }

    public float[] getPerspectiveMatrix() {
        return null;
    }

    public float[] getInverseMatrix() {
        return null;
    }

    public void updateItemUniforms(TextureItem textureItem) {
        int index = textureItem.index;
        // When overlay is enabled the matrix slot moves up by one, but the three value arrays
        // still use the unshifted index.
        writePerspectiveData(textureItem.transform, isOverlayEnabled() ? index + 1 : index);
        blendModeValues[index] = textureItem.getValue();
        transparencyValues[index] = textureItem.getMutedValue();
        overlayTransparencies[index] = textureItem.getDefaultValue();
    }

    public void writePerspectiveData(QuadShape quadShape, int i) {
        MatOfPoint2f matOfPoint2f = new MatOfPoint2f(new Point[]{quadShape.getPoints().get(0), quadShape.getPoints().get(1), quadShape.getPoints().get(2), quadShape.getPoints().get(3)});
        // The matrix maps the layer's quad corners onto the unit square.
        Mat transform = Imgproc.getPerspectiveTransform(matOfPoint2f, unitQuad);
        // Each matrix takes 3 RGBA texels (12 floats); the alpha of each row is 255
        i *= 12;
        for (int row = 0; row < transform.rows(); row++) {
            for (int col = 0; col < transform.cols(); col++) {
                double[] values = transform.get(row, col);
                if (!(values == null || values.length <= 0)) {
                    perspectiveData[(row * 4) + i + col] = (float) values[0];
                }
            }
            perspectiveData[(row * 4) + (i + 3)] = 255.0f;
        }
        // Both Mats hold native memory, so they are released as soon as the floats have been
        // copied.
        matOfPoint2f.release();
        transform.release();
    }

    public boolean hasVideoItems() {
        return getVideoItemCount() > 0;
    }

    /**
     * Probes the first video track for size and rotation. A missing video track or an IOException
     * reports the path through handleInvalidVideo and returns null; the extractor is released in
     * finally on every path.
     */
    public VideoItem createVideoItem(Context context, String str) {
        VideoItem videoItem = new VideoItem();
        videoItem.path = str;
        MediaExtractor mediaExtractor = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(context, Uri.parse(str), null);
            int findVideoTrack = findVideoTrack(mediaExtractor);
            if (findVideoTrack < 0) {
                GLApplication.getInstance().handleInvalidVideo(str);
                return null;
            }
            mediaExtractor.selectTrack(findVideoTrack);
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(findVideoTrack);
            videoItem.width = trackFormat.getInteger("width");
            videoItem.height = trackFormat.getInteger("height");
            if (trackFormat.containsKey("rotation-degrees")) {
                // Without rotation metadata, rotation stays 0.
                videoItem.rotation = trackFormat.getInteger("rotation-degrees");
            }
            return videoItem;
        } catch (IOException e) {
            e.printStackTrace();
            GLApplication.getInstance().handleInvalidVideo(str);
        } finally {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
        }
        return null;
    }

    protected int findVideoTrack(MediaExtractor mediaExtractor) {
        // Returns the first track whose MIME type starts with "video/", or -1 if there is none.
        int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            if (mediaExtractor.getTrackFormat(i).getString("mime").startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    public int recreateExternalTexture(int i) {
        int[] textures = new int[1];
        try {
            if (i != -1) {
                GLES20.glDeleteTextures(1, new int[]{i}, 0);
            }
            // Activates the unit that addItem will give the next item (the current count), so the
            // texture is created on the unit it will be bound to.
            GLES20.glActiveTexture(textureUnits[getItemCount()]);
            GLES20.glGenTextures(1, textures, 0);
            i = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, i);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            return i;
        } catch (RuntimeException unused) {
            if (i != -1) {
                GLES20.glDeleteTextures(1, textures, 0);
            }
            // On a RuntimeException the caller gets -1, and the item stays without a texture.
            return -1;
        }
    }
}
