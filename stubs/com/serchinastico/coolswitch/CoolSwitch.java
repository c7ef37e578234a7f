/*
 * Stand-in for the CoolSwitch widget library (not served by any registry here), written from the
 * calls the availability screen makes. A checkable on/off switch: a tap flips it, and
 * isChecked()/setChecked() read and set it. It is drawn as a rounded track, green with the knob
 * on the right when checked, grey with the knob on the left when not.
 */
package com.serchinastico.coolswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class CoolSwitch extends View implements Checkable {

    private static final int COLOR_ON = Color.rgb(0x2E, 0x9E, 0x4F);
    private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

    private boolean checked = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public CoolSwitch(Context context) {
        this(context, null);
    }

    public CoolSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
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
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? w - radius : radius, radius, radius * 0.8f, paint);
    }
}
