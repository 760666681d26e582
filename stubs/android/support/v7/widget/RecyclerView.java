/*
 * Stand-in for the support library's RecyclerView, which is not served in the version this app
 * calls: only the members the app calls. It creates a view for each of its adapter's items and
 * hands attach, detach, measure and layout to its layout manager; it recycles nothing.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null && isAttachedToWindow()) this.layoutManager.onDetachedFromWindow(this, recycler);
        this.layoutManager = layoutManager;
        // A null manager throws here, unlike the support library, which accepts null.
        layoutManager.recyclerView = this;
        if (isAttachedToWindow()) layoutManager.onAttachedToWindow(this);
        requestLayout();
    }

    /** Creates and binds a view for each item. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setAdapter(Adapter adapter) {
        // A null adapter throws below, unlike the support library, which accepts null and then
        // shows no items.
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) layoutManager.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) layoutManager.onDetachedFromWindow(this, recycler);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = layoutManager != null ? layoutManager.measureChildren(this, MeasureSpec.getSize(widthSpec)) : 0;
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layoutManager != null) layoutManager.layoutChildren(this);
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        public void requestLayout() {
            if (recyclerView != null) recyclerView.requestLayout();
        }

        /** Measures the children for the given width; returns the height they take. */
        abstract int measureChildren(RecyclerView parent, int width);

        abstract void layoutChildren(RecyclerView parent);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Holds no views: this stand-in recycles none. */
    public static final class Recycler {
    }
}
