/*
 * Stand-in for the support library's GridLayoutManager, which is not served in the version this
 * app calls: only the members the app calls. It lays its RecyclerView's children out in rows of
 * spanCount columns of equal width, each row as high as its highest child.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // Counts below 1 become 1 here, unlike the support library, which throws
        // IllegalArgumentException.
        this.spanCount = Math.max(1, spanCount);
        requestLayout();
    }

    @Override
    int measureChildren(RecyclerView parent, int width) {
        int columnWidth = View.MeasureSpec.makeMeasureSpec(width / spanCount, View.MeasureSpec.EXACTLY);
        int height = 0;
        int rowHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            child.measure(columnWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % spanCount == spanCount - 1 || i == parent.getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        return height;
    }

    @Override
    void layoutChildren(RecyclerView parent) {
        int columnWidth = parent.getWidth() / spanCount;
        int top = 0;
        int rowHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = (i % spanCount) * columnWidth;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % spanCount == spanCount - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
