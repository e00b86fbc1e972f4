package com.mitanix.dimelosdk.main;

import app.chat.pages.Message;

import com.mitanix.dimelosdk.main.MessagingApi.ApiError;

/**
 * Drives the resendPending chain. After a successful send it fetches from the cursor and then
 * resends. After an error it resends unless the status is -4.
 */
class SendRetryCallback implements ChatManager.SendCallback<Void> {

    final ChatManager chatManager;
    final String threadUuid;

    SendRetryCallback(ChatManager chatManager, String threadUuid) {
        this.chatManager = chatManager;
        this.threadUuid = threadUuid;
    }

    @Override
    public void onSent() {

    }

    @Override
    public void onError(Message message, ApiError error) {
        if (error.status != -4) {
            chatManager.resendPending(threadUuid);
        }
    }

    @Override
    public void onQueued() {

    }

    @Override
    public void onResult(Void object) {
        chatManager.fetchMessages(10, chatManager.cursor, 0, threadUuid, new RetryMessagesCallback(this));
    }
}
