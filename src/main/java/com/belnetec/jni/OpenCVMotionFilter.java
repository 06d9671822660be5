/*
 * Holds a native object that builds point-driven triangle meshes over an OpenCV image, along with
 * a frame counter kept in Java. setOriginalMat creates the native object and must come first. The
 * other methods pass nativePtr and the native addresses of their MatOfPoint2f or Mat arguments,
 * and outputs are filled in place. Editing uses the add and remove point methods with
 * applyDelaunayForFrame, while playback uses the ForPlay adders with applyPlayDelaunay. The frame
 * number is mirrored into an attached Post.Metadata and read from it in preference to the local
 * field.
 */
package com.belnetec.jni;

import com.solderia.rippleeffectmaker.models.Post;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;

public class OpenCVMotionFilter {

    /**
     * Address of the native object. It stays 0 until setOriginalMat runs, and no method here
     * checks it.
     */
    private long nativePtr = 0;

    /**
     * When non-null, this is the source of the frame number in place of frameNumber.
     */
    private Post.Metadata metadata;


    public int getFrameNumber() {
        if (metadata != null) {
            // With metadata attached, the ripple type is returned, so a value held only in
            // frameNumber is not seen.
            return metadata.getRippleType();
        } else {
            return frameNumber;
        }
    }

    public void setFrameNumber(int frameNumber) {
        if (metadata != null) {
            // Both places are written, so the local field stays current if metadata is later
            // cleared; setFrameNumber(3) with metadata attached gives ripple type 3 and
            // frameNumber 3.
            metadata.setRippleType(frameNumber);
        }
        this.frameNumber = frameNumber;
    }

    /**
     * Starts at 0 and is read only while metadata is null.
     */
    private int frameNumber = 0;

    /*
       destructor
        */
    public void delete() {
        // nativePtr is not reset afterwards, so this must be the last call on the instance.
        nativeDelete(nativePtr);
    }

    public Post.Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Post.Metadata metadata) {
        // Attaching metadata does not copy frameNumber into it, so getFrameNumber switches to the
        // metadata's value at once.
        this.metadata = metadata;
    }

    /*
     initialize native pointer for the given original Mat
      */
    public void setOriginalMat(Mat originalMat) {
        // Replaces nativePtr with the address of a newly created native object for this image.
        nativePtr = nativeSetOriginalMat(originalMat.getNativeObjAddr());
    }


    public void getProcessedMaskMat(Mat m, int type) {
        // type is forwarded unchanged, and m is filled in place.
        nativeGetProcessedMaskMat(nativePtr, m.getNativeObjAddr(), type);
    }

    /* to set initial control point
        */
    public void setInitialCoordinateArray(MatOfPoint2f arr) {
        nativeSetInitialCoordinateArray(nativePtr, arr.getNativeObjAddr());
    }

    /*
    to add a static point
     */
    public void addStaticPoint(MatOfPoint2f arr) {
        nativeAddStaticPoint(nativePtr, arr.getNativeObjAddr());
    }

    /*
  set the current image size
   */
    public void setImageSize(MatOfPoint2f arr) {
        nativeSetImageSize(nativePtr, arr.getNativeObjAddr());
    }

    /*
    to add an dynamic point
     */
    public void addDynamicPoint(MatOfPoint2f arr, MatOfPoint2f arr1) {
        // Two arrays go to the native side in this order; the ForPlay variant takes the same pair.
        nativeAddDynamicPoint(nativePtr, arr.getNativeObjAddr(), arr1.getNativeObjAddr());
    }

    /*
    to remove a dynamic point from array
     */
    public void removeDynamicPoint(MatOfPoint2f arr) {
        nativeRemoveDynamicPoint(nativePtr, arr.getNativeObjAddr());
    }

    /*
   to remove a static point
    */
    public void removeStaticPoint(MatOfPoint2f arr) {
        nativeRemoveStaticPoint(nativePtr, arr.getNativeObjAddr());
    }

    /*
   to get dynamic triangles
    */
    public void getDynamicTriangles(MatOfPoint2f arr) {
        // arr receives the result in place, and nothing is returned.
        nativeGetdynamicTriangles(nativePtr, arr.getNativeObjAddr());
    }

    /*
  to get original triangles
   */
    public void getOriginalTriangles(MatOfPoint2f arr) {
        nativeGetOriginalTriangles(nativePtr, arr.getNativeObjAddr());
    }

    /*
  to apply delaunay for the given frame
   */
    public void applyDelaunayForFrame(int value) {
        // Takes an integer frame index, whereas setFrameLength takes a float.
        nativeApplyDelaunayForFrame(nativePtr, value);
    }

    /*
  to set the frame length
   */
    public void setFrameLength(float value) {
        nativeSetFrameLength(nativePtr, value);
    }

/*
  to get the dynamic triangle count
   */
    public int getDynamicTriangleCount() {
        // Unlike the other calls, the result comes back as a return value rather than through a
        // Mat.
        return nativeGetDynamicTraingleCount(nativePtr);
    }

    /*
    to add an dynamic point for player
     */
    public void addDynamicPointForPlay(MatOfPoint2f arr, MatOfPoint2f arr1) {
        // Playback counterpart of addDynamicPoint, with the same argument order.
        nativeaddDynamicPointForPlay(nativePtr, arr.getNativeObjAddr(), arr1.getNativeObjAddr());
    }

    /*
    to apply delaunay for the given player frame
     */
    public void applyPlayDelaunay(int arr) {
        // Playback counterpart of applyDelaunayForFrame; the int is forwarded unchanged.
        nativeApplyPlayDelauney(nativePtr, arr);
    }

/*
    to add an static point for player
     */
    public void addStaticPointForPlay(MatOfPoint2f arr) {
        nativeaddStaticPointForPlay(nativePtr, arr.getNativeObjAddr());
    }

    /**
     * Receives the Mat's native address, despite the parameter name classPtr, and returns the new
     * object's address.
     */
    private static native long nativeSetOriginalMat(long classPtr);

    private static native void nativeSetInitialCoordinateArray(long classPtr, long arr);

    private static native void nativeAddStaticPoint(long classPtr, long arr);

    private static native void nativeSetImageSize(long classPtr, long arr);

    private static native void nativeAddDynamicPoint(long classPtr, long arr, long arr1);

    private static native void nativeRemoveDynamicPoint(long classPtr, long arr);

    private static native void nativeRemoveStaticPoint(long classPtr, long arr);

    private static native void nativeGetdynamicTriangles(long classPtr, long arr);

    private static native void nativeGetOriginalTriangles(long classPtr, long arr);

    private static native void nativeApplyDelaunayForFrame(long classPtr, int value);

    private static native void nativeGetProcessedMaskMat(long classPtr, long m, int type);

    private static native void nativeSetFrameLength(long classPtr, float frameLength);

    private static native int nativeGetDynamicTraingleCount(long classPtr);

    private static native void nativeaddDynamicPointForPlay(long classPtr, long arr, long arr1);

    private static native void nativeApplyPlayDelauney(long classPtr, int arr);

    private static native void nativeaddStaticPointForPlay(long classPtr, long arr);

    private static native void nativeDelete(long classPtr);

}
