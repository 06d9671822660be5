/*
 * Tracks the pan and zoom of an image shown in a view, and maps view positions into offset space.
 * Offsets use units where the view's full width or height spans 2, as getTextureX and getTextureY
 * show by adding the offset to position / size * 2. setDimensions must run before the offset math,
 * because clampOffsets and computeOffsetX/Y read the stored sizes. The saved fields hold the last
 * accepted state: clampOffsets, setTranslation and reset write them, and computeOffsetX/Y use them
 * to pull offsets back toward zero after a zoom-out.
 */
package com.solderia.rippleeffectmaker.opengl.geometry;

public class ViewTransform {
    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    private float imageAspectRatio;

    private float offsetX = 0;
    private float offsetY = 0;
    private float scale = 1f;

    private float savedOffsetY;
    private float savedOffsetX;
    private float savedScale = 1f;

    public void setDimensions(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        // This is float division, so an imageHeight of 0 yields Infinity, or NaN when both sizes
        // are 0.
        imageAspectRatio = (float) imageWidth / imageHeight;
    }


    public void setTranslation(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        savedOffsetX = offsetX;

        this.offsetY = offsetY;
        savedOffsetY = offsetY;

        // Also snapshots the current scale, so a later zoom-out is measured from this point.
        savedScale = scale;
    }

    public void reset() {
        scale = 1f;
        savedScale = 1f;
        offsetX = 0;
        offsetY = 0;
        savedOffsetX = 0;
        savedOffsetY = 0;
    }

    /**
     * Multiplies the scale and caps it at 4, returning false only when the cap was hit. For
     * example, 3 × 1.5 = 4.5 becomes 4 and returns false. No lower bound is applied here.
     */
    public boolean applyZoom(float scaleFactor) {
        scale *= scaleFactor;

        if (scale > 4f) {
            scale = 4f;
            return false;
        }

        return true;
    }

    /**
     * Unlike setTranslation, leaves the saved snapshot untouched.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Fits the image to the view's width (landscape or square) or height (portrait) and converts
     * the offsets to pixels. It returns true when either axis passes half the scaled image's
     * overshoot, and only an in-bounds result updates the snapshot. Example: a 2000×1000 image in
     * a 1080×1920 view fits to 1080×540. At scale 2 the X limit is (2160 − 1080) / 2 = 540 px, so
     * offsetX 0.5 (270 px) is in bounds.
     */
    public boolean clampOffsets() {
        int scaledImageHeight;
        int scaledImageWidth;

        if (imageHeight > imageWidth) {
            scaledImageHeight = viewHeight;
            scaledImageWidth = (int) (imageAspectRatio * scaledImageHeight);
        } else {
            scaledImageWidth = viewWidth;
            scaledImageHeight = (int) (scaledImageWidth / imageAspectRatio);
        }

        float vScale = scale;

        float viewPortOffsetY = viewHeight * (offsetY / 2f);
        float viewPortOffsetX = viewWidth * (offsetX / 2f);
        float maxOffsetY = (vScale * scaledImageHeight - viewHeight) / 2;
        float maxOffsetX = (vScale * scaledImageWidth - viewWidth) / 2;

        boolean outOfBounds = false;

        // Absolute values are compared here. A negative limit, where the scaled image is smaller
        // than the view on that axis, therefore still allows offsets up to its magnitude.
        if (Math.abs(viewPortOffsetY) > Math.abs(maxOffsetY) ||
                Math.abs(viewPortOffsetX) > Math.abs(maxOffsetX)) {
            outOfBounds = true;
        }

        if (!outOfBounds) {
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            savedScale = scale;
        }

        return outOfBounds;
    }


    public float computeOffsetY() {
        float scaledImageWidth = imageWidth;
        float scaledImageHeight = imageHeight;

        float scale = Math.max(viewWidth / scaledImageWidth, viewHeight / scaledImageHeight);
        // Example: a 2000×1000 image in a 1080×1920 view gives a fill scale of 1.92 and vScale =
        // 3840 / 1080 ≈ 3.56. Dropping from saved scale 2 to 1.5 then moves a saved offsetY of 0.3
        // to about 0.16.
        float vScale = (float) Math.round(scaledImageWidth * scale) / viewWidth;

        // The offset is pulled back only when zooming out below the saved scale leaves the image
        // out of bounds. It moves toward zero by the scale drop divided by vScale, and stops at zero.
        if (savedScale > this.scale) {
            if (clampOffsets()) {
                float d = savedScale - this.scale;
                float dy = d / vScale;
                if (savedOffsetY < 0) {
                    offsetY = Math.min(0, savedOffsetY + dy);
                } else {
                    offsetY = Math.max(0, savedOffsetY - dy);
                }
            }
        }

        return offsetY;
    }

    public float computeOffsetX() {
        float scaledImageWidth = imageWidth;
        float scaledImageHeight = imageHeight;

        float scale = Math.max(viewWidth / scaledImageWidth, viewHeight / scaledImageHeight);
        // Mirrors computeOffsetY, but derives vScale from the scaled height over viewHeight. In
        // the same example that is 1920 / 1920 = 1, so dx equals the raw scale drop.
        float vScale = (float) Math.round(scaledImageHeight * scale) / viewHeight;

        if (savedScale > this.scale) {
            if (clampOffsets()) {
                float d = savedScale - this.scale;
                float dx = d / vScale;
                if (savedOffsetX < 0) {
                    offsetX = Math.min(0, savedOffsetX + dx);
                } else {
                    offsetX = Math.max(0, savedOffsetX - dx);
                }
            }
        }

        return offsetX;
    }

    public float getTextureX(float previousX) {
        // Example: previousX equal to half of viewWidth with offsetX 0 gives 1.
        return (previousX / viewWidth * 2f) + offsetX;
    }

    public float getTextureY(float previousY) {
        return (previousY / viewHeight * 2f) + offsetY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getScale() {
        return scale;
    }
}
