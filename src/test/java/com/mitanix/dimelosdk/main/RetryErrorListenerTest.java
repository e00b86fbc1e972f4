/*
 * Checks which Volley errors RetryErrorListener resends and when it gives up. Each listener is
 * built from the SDK's MessagingApi, a Message and a callback that records the status of every
 * reported error. A lost connection must schedule a resend 5000 ms ahead on the main looper
 * without reporting anything. A timeout, or a lost connection once the message's retryCount has
 * reached 3, must be reported through onError.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import app.chat.pages.Message;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryErrorListenerTest {

    @Test
    public void onlyALostConnectionIsSentAgainAndOnlyThreeTimes() {
        // Uses the MessagingApi from a fresh SDK initialisation, without a server, since only
        // scheduling and reporting are checked.
        MessagingApi api = MitanixController.initialize(RuntimeEnvironment.getApplication()).components.api;
        final List<Integer> reported = new ArrayList<>();
        MessagingApi.JsonCallback<JSONObject> callback = new MessagingApi.JsonCallback<JSONObject>() {
            // Only error statuses are recorded; the other callbacks do nothing, so reported holds
            // just what reached onError.
            @Override public void onError(MessagingApi.ApiError error) { reported.add(error.status); }
            @Override public void onSuccess(JSONObject result) { }
            @Override public void onQueued() { }
            @Override public void onSent() { }
        };
        Message message = new Message(null, false, "hello", null, null, null);

        new RetryErrorListener(api, message, callback).onErrorResponse(new NoConnectionError());
        assertTrue(reported.isEmpty());
        // The Robolectric main-looper clock is paused, so the retry must appear as the next
        // scheduled task, exactly 5000 ms past the current uptime.
        assertEquals(SystemClock.uptimeMillis() + 5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        new RetryErrorListener(api, message, callback).onErrorResponse(new TimeoutError());
        message.retryCount = 3;
        new RetryErrorListener(api, message, callback).onErrorResponse(new NoConnectionError());
        // In call order, the timeout reported -2 and the lost connection at retryCount 3 reported
        // -3; the first lost connection reported nothing.
        assertEquals(List.of(-2, -3), reported);
    }
}
