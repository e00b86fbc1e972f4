/*
 * Runs 400 ms after an action row is tapped. It restores the row's normal text colour and
 * transparent background, then asks the chat fragment to handle the action, passing a
 * SelectionCallback whose onDismiss clears the adapter's tap guard.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.obbera.dsi.orangemobile.R;

class ItemDelayRunnable implements Runnable {

    final ItemClickListener listener;

    ItemDelayRunnable(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.textView.setTextColor(listener.adapter.style.structuredItemColor);
        // The last row keeps its rounded drawable and only its fill is cleared, matching the tint
        // step in ItemClickListener.
        if (listener.card.structuredContentItems.indexOf(listener.item) == listener.card.structuredContentItems.size() - 1) {
            GradientDrawable itemDrawable = (GradientDrawable) listener.textView.getBackground();
            itemDrawable.setColor(ContextCompat.getColor(listener.itemView.getContext(), R.color.transparent));
            listener.textView.setBackground(itemDrawable);
        } else {
            listener.textView.setBackgroundColor(ContextCompat.getColor(listener.itemView.getContext(), R.color.transparent));
        }
        listener.adapter.chatFragment.handleAction(listener.item, new SelectionCallback(this));
    }
}
