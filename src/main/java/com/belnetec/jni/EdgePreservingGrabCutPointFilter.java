/*
 * Drives native mask editing over an OpenCV image. The caller sets the original image, feeds in
 * foreground and background points, brush and erase strokes or masks, and reads the resulting mask
 * back into a Mat it supplies. setOriginalMat must come first, because it creates the native
 * object and stores its address in nativePtr. Every other method passes that address on together
 * with the native addresses of its Mat arguments, so those Mats must not be released while a call
 * runs. Only the two availability checks guard against a zero pointer.
 */
package com.belnetec.jni;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

public class EdgePreservingGrabCutPointFilter {

    /**
     * Address of the native object. It stays 0 until setOriginalMat runs.
     */
    private long nativePtr = 0;

    /*
     initialize native pointer for the given original Mat
      */
    public void setOriginalMat(Mat originalMat) {
        // Only the Mat's native address crosses the boundary, and this class keeps no reference to
        // the Java Mat.
        nativePtr = nativeSetOriginalMat(originalMat.getNativeObjAddr(), false);
    }

    /*
    set the foreground point for grabcut
     */
    public void setForegroundPoints(MatOfPoint arr) {
        // Points reach the native side by the MatOfPoint's address; they are not copied into Java
        // state here.
        nativeSetForegroundPoints(nativePtr, arr.getNativeObjAddr());
    }

    /*
    set the background point for grabcut
     */
    public void setBackgroundPoints(MatOfPoint arr) {
        nativeSetBackgroundPoints(nativePtr, arr.getNativeObjAddr());
    }

    /*
    brush on the given point
     */
    public void applyBrushAtPoint(float x, float y) {
        // Coordinates go through as floats with no bounds check on the Java side.
        nativeApplyBrushAtPoint(nativePtr, x, y);
    }

    /*
    erase on the given point
     */
    public void applyEraseAtPoint(float x, float y) {
        nativeApplyEraseAtPoint(nativePtr, x, y);
    }

    /*
    enable magic erase mode
     */
    public void enableMagicEraseMode() {
        nativeEnableMagicEraseMode(nativePtr);
    }

    /*
    enable magic brush mode
     */
    public void enableMagicBrushMode() {
        nativeEnableMagicBrushMode(nativePtr);
    }

    /*
    set radius for brush mode
     */
    public void setBrushRadius(int radius, float pressure) {
        // radius and pressure are forwarded exactly as given; no range is enforced in Java.
        nativeSetBrushRadius(nativePtr, radius, pressure);

    }

    /*
   set radius for erase mode
    */
    public void setEraseRadius(int radius, float pressure) {
        nativeSetEraseRadius(nativePtr, radius, pressure);
    }

    /*
   set point array for brush mode
    */
    public void setBrushPointArray(MatOfPoint arr) {
        // Stroke points are handed over as a whole array, as an alternative to the single-point
        // apply calls.
        nativeSetBrushPointArray(nativePtr, arr.getNativeObjAddr());
    }

    /*
    set point array for erase mode
     */
    public void setErasePointArray(MatOfPoint arr) {
        nativeSetErasePointArray(nativePtr, arr.getNativeObjAddr());
    }


    /**
     * The result is written into the caller's Mat m instead of being returned.
     */
    public void getProcessedMaskMat(Mat m) {
        nativeGetProcessedMaskMat(nativePtr, m.getNativeObjAddr());
    }

    public void undoFilter() {
        nativeUndoFilter(nativePtr);
    }

    public boolean isUndoModeAvailable() {
        // Returns false before setOriginalMat has run instead of passing a zero address to native
        // code.
        if (nativePtr != 0)
            return nativeIsUndoModeAvailable(nativePtr);
        else
            return false;
    }

    /**
     * originalMat is passed again here, separately from the one given to setOriginalMat.
     */
    public void smoothenBorders(Mat originalMat, int smoothness) {
        nativeSmoothenBorders(nativePtr, originalMat.getNativeObjAddr(), smoothness);
    }

    public void setManualBrushMask(Mat image) {
        nativeSetManualBrushMask(nativePtr, image.getNativeObjAddr());
    }

    public void setManualEraseMask(Mat image) {
        nativeSetManualEraseMask(nativePtr, image.getNativeObjAddr());
    }

    /**
     * Reads from original and writes into output, both passed by native address.
     */
    public void processOnOriginalMat(Mat original, Mat output) {
        nativeProcessOnOriginalMat(nativePtr, original.getNativeObjAddr(), output.getNativeObjAddr());
    }

    public boolean isRedoModeAvailable() {
        // Same zero guard as isUndoModeAvailable.
        if (nativePtr != 0L)
            return nativeIsRedoModeAvailable(nativePtr);
        else
            return false;
    }

    public void applyRedoMode() {
        nativeApplyRedoMode(nativePtr);
    }

    /**
     * Like getProcessedMaskMat, fills the caller's Mat m in place.
     */
    public void revertToLastProcessedMaskMat(Mat m) {
        nativeRevertToLastProcessedMaskMat(nativePtr, m.getNativeObjAddr());
    }

    public void setEdgeStrength(int b) {
        nativeSetEdgeStrength(nativePtr, b);
    }

    /**
     * Must be the last call on this instance: nativePtr is not reset, so the availability checks
     * cannot tell a deleted object from a live one.
     */
    public void delete() {
        nativeDelete(nativePtr);
    }

    /**
     * The natives are static and receive the object address explicitly as classPtr; the boolean
     * passed from setOriginalMat is always false.
     */
    private static native long nativeSetOriginalMat(long classPtr, boolean changed);

    private static native void nativeSetBrushPointArray(long classPtr, long arr);

    private static native void nativeSetErasePointArray(long classPtr, long arr);

    private static native void nativeSetForegroundPoints(long classPtr, long arr);

    private static native void nativeSetBackgroundPoints(long classPtr, long arr);

    private static native void nativeApplyBrushAtPoint(long classPtr, float x, float y);

    private static native void nativeApplyEraseAtPoint(long classPtr, float x, float y);

    private static native void nativeEnableMagicEraseMode(long classPtr);

    private static native void nativeEnableMagicBrushMode(long classPtr);

    private static native void nativeSetBrushRadius(long classPtr, int radius,
                                                    float pressure);

    private static native void nativeSetEraseRadius(long classPtr, int radius,
                                                    float pressure);

    private static native void nativeGetProcessedMaskMat(long classPtr, long m);

    private static native void nativeUndoFilter(long classPtr);

    private static native boolean nativeIsUndoModeAvailable(long classPtr);

    private static native void nativeSmoothenBorders(long classPtr, long originalImagemat,
                                                     int smoothness);

    private static native void nativeSetManualBrushMask(long classPtr, long image);

    private static native void nativeSetManualEraseMask(long classPtr, long image);

    private static native void nativeProcessOnOriginalMat(long classPtr, long image,
                                                          long output);

    private static native boolean nativeIsRedoModeAvailable(long classPtr);

    private static native void nativeApplyRedoMode(long classPtr);

    private static native void nativeRevertToLastProcessedMaskMat(long classPtr, long mask);

    private static native void nativeSetEdgeStrength(long classPtr, int edgeStrength);

    private static native void nativeDelete(long classPtr);

}
