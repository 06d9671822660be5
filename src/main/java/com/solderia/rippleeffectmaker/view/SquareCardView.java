/*
 * A card view measured as a square whose side is the larger of the width and height the card would
 * otherwise take.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class SquareCardView extends CardView {

    public SquareCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement must run first to produce the sizes compared below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sides become the larger measured side: 300x400 and 400x300 become 400x400.
        int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }
}
