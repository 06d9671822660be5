/*
 * Draws and hit-tests one thumb of a StoryzRangeSeekbar, optionally with a value indicator bubble
 * above it. The constructor reads the styled attributes, checks them and decodes the thumb and
 * indicator bitmaps. updateBounds must then be called with the thumb center and track width before
 * draw or isTouchInside, since both offset the thumb by trackWidth times progress. draw picks the
 * label text, translates the canvas to the thumb, draws the indicator when showIndicator allows,
 * then draws the thumb bitmap. The seekbar supplies context, line geometry and the per-thumb
 * RangeSeekBarState array, and animateReset invalidates it on each frame.
 */
package com.solderia.rippleeffectmaker.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.resources.attrs.ThemeAttrs;
import com.solderia.rippleeffectmaker.util.AppUtils;

import java.text.DecimalFormat;

public class RangeSeekBarThumb {

    /**
     * the left edge of the thumb
     */
    protected int thumbLeft;
    /**
     * the right edge of the thumb
     */
    protected int thumbRight;
    /**
     * the top of the thumb
     */
    protected int thumbTop;
    /**
     * the bottom of the thumb
     */
    protected int thumbBottom;
    /**
     * the progress of this thumb, between 0 and 1
     */
    protected float progress;

    /**
     * current animation offset
     */
    protected float animOffset = 0;

    /**
     * The owning seekbar is the source of context, resources, line geometry and thumb states, so
     * it must be non-null when the constructor runs.
     */
    private StoryzRangeSeekbar seekbar;
    /**
     * Selects the state array entry that feeds the label: index 0 for the min thumb, index 1
     * otherwise.
     */
    private boolean isMinThumb;
    /**
     * whether the current thumb has been pressed
     */
    private boolean pressed = false;

    /**
     * path of the indicator arrow
     */
    private Path indicatorPath = new Path();
    /**
     * the rectangle around the text
     */
    private Rect textBounds = new Rect();
    /**
     * indicator background rectangle
     */
    private Rect indicatorRect = new Rect();
    /**
     * auxiliary painting
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean showIndicator;
    private String customText;
    private DecimalFormat decimalFormat;
    private String formatString;
    /**
     * Defaults to 1 when the attribute is absent; setIndicatorVisible shows how each value maps to
     * visibility.
     */
    private int indicatorMode;
    private int indicatorHeight;
    private int indicatorMinWidth;
    private int indicatorColor;
    private int indicatorResId;
    private int paddingLeft;
    private int paddingRight;
    private int indicatorOffsetY;
    private int textSize;
    private int textColor;
    private float cornerRadius;
    private int arrowSize;
    private int textMarginTop;
    private int textMarginBottom;
    private int thumbSize;
    private int thumbNormalResId;
    private int thumbPressedResId;
    private float indicatorScale;
    /**
     * Track width in pixels passed to updateBounds; progress times this value gives the thumb's
     * horizontal offset, so 600 times 0.25 is 150.
     */
    private int trackWidth;
    private Bitmap normalThumb;
    private Bitmap focusedThumb;
    /**
     * When set, the indicator is drawn as a nine-patch from this bitmap instead of a filled shape
     * with an arrow.
     */
    private Bitmap indicatorBackground;

    private ValueAnimator offsetAnimator;

    /**
     * create thumb
     *
     * @param isMin whether is the min thumb
     */
    public RangeSeekBarThumb(StoryzRangeSeekbar seekbar, AttributeSet attrs, boolean isMin) {
        this.seekbar = seekbar;
        this.isMinThumb = isMin;
        readAttributes(attrs);
        validateConfig();
        loadResources();
    }

    /**
     * Reads attributes by index into the RangeSeekBar styleable array. Each call supplies the
     * default used when the attribute is absent, such as 14dp text, a 26dp thumb, indicator mode 1
     * and the accent color. The TypedArray is recycled once all values are copied into fields.
     */
    private void readAttributes(AttributeSet attrs) {
        final TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs,
                ThemeAttrs.RangeSeekBarStyleable.RangeSeekBar);
        if (typedArray == null) {
            return;
        }
        this.indicatorOffsetY = (int) typedArray.getDimension(4, 0f);
        this.indicatorResId = typedArray.getResourceId(2, 0);
        this.indicatorMode = typedArray.getInt(10, 1);
        this.indicatorHeight = (int) typedArray.getDimension(3, 0);
        this.indicatorMinWidth = (int) typedArray.getDimension(13, 0);
        this.textSize = (int) typedArray.getDimension(12, AppUtils.dpToPx(this.getContext(), 14));
        this.textColor = typedArray.getColor(11, -1);
        this.indicatorColor = typedArray.getColor(1, ContextCompat.getColor(this.getContext(), R.color.colorAccent));
        this.paddingLeft = (int) typedArray.getDimension(6, 0);
        this.paddingRight = (int) typedArray.getDimension(7, 0);
        this.textMarginTop = (int) typedArray.getDimension(8, 0);
        this.textMarginBottom = (int) typedArray.getDimension(5, 0);
        this.arrowSize = (int) typedArray.getDimension(0, 0);
        this.thumbNormalResId = typedArray.getResourceId(24, R.drawable.thumb_circle);
        this.thumbPressedResId = typedArray.getResourceId(25, 0);

        this.thumbSize = (int) typedArray.getDimension(27, AppUtils.dpToPx(this.getContext(), 26));
        this.indicatorScale = typedArray.getFloat(26, 1.4f);

        this.cornerRadius = typedArray.getDimension(9, 0);

        typedArray.recycle();
    }

    /**
     * Rejects a zero or negative indicator height unless mode 1, which never shows the indicator,
     * is configured. A missing arrow size falls back to a quarter of the thumb size, so a 78px
     * thumb gives a 19px arrow by integer division.
     */
    private void validateConfig() {
        if ((this.indicatorHeight <= 0) && (this.indicatorMode != 1)) {
            throw new IllegalArgumentException("if you want to show indicator, " +
                    "the indicatorHeight must > 0");
        }
        if (this.arrowSize <= 0) {
            this.arrowSize = this.thumbSize / 4;
        }
    }

    private Context getContext() {
        return this.seekbar.getContext();
    }

    private Resources getResources() {
        if (this.getContext() != null) {
            return this.getContext().getResources();
        } else {
            return null;
        }
    }

    private void loadResources() {
        this.setIndicatorResource(this.indicatorResId);
        this.setNormalThumbResource(this.thumbNormalResId);
        this.setPressedThumbResource(this.thumbPressedResId);
    }

    /**
     * Stores the thumb box as a square of thumbSize centered on the given point, before any
     * progress offset; center 100,50 with size 26 gives left 87, right 113, top 37 and bottom 63.
     * Validation and resource loading run again, so the thumb bitmaps match the current thumbSize
     * after setThumbSize.
     */
    protected void updateBounds(int centerX, int centerY, int width) {
        this.validateConfig();
        this.loadResources();
        this.thumbLeft = centerX - this.thumbSize / 2;
        this.thumbRight = centerX + this.thumbSize / 2;
        this.thumbTop = centerY - this.thumbSize / 2;
        this.thumbBottom = centerY + this.thumbSize / 2;

        this.trackWidth = width;
    }

    /**
     * Draws in coordinates already translated to the thumb's left edge, so x is measured from the
     * thumb and thumbSize/2 is its center.
     */
    private void drawIndicator(Canvas canvas, String thumbText) {
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.indicatorColor);
        int left, top, textLeft, textTop;

        // The background width is the text width plus both paddings, raised to indicatorMinWidth
        // when that is larger; 40px of text with 8px paddings gives 56, or 80 with an 80px
        // minimum.
        int bkWidth = this.textBounds.width() + this.paddingLeft + this.paddingRight;
        if ((this.indicatorMinWidth > 0) && (this.indicatorMinWidth >= bkWidth)) {
            bkWidth = this.indicatorMinWidth;
        }

        // Centers the bubble over the thumb: with thumbSize 78 and width 100, the left edge is 39
        // - 50 = -11 and the right edge is 89. Its top sits indicatorHeight above a point one
        // thumb size above thumbBottom, lifted further by indicatorOffsetY.
        this.indicatorRect.left = this.thumbSize / 2 - bkWidth / 2;
        this.indicatorRect.top = this.thumbBottom - this.indicatorHeight - this.thumbSize - this
                .indicatorOffsetY;
        this.indicatorRect.right = this.indicatorRect.left + bkWidth;
        this.indicatorRect.bottom = this.indicatorRect.top + this.indicatorHeight;

        // Without a background bitmap, a downward triangle is drawn with its tip at the thumb's
        // center, just above the thumb. The rectangle then moves up by arrowSize so it rests on
        // the triangle's base.
        if (this.indicatorBackground == null) {
            final int x = this.thumbSize / 2;
            final int y = this.thumbBottom - this.thumbSize - this.indicatorOffsetY;

            final int arrowSize = this.arrowSize;
            this.indicatorPath.reset();
            this.indicatorPath.moveTo(x, y);
            this.indicatorPath.lineTo(x - arrowSize, y - arrowSize);
            this.indicatorPath.lineTo(x + arrowSize, y - arrowSize);
            this.indicatorPath.close();
            canvas.drawPath(this.indicatorPath, this.paint);
            this.indicatorRect.bottom -= this.arrowSize;
            this.indicatorRect.top -= this.arrowSize;
        }

        // leftLimit and rightLimit measure how far the centered bubble would extend past the left
        // or right end of the track, with a 1dp allowance. A positive value shifts the bubble back
        // inside, and the left check takes precedence when both are positive.
        final int offset = AppUtils.dpToPx(this.getContext(), 1);
        final int leftLimit = this.indicatorRect.width() / 2 - (int) (this.trackWidth * this
                .progress) - this.seekbar.getLineLeft() + offset;
        final int rightLimit = this.indicatorRect.width() / 2 -
                (int) (this.trackWidth * (1.0f - this.progress)) - this.seekbar
                .getLinePaddingRight() + offset;

        if (leftLimit > 0) {
            this.indicatorRect.left += leftLimit;
            this.indicatorRect.right += leftLimit;
        } else if (rightLimit > 0) {
            this.indicatorRect.left -= rightLimit;
            this.indicatorRect.right -= rightLimit;
        }

        if (this.indicatorBackground != null) {
            AppUtils.drawNinePatch(canvas, this.indicatorBackground, this.indicatorRect);
        } else {
            if (this.cornerRadius > 0) {
                final RectF rect = new RectF(this.indicatorRect);
                canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, this.paint);
            } else {
                canvas.drawRect(this.indicatorRect, this.paint);
            }
        }

        // Horizontal text position: a left padding wins, a right padding aligns the text to the
        // right edge, and otherwise the text is centered in the background width.
        if (this.paddingLeft > 0) {
            left = this.indicatorRect.left + this.paddingLeft;
        } else if (this.paddingRight > 0) {
            left = this.indicatorRect.right - this.paddingRight - this.textBounds.width();
        } else {
            left = this.indicatorRect.left + (bkWidth - this.textBounds.width()) / 2;
        }

        // The vertical position is a baseline for drawText: it sits after a top margin, above a
        // bottom margin, or is centered by half the spare height with a 1px nudge.
        if (this.textMarginTop > 0) {
            top = this.indicatorRect.top + this.textBounds.height() + this.textMarginTop;
        } else if (this.textMarginBottom > 0) {
            top = this.indicatorRect.bottom - this.textBounds.height() - this.textMarginBottom;
        } else {
            top = this.indicatorRect.bottom - (this.indicatorHeight - this.textBounds.height()) /
                    2 + 1;
        }

        textLeft = left;
        textTop = top;
        this.paint.setColor(this.textColor);
        canvas.drawText(thumbText, textLeft, textTop, this.paint);
    }

    /**
     * draws the thumb and, if visible, its indicator
     */
    protected void draw(final Canvas canvas) {
        // Two translations place the thumb, first by trackWidth times progress and then by
        // thumbLeft; save and restore keep them from leaking into later drawing on the shared
        // canvas.
        final int thumbOffset = (int) (this.trackWidth * this.progress);

        canvas.save();
        canvas.translate(thumbOffset, 0f);

        final RangeSeekBarState[] rangeSeekBarState = this.seekbar.getRangeSeekBarState();

        // Label precedence is custom text, then the state value formatted with the decimal format,
        // then the state's own text. If formatString is set, it then wraps the chosen label
        // through String.format as the single argument.
        String thumbText = this.customText;
        if (this.isMinThumb) {
            if (thumbText == null) {
                if (this.decimalFormat != null) {
                    thumbText = this.decimalFormat.format(rangeSeekBarState[0].value);
                } else {
                    thumbText = rangeSeekBarState[0].text;
                }
            }
        } else {
            if (thumbText == null) {
                if (this.decimalFormat != null) {
                    thumbText = this.decimalFormat.format(rangeSeekBarState[1].value);
                } else {
                    thumbText = rangeSeekBarState[1].text;
                }
            }
        }

        if (this.formatString != null) {
            thumbText = String.format(this.formatString, thumbText);
        }

        this.paint.setTextSize(this.textSize);
        this.paint.getTextBounds(thumbText, 0, thumbText.length(), this.textBounds);

        canvas.translate(this.thumbLeft, 0f);

        // Mode 3 turns the indicator on at draw time, even if setIndicatorVisible was never
        // called.
        if (this.indicatorMode == 3) {
            this.setIndicatorVisible(true);
        }

        if (this.showIndicator) {
            this.drawIndicator(canvas, thumbText);
        }

        this.drawThumb(canvas);

        canvas.restore();
    }

    /**
     * draw the thumb itself by bitmap
     */

    public void drawThumb(Canvas canvas) {
        // Centers the bitmap on the progress line at lineTop plus half the difference between the
        // line height and thumbSize; a 10px line and a 78px thumb put its top 34px above lineTop.
        // The pressed bitmap is used only when one was loaded; otherwise the normal one is drawn
        // even while pressed.
        if (this.focusedThumb != null && this.pressed) {
            canvas.drawBitmap(this.focusedThumb, 0, this.seekbar.getLineTop() + (this.seekbar
                    .getProgressHeight() - this.thumbSize) / 2, null);
        } else if (this.normalThumb != null) {
            canvas.drawBitmap(this.normalThumb, 0, this.seekbar.getLineTop() + (this.seekbar
                    .getProgressHeight() - this.thumbSize) / 2, null);
        }
    }

    /**
     * whether the current touch coordinates are inside the thumb bounds, with some padding
     */
    protected boolean isTouchInside(float x, float y) {
        // Adds the same progress offset that draw uses, then widens the box by 8dp on each side; a
        // 600px track at progress 0.5 moves the box 300px right. The bounds are strict, so a point
        // exactly on the padded edge counts as outside.
        final int thumbOffset = (int) (this.trackWidth * this.progress);
        final int thumbPadding = AppUtils.dpToPx(8);

        return ((x > this.thumbLeft - thumbPadding + thumbOffset)) && (x < this.thumbRight +
                thumbOffset +
                thumbPadding) && (y > this.thumbTop - thumbPadding) && (y < this.thumbBottom +
                thumbPadding);
    }

    /**
     * Clamps to the 0..1 range: -0.2 becomes 0 and 1.3 becomes 1.
     */
    protected void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }
        this.progress = progress;
    }

    // mode 0 follows the given visibility, 1 is always hidden, 2 and 3 are always shown
    protected void setIndicatorVisible(final boolean visible) {
        switch (this.indicatorMode) {
            case 0:
                this.showIndicator = visible;
                break;
            case 1:
                this.showIndicator = false;
                break;
            case 2:
            case 3:
                this.showIndicator = true;
                break;
        }
    }

    /**
     * Cancels any running reset first, so two animators never write animOffset at once. It then
     * animates from the current offset to 0 and invalidates the seekbar on each frame. The end
     * listener sets exactly 0 and invalidates once more.
     */
    public void animateReset() {
        if (this.offsetAnimator != null) {
            this.offsetAnimator.cancel();
        }

        this.offsetAnimator = ValueAnimator.ofFloat(this.animOffset, 0f);
        this.offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RangeSeekBarThumb.this.animOffset = (float) animation.getAnimatedValue();
                if (RangeSeekBarThumb.this.seekbar != null) {
                    RangeSeekBarThumb.this.seekbar.invalidate();
                }
            }
        });

        this.offsetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                RangeSeekBarThumb.this.animOffset = 0;
                if (RangeSeekBarThumb.this.seekbar != null) {
                    RangeSeekBarThumb.this.seekbar.invalidate();
                }

            }
        });

        this.offsetAnimator.start();
    }

    public void setCustomText(final String customText) {
        this.customText = customText;
    }

    /**
     * Parses the pattern immediately, so an invalid pattern throws here rather than at draw time;
     * once set, the format takes precedence over the state text.
     */
    public void setDecimalFormat(final String format) {
        this.decimalFormat = new DecimalFormat(format);
    }

    public void setFormatString(final String fmtString) {
        this.formatString = fmtString;
    }

    /**
     * A resource id of 0 is ignored and keeps any earlier background; a nonzero id switches
     * drawIndicator to the nine-patch path.
     */
    public void setIndicatorResource(final int resId) {
        if (resId != 0) {
            this.indicatorResId = resId;
            this.indicatorBackground = BitmapFactory.decodeResource(this.getResources(), resId);
        }
    }

    public int getArrowSize() {
        return this.arrowSize;
    }

    public int getIndicatorMode() {
        return this.indicatorMode;
    }

    public int getIndicatorHeight() {
        return this.indicatorHeight;
    }

    /**
     * Renders the drawable at the current thumbSize; after a later setThumbSize, the new size
     * reaches the bitmaps only when updateBounds reloads them.
     */
    public void setPressedThumbResource(final int resId) {
        if ((resId != 0) && (this.getResources() != null)) {
            this.thumbPressedResId = resId;
            this.focusedThumb = AppUtils.drawableToBitmap(this.thumbSize, this.getResources()
                    .getDrawable(resId));
        }
    }

    public void setNormalThumbResource(final int resId) {
        if ((resId != 0) && (this.getResources() != null)) {
            this.thumbNormalResId = resId;
            this.normalThumb = AppUtils.drawableToBitmap(this.thumbSize, this.getResources()
                    .getDrawable(resId));
        }
    }

    public int getThumbSize() {
        return this.thumbSize;
    }

    public void setThumbSize(final int thumbSize) {
        this.thumbSize = thumbSize;
    }

    protected void setPressed(final boolean pressed) {
        this.pressed = pressed;
    }

    public float getIndicatorScale() {
        return this.indicatorScale;
    }
}
