/*
 * Draws a red dot or a counter badge over another view without joining its layout. bindTarget puts
 * the badge in the target parent's overlay and copies the target's bounds onto it whenever the
 * target lays out. The setters only store values and invalidate. onDraw works out the badge size
 * from the number and padding, then places it inside those bounds by gravity and offset.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 角标：红点或红底白字数字，画在目标控件上。
 * 绑定后加在目标父布局的浮层（overlay）里，随目标的位置和大小移动，不改动原布局。
 */
public class BadgeView extends View {

    /**
     * Colours and text size are set once in the constructor; setters change only the number,
     * gravity, padding and offsets.
     */
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so that onDraw allocates no new rectangles for the placement result.
     */
    private final Rect badgeRect = new Rect();
    private final RectF drawRect = new RectF();
    private int badgeNumber;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float badgePadding;
    private float offsetX;
    private float offsetY;
    private View target;

    public BadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.parseColor("#F44336"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        badgePadding = dp(3);
    }

    /**
     * Converts dp to pixels for the current screen; at density 2.0, 3 becomes 6.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The target must already have a ViewGroup parent, or the cast or getParent call throws.
     * Calling this twice adds the badge and its listener again.
     */
    public BadgeView bindTarget(View target) {
        this.target = target;
        ((ViewGroup) target.getParent()).getOverlay().add(this);
        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                followTarget();
            }
        });
        // Covers a target that is already laid out and will not report another layout change.
        followTarget();
        return this;
    }

    private void followTarget() {
        // Overlay children are not laid out by the parent, so the badge is given the target's
        // bounds by hand in the parent's coordinates.
        layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        invalidate();
    }

    /**
     * @param number -1为红点，0为不显示，大于99显示99+
     */
    public BadgeView setBadgeNumber(int number) {
        badgeNumber = number;
        invalidate();
        return this;
    }

    public BadgeView setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidate();
        return this;
    }

    public BadgeView setBadgePadding(float padding, boolean isDp) {
        badgePadding = isDp ? dp(padding) : padding;
        invalidate();
        return this;
    }

    /**
     * 角标离目标边缘向内的距离
     */
    public BadgeView setGravityOffset(float x, float y, boolean isDp) {
        offsetX = isDp ? dp(x) : x;
        offsetY = isDp ? dp(y) : y;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeNumber == 0) {
            return;
        }
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        int height;
        int width;
        if (badgeNumber < 0) {
            // The dot is a square of 2×padding+4dp; with the default 3dp padding it is 10dp, and
            // the corner radius of half its height makes it a circle.
            height = width = (int) (2 * badgePadding + dp(4));
        } else {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            height = (int) (metrics.descent - metrics.ascent + 2 * badgePadding);
            // The width is never less than the height, so a single digit is a circle while "99+"
            // stretches into a pill.
            width = (int) Math.max(height, textPaint.measureText(text) + 2 * badgePadding);
        }
        // Places the badge rectangle inside this view's bounds, resolving START and END by layout
        // direction. Offsets are cut to whole pixels.
        Gravity.apply(badgeGravity, width, height, new Rect(0, 0, getWidth(), getHeight()),
                (int) offsetX, (int) offsetY, badgeRect, getLayoutDirection());
        drawRect.set(badgeRect);
        canvas.drawRoundRect(drawRect, height / 2f, height / 2f, backgroundPaint);
        if (badgeNumber > 0) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent puts the glyphs'
            // middle on the badge's centre line.
            canvas.drawText(text, drawRect.centerX(), drawRect.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }
}
