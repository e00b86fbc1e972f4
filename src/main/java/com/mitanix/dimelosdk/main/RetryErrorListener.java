/*
 * Handles failures of a sendMessage request. Each failure first closes the network activity
 * without draining the pending list. It then either schedules a resend of the same message with a
 * growing delay or reports the error.
 */
package com.mitanix.dimelosdk.main;

import android.os.Handler;
import android.os.Looper;

import app.chat.pages.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RetryErrorListener implements Response.ErrorListener {

    final MessagingApi messaging;
    final Message message;
    final MessagingApi.JsonCallback callback;

    RetryErrorListener(MessagingApi messaging, Message message, MessagingApi.JsonCallback callback) {
        this.messaging = messaging;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        messaging.onNetworkDone(false);
        MessagingApi.ApiError mainError = MessagingApi.ApiError.fromNetworkError(error);
        // Only status -3 is retried, while retryCount is below 3. Delay is 5 s when retryCount is 0,
        // then retryCount times 10 s: 10 s, then 20 s.
        if (mainError.status == -3 && message.retryCount < 3) {
            // The resend is posted to the main looper after the delay and runs there through
            // RetryRunnable.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable resend = new RetryRunnable(this);
            long delay = 5 * 1000L;
            if (message.retryCount != 0) delay = message.retryCount * 10 * 1000L;
            mainHandler.postDelayed(resend, delay);
        } else {
            callback.onError(mainError);
        }
    }
}
