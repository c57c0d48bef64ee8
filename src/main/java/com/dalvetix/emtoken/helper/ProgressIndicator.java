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

    /** Pie style fills the wedge to the centre; otherwise only the arc is stroked. */
    public void setPieStyle(boolean pieStyle) {
        this.pieStyle = pieStyle;
        foregroundPaint.setStyle(pieStyle ? Paint.Style.FILL : Paint.Style.STROKE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float inset = pieStyle ? 0 : size / 10;
        foregroundPaint.setStrokeWidth(inset);
        bounds.set(getPaddingLeft() + inset / 2, getPaddingTop() + inset / 2,
                getPaddingLeft() + size - inset / 2, getPaddingTop() + size - inset / 2);
        canvas.drawOval(bounds, backgroundPaint);
        canvas.drawArc(bounds, -90, 360 * value, pieStyle, foregroundPaint);
    }
}
