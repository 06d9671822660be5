package com.solderia.rippleeffectmaker.opengl.filter;

import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.photofilters.FilterGroup;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;

import java.util.ArrayList;

/**
 * The editors' filter chain: the layer compositor (media source) first, then any added filters,
 * then the whole-image animation chosen by position (ANIM_ positions; 0 is none). The animation
 * runs from progress 0 to 1 at the chosen speed (1..4) and intensity.
 */
public class VideoFilterGroup extends FilterGroup {
    private final ArrayList<ImageFilter> extra = new ArrayList<>();
    private final float rotation;
    private MultiTextureFilter mediaSource;
    private AnimationFilter animation;
    private int position;
    private int speed = 1;
    private int intensity = 50;
    private float progress;
    private boolean playing;

    public VideoFilterGroup() {
        this(0f);
    }

    /** rotation: the source video's rotation in degrees, handed to the animation. */
    public VideoFilterGroup(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void addFilter(ImageFilter filter) {
        if (filter == null) return;
        extra.add(filter);
        rebuild();
    }

    /** The compositor whose output the chain starts from. */
    public void setMediaSource(MultiTextureFilter source) {
        if (mediaSource == source) return;
        mediaSource = source;
        rebuild();
    }

    public MultiTextureFilter getRenderer() {
        return mediaSource;
    }

    /** The last stage, which draws the final frame: the animation, or the compositor without one. */
    public ImageFilter getOutputFilter() {
        if (animation != null) return animation;
        if (!extra.isEmpty()) return extra.get(extra.size() - 1);
        return mediaSource;
    }

    public void setPosition(int position) {
        if (this.position == position && (position == 0) == (animation == null)) return;
        this.position = position;
        AnimationFilter stage = position > 0 ? new AnimationFilter(position) : null;
        if (stage != null) stage.apply(this);
        animation = stage;
        rebuild();
    }

    public int getPosition() {
        return position;
    }

    public void setSpeed(int speed) {
        this.speed = Math.max(1, Math.min(4, speed));
    }

    public int getSpeed() {
        return speed;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
        if (animation != null) animation.apply(this);
    }

    public int getIntensity() {
        return intensity;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (animation != null) animation.apply(this);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Where the animation is in its cycle, 0..1. */
    public void setProgress(float progress) {
        this.progress = progress;
        if (animation != null) animation.apply(this);
    }

    public float getProgress() {
        return progress;
    }

    /** Nothing to start: the editors advance the progress themselves. */
    public void start() {
    }

    /** Ends the animation loop: progress goes back to the start. */
    public void stop() {
        setProgress(0f);
    }

    private void rebuild() {
        final ArrayList<ImageFilter> stages = new ArrayList<>();
        if (mediaSource != null) stages.add(mediaSource);
        stages.addAll(extra);
        if (animation != null) stages.add(animation);
        if (isInitialized()) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    for (ImageFilter stage : stages) {
                        if (!stage.isInitialized()) {
                            stage.init();
                            stage.onInit();
                        }
                        stage.setOutputSize(getOutputWidth(), getOutputHeight());
                    }
                    setStages(stages);
                }
            });
        } else {
            setStages(stages);
        }
    }

    private void setStages(ArrayList<ImageFilter> stages) {
        clearFilters();
        for (ImageFilter stage : stages) super.addFilter(stage);
    }

    /** One whole-image animation from the hidden shader table. */
    static class AnimationFilter extends UniformFilter {
        AnimationFilter(int position) {
            super(ShaderIndex.ANIMATION_BASE + position);
        }

        void apply(VideoFilterGroup group) {
            setUniform("progress", group.progress);
            setUniform("intensity", group.intensity / 100f);
            setUniform("rotation", (float) Math.toRadians(group.rotation));
            setUniform("playing", group.playing ? 1f : 0f);
        }
    }
}
