/*
 * Limits its height by rewriting the height measure spec before the normal LinearLayout
 * measurement runs. When the limit is 0, measuring is unchanged.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is never measured taller than its maximum height (0 means no limit).
 */
public class DMXMaxHeightLinearLayout extends LinearLayout {
    private int maxHeightPx;

    public DMXMaxHeightLinearLayout(Context context) {
        super(context);
    }

    public DMXMaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeightPx(int maxHeightPx) {
        this.maxHeightPx = maxHeightPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeightPx > 0) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            // With a limit of 500, an unspecified height or an exact height of 800 both become at
            // most 500, and an exact height of 300 becomes at most 300.
            int limit = mode == View.MeasureSpec.UNSPECIFIED ? maxHeightPx : Math.min(size, maxHeightPx);
            // AT_MOST replaces even an exact height, so the layout may end up shorter than the
            // height its parent asked for.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
