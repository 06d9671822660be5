/*
 * A frame that stacks a circular progress indicator with a centred percentage label on top of it.
 * The frame registers itself as the indicator's progress listener, so every setProgress or setMax
 * forwarded to the indicator comes back through onProgressChanged and rewrites the label. The text
 * starts at "0", and both the label and the indicator default to the same dark blue colour
 * resource.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.library.res.R;

public class LightxProgressBar extends FrameLayout implements CircularProgressBar.OnProgressChangeListener {

    private TextView progressText;
    private CircularProgressBar circularProgressBar;

    public LightxProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        circularProgressBar = new CircularProgressBar(getContext());
        addView(circularProgressBar);

        // One centred, wrap-content params object is shared by both children, so they overlap at
        // the frame's centre.
        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        circularProgressBar.setLayoutParams(layoutParams);

        progressText = new TextView(getContext());
        // Added after the indicator so the label draws above it.
        addView(progressText);

        progressText.setLayoutParams(layoutParams);
        progressText.setGravity(Gravity.CENTER);

        // This colour is replaced by the setTextColor call at the end of initViews.
        progressText.setTextColor(ContextCompat.getColor(context, R.color.generic_text_color));
        progressText.setTextSize(12f);
        circularProgressBar.setOnProgressChangeListener(this);
        circularProgressBar.setPrimaryColor(ContextCompat.getColor(context, R.color.holo_blue_dark));

        progressText.setText(String.valueOf(0));
        setTextColor(ContextCompat.getColor(context, R.color.holo_blue_dark));
    }

    public void setMax(int max) {
        circularProgressBar.setMax(max);
    }

    public void setProgress(int progress) {
        circularProgressBar.setProgress(progress);
    }

    public CircularProgressBar getCircularProgressBar() {
        return circularProgressBar;
    }

    public void setTextSize(float size) {
        progressText.setTextSize(size);
    }

    public void setTextColor(int color) {
        progressText.setTextColor(color);
    }

    @Override
    public void onProgressChanged(int value, int max, float fraction) {
        // The label shows the fraction as a whole percentage, truncated rather than rounded: a
        // fraction of 0.456 gives 45.6 and prints 45.
        progressText.setText(String.valueOf((int) (fraction * 100)));
    }
}
