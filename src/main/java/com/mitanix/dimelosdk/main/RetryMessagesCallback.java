package com.mitanix.dimelosdk.main;

import app.chat.pages.Message;

import com.mitanix.dimelosdk.main.MessagingApi.ApiError;

import java.util.List;

/**
 * Continues the resend chain after the fetch that follows a send, whether the fetch succeeded or
 * failed, so a failed fetch does not stop pending sends.
 */
class RetryMessagesCallback implements ChatManager.MessagesCallback {

    final SendRetryCallback retryCallback;

    RetryMessagesCallback(SendRetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void onSent() {

    }

    @Override
    public void onError(ApiError error) {
        retryCallback.chatManager.resendPending(retryCallback.threadUuid);
    }

    @Override
    public void onQueued() {

    }

    @Override
    public void onMessages(List<Message> messages, long startDate, long endDate, boolean wantsMore, boolean threadClosed) {
        retryCallback.chatManager.resendPending(retryCallback.threadUuid);
    }
}
