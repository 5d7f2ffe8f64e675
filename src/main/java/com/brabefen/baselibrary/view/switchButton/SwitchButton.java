/*
 * Draws a two-state toggle directly on the canvas. A rounded track is filled with one of two fixed
 * colors, and a white circular thumb sits at the right end when checked and at the left end when
 * unchecked. Checked state, clicks and listeners come from CompoundButton. setChecked forces a
 * repaint, and onDraw reads isChecked on every pass, so there is no animation state to keep in
 * sync.
 */
package com.brabefen.baselibrary.view.switchButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：圆角滑轨加圆形滑块，打开时滑轨为绿色、滑块在右，关闭时滑轨为灰色、滑块在左。
 * 点击切换，选中状态与监听沿用CompoundButton。
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = Color.parseColor("#4CAF50");
    private static final int COLOR_OFF = Color.parseColor("#BDBDBD");

    /**
     * One paint serves both shapes in onDraw; its color is reset before each shape, so the track
     * color must be set before the track is drawn and white before the thumb.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setBackground(null);
        setButtonDrawable(null);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 48 by 28 dp scaled by density, for example 96 by 56 px at density 2;
        // resolveSize uses the parent's size for EXACTLY and caps the default under AT_MOST.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = height / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        // The thumb center is one radius in from the track end, so the circle fills the rounded
        // cap on whichever side the state selects.
        float thumbX = isChecked() ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        // The thumb is 2 dp smaller than half the track height, leaving a ring of track color
        // around it.
        canvas.drawCircle(thumbX, track.centerY(), radius - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
