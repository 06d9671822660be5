package com.solderia.rippleeffectmaker.opengl.video;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiTextureFilterTest {
    static {
        // as AppBaseActivity's static block (the perspective matrices come from OpenCV)
        System.loadLibrary("opencv_java3");
        System.loadLibrary("opencv_wrapper");
    }

    @Test
    public void aPictureItemIsCentredAndGetsTheMatrixBackToTheUnitSquare() {
        // the shaders do not matter here: GL draws nothing under Robolectric
        MultiTextureFilter filter = new MultiTextureFilter("", "");
        filter.setOutputWidth(1080);
        filter.setOutputHeight(1920);
        MultiTextureFilter.TextureItem picture = new MultiTextureFilter.TextureItem();
        picture.width = 1000;
        picture.height = 500;
        filter.addItem(picture);
        MultiTextureFilter.TextureItem second = new MultiTextureFilter.TextureItem();
        second.width = second.height = 100;
        filter.addItem(second);

        assertEquals(2, filter.getItemCount());
        assertEquals(1, second.index);
        assertEquals(GLES20.GL_TEXTURE4, second.textureUnit);
        // fitted as 0..1 wide and 0.056..0.944 high in unit space
        assertEquals(0.0, picture.transform.getPoints().get(0).x, 1e-3);
        assertEquals(0.5 - 0.4444, picture.transform.getPoints().get(0).y, 1e-3);
        assertEquals(1.0, picture.transform.getPoints().get(2).x, 1e-3);

        filter.updateItemUniforms(picture);
        float[] m = filter.getPerspectiveData();
        // rows (1, 0, 0), (0, 1.125, -0.0625), (0, 0, 1), each followed by 255
        float[] expected = {1, 0, 0, 255, 0, 1.125f, -0.0625f, 255, 0, 0, 1, 255};
        for (int i = 0; i < expected.length; i++) assertEquals("entry " + i, expected[i], m[i], 1e-3f);
    }
}
