package com.dalvetix.emtoken.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round indicator: a circle in the background colour with the value drawn over it as a wedge in
 * the foreground colour, clockwise from 12 o'clock.
 */
public class ProgressIndicator extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private boolean pieStyle;

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The share gone, from 0 to 1. */
    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setForegroundColor(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    /** The colour of the circle, not of the view. */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    /** Pie style fills the wedge to the centre; otherwise only the segment inside the arc's chord. */
    public void setPieStyle(boolean pieStyle) {
        this.pieStyle = pieStyle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        canvas.drawOval(bounds, backgroundPaint);
        canvas.drawArc(bounds, -90, 360 * value, pieStyle, foregroundPaint);
    }
}
