/*
 * Lays out every adapter item in one horizontal row and scrolls by moving scrollX between 0 and
 * maxScrollX. Each measure pass rebuilds all children when the data changed or the child count no
 * longer matches the adapter, reusing old children by position as convertView. Touch events go to
 * the children first and then to a GestureDetector that drags, flings and turns taps into item
 * clicks. Once a drag starts, onInterceptTouchEvent takes the rest of the gesture.
 */
package com.brabefen.baselibrary.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：子项从左到右排开，可拖动和快速滑动。
 * 手势在dispatchTouchEvent里处理，所以子项自己有点击事件时，列表的OnItemClickListener也会收到点击。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Set by the observer and cleared by fillChildren during the next measure.
     */
    private boolean dataChanged;
    /**
     * Cleared on every ACTION_DOWN and set by the first onScroll; onInterceptTouchEvent returns
     * it.
     */
    private boolean scrolling;
    /**
     * Computed in onLayout as content width minus view width, never below 0.
     */
    private int maxScrollX;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any running fling, so the finger catches the list.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrolling = true;
            // Stops a parent, such as a vertical scroller, from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // distanceX is positive when the finger moves left, which raises scrollX and moves the
            // content left; clamp keeps it within 0..maxScrollX.
            scrollTo(clamp(getScrollX() + (int) distanceX), 0);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because scrollX moves opposite to the finger. computeScroll then
            // steps the scroller on each frame.
            scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Children sit at unscrolled positions, so the tap is shifted by scrollX, e.g. a tap
            // at x 50 with scrollX 300 is tested at 350.
            int x = (int) e.getX() + getScrollX();
            int y = (int) e.getY();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    // The child index equals the adapter position because fillChildren adds one
                    // child per position in order.
                    performItemClick(child, i, adapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        // 不识别双击，连续快速点击每一下都算单击
        gestureDetector.setOnDoubleTapListener(null);
        // 适配器的数据改了却没通知时，尺寸不变的列表不会再被测量：每次绘制前核对项数，不符就重新布局
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (isShown() && getChildCount() != getCount()) {
                    requestLayout();
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Detaches the old adapter so its changes no longer trigger relayouts here.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Clearing children first means fillChildren finds no old views and never hands the new
        // adapter a view from the old one.
        removeAllViewsInLayout();
        scrollTo(0, 0);
        // Marks the data changed and requests layout, so the next measure builds the new children.
        observer.onChanged();
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * 滚动到使该项在最左边
     */
    @Override
    public void setSelection(int position) {
        // Before the first layout there is no child and nothing happens. Near the end, clamp stops
        // at maxScrollX, so the item may not reach the left edge.
        View child = getChildAt(position);
        if (child != null) {
            scrollTo(clamp(child.getLeft() - getPaddingLeft()), 0);
        }
    }

    /**
     * 数据变化后（或适配器未通知而项数已变）重新取全部子项，旧子项按位置作为convertView复用
     */
    private void fillChildren() {
        // When nothing was reported and the counts still match, the existing children are kept as
        // they are.
        if (!dataChanged && getChildCount() == getCount()) {
            return;
        }
        dataChanged = false;
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        for (int i = 0; i < getCount(); i++) {
            // The old child at the same position is offered as convertView; the adapter may return
            // a different view.
            View child = adapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Children without params default to natural width and the full available height.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // The true flag skips requestLayout, which is needed because this runs inside
            // onMeasure.
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillChildren();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentWidth = getPaddingLeft() + getPaddingRight();
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // Width is unspecified, so each child takes its natural width; height comes from the
            // parent's spec minus vertical padding.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            contentWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // resolveSize caps the sum by the parent, e.g. content 900 under AT_MOST 400 gives 400,
        // leaving 500 to scroll.
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec),
                resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // e.g. children of 300, 300 and 300 with no padding in a 400-wide view give left 900 and
        // maxScrollX 500.
        maxScrollX = Math.max(0, left + getPaddingRight() - (r - l));
        // When the content shrinks, the scroll is pulled back so no empty space shows on the
        // right.
        if (getScrollX() > maxScrollX) {
            scrollTo(maxScrollX, 0);
        }
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScrollX));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            // Keeps requesting frames until the fling ends.
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts without intercepting, so children can receive it.
            scrolling = false;
        }
        // Children see the event first, and the detector always sees it too, so a child's own
        // click and the list's item click can both fire.
        boolean handled = super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev) || handled;
    }

    /**
     * 拖动开始后不再把触摸交给子项，免得松手时触发子项点击
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once true, later events go to this view, and the child under the finger receives
        // ACTION_CANCEL.
        return scrolling;
    }
}
