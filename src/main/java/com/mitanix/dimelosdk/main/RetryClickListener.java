/*
 * Opens a dialog when a failed message's error icon is tapped. The retry button hands this
 * listener, with its adapter, views and message, to RetryDialogListener; the cancel button only
 * closes the dialog.
 */
package com.mitanix.dimelosdk.main;

import android.app.AlertDialog;
import android.view.View;

import app.resources.StringResources;
import app.chat.pages.Message;

class RetryClickListener implements View.OnClickListener {
    final MessageAdapter adapter;
    final View errorIcon;
    final View spinner;
    final Message message;

    RetryClickListener(MessageAdapter adapter, View errorIcon, View spinner, Message message) {
        this.adapter = adapter;
        this.errorIcon = errorIcon;
        this.spinner = spinner;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // setCancelable(false) means the back key and outside taps do not close the dialog, so one
        // of its buttons must be chosen.
        new AlertDialog.Builder(errorIcon.getContext())
                .setCancelable(false)
                .setMessage(errorIcon.getContext().getResources().getString(StringResources.rc_failed_send_message))
                .setPositiveButton(StringResources.rc_retry_button_title, new RetryDialogListener(this))
                .setNegativeButton(StringResources.rc_cancel_button_title, null)
                .show();
    }
}
