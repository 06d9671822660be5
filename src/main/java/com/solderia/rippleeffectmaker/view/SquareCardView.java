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
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is kept as measured, so only a card taller than it is wide becomes square:
        // 300x400 becomes 400x400, while 400x300 stays 400x300.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Width becomes the larger of the two measured sides
        setMeasuredDimension(height > width ? height : width, height);
    }
}
