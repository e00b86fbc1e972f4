/*
 * Resends the held message through sendMessage, then raises message.retryCount, which
 * RetryErrorListener uses to cap resends and choose the delay.
 */
package com.mitanix.dimelosdk.main;

class RetryRunnable implements Runnable {

    final RetryErrorListener owner;

    RetryRunnable(RetryErrorListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.messaging.sendMessage(this.owner.message, this.owner.callback);
        owner.message.retryCount += 1;
    }

}
