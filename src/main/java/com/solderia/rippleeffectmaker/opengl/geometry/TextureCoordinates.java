/*
 * Supplies texture-coordinate arrays for a full-frame quad, as four (s, t) pairs with one pair per
 * vertex. getCoordinates picks one of four fixed tables by rotation and can pass it through flipX
 * and/or flipY. Each flip returns a new eight-float array with one axis inverted. TwoInputFilter
 * copies the result into a native buffer for its second texture input.
 */
package com.solderia.rippleeffectmaker.opengl.geometry;

import com.solderia.rippleeffectmaker.opengl.Rotation;

public class TextureCoordinates {

    public static final float[] NORMAL = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static final float[] ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    public static final float[] ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    public static final float[] ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /**
     * A null rotation throws NullPointerException at the switch, and any value other than the
     * three named cases falls to NORMAL. With no flips, the shared static table itself is
     * returned, so callers must not write into it. Example: ROTATION_90 with flipHorizontal turns
     * {1,1, 1,0, 0,1, 0,0} into {0,1, 0,0, 1,1, 1,0}.
     */
    public static float[] getCoordinates(Rotation getRotation, boolean flipHorizontal, boolean flipVertical){
        float[] c;
        switch (getRotation){
            case ROTATION_90:
                c = ROTATED_90;
                break;
            case ROTATION_180:
                c = ROTATED_180;
                break;
            case ROTATION_270:
                c = ROTATED_270 ;
                break;
            default:
                c = NORMAL;
                break;
        }
        if (flipHorizontal){
            c = flipX(c);
        }
        if (flipVertical){
            c = flipY(c);
        }

        return c;
    }

    /**
     * Returns a copy with the x coordinates flipped.
     */
    public static  float[] flipX(float[] array){
        // Reads only indexes 0 to 7, so a shorter array throws ArrayIndexOutOfBoundsException and
        // any extra entries are dropped.
        return
                new float[]{
                        flip(array[0]), array[1],
                        flip(array[2]), array[3],
                        flip(array[4]), array[5],
                        flip(array[6]), array[7],
                };
    }

    public static  float[] flipY(float[] array){
        return
                new float[]{
                        array[0], flip(array[1]),
                        array[2], flip(array[3]),
                        array[4], flip(array[5]),
                        array[6], flip(array[7]),
                };
    }

    /**
     * Maps 0.0f to 1.0f and any other value to 0.0f.
     */
    private static float flip(final float value) {
        // The tables hold only 0 and 1, so on them this acts as 1 - value.
        return value == 0.0f ? 1.0f : 0.0f;
    }
}
