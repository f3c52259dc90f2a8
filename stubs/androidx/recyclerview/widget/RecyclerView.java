// Stand-in for AndroidX's RecyclerView: a plain vertical list that builds one row per adapter item (no recycling) and scrolls on a vertical swipe.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import f0.A_2;
import f0.Z_2;

public class RecyclerView extends ViewGroup {
    public LinearLayoutManager layoutManager;
    public A_2 adapter;
    /** The rows' height, one under another; the list scrolls over what passes its own height. */
    public int contentHeight;
    public float lastY;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(A_2 adapter) {
        if (this.adapter != null) {
            this.adapter.b = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.b = this;
        }
        rebuildRows();
    }

    public A_2 getAdapter() {
        return adapter;
    }

    /** Drops every row and creates and binds a fresh one per item, so each row carries the adapter's own views and listeners. */
    public void rebuildRows() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.a();
        for (int i = 0; i < count; i++) {
            Z_2 holder = adapter.d(this);
            adapter.c(holder, i);
            addView(holder.a);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int height = getPaddingTop() + getPaddingBottom();
        // Rows take the list's width and their own height, one under another.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            height += child.getMeasuredHeight();
        }
        contentHeight = height;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are laid out even when no layout manager is set, unlike AndroidX, which skips
        // layout and shows nothing then.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int h = child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + h);
            top += h;
        }
        // Fewer or shorter rows may leave the old offset past the end.
        scrollWithin(getScrollY());
    }

    public void scrollWithin(int y) {
        scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    /** A drag past the touch slop becomes the list's own, so a swipe that starts on a row scrolls. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = e.getY();
        }
        return e.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(e.getY() - lastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Scrolling stops when the finger lifts, unlike AndroidX, which flings and shows an
            // overscroll effect.
            scrollWithin(getScrollY() + (int) (lastY - e.getY()));
        }
        lastY = e.getY();
        return true;
    }
}
