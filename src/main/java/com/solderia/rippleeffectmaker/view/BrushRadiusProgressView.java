/*
 * Draws a brush-size preview: a rounded dark background filling the view with a blue dot centred
 * in it. The dot's size comes from the stored radius. setRadius stores a new value, and onDraw
 * turns that value into a dot diameter in dp each time it runs. A static helper gives a padding of
 * 2% of the screen width.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class BrushRadiusProgressView extends View {
    private Paint dotPaint;

    private Paint backgroundPaint;

    private Context context=null;

    /**
     * Brush radius as given by the caller; the default of 5 gives a dot of int(5 + 1.75) = 6 dp.
     */
    private int radius=5;


    public BrushRadiusProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context=context;
        // Needs the context field set on the line above, because both paints read their colours
        // through it.
        initPaints();

    }
    public BrushRadiusProgressView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs,0);
    }

    private void initPaints()
    {
        backgroundPaint = new Paint();
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(context.getResources().getColor(R.color.black_alpha_80));

        dotPaint = new Paint();
        dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark_alpha_80));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        RectF ovalBounds=new RectF(0,0,getWidth(),getHeight());
        // The background fills the whole view with corners of 10 px, drawn before the dot so the
        // dot stays on top.
        canvas.drawRoundRect(ovalBounds,10,10,backgroundPaint);
        // Preview dot size in dp grows with the brush radius
       int value= (int) (5+(radius* 0.35f));
        // For example, radius 20 gives 5 + 7 = 12 dp, and radius 5 gives 6.75, which the int cast
        // truncates to 6 dp; the result is converted to pixels and centred.
        canvas.drawCircle(getWidth()/2,getHeight()/2, AppUtils.dpToPx(context,value), dotPaint);
    }

    /**
     * Only stores the value; the dot reflects it on the next onDraw.
     */
    public void setRadius(int radius)
    {
        this.radius=radius;
    }



    public static int getScaledPadding(Context context)
    {
        // For example, a screen 1080 px wide gives a padding of int(21.6) = 21 px.
        return (int)(AppUtils.getScreenWidth(context)*0.02f);
    }
}
