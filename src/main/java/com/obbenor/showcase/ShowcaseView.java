package com.obbenor.showcase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One coachmark step drawn over a window: the screen dimmed, an outer circle holding the title and
 * description, and the target circle over the target's spot. A tap on the target counts as a
 * click, a tap elsewhere (or Back) cancels when the step is cancelable. It grows in when shown and
 * shrinks out when dismissed, then removes itself.
 */
public class ShowcaseView extends View {

    /** What happens on the step's gestures; by default a click or cancel dismisses the step. */
    public static class Listener {
        public void onTargetClick(ShowcaseView view) {
            view.dismiss();
        }

        public void onTargetLongClick(ShowcaseView view) {
            onTargetClick(view);
        }

        public void onTargetCancel(ShowcaseView view) {
            view.dismiss();
        }
    }

    final ShowcaseTarget target;
    private final Listener listener;
    private final GestureDetector gestures;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private StaticLayout titleLayout, descriptionLayout;
    private float centerX, centerY, targetRadius, outerRadius, textX, textY;
    private float progress;
    private boolean ready, dismissing;

    public static ShowcaseView showFor(Activity activity, ShowcaseTarget target, Listener listener) {
        return showIn((ViewGroup) activity.getWindow().getDecorView(), target, listener);
    }

    public static ShowcaseView showFor(Dialog dialog, ShowcaseTarget target, Listener listener) {
        return showIn((ViewGroup) dialog.getWindow().getDecorView(), target, listener);
    }

    private static ShowcaseView showIn(ViewGroup parent, ShowcaseTarget target, Listener listener) {
        ShowcaseView view = new ShowcaseView(parent.getContext(), target, listener);
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.requestFocus();
        return view;
    }

    private ShowcaseView(Context context, ShowcaseTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        outerPaint.setColor(ContextCompat.getColor(context, target.outerCircleColorRes));
        if (target.drawShadow) {
            outerPaint.setShadowLayer(dp(8), 0, dp(2), Color.argb(80, 0, 0, 0));
        }
        targetPaint.setColor(ContextCompat.getColor(context, target.targetCircleColorRes));
        titlePaint.setColor(ContextCompat.getColor(context, target.titleTextColorRes));
        titlePaint.setTextSize(sp(target.titleTextSize));
        titlePaint.setTypeface(target.typeface);
        descriptionPaint.setColor(ContextCompat.getColor(context, target.descriptionTextColorRes));
        descriptionPaint.setTextSize(sp(target.descriptionTextSize));
        descriptionPaint.setTypeface(target.typeface);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isOnTarget(e)) {
                    ShowcaseView.this.listener.onTargetClick(ShowcaseView.this);
                } else if (!isInOuterCircle(e) && ShowcaseView.this.target.cancelable) {
                    ShowcaseView.this.listener.onTargetCancel(ShowcaseView.this);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (isOnTarget(e)) {
                    ShowcaseView.this.listener.onTargetLongClick(ShowcaseView.this);
                }
            }
        });
        ViewUtils.runWhenLaidOut(this, new Runnable() {
            @Override
            public void run() {
                ShowcaseView.this.target.prepare(new Runnable() {
                    @Override
                    public void run() {
                        layoutStep();
                        animateTo(false);
                    }
                });
            }
        });
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(int value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    /** Places the target circle over the target and the texts beside it, inside the outer circle. */
    private void layoutStep() {
        int[] offset = new int[2];
        getLocationOnScreen(offset);
        centerX = target.bounds.exactCenterX() - offset[0];
        centerY = target.bounds.exactCenterY() - offset[1];
        targetRadius = dp(target.targetRadius);
        float margin = dp(24);
        int width = (int) Math.max(1, Math.min(getWidth() - 2 * margin, dp(360)));
        titleLayout = new StaticLayout(target.title, titlePaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        descriptionLayout = target.description == null ? null
                : new StaticLayout(target.description, descriptionPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        float textHeight = titleLayout.getHeight() + (descriptionLayout == null ? 0 : dp(8) + descriptionLayout.getHeight());
        textX = Math.max(margin, Math.min(centerX - width / 2f, getWidth() - margin - width));
        textY = centerY < getHeight() / 2f ? centerY + targetRadius + margin : centerY - targetRadius - margin - textHeight;
        outerRadius = 0;
        float[][] corners = {{textX, textY}, {textX + width, textY}, {textX, textY + textHeight}, {textX + width, textY + textHeight}};
        for (float[] corner : corners) {
            outerRadius = Math.max(outerRadius, (float) Math.hypot(corner[0] - centerX, corner[1] - centerY));
        }
        outerRadius = Math.max(outerRadius + margin, targetRadius + margin);
        ready = true;
    }

    private void animateTo(final boolean out) {
        new AnimatorBuilder(out).setDuration(out ? 200 : 250).addUpdateListener(new AnimatorBuilder.OnUpdateListener() {
            @Override
            public void onUpdate(float step) {
                progress = step;
                invalidate();
            }
        }).setEndListener(new AnimatorBuilder.OnEndListener() {
            @Override
            public void onEnd() {
                if (out) {
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        parent.removeView(ShowcaseView.this);
                    }
                }
            }
        }).build().start();
    }

    /** Shrinks the step out and removes it. */
    public void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        animateTo(true);
    }

    private boolean isOnTarget(MotionEvent e) {
        return ready && Math.hypot(e.getX() - centerX, e.getY() - centerY) <= targetRadius;
    }

    private boolean isInOuterCircle(MotionEvent e) {
        return ready && Math.hypot(e.getX() - centerX, e.getY() - centerY) <= outerRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dismissing) {
            gestures.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !dismissing && target.cancelable) {
            listener.onTargetCancel(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ready) {
            return;
        }
        if (target.dimColorRes != -1) {
            int dim = ContextCompat.getColor(getContext(), target.dimColorRes);
            canvas.drawColor(Color.argb((int) (Color.alpha(dim) * 0.7f * progress), Color.red(dim), Color.green(dim), Color.blue(dim)));
        }
        outerPaint.setAlpha((int) (255 * target.outerCircleAlpha * progress));
        canvas.drawCircle(centerX, centerY, outerRadius * progress, outerPaint);
        if (target.transparentTarget) {
            canvas.drawCircle(centerX, centerY, targetRadius * progress, clearPaint);
        } else {
            targetPaint.setAlpha((int) (255 * progress));
            canvas.drawCircle(centerX, centerY, targetRadius * progress, targetPaint);
        }
        Drawable icon = target.icon;
        if (icon != null) {
            if (target.tintTarget) {
                icon.setColorFilter(new PorterDuffColorFilter(outerPaint.getColor() | 0xff000000, PorterDuff.Mode.SRC_ATOP));
            }
            icon.setAlpha((int) (255 * progress));
            canvas.save();
            canvas.translate(centerX - icon.getBounds().width() / 2f, centerY - icon.getBounds().height() / 2f);
            icon.draw(canvas);
            canvas.restore();
        }
        titlePaint.setAlpha((int) (255 * progress));
        descriptionPaint.setAlpha((int) (255 * progress));
        canvas.save();
        canvas.translate(textX, textY);
        titleLayout.draw(canvas);
        if (descriptionLayout != null) {
            canvas.translate(0, titleLayout.getHeight() + dp(8));
            descriptionLayout.draw(canvas);
        }
        canvas.restore();
    }
}
