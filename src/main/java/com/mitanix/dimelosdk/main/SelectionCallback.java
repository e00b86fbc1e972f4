/*
 * Dismiss callback for an action handed on by ItemDelayRunnable. It clears the fragment's web view
 * dialog and the adapter's tap guard.
 */
package com.mitanix.dimelosdk.main;

class SelectionCallback implements RcWebViewDialogFragment.DismissListener {
    final ItemDelayRunnable runnable;

    SelectionCallback(ItemDelayRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss() {
        runnable.listener.adapter.chatFragment.clearWebViewDialog();
        runnable.listener.adapter.actionInProgress = false;
    }
}
