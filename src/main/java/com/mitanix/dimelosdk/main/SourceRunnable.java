/*
 * Holds one source request, meaning the MessagingApi, the URL and the callback, so it can wait in
 * the pending list and later fetch through the shared image fetcher.
 */
package com.mitanix.dimelosdk.main;

class SourceRunnable implements Runnable {

    final MessagingApi messaging;
    final String url;
    final MessagingApi.ResultCallback callback;

    SourceRunnable(MessagingApi messaging, String url, MessagingApi.ResultCallback callback) {
        this.messaging = messaging;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.messaging.sourceFetcher.fetch(this.url, new SourceCallback(this));
    }

}
