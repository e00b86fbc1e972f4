/*
 * Holds one preview request, meaning the MessagingApi, the attachment and the caller's callback,
 * so it can wait in the pending list and later fetch attachment.previewUrl through the shared
 * image fetcher.
 */
package com.mitanix.dimelosdk.main;

import app.chat.pages.Attachment;

class PreviewRunnable implements Runnable {

    final MessagingApi messaging;
    final Attachment attachment;
    final MessagingApi.ResultCallback callback;

    PreviewRunnable(MessagingApi messaging, Attachment attachment, MessagingApi.ResultCallback callback) {
        this.messaging = messaging;
        this.attachment = attachment;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.messaging.sourceFetcher.fetch(this.attachment.previewUrl, new PreviewCallback(this));
    }

}
