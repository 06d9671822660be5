package com.solderia.rippleeffectmaker.opengl.video;

/**
 * What ExportBuilder re-encodes: output size and rotation, the time range in milliseconds and
 * the playback speed.
 */
public class VideoEditConfig {
    private int width;
    private int height;
    private int rotation;
    private int startTime;
    private int endTime;
    private float speed = 1f;

    public void setVideoSize(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public float getSpeed() {
        return speed;
    }
}
