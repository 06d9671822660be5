/*
 * A FrameLayout that draws its text stickers on top of its children, in the order they were added,
 * using each sticker's own transform. The last sticker added becomes the current one, and the
 * options menu and text dialog act on it. Adding a sticker waits until the view has been laid out,
 * because placement and scaling depend on the view's size, and a size change refits every sticker.
 * The view also owns a single TextOptionsMenu, created on the first createOptionView, and passes
 * metadata and metadata requests through it.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.view.TextInputDialog;

import java.util.ArrayList;
import java.util.List;

public class TextStickerView extends FrameLayout
{
  /**
   * Drawing and refitting follow this list in insertion order.
   */
  private final List<Sticker2> stickers = new ArrayList<>();
  private final RectF bounds = new RectF();
  /**
   * Scratch matrix reused by fitSticker on every call.
   */
  private final Matrix matrix = new Matrix();
  private final float[] points = new float[8];
  private Sticker2 currentSticker;
  private TextOptionsMenu textMenu;
  private ViewGroup optionLayout;

  public TextStickerView(Context context) {
    this(context, null);
  }

  public TextStickerView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public TextStickerView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    if (changed) {
      this.bounds.left = left;
      this.bounds.top = top;
      this.bounds.right = right;
      this.bounds.bottom = bottom;
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    drawStickers(canvas);
  }

  protected void drawStickers(Canvas canvas)
  {
    for (int i = 0; ; i++) {
      if (i >= this.stickers.size()) {
        return;
      }
      Sticker2 sticker = this.stickers.get(i);
      if (sticker != null) {
        sticker.drawSticker(canvas);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    for (int i = 0; ; i++) {
      if (i >= this.stickers.size()) {
        return;
      }
      Sticker2 sticker = this.stickers.get(i);
      if (sticker != null) {
        fitSticker(sticker);
      }
    }
  }

  /**
   * Re-centers a sticker and rescales it to half of a fit factor, replacing any earlier transform.
   * The factor is the smaller of the width ratio and the height ratio. Example: view 1000x800 and
   * sticker 500x100 give a translation of (250,350), a factor of min(2,8)=2, and a scale of 1
   * about (500,400).
   */
  protected void fitSticker(@Nullable Sticker2 sticker)
  {
    if (sticker == null) {
      return;
    }
    this.matrix.reset();
    float viewW = getWidth();
    float viewH = getHeight();
    float stickerW = sticker.getWidth();
    float stickerH = sticker.getHeight();
    this.matrix.postTranslate((viewW - stickerW) / 2.0F, (viewH - stickerH) / 2.0F);
    float fit = Math.min(viewW / stickerW, viewH / stickerH);
    this.matrix.postScale(fit / 2.0F, fit / 2.0F, viewW / 2.0F, viewH / 2.0F);
    sticker.getTransform().reset();
    sticker.applyMatrix(this.matrix);
    invalidate();
  }

  @NonNull
  public TextStickerView addSticker(@NonNull final Sticker2 sticker)
  {
    return addStickerWithGravity(sticker, 1);
  }

  /**
   * Before the first layout the width and height are 0, which would break the scale ratios, so
   * attaching is posted to run afterwards.
   */
  public TextStickerView addStickerWithGravity(@NonNull final Sticker2 sticker, final int gravity)
  {
    if (ViewCompat.isLaidOut(this)) {
      attachSticker(sticker, gravity);
    }
    else {
      post(new Runnable()
      {
        @Override
        public void run() {
          TextStickerView.this.attachSticker(sticker, gravity);
        }
      });
    }
    return this;
  }

  /**
   * Positions the sticker by gravity, then scales it by half the smaller of the width and height
   * ratios about the view center. For example, a view of 1080x1920 and a sticker of 540x100 give
   * min(2, 19.2) = 2, so the scale is 1.
   */
  protected void attachSticker(@NonNull Sticker2 sticker, int gravity)
  {
    positionSticker(sticker, gravity);
    float scale = (float) getWidth() / sticker.getWidth();
    float heightRatio = (float) getHeight() / sticker.getHeight();
    if (scale > heightRatio) {
      scale = heightRatio;
    }
    sticker.getTransform().postScale(scale / 2.0F, scale / 2.0F, getWidth() / 2, getHeight() / 2);
    // The newest sticker becomes current, so later menu edits go to it.
    this.currentSticker = sticker;
    this.stickers.add(sticker);
    invalidate();
  }

  // Bits 2/0x10 shift the sticker up/down, bits 4/8 left/right; otherwise it is centered.
  protected void positionSticker(@NonNull Sticker2 sticker, int gravity)
  {
    float i = getWidth();
    float j = getHeight();
    float k = i - sticker.getWidth();
    float m = j - sticker.getHeight();
    float n;

    // addSticker passes 1, which sets none of the tested bits, so it centers the sticker. For
    // example, with 400 px of free height, bit 2 gives 100, bit 0x10 gives 300 and neither gives
    // 200.
    if ((gravity & 0x2) > 0)
    {
      n = m / 4.0F;
    }
    else {
      if ((gravity & 0x10) > 0)
        n = 0.75F * m;
      else
        n = m / 2.0F;
    }
    if ((gravity & 0x4) > 0)
    {
      i = k / 4.0F;
    }
    else {
      if ((gravity & 0x8) > 0)
        i = 0.75F * k;
      else
        i = k / 2.0F;
    }
    sticker.getTransform().postTranslate(i, n);
  }

  @Nullable
  public Sticker2 getCurrentSticker()
  {
    return this.currentSticker;
  }

  public void refresh()
  {
    invalidate();
  }

  /**
   * The dialog's result goes through setText, which rebuilds the sticker's layout and size before
   * the redraw.
   */
  public void showTextDialog(final TextSticker sticker) {
    new TextInputDialog(getContext(), R.layout.layout_enter_text,
            getContext().getString(R.string.enter_text_here), sticker.getText(), new Callbacks.StringCallback() {
      @Override
      public void onText(String newText) {
        sticker.setText(newText);
        TextStickerView.this.invalidate();
      }
    }).show();
  }

  /**
   * The menu is created once and reused. The parent is cleared and tagged with the current sticker
   * before the new panel is added to it.
   */
  public View createOptionView(ViewGroup parent)
  {
    if (textMenu == null) {
      textMenu = new TextOptionsMenu(getContext(), this, true);
    }
    optionLayout = parent;
    optionLayout.removeAllViews();
    optionLayout.setTag(currentSticker);
    return textMenu.createView(parent);
  }

  /**
   * Has no effect until createOptionView has created the menu.
   */
  public void setTextMetadata(TextMetadata metadata, int startTab)
  {
    if (textMenu != null) {
      textMenu.applyMetadata(metadata, startTab);
    }
  }

  public void setOptionLayout(ViewGroup parent)
  {
    optionLayout = parent;
  }

  /**
   * Requires that createOptionView has run and that a current sticker exists.
   */
  public TextMetadata getTextMedata()
  {
    return textMenu.getTextMetadata();
  }
}
