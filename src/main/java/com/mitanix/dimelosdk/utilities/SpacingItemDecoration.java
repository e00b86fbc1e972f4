/*
 * Adds a 12-pixel gap on the right, top and bottom of each item, and on the left of the first
 * only, so neighbours sit 12 apart, not 24.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    public SpacingItemDecoration(Context context)
    {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.right = 12;
        outRect.bottom = 12;
        outRect.top = 12;

        if (parent.getChildAdapterPosition(view) == 0)
        {
            outRect.left = 12;
        }
    }
}
