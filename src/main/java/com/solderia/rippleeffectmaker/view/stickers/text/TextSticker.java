/*
 * Draws a text sticker as two StaticLayouts of the same text: a stroke layer painted first and a
 * fill layer painted over it. Every setting is stored in the TextMetadata, partly in fields named
 * for other uses: background color holds the fill color, border color the stroke, rotation the
 * thickness, alignment the shadow color, letter spacing the shadow opacity, and font name the font
 * file path. rebuildLayout must follow any change to text, typeface or stroke width. Its
 * measureText step shrinks the text size to fit and resets the bounds that getWidth and getHeight
 * report, which TextStickerView uses to place the sticker.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class TextSticker extends Sticker2
{
    private final TextPaint fillPaint;
    /**
     * Sticker size as seen by the view. It starts at 250x50 dp and measureText replaces it with
     * the layout width times the line count's height.
     */
    private final Rect textBounds;
    private final Rect paddedBounds;
    private final Context context;
    private StaticLayout textLayout;
    private Typeface typeface;
    private float textSize;
    private TextMetadata metadata;
    /**
     * Last value from setAlphaLevel (0 to 255), kept so the opacity slider can show it again.
     */
    private float alpha = 255.0F;
    /**
     * Passed to StaticLayout as the line spacing multiplier, not as a stroke width;
     * line_spacing_multiplier is passed as the added spacing.
     */
    private float strokeWidth = 1.0F;
    private float line_spacing_multiplier = 0.0F;
    private StaticLayout strokeLayout;
    private TextPaint strokePaint;

    /**
     * Paints are set up before setText, because its rebuildLayout measures with them. A saved font
     * path triggers a second rebuild with that typeface applied.
     */
    public TextSticker(@NonNull Context context, TextMetadata metadata) {

        this.context = context;
        this.metadata = metadata;
        fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect(0, 0, AppUtils.dpToPx(context, 250), AppUtils.dpToPx(context, 50));
        paddedBounds = new Rect(0, 0, AppUtils.dpToPx(context, 250), AppUtils.dpToPx(context, 50));
        // 50 sp converted to pixels; measureText starts from this size on every rebuild.
        this.textSize = scaleToDensity(50.0F);
        this.fillPaint.setTextSize(this.textSize);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(getTextColor());
        this.strokePaint.setStrokeWidth(getStrokeWidthPx());
        this.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.strokePaint.setColor(getStrokeColor());
        // Re-stores the metadata's own text only to run the first layout build.
        setText(getText());
        setFillColor(getTextColor());
        if (!TextUtils.isEmpty(getFontPath())) {
            setFontPath(getFontPath());
        }
        setAlignment(Layout.Alignment.ALIGN_CENTER);
    }

    private int getTextColor()
    {
        return metadata.getBackgroundColor();
    }

    @Override
    public void drawSticker(@NonNull Canvas canvas)
    {
        // Nothing is drawn until rebuildLayout has created both layers, for example while the text
        // is empty.
        if (this.textLayout == null || this.strokeLayout == null) {
            return;
        }
        Matrix matrix = getTransform();
        canvas.save();
        canvas.concat(matrix);
        canvas.restore();
        canvas.save();
        canvas.concat(matrix);
        // When the layout width differs from the bounds, the text is centered vertically with font
        // metrics. Otherwise the layout is centered inside textBounds.
        if (this.textLayout.getWidth() != getWidth()) {
            canvas.translate(0.0F, (int)(getHeight() / 2 - (this.fillPaint.descent() + this.fillPaint.ascent()) / 2.0F));
        }
        else {
            canvas.translate(textBounds.left, textBounds.top + textBounds.height() / 2 - this.textLayout.getHeight() / 2);
        }
        // Stroke first, so the fill layer covers the inner half of the stroke.
        this.strokeLayout.draw(canvas);
        this.textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth()
    {
        return textBounds.width();
    }

    @Override
    public int getHeight()
    {
        return textBounds.height();
    }

    @NonNull
    public TextSticker setTextAlpha(@IntRange(from=0L, to=255L) int alpha)
    {
        this.fillPaint.setAlpha(alpha);
        this.strokePaint.setAlpha(alpha);
        return this;
    }

    @NonNull
    public TextSticker setText(@Nullable String text)
    {
        metadata.setText(text);
        rebuildLayout();
        return this;
    }

    @Nullable
    public String getText()
    {
        return metadata.getText();
    }

    /**
     * Returns without change for null or empty text, non-positive bounds or a non-positive size.
     * Otherwise measureText may shrink the paints' size and resize textBounds, and both layers are
     * then laid out at the new width.
     */
    @NonNull
    public TextSticker rebuildLayout()
    {
        int i = textBounds.height();
        int j = textBounds.width();
        CharSequence text = getText();
        if ((text == null) || (text.length() <= 0) || (i <= 0) || (j <= 0) || (this.textSize <= 0.0F)) {
            return this;
        }
        measureText(text+"", j, this.textSize);
        SpannableString spannable = new SpannableString(getText());
        this.strokeLayout = new StaticLayout(spannable, this.strokePaint, textBounds.width(), Layout.Alignment.ALIGN_CENTER, this.strokeWidth, this.line_spacing_multiplier, false);
        this.textLayout = new StaticLayout(spannable, this.fillPaint, textBounds.width(), Layout.Alignment.ALIGN_CENTER, this.strokeWidth, this.line_spacing_multiplier, false);
        return this;
    }

    public int measureText(String text, int limit, float textSize) {
        // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines.
        String[] array = text.split("\n", -1);
        String longest = "";
        for (String str : array) {
            if (longest.length() < str.length()) {
                longest = str;
            }
        }
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setStrokeWidth(getStrokeWidthPx());
        if (this.typeface != null) paint.setTypeface(this.typeface);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextSize(textSize);
        paint.getTextBounds(longest, 0, longest.length(), bounds);
        while (bounds.width() > limit - 20)
        {
            paint.setTextSize(--textSize);
            paint.getTextBounds(longest, 0, longest.length(), bounds);
        }

        this.fillPaint.setTextSize(textSize);
        this.strokePaint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(longest, this.strokePaint, limit, Layout.Alignment.ALIGN_CENTER, this.strokeWidth, this.line_spacing_multiplier, false);
        this.textBounds.set(new Rect(0,0,layout.getWidth(), layout.getHeight() * array.length ));
        this.paddedBounds.set(new Rect(0,0,layout.getWidth(), layout.getHeight() * array.length ));
        return layout.getHeight();
    }

    private float scaleToDensity(float v)
    {
        return v * this.context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Returns null until both layers exist. The bitmap is the layout's width, and its height has 6
     * px added above and below, with the text drawn 6 px down.
     */
    public Bitmap renderBitmap() {
        StaticLayout layout = this.textLayout;
        if (layout == null || this.strokeLayout == null) {
            return null;
        }
        int i = 6;
        Paint.FontMetrics metrics = this.fillPaint.getFontMetrics();

        // Height is every laid-out line plus 6 px above and below.
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(),
                layout.getHeight() + i * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.translate(0.0F, i);
        this.strokeLayout.draw(canvas);
        layout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Applies the typeface to both paints without rebuilding the layout; setFontPath rebuilds
     * after calling it.
     */
    @NonNull
    public TextSticker applyTypeface(@Nullable Typeface typeFace)
    {
        this.fillPaint.setTypeface(typeFace);
        this.strokePaint.setTypeface(typeFace);
        this.fillPaint.getFontMetrics();
        this.fillPaint.descent();
        this.fillPaint.ascent();

        return this;
    }

    @NonNull
    public TextSticker setFillColor(@ColorInt int color)
    {
        metadata.setBackgroundColor(color);
        this.fillPaint.setColor(color);
        return this;
    }

    /**
     * The stroke width changes the measured bounds in measureText, so the layout is rebuilt.
     */
    public void setThickness(float thickness) {
        metadata.setRotation(thickness);
        this.strokePaint.setStrokeWidth(getStrokeWidthPx());
        rebuildLayout();
    }

    /**
     * The path is stored first, then loaded from the file named in the metadata.
     */
    public void setFontPath(String path)
    {
        metadata.setFontName(path);
        typeface = Typeface.createFromFile(metadata.getFontName());
        applyTypeface(this.typeface);
        rebuildLayout();
    }

    public String getFontPath()
    {
        return metadata.getFontName();
    }

    /**
     * -1 means unset and is replaced with 255 (fully opaque). The stored value is truncated to a
     * whole number.
     */
    public float getOpacity()
    {
        if (metadata.getLetterSpacing() == -1.0F) {
            metadata.setLetterSpacing(255.0F);
        }
        return (int)metadata.getLetterSpacing();
    }

    /**
     * Keeps the shadow's RGB and replaces only its alpha. For example, opacity 128 on opaque black
     * gives 0x80000000.
     */
    public void setOpacity(int opacity) {
        metadata.setLetterSpacing((float) opacity);
        int shadowColor = getShadowColor();
        setShadowColor(Color.argb(opacity, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
    }

    public void setAlphaLevel(int alpha) {
        this.alpha = alpha;
        setTextAlpha(alpha);
    }

    public float getAlphaLevel()
    {
        return alpha;
    }

    public int getShadowColor()
    {
        return metadata.getAlignment();
    }

    /**
     * The shadow is on the fill paint only, with radius 2 and offset (3, 3) px.
     */
    public void setShadowColor(int color) {
        metadata.setAlignment(color);
        this.fillPaint.setShadowLayer(2.0F, 3.0F, 3.0F, color);
    }

    public void setStrokeColor(int color)
    {
        metadata.setBorderColor(color);
        this.strokePaint.setColor(color);
    }

    public int getStrokeColor()
    {
        return metadata.getBorderColor();
    }

    /**
     * Thickness times scaledDensity plus 0.5. For example, thickness 2 at density 3 gives 6.5 px.
     */
    public float getStrokeWidthPx()
    {
        float strokeWidthPx = this.context.getResources().getDisplayMetrics().scaledDensity;
        return metadata.getRotation()*strokeWidthPx + 0.5F;
    }

    public float getThickness()
    {
        return metadata.getRotation();
    }

    public TextMetadata getMetadata()
    {
        return metadata;
    }

    /**
     * Returns this unchanged; both layers are always built with ALIGN_CENTER.
     */
    @NonNull
    public TextSticker setAlignment(@NonNull Layout.Alignment alignment) {
        return this;
    }
}
