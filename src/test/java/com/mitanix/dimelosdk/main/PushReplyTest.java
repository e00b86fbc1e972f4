/*
 * Drives one push through the whole reply path. It configures the SDK, passes a push map to
 * MitanixController.handleNotification, reads the posted notification and its first action, and
 * fills that action's saved intent with typed text the way RemoteInput does. The intent is then
 * handed straight to ReplyBroadcastReceiver. The test passes once the notification is gone and the
 * reply's text is the first message the local ChatServer received.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** A push shows a notification with a Reply action, and the reply is posted. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushReplyTest extends StandInChat {
    @Test
    public void aPushShowsANotificationWhoseReplyIsPosted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user identifier here matches the uid inside the push's appdata.
        MitanixController.initialize(app).configureAll("", null, false, SECRET, "", "localhost", null, null, "u-1", "Ann", null, null, false);
        Map<String, String> push = new HashMap<>();
        push.put("appdata", "{\"t\":\"m\",\"uuid\":\"p-1\",\"s\":\"a\",\"t_uuid\":\"\",\"tr\":false,\"d\":1700000000,\"uid\":\"u-1\",\"mitanix\":\"1.0\"}");
        push.put("alert", "How can I help?");
        push.put("category", "interactive");
        // handleNotification must return true, meaning it accepted the push.
        assertTrue(MitanixController.handleNotification(app, push, null));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read back by the id the SDK posts it under.
        Notification notification = shadowOf(manager).getNotification(5347);
        assertEquals("How can I help?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification.Action reply = notification.actions[0];
        // The saved intent is what the system would send when Reply is tapped; the typed text is
        // added to it before delivery.
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("KEY_INLINE_REPLY", "Thanks");
        // Stores the text under the inline-reply key through RemoteInput.addResultsToIntent, the
        // way the system fills a reply.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
        new ReplyBroadcastReceiver().onReceive(app, intent);

        // The reply is sent asynchronously, so the test waits until the notification has been
        // cancelled before checking the server.
        await(() -> shadowOf(manager).getNotification(5347) == null);
        assertEquals("Thanks", server.messages.get(0).getString("text"));
    }
}
