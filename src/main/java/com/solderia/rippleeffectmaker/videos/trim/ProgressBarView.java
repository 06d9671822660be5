package com.solderia.rippleeffectmaker.videos.trim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.view.StoryzRangeSeekbar;

/**
 * Playhead of the trim screens, under the range bar: a mark at the playback position, hidden
 * while a range thumb is dragged. Positions are percentages of the clip; the padding lines it up
 * with the range bar's line.
 */
public class ProgressBarView extends View implements MediaTrimmer.ProgressListener, MediaTrimmer.RangeSeekListener {
    private final Paint paint = new Paint();
    private float positionPercent = -1f;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.trim_progress));
    }

    @Override
    public void onProgress(int position, int duration, float percent) {
        positionPercent = duration > 0 ? 100f * position / duration : 0f;
        invalidate();
    }

    private void hide() {
        positionPercent = -1f;
        invalidate();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onSeekStart(StoryzRangeSeekbar seekBar, int thumb, float value, float otherValue) {
        hide();
    }

    @Override
    public void onStartChanged(StoryzRangeSeekbar seekBar, int thumb, float value, float otherValue) {
        hide();
    }

    @Override
    public void onEndChanged(StoryzRangeSeekbar seekBar, int thumb, float value, float otherValue) {
    }

    @Override
    public void onSeekStop(StoryzRangeSeekbar seekBar, int thumb, float value, float otherValue) {
        hide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (positionPercent < 0) {
            return;
        }
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * positionPercent / 100f;
        float half = getResources().getDisplayMetrics().density;
        canvas.drawRect(x - half, 0, x + half, getHeight(), paint);
    }
}
