package com.belnetec.jni;

import org.opencv.core.Mat;

/**
 * Wraps the native edge-aware mask painter (library opencv_wrapper). The mask has one 8-bit channel the size of
 * the image: 255 shows the effect, 0 hides it. Call setImage first; dabs take image coordinates, and endStroke
 * makes the dabs since the last one a single undo step.
 */
public class EdgePreservingMaskFilter {

    private long nativePtr = 0;

    /* the image (3 channels) whose edges the magic dabs follow; the mask starts at 255 */
    public void setImage(Mat image) {
        release();
        nativePtr = nativeCreate(image.getNativeObjAddr());
    }

    /* fills the whole mask with value, outside the undo history */
    public void fillMask(int value) {
        nativeFillMask(nativePtr, value);
    }

    /* with false, magic dabs paint plain discs like the manual ones */
    public void setEdgeAware(boolean edgeAware) {
        nativeSetEdgeAware(nativePtr, edgeAware);
    }

    /* radius 1..20, zoomFactor is sqrt(zoom): the dab covers fewer image pixels when zoomed in */
    public void setBrushRadius(int radius, float zoomFactor) {
        nativeSetBrushRadius(nativePtr, radius, zoomFactor);
    }

    /* 1..20: the higher, the sooner a magic dab stops at a colour edge */
    public void setEdgeStrength(int edgeStrength) {
        nativeSetEdgeStrength(nativePtr, edgeStrength);
    }

    /* writes the current mask into out (CV_8UC1) */
    public void getMask(Mat out) {
        nativeGetMask(nativePtr, out.getNativeObjAddr());
    }

    public void manualErase(float x, float y) {
        nativePaint(nativePtr, x, y, 0, false);
    }

    public void manualSelect(float x, float y) {
        nativePaint(nativePtr, x, y, 255, false);
    }

    public void magicErase(float x, float y) {
        nativePaint(nativePtr, x, y, 0, true);
    }

    public void magicBrush(float x, float y) {
        nativePaint(nativePtr, x, y, 255, true);
    }

    public void endStroke() {
        nativeEndStroke(nativePtr);
    }

    /* drops the dabs since the last endStroke and writes the mask into out */
    public void revertStroke(Mat out) {
        nativeRevertStroke(nativePtr, out.getNativeObjAddr());
    }

    public boolean canUndo() {
        return nativeCanUndo(nativePtr);
    }

    public boolean canRedo() {
        return nativeCanRedo(nativePtr);
    }

    public void undo() {
        nativeUndo(nativePtr);
    }

    public void redo() {
        nativeRedo(nativePtr);
    }

    public void release() {
        if (nativePtr != 0) {
            nativeDelete(nativePtr);
            nativePtr = 0;
        }
    }

    private static native long nativeCreate(long image);

    private static native void nativeFillMask(long classPtr, int value);

    private static native void nativeSetEdgeAware(long classPtr, boolean edgeAware);

    private static native void nativeSetBrushRadius(long classPtr, int radius, float zoomFactor);

    private static native void nativeSetEdgeStrength(long classPtr, int edgeStrength);

    private static native void nativeGetMask(long classPtr, long out);

    private static native void nativePaint(long classPtr, float x, float y, int value, boolean magic);

    private static native void nativeEndStroke(long classPtr);

    private static native void nativeRevertStroke(long classPtr, long out);

    private static native boolean nativeCanUndo(long classPtr);

    private static native boolean nativeCanRedo(long classPtr);

    private static native void nativeUndo(long classPtr);

    private static native void nativeRedo(long classPtr);

    private static native void nativeDelete(long classPtr);
}
