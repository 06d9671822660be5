/*
 * An image view whose content is clipped to a rectangle with 8 dp rounded corners. The clip is
 * built from the view's current size at each draw and applied before the image itself is painted.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solderia.rippleeffectmaker.util.AppUtils;

public class RoundedCornerImageView extends AppCompatImageView {

    private float cornerRadius = 0f;
    private RectF bounds;
    private Path clipPath = new Path();

    public RoundedCornerImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerImageView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converted once to pixels, so the radius keeps the same physical size on every screen
        // density.
        cornerRadius = AppUtils.dpToPx(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Clipping must come before super.onDraw; drawing the image first would leave its corners
        // square.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
