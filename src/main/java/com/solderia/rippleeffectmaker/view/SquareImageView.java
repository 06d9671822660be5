/*
 * An image view that measures as a square whose side is its measured width, discarding the
 * measured height. RoundedCornerSquareImageView builds on it.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        getMeasuredHeight();
        // The width sets both sides, so a 300x500 measurement becomes 300x300.
        setMeasuredDimension(width,width);
    }
}
