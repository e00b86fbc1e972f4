/*
 * Keeps the item list and one TextView chip per item at the same index, so a chip's child index is
 * its item's index. The selected index is shared by the chip click handlers and refresh, which
 * restyles every chip from the style fields. Style setters therefore call refresh, while the
 * margin and gravity setters only request a layout because they change placement alone. Styles may
 * be set before or after setItems, since setItems ends with refresh. onMeasure and onLayout break
 * lines by the same rule, so the measured height matches where the chips are placed.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items as bordered chips that wrap onto new lines. Tapping a chip marks it selected
 * and reports it with its index.
 */
public class DMXCollectionPicker extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(PickerItem item, int index);
    }

    private final List<PickerItem> items = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * -1 means no chip is selected; any other value is a child index.
     */
    private int selectedIndex = -1;

    /**
     * Every style field starts at 0: colours are then fully transparent ARGB, while padding,
     * border width and margins are none.
     */
    private int textSize;
    private int textColor;
    private int selectedTextColor;
    private int borderWidth;
    private int borderColor;
    private int selectedBorderColor;
    private int backgroundColorNormal;
    private int backgroundColorPressed;
    private int horizontalMargin;
    private int verticalMargin;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private Typeface font;
    private int gravity = Gravity.START;

    public DMXCollectionPicker(Context context) {
        super(context);
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A size of 0 or less leaves each chip's default text size, because refresh applies only
     * positive sizes.
     */
    public void setTextSize(int textSizePx) { this.textSize = textSizePx; refresh(); }
    public void setTextColor(int color) { this.textColor = color; refresh(); }
    public void setSelectedTextColor(int color) { this.selectedTextColor = color; refresh(); }
    public void setBorderWidth(int width) { this.borderWidth = width; refresh(); }
    public void setBorderColor(int color) { this.borderColor = color; refresh(); }
    public void setSelectedBorderColor(int color) { this.selectedBorderColor = color; refresh(); }
    public void setLayoutBackgroundColorNormal(int color) { this.backgroundColorNormal = color; refresh(); }
    public void setLayoutBackgroundColorPressed(int color) { this.backgroundColorPressed = color; refresh(); }
    public void setItemHorizontalMargin(int margin) { this.horizontalMargin = margin; requestLayout(); }
    public void setItemVerticalMargin(int margin) { this.verticalMargin = margin; requestLayout(); }
    public void setTextPaddingLeft(int padding) { this.paddingLeft = padding; refresh(); }
    public void setTextPaddingRight(int padding) { this.paddingRight = padding; refresh(); }
    public void setTextPaddingTop(int padding) { this.paddingTop = padding; refresh(); }
    public void setTextPaddingBottom(int padding) { this.paddingBottom = padding; refresh(); }
    public void setTextFont(Typeface font) { this.font = font; refresh(); }

    /**
     * Gravity.CENTER_HORIZONTAL centres each line, Gravity.RIGHT or END aligns it right.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the chips; the selection is cleared.
     */
    public void setItems(List<PickerItem> newItems) {
        // The items are copied into the picker's own list, so later changes to the caller's list
        // do not reach the chips.
        items.clear();
        items.addAll(newItems);
        selectedIndex = -1;
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Each chip captures its own index, which the click handler uses to mark the selection
            // and to look up the item it reports.
            final int index = i;
            TextView chip = new TextView(getContext());
            chip.setText(items.get(i).text);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = index;
                    // The chip is restyled as selected before the listener runs, so the listener
                    // already sees the new selection.
                    refresh();
                    if (listener != null) {
                        listener.onItemClick(items.get(index), index);
                    }
                }
            });
            // WRAP_CONTENT lets each chip take the width of its text and padding, which is the
            // width the line breaking works with.
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        refresh();
    }

    public void resetSelection() {
        selectedIndex = -1;
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Chips share the enabled state of the picker, so taps on them can be turned off as a
        // group.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView chip = (TextView) getChildAt(i);
            boolean selected = i == selectedIndex;
            // The size is given in pixels, because the setter takes pixels.
            if (textSize > 0) {
                chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            chip.setTextColor(selected ? selectedTextColor : textColor);
            if (font != null) {
                chip.setTypeface(font);
            }
            chip.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            // Each chip gets a new drawable, because one drawable instance cannot serve as the
            // background of several views.
            GradientDrawable background = new GradientDrawable();
            // The radius is far larger than any chip's height, so both ends of each chip come out
            // fully round.
            background.setCornerRadius(1000f);
            background.setColor(selected ? backgroundColorPressed : backgroundColorNormal);
            background.setStroke(borderWidth, selected ? selectedBorderColor : borderColor);
            chip.setBackground(background);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the width is unspecified there is no limit, and all chips stay on a single line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each chip is measured against the picker's own specs, with the picker's padding
            // taken off.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // A new line starts only after a line already holds a chip, so a chip wider than the
            // limit gets its own line and no line is ever empty. With a limit of 300, a margin of
            // 10 and chips 120, 150 and 80 wide, the first line holds 120 + 10 + 150 = 280; adding
            // the third would make 370, so it wraps.
            if (lineWidth > 0 && lineWidth + horizontalMargin + childWidth > maxWidth) {
                width = Math.max(width, lineWidth);
                // The vertical margin is added only between lines and never after the last one.
                height += lineHeight + verticalMargin;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? horizontalMargin : 0) + childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The widest line and the last, still open line decide the width; resolveSize then fits
        // width and height to the parent's specs.
        width = Math.max(width, lineWidth) + getPaddingLeft() + getPaddingRight();
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The line limit is computed from the bounds actually assigned, which can differ from the
        // width used while measuring.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int start = 0;
        while (start < getChildCount()) {
            // Collect one line, then place it according to the gravity.
            int end = start, lineWidth = 0, lineHeight = 0;
            while (end < getChildCount()) {
                int childWidth = getChildAt(end).getMeasuredWidth();
                int next = lineWidth + (end > start ? horizontalMargin : 0) + childWidth;
                // This is the same break rule as in onMeasure: a line's first chip is always
                // taken, however wide it is.
                if (end > start && next > maxWidth) {
                    break;
                }
                lineWidth = next;
                lineHeight = Math.max(lineHeight, getChildAt(end).getMeasuredHeight());
                end++;
            }
            int left = getPaddingLeft();
            // Only the horizontal part of the gravity is read. Chips in a line share its top edge,
            // and the line height is set by its tallest chip.
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                left += (maxWidth - lineWidth) / 2;
            } else if (horizontal == Gravity.RIGHT || (gravity & Gravity.END) == Gravity.END) {
                left += maxWidth - lineWidth;
            }
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + horizontalMargin;
            }
            top += lineHeight + verticalMargin;
            start = end;
        }
    }
}
