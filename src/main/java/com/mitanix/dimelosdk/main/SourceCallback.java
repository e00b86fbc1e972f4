/*
 * Receives the outcome of one source image fetch started by SourceRunnable and passes it to the
 * caller's callback. Errors are retried through fetchSource, counted on the instance-wide
 * sourceRetries.
 */
package com.mitanix.dimelosdk.main;

import app.image.ImageData;
import app.image.ImageFetcher;

import com.android.volley.VolleyError;

class SourceCallback implements ImageFetcher.ResultCallback {

    final SourceRunnable owner;

    SourceCallback(SourceRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ImageData result, boolean fromCache) {
        if (result == null || result.bitmap == null) {
            if (!fromCache) owner.messaging.onNetworkDone(true);
            owner.callback.onEmpty();
        } else {
            if (!fromCache) owner.messaging.onNetworkDone(true);
            owner.callback.onResult(result, fromCache);
        }
    }

    @Override
    public void onError(VolleyError cause) {
        MessagingApi.ApiError mainError = MessagingApi.ApiError.fromNetworkError(cause);
        // Same rule as previews: -3 retries uncounted, and the twelfth counted failure across all
        // source fetches resets the counter and reports.
        if (owner.messaging.sourceRetries > 10) {
            owner.messaging.sourceRetries = 0;
            owner.callback.onError(mainError);
        } else {
            if (mainError.status != -3) {
                owner.messaging.sourceRetries += 1;
            }
            owner.messaging.fetchSource(owner.url, owner.callback);
        }
        owner.messaging.onNetworkDone(true);
    }
}
