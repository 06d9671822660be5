/*
 * Image view that loads vector drawable resources through VectorDrawableCompat and clips its
 * children to a rounded rectangle when drawing. The corner radius comes from a dimension resource
 * in the one-argument constructor, or from the roundedCornerRadius attribute when the view is
 * inflated with attributes.
 */
package com.solderia.rippleeffectmaker.view.svg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.common.res.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.stickers.LightxImageView;

public class SVGImageView extends LightxImageView {

    private int cornerRadius = 0;

    public SVGImageView(Context context) {
        super(context);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.corner_radius_2dp);
    }

    public SVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, 0, 0);
            try {
                // A missing attribute falls back to 2 pixels; with null attrs the radius stays 0.
                cornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundedCornerImageView_roundedCornerRadius, 2);
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // mutate() gives this view its own drawable state, so tinting it does not change other
        // drawables loaded from the same resource.
        super.setImageDrawable(DrawableCompat.wrap(
                VectorDrawableCompat.create(BaseApplication.getInstance().getResources(), resId, null)
        ).mutate());
    }

    public void setImageURI(String path) {
        // Null or empty paths are ignored.
        if (!TextUtils.isEmpty(path)) {
            loadThumb(path);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // Clip children to a rounded rectangle
        Path clipPath = new Path();
        RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);

        // When isAtLeastPie is false, the path first replaces the current clip. REPLACE clip
        // operations throw on apps targeting Android 9 and later, so newer versions only
        // intersect.
        if (!AppUtils.isAtLeastPie()) {
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        }
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
