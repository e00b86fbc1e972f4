/*
 * Handles a tap on one action row of a card. It tints the row, waits 400 ms, then hands the action
 * to the chat fragment through ItemDelayRunnable. The adapter's actionInProgress flag is the
 * shared guard: this listener sets it, and either its own 400 ms reset or the dismiss callback
 * from SelectionCallback clears it. When the adapter has text input disabled and the last message
 * is a select, a tap on a non-URL item only turns off the click sound.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.chat.pages.CardAction;
import app.chat.pages.Message;
import app.chat.pages.MessageCard;

/**
 * bindTemplate builds one instance per action row. It keeps the row's views and its card so the
 * delayed runnable can restore them later.
 */
class ItemClickListener implements View.OnClickListener {
    final MessageAdapter adapter;
    final CardAction item;
    final TextView textView;
    final MessageCard card;
    final Message message;
    final View itemView;

    ItemClickListener(MessageAdapter adapter, CardAction item, TextView textView, Message message, MessageCard card, View itemView) {
        this.adapter = adapter;
        this.item = item;
        this.textView = textView;
        this.message = message;
        this.card = card;
        this.itemView = itemView;
    }

    @Override
    public void onClick(View v) {
        // This test reads the adapter's state at tap time, not at bind time, so the same row can
        // react differently after a later quick-replies bind.
        if (adapter.textInputDisabled
                && adapter.messages.get(adapter.messages.size() - 1).isSelect()
                && !item.type.equals("url")) {
            textView.setSoundEffectsEnabled(false);
        } else {
            textView.setSoundEffectsEnabled(!adapter.actionInProgress);
            if (!adapter.actionInProgress) {
                item.inReplyToUuid = message.uuid;
                textView.setTextColor(adapter.style.structuredItemTintColor);

                // Only the last row has a rounded GradientDrawable background. Tinting that
                // drawable keeps its corners, while the other rows just get a flat colour.
                if (card.structuredContentItems.indexOf(item) == card.structuredContentItems.size() - 1) {
                    GradientDrawable itemDrawable = (GradientDrawable) textView.getBackground();
                    itemDrawable.setColor(adapter.style.structuredMessageItemTappedBackgroundColor);
                    textView.setBackground(itemDrawable);
                } else {
                    textView.setBackgroundColor(adapter.style.structuredMessageItemTappedBackgroundColor);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new ItemDelayRunnable(this), 400);
                // Every item blocks further taps: a URL item until its link is dismissed, any other
                // item until its delayed action has been sent.
                adapter.actionInProgress = true;
                if (!item.type.equals("url")) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.actionInProgress = false;
                        }
                    }, 400);
                }
            }
        }
    }
}
