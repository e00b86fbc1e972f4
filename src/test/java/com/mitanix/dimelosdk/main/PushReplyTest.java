package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.ChatServer;

/** J22: a push shows a notification with a Reply action, and the reply is posted. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushReplyTest {
    private static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Test
    public void aPushShowsANotificationWhoseReplyIsPosted() throws Exception {
        Field instance = MitanixController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MessagingApi.enabled = true;
        ChatServer server = ChatServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            MitanixController.initialize(app).configureAll("", null, false, SECRET, "", "localhost", null, null, "u-1", "Ann", null, null, false);
            Map<String, String> push = new HashMap<>();
            push.put("appdata", "{\"t\":\"m\",\"uuid\":\"p-1\",\"s\":\"a\",\"t_uuid\":\"\",\"tr\":false,\"d\":1700000000,\"uid\":\"u-1\",\"mitanix\":\"1.0\"}");
            push.put("alert", "How can I help?");
            push.put("category", "interactive");
            assertTrue(MitanixController.handleNotification(app, push, null));

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(manager).getNotification(5347);
            assertEquals("How can I help?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Notification.Action reply = notification.actions[0];
            Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
            Bundle typed = new Bundle();
            typed.putCharSequence("KEY_INLINE_REPLY", "Thanks");
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
            new ReplyBroadcastReceiver().onReceive(app, intent);

            for (int i = 0; i < 300 && shadowOf(manager).getNotification(5347) != null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertNull(shadowOf(manager).getNotification(5347));
            assertEquals("Thanks", server.messages.get(0).getString("text"));
        } finally {
            server.stop();
        }
    }
}
