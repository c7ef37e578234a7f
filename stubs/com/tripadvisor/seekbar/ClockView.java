/*
 * Stand-in for the clock seek bar library (not served by any registry here), written from the
 * calls the availability screen makes. A round dial whose full turn spans the range given to
 * setBounds(); the hand and the "HH:mm" text in the middle show the current time, and dragging
 * the hand moves it in 5-minute steps. A max clock may reach the range's end but not its start; a
 * min clock the other way round.
 */
package com.tripadvisor.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.joda.time.DateTime;

public class ClockView extends View {

    private static final int STEP_MINUTES = 5;

    private DateTime minTime;
    private DateTime maxTime;
    private boolean isMaxClock;
    private DateTime currentTime;

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(4 * density);
        facePaint.setColor(Color.rgb(0x61, 0x61, 0x61));
        handPaint.setStrokeWidth(4 * density);
        handPaint.setColor(Color.rgb(0x2E, 0x9E, 0x4F));
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    /**
     * Sets the range one turn of the dial covers; the current time is kept inside it.
     */
    public void setBounds(DateTime minTime, DateTime maxTime, boolean isMaxClock) {
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.isMaxClock = isMaxClock;
        if (currentTime != null) setNewCurrentTime(currentTime);
        invalidate();
    }

    /**
     * Moves the hand to the given time, brought inside the range when one is set.
     */
    public void setNewCurrentTime(DateTime time) {
        if (minTime != null && maxTime != null) {
            DateTime first = isMaxClock ? minTime.plusMinutes(STEP_MINUTES) : minTime;
            DateTime last = isMaxClock ? maxTime : maxTime.minusMinutes(STEP_MINUTES);
            if (time.isBefore(first)) time = first;
            if (time.isAfter(last)) time = last;
        }
        currentTime = time;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (minTime == null || maxTime == null || !isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
                if (angle < 0) angle += 2 * Math.PI;
                long range = maxTime.getMillis() - minTime.getMillis();
                long minutes = Math.round(angle / (2 * Math.PI) * range / 60000 / STEP_MINUTES) * STEP_MINUTES;
                setNewCurrentTime(minTime.plusMinutes((int) minutes));
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - facePaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, facePaint);
        if (currentTime == null) return;
        if (minTime != null && maxTime != null) {
            double range = maxTime.getMillis() - minTime.getMillis();
            double angle = 2 * Math.PI * (currentTime.getMillis() - minTime.getMillis()) / range;
            canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * radius * 0.8),
                    cy - (float) (Math.cos(angle) * radius * 0.8), handPaint);
        }
        canvas.drawText(currentTime.toString("HH:mm"), cx, cy + radius / 2f, textPaint);
    }
}
