/*
 * A square image view whose drawing is clipped to a rounded rectangle, with the radius taken from
 * the roundedCornerRadius XML attribute. The clip is set in dispatchDraw inside a save/restore
 * pair, so it covers only what super.dispatchDraw draws.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import com.library.res.R;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class RoundedCornerSquareImageView extends SquareImageView {

    private int cornerRadius = 0;

    public RoundedCornerSquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // With no attributes, or without this attribute set, the radius stays 0 and the clip is a
        // plain rectangle.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, 0, 0);
            cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedCornerImageView_roundedCornerRadius, 0);
            // A TypedArray must be recycled once it has been read.
            a.recycle();
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // The saved count lets restoreToCount drop the clip after drawing, so nothing drawn later
        // on this canvas is clipped.
        int save = canvas.save();

        Path clipPath = new Path();
        // The rectangle spans the whole canvas, not the view's own width and height.
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // Replacing the existing clip region is done only below Android Pie; newer platforms
        // reject region operations other than intersect and difference.
        if (!AppUtils.isAtLeastPie()) {
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        }
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);

        canvas.restoreToCount(save);
    }
}
