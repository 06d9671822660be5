package com.solderia.rippleeffectmaker.scalablevideo;

/** How ScalableVideoView fits the video into the view (the app's copy of the ScalableVideoView library's scale types it uses). */
public enum ScalableType {
    /** The video is stretched to the view. */
    NONE,
    /** Fills the view keeping the aspect ratio, cut equally on both sides. */
    CENTER_CROP,
    /** Fills the view keeping the aspect ratio, top aligned, cut at the bottom (or equally left and right). */
    CENTER_TOP_CROP
}
