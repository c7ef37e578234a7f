/*
 * Stand-in for the FunSwitch widget library (not served by any registry here), written from the
 * calls the e-mail and preference screens make. An on/off switch drawn as a rounded track with a
 * round knob: a tap, or toggle() from code, slides the knob across with an animation and reports
 * its start and end to the OnAnimationListener; setState() jumps straight to a state without
 * animating or reporting.
 */
package com.carpediem.homer.funswitch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FunSwitch extends View {

    private static final long DURATION = 250;
    private static final int COLOR_ON = Color.rgb(0x2E, 0x9E, 0x4F);
    private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

    public interface OnAnimationListener {
        void onAnimationStart();
        void onAnimationEnd();
    }

    /** True while the knob is sliding. */
    public boolean animating = false;

    private boolean state = false;
    /** Knob position, 0 = off (left) to 1 = on (right). */
    private float position = 0f;
    private OnAnimationListener animationListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public FunSwitch(Context context) {
        this(context, null);
    }

    public FunSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        position = state ? 1f : 0f;
        invalidate();
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        this.animationListener = listener;
    }

    /**
     * Flips the state and slides the knob to it.
     */
    public void toggle() {
        state = !state;
        ValueAnimator animator = ValueAnimator.ofFloat(position, state ? 1f : 0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (animationListener != null) animationListener.onAnimationEnd();
            }
        });
        animating = true;
        if (animationListener != null) animationListener.onAnimationStart();
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!animating) toggle();
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        float radius = h / 2f;
        track.set(0, 0, w, h);
        paint.setColor(blend(COLOR_OFF, COLOR_ON, position));
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float cx = radius + (w - 2 * radius) * position;
        canvas.drawCircle(cx, radius, radius * 0.8f, paint);
    }

    private static int blend(int from, int to, float f) {
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
