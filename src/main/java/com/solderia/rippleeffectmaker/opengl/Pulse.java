/*
 * Serializable settings for one ripple: center, scale, wave width, a min/max box in x and y,
 * rotation, mode and a numeric type, plus the video frame whose width and height it reports. The
 * type picks a preset scale and box through applyTypePreset. That runs from the constructor and
 * from setType and overwrites any values set earlier with setScale, setMinY or setMaxY. copyFrom
 * copies only the scale, box and mode, leaving center, type, wave width and rotation as they were.
 */
package com.solderia.rippleeffectmaker.opengl;

import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter.TextureItem;

import java.io.Serializable;

public class Pulse implements Serializable {
    public float[] uniformValues = new float[11];
    private int index;
    private int id = -1;
    private int type = -1;
    private int mode = 0;

    /**
     * Starts null; getCenterX and getCenterY throw NullPointerException until setCenter is called.
     */
    private PointF center;


    private float scale = 1;

    private float waveWidth = 0.25f;


    private float minX = -0.5f;
    private float maxX = 0.5f;
    private float minY = -0.5f;
    private float maxY = 0.5f;


    private float rotation;

    private String label;

    private TextureItem videoFrame;


    public Pulse(TextureItem videoFrame, int type) {
        this.type = type;

        this.videoFrame = videoFrame;

        applyTypePreset();
    }


    /**
     * Returns the int type widened to float.
     */
    public float getType() {
        return type;
    }

    public float getWaveWidth() {
        return waveWidth;
    }

    public float getCenterX() {
        return center.x;
    }

    public float getCenterY() {
        return center.y;
    }


    public float getMaxX() {
        return maxX;
    }


    public float getMinX() {
        return minX;
    }


    public float getMaxY() {
        return maxY;
    }


    public float getMinY() {
        return minY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getFrameHeight() {
        return videoFrame.height;
    }

    public float getFrameWidth() {
        return videoFrame.width;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public TextureItem getVideoFrame() {
        return videoFrame;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public void setWaveWidth(float waveWidth) {
        this.waveWidth = waveWidth;
    }


    public void setType(int type) {
        this.type = type;
        applyTypePreset();
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }


    public PointF getCenter() {
        return center;
    }


    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }

    public void setMinY(float minY) {
        this.minY = minY;
    }

    public float getScale() {
        return scale;
    }


    public void setScale(float scale) {
        this.scale = scale;
    }


    /**
     * Types 2 and 3 give scale 1 and a box of ±0.5; 4 halves it to ±0.25; 6 gives -0.1 to 0 on
     * both axes; 7 gives ±0.15; 8 and 9 give ±0.3. Types 1 and 5, and any value without a case,
     * give scale 2 with ±0.5. Rotation, center, wave width and mode are left untouched.
     */
    public void applyTypePreset() {
        switch (type) {
            case 1:
                scale = 2;
                minX = -0.5f;
                maxX = 0.5f;
                minY = -0.5f;
                maxY = 0.5f;
                break;
            case 2:
                scale = 1;
                minX = -0.5f;
                maxX = 0.5f;
                minY = -0.5f;
                maxY = 0.5f;
                break;
            case 3:
                scale = 1;
                minX = -0.5f;
                maxX = 0.5f;
                minY = -0.5f;
                maxY = 0.5f;
                break;
            case 4:
                scale = 1;
                minX = -0.5f / 2;
                maxX = 0.5f / 2;
                minY = -0.5f / 2;
                maxY = 0.5f / 2;
                break;
            case 5:
                scale = 2;
                minX = -0.5f;
                maxX = 0.5f;
                minY = -0.5f;
                maxY = 0.5f;
                break;
            case 6:
                scale = 1;
                minX = -0.5f / 5;
                maxX = 0f;
                minY = -0.5f / 5;
                maxY = 0f;
                break;
            case 7:
                scale = 1;
                minX = -0.3f / 2;
                maxX = 0.3f / 2;
                minY = -0.3f / 2;
                maxY = 0.3f / 2;
                break;
            case 8:
                scale = 1;
                minX = -0.6f / 2;
                maxX = 0.6f / 2;
                minY = -0.6f / 2;
                maxY = 0.6f / 2;
                break;
            case 9:
                scale = 1;
                minX = -0.6f / 2;
                maxX = 0.6f / 2;
                minY = -0.6f / 2;
                maxY = 0.6f / 2;
                break;
            default:
                scale = 2;
                minX = -0.5f;
                maxX = 0.5f;
                minY = -0.5f;
                maxY = 0.5f;

        }
    }

    /**
     * Copies scale, box and mode but not type, so a later setType replaces the copied scale and
     * box with that type's preset.
     */
    public void copyFrom(Pulse pulse) {
        scale = pulse.getScale();
        minX = pulse.getMinX();
        maxX = pulse.getMaxX();
        minY = pulse.getMinY();
        maxY = pulse.getMaxY();
        mode = pulse.getMode();

    }
}
