/*
 * Resends a failed message once the user confirms retry, first resetting its send state and
 * swapping the error icon for a spinner.
 */
package com.mitanix.dimelosdk.main;

import android.content.DialogInterface;
import android.view.View;

class RetryDialogListener implements DialogInterface.OnClickListener {

    final RetryClickListener clickListener;

    RetryDialogListener(RetryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Location rows pass no spinner, so for them only the icon is hidden.
        if (clickListener.spinner != null) {
            clickListener.spinner.setVisibility(View.VISIBLE);
        }
        // The flags are reset before sendMessage, so a rebind shows the message as pending rather
        // than failed.
        clickListener.message.dirty = false;
        clickListener.message.synced = false;
        clickListener.errorIcon.setVisibility(View.GONE);
        clickListener.message.retryCount = 0;
        clickListener.adapter.components.backend.sendMessage(clickListener.message);
    }
}
