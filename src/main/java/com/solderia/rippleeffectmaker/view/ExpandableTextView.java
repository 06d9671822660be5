package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A caption text view that is either trimmed to a few lines (ending in an ellipsis) or shown whole.
 */
public class ExpandableTextView extends AppCompatTextView {
    static final int TRIMMED_LINES = 3;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTrim(boolean trim) {
        setMaxLines(trim ? TRIMMED_LINES : Integer.MAX_VALUE);
        setEllipsize(trim ? TextUtils.TruncateAt.END : null);
    }
}
