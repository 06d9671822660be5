package com.solderia.rippleeffectmaker.opengl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFilterGroupTest {
    static {
        // as AppBaseActivity's static block (the layer compositor keeps an OpenCV unit square)
        System.loadLibrary("opencv_java3");
        System.loadLibrary("opencv_wrapper");
    }

    @Test
    public void theChainEndsWithTheLastStageAndTheAnimationLoopRestartsOnStop() {
        VideoFilterGroup group = new VideoFilterGroup(90f);
        MultiTextureFilter layers = new MultiTextureFilter("", "");
        group.setMediaSource(layers);
        assertSame(layers, group.getRenderer());
        assertSame(layers, group.getOutputFilter());
        ImageFilter adjustment = new ImageFilter();
        group.addFilter(adjustment);
        assertSame(adjustment, group.getOutputFilter());

        group.setSpeed(9);
        assertEquals(4, group.getSpeed());
        group.start();
        group.setProgress(0.7f);
        group.stop();
        assertEquals(0f, group.getProgress(), 0f);
    }
}
