package com.mitanix.dimelosdk.main;

import com.mitanix.dimelosdk.main.MessagingApi.ApiError;

/**
 * Ignores every event. For callers that need a ResultCallback<Integer> but no reaction.
 */
class IntegerCallback implements ChatManager.ResultCallback<Integer> {

    @Override
    public void onSent() {

    }

    @Override
    public void onError(ApiError error) {

    }

    @Override
    public void onQueued() {

    }

    @Override
    public void onResult(Integer object) {

    }
}
