package com.vallalor.nowmusicunited;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager
 *
 *   Adjusts the spanCount of the GridLayoutManager it extends.
 *   On tablets, the passed in spanCount is adjusted so that the column width best matches
 *   DisplayUtils.getScreenWidthDp() divided by the passed in spanCount.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int aSpanCount) {
        super.setSpanCount(aSpanCount);
        this.spanCount = aSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The span count is recomputed on every attach; until the view has a width, the original
        // value is kept and a layout listener retries later.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(final int originalSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return originalSpanCount;
        } else {
            final int recyclerViewWidth = recyclerView.getWidth();
            // Each call made while the width is still 0 adds another listener.
            if (recyclerViewWidth == 0) {
                // Not laid out yet; recompute once the layout is known
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
                return originalSpanCount;
            }

            final Context activityContext = recyclerView.getContext();
            final int newSpanCount;
            if (DisplayUtils.isTablet(activityContext)) {
                int bestColumns = originalSpanCount;
                final int[] current = new int[9];
                int bestDifference = Integer.MAX_VALUE;
                // originalSpanCount must be at least 1, since 0 throws ArithmeticException here.
                final int goalColumnDp = DisplayUtils.getScreenWidthDp(activityContext) / originalSpanCount;
                int lastDifference = Integer.MAX_VALUE;

                // The loop tries originalSpanCount up to originalSpanCount + 8 columns and stops
                // once the difference starts growing. Example: width 1600 with a goal of 400: 3
                // columns give 533 (off by 133), 4 give 400 (off by 0), 5 give 320 (off by 80,
                // growing), so the result is 4. The view's width is taken in dp, as the goal is.
                for (int i = 0; i < current.length; i++) {
                    current[i] = originalSpanCount + i;
                    int currentAspectWidth = (int) (recyclerViewWidth / activityContext.getResources().getDisplayMetrics().density) / current[i];
                    int difference = Math.abs(currentAspectWidth - goalColumnDp);

                    if (difference < bestDifference) {
                        bestColumns = current[i];
                        bestDifference = difference;
                    } else if (difference > lastDifference) {
                        break;
                    }
                    lastDifference = difference;
                }

                newSpanCount = bestColumns; 
            } else {
                newSpanCount = originalSpanCount;
            }

            return newSpanCount;
        }
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name. The listener is removed first so it fires only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
