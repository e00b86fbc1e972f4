/*
 * A horizontal snap helper that lines up a card with one edge of the list. It can also clamp how
 * far a fling goes and how fast the snap scroll runs. attach must be used instead of
 * attachToRecyclerView, because the snap scroller needs the list it records. The edge is chosen in
 * the constructor; the setters take effect on the next snap or fling.
 */
package com.mitanix.dimelosdk.utilities.snap;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the card nearest the start (Gravity.START) or end edge of a horizontal list to that edge.
 */
public class CarouselSnapHelper extends LinearSnapHelper {
    /**
     * Only Gravity.END aligns cards with the end edge; every other value aligns them with the
     * start.
     */
    private final int gravity;
    private int flingLimit = -1;
    private float scrollSpeed = 1f;
    private boolean snapToLast;
    private RecyclerView recyclerView;
    /**
     * Cached and rebuilt only when a different layout manager is passed; it is always horizontal.
     */
    private OrientationHelper helper;

    public CarouselSnapHelper(int gravity) {
        this.gravity = gravity;
    }

    /**
     * At most this many items are passed by one fling; a negative limit means no limit.
     */
    public void setFlingLimit(int flingLimit) {
        this.flingLimit = flingLimit;
    }

    /**
     * Above 1 the snap scroll is faster, below 1 slower.
     */
    public void setScrollSpeed(float scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    /**
     * When false, the last card is not snapped to the start edge once the list end is reached.
     */
    public void setSnapToLast(boolean snapToLast) {
        this.snapToLast = snapToLast;
    }

    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        OrientationHelper orientation = helper(layoutManager);
        // The distance is the target's gap from the padded edge: a card starting 40 pixels past
        // the start edge needs a scroll of 40. The second value is 0 because only horizontal
        // scrolling is done.
        int distance = gravity == Gravity.END
                ? orientation.getDecoratedEnd(targetView) - orientation.getEndAfterPadding()
                : orientation.getDecoratedStart(targetView) - orientation.getStartAfterPadding();
        return new int[]{distance, 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
        int first = linear.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return null;
        }
        // The end is reached when the last item is completely visible.
        boolean atEnd = linear.findLastCompletelyVisibleItemPosition() == linear.getItemCount() - 1;
        if (atEnd && !snapToLast) {
            return null;
        }
        OrientationHelper orientation = helper(layoutManager);
        // Card width 300: an end edge at 160 (at least 150) snaps this card back into view, while
        // one at 100 snaps to the next card. When the next card is not laid out, the lookup gives
        // null and nothing snaps.
        View child = linear.findViewByPosition(first);
        // The first card snaps back when at least half of it shows, otherwise the next one snaps.
        if (orientation.getDecoratedEnd(child) >= orientation.getDecoratedMeasurement(child) / 2
                && orientation.getDecoratedEnd(child) > 0) {
            return child;
        }
        return linear.findViewByPosition(first + 1);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        if (target == RecyclerView.NO_POSITION || flingLimit < 0 || !(layoutManager instanceof LinearLayoutManager)) {
            return target;
        }
        int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        // The target is clamped to the first visible position plus or minus the limit. With first
        // at 5 and a limit of 2, a target of 10 becomes 7.
        return Math.max(first - flingLimit, Math.min(target, first + flingLimit));
    }

    @Override
    protected LinearSmoothScroller createSnapScroller(RecyclerView.LayoutManager layoutManager) {
        // Without attach there is no list, so no snap scroller is made.
        if (recyclerView == null) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] distances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);
                int time = calculateTimeForDeceleration(Math.abs(distances[0]));
                // A zero distance takes no time, so the action is left unchanged and no extra
                // scroll starts.
                if (time > 0) {
                    action.update(distances[0], distances[1], time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The time per pixel is 100 ms per inch divided by the speed: at 400 dpi and speed
                // 2, that is 50 / 400 = 0.125 ms per pixel.
                return 100f / scrollSpeed / displayMetrics.densityDpi;
            }
        };
    }

    private OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        if (helper == null || helper.getLayoutManager() != layoutManager) {
            helper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return helper;
    }
}
