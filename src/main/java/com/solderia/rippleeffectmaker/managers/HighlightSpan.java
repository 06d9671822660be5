/*
 * Clickable text span that draws its text in a given colour resource without an underline, and
 * fills the background with the ripple animation colour while highlighted. Subclasses supply
 * onClick.
 */
package com.solderia.rippleeffectmaker.managers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.solderia.rippleeffectmaker.R;

public abstract class HighlightSpan extends ClickableSpan {

    private Context context;
    private int colorRes;

    private boolean highlighted;

    public HighlightSpan(Context context, int colorRes) {
        this.context = context;
        this.colorRes = colorRes;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ContextCompat.getColor(context, colorRes));
        ds.setUnderlineText(false);
        // A bgColor of 0 is transparent. A setHighlighted change shows the next time the text is
        // drawn.
        ds.bgColor = highlighted
                ? ContextCompat.getColor(context, R.color.ripple_animation_color) : 0;
    }
}
