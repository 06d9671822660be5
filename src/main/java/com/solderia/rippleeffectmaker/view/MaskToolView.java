/*
 * Builds and previews an 8-bit single-channel mask for the brush tools with OpenCV and shows it
 * through a GPU tone-curve filter. buildMask turns a bitmap into an inverted grayscale mask stored
 * in maskMat. refreshPreview inverts that mask back into a cached bitmap the size of the mask.
 * updatePreview attaches one lazily created ToneCurveFilter in mask mode to the video view.
 * videoView must be set, for example through setVideoView, before any preview call, and
 * refreshPreview needs maskMat to exist.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.opengl.ToneCurveFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

class MaskToolView extends BrushMaskView implements UiControlTools.SliderListener {

    private ToneCurveFilter gpuFilter;
    private Bitmap cachedBitmap;

    public MaskToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setVideoView(VideoGPUImageView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void setBitmap(Bitmap sourceBitmap) {
        // Sets the touch mode before delegating, so the mode is already in place when
        // super.setBitmap runs.
        skipBlur();
        touchMode = TouchMode.MANUAL_SELECT_MODE;
        super.setBitmap(sourceBitmap);
    }

    @Override
    protected void updatePreview(boolean removeEye) {
        // The filter is created once and reused on later calls; only its mask flag and texture
        // size are refreshed.
        if (gpuFilter == null) {
            gpuFilter = new ToneCurveFilter();
        }
        gpuFilter.setMask(true);
        gpuFilter.setTextureSize(resultBitmap);
        videoView.setFilter(gpuFilter);
    }

    public void showFilteredBitmap(Bitmap bitmap) {
        videoView.setImage(bitmap);
        updatePreview(true);
    }

    @Override
    public void onStrokeStart() {

    }


    /**
     * Returns a new Mat holding the bitwise inverse of maskMat, so 255 becomes 0 and 30 becomes
     * 225; the caller owns it and must release it.
     */
    public Mat applySmoothing() {
        Mat newMat = new Mat();
        Core.bitwise_not(maskMat, newMat);
        return newMat;
    }

    @Override
    public void onModeChanged() {

    }

    public void buildMask(Bitmap bitmap) {
        if (bitmap != null) {
            Mat m1 = new Mat();
            m1.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC1);
            m1.setTo(new Scalar(0));
            // bitmapToMat fills m1 as an RGBA Mat, which is why the conversion below uses
            // COLOR_RGBA2GRAY.
            org.opencv.android.Utils.bitmapToMat(bitmap, m1);
            Mat inverted = new Mat();
            Core.bitwise_not(m1, inverted);

            // The previous mask is released before it is replaced, so its native memory is freed.
            if (maskMat != null) {
                maskMat.release();
            }
            maskMat = new Mat();
            maskMat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC1);
            Imgproc.cvtColor(inverted, maskMat, Imgproc.COLOR_RGBA2GRAY);
            m1.release();
            inverted.release();
        }
    }

    public Bitmap refreshPreview() {
        // The previous cached bitmap is recycled first, so a bitmap returned by an earlier call
        // must not be used after the next call.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        cachedBitmap = Bitmap.createBitmap(maskMat.cols(), maskMat.rows(), AppUtils.getBitmapConfig(sourceBitmap));
        Mat newMat = applySmoothing();
        Utils.matToBitmap(newMat, cachedBitmap);
        newMat.release();
        return cachedBitmap;
    }


    @Override
    public void release() {
        super.release();
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
    }
}
