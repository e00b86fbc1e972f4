/*
 * Turns a horizontal list of several items into a carousel of cards that are all the same width.
 * The width is set while RecyclerView checks each card's layout params, so it follows the list's
 * current width.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal carousel layout: each card is as wide as the list minus a peek of the next card.
 */
public class DMXCustomLinearLayoutManager extends LinearLayoutManager {
    /**
     * With a list 1000 pixels wide after padding, each card is 850 wide and the next card peeks in
     * by 150.
     */
    private static final float CARD_WIDTH_RATIO = 0.85f;
    private final RecyclerView recyclerView;

    public DMXCustomLinearLayoutManager(Context context, RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
        int listWidth = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        // The list width is 0 until the list has been laid out; until then, and for a single item
        // or a vertical list, the cards keep their own width.
        if (getOrientation() == HORIZONTAL && listWidth > 0 && getItemCount() > 1) {
            params.width = (int) (listWidth * CARD_WIDTH_RATIO);
        }
        return super.checkLayoutParams(params);
    }
}
