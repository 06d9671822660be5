package com.solderia.rippleeffectmaker.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Paints and base sizes (dp) of the crop overlay: shade outside the crop, thirds grid, border line
 * and thicker corner handles.
 */
public class ResourceHelper {
    private static final float CORNER_THICKNESS_DP = 5f, BORDER_THICKNESS_DP = 3f;

    /** Thickness of the corner handles, in dp. */
    public static float getBaseWidth() {
        return CORNER_THICKNESS_DP;
    }

    /** Thickness of the border line, in dp. */
    public static float getBaseHeight() {
        return BORDER_THICKNESS_DP;
    }

    public static Paint getShadePaint() {
        Paint paint = new Paint();
        paint.setColor(Color.argb(176, 0, 0, 0));
        return paint;
    }

    public static Paint getGridPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.argb(170, 255, 255, 255));
        return paint;
    }

    public static Paint getHandlePaint(Context context) {
        return stroke(context, CORNER_THICKNESS_DP, Color.WHITE);
    }

    public static Paint getBorderPaint(Context context) {
        return stroke(context, BORDER_THICKNESS_DP, Color.argb(170, 255, 255, 255));
    }

    private static Paint stroke(Context context, float dp, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
        return paint;
    }
}
