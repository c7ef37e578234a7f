/*
 * Measures a RecyclerView to fit its items instead of filling its parent, as a LinearLayoutManager
 * with auto-measure turned off. onMeasure takes each adapter item from the recycler, measures it
 * with margins, and recycles it again. Item sizes add up along the scroll axis, and the largest
 * size is kept across it. The total is then fitted to the parent's measure spec. childSizes is a
 * scratch pair, [width, height], that measureChild overwrites for each item.
 */
package com.alralia.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class LLayoutWrapContentManager extends LinearLayoutManager {

    private int[] childSizes = new int[2];

    public LLayoutWrapContentManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning false makes RecyclerView call the onMeasure override below instead of its own
     * automatic measuring.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);

        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        // Every item is bound and measured on each pass, so the cost grows with the item count.
        for (int i = 0; i < getItemCount(); i++) {
            // measure child and stores dimensions onto childSizes variable
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), this.childSizes);
            // A vertical list takes the else branch. For item heights 30 and 40 and widths 100 and
            // 120, it gets height 70 and width 120.
            if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                width += this.childSizes[0];
                // Across the axis the largest item's size is kept, e.g. heights 40, 60, 50 in a
                // horizontal list give height 60.
                height = Math.max(height, this.childSizes[1]);
            } else {
                height += this.childSizes[1];
                width = Math.max(width, this.childSizes[0]);
            }
        }
        // EXACTLY overrides the measured sum; AT_MOST keeps it within the parent's limit.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            // UNSPECIFIED matches neither case and keeps the measured totals. Under AT_MOST 500, a
            // content width of 720 becomes 500 and a width of 300 stays 300.
            case View.MeasureSpec.AT_MOST:
                width = Math.min(width, widthSize);
                break;
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.AT_MOST:
                height = Math.min(height, heightSize);
                break;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Measures the child against the given specs minus this manager's padding. It writes the
     * margin-inclusive width and height into dimensions[0] and dimensions[1], then hands the view
     * back to the recycler for reuse.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] dimensions) {
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Measure the child
            child.measure(ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(),
                    params.width),
                    ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(),
                            params.height
                    ));

            // Get measurements including margins
            dimensions[0] = child.getMeasuredWidth() +
                    params.leftMargin + params.rightMargin;
            dimensions[1] = child.getMeasuredHeight() +
                    params.bottomMargin + params.topMargin;
            // Don't forget to recycle the bastard!
            recycler.recycleView(child);
        }
    }
}
