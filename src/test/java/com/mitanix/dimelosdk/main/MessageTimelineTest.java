/*
 * Tests MessageTimeline directly, without any screen. Each test builds it from a fresh ChatManager
 * and DraftPreferences on the Robolectric application, feeds it server-shaped JSON through
 * parseMessagesResponse or reset, then reads the message list, the stored page number or the
 * system message. The page helper creates numbered messages whose uuid and date rise together,
 * which assertInDateOrder depends on.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.chat.pages.ConversationSummary;
import app.chat.pages.Message;
import app.chat.pages.MessageTimeline;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric because ChatManager, DraftPreferences and MitanixController.initialize
 * all need an Android Context.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTimelineTest {
    private ChatManager session;
    private DraftPreferences storage;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // A new session and storage per test, so one test's parsed messages and stored page number
        // are not seen by the next.
        session = new ChatManager(app, MitanixController.initialize(app).components);
        storage = new DraftPreferences(app);
    }

    // A server page: messages first..last, newest first.
    private static JSONObject page(int first, int last) throws Exception {
        // Message i gets uuid m<i> and date 1000 + i, so date order and uuid-number order are the
        // same. page(1, 25) puts m25 first and m1 last.
        JSONArray messages = new JSONArray();
        for (int i = last; i >= first; i--) {
            messages.put(new JSONObject().put("uuid", "m" + i).put("sender", "agent").put("date", 1000 + i).put("text", "t" + i));
        }
        return new JSONObject().put("messages", messages);
    }

    /**
     * Only valid for lists that start at m1: it expects position i to hold m<i+1> and the size to
     * equal count.
     */
    private static void assertInDateOrder(List<Message> messages, int count) {
        assertEquals(count, messages.size());
        for (int i = 0; i < count; i++) {
            assertEquals("m" + (i + 1), messages.get(i).uuid);
        }
    }

    @Test
    public void aNewestFirstPageIsStoredInDateOrderOnPagesOf20() throws Exception {
        MessageTimeline timeline = new MessageTimeline(session, storage);
        // 25 messages arrive newest first. The test expects them stored oldest first and the page
        // number to be 2, which is 25 divided into pages of 20, rounded up.
        timeline.parseMessagesResponse(page(1, 25));

        assertInDateOrder(timeline.getMessages(), 25);
        assertEquals(2, storage.getMessagePageNumber());
        // A second DraftPreferences reads the same stored value, so the page number persists
        // beyond the object that wrote it.
        assertEquals(2, new DraftPreferences(RuntimeEnvironment.getApplication()).getMessagePageNumber()); // kept for the next start
    }

    @Test
    public void theServersCopyOfAPendingMessageWithFewerAttachmentsReplacesIt() throws Exception {
        MessageTimeline timeline = new MessageTimeline(session, storage);
        JSONArray attachments = new JSONArray().put(new JSONObject().put("uuid", "a1").put("contentType", "image/png"))
                .put(new JSONObject().put("uuid", "a2").put("contentType", "image/png"));
        JSONObject message = new JSONObject().put("uuid", "m1").put("sender", "user").put("userName", "Ann").put("date", 1001)
                .put("attachments", attachments);
        // The pending copy is parsed from a string clone of message, so synced_with_server false
        // is set only on the clone and message itself stays without the flag.
        timeline.parseMessagesResponse(new JSONObject().put("messages", new JSONArray().put(new JSONObject(message.toString()).put("synced_with_server", false))));
        // attachments is the same JSONArray held inside message, so removing here leaves the
        // server copy below with one attachment.
        attachments.remove(1);
        timeline.parseMessagesResponse(new JSONObject().put("messages", new JSONArray().put(message)));

        // The server copy replaces the pending one outright: one attachment, not two, and the
        // message is now synced.
        assertEquals(1, timeline.getMessages().get(0).attachments.count());
        assertTrue(timeline.getMessages().get(0).synced);
    }

    @Test
    public void resetShowsTheSystemMessage() throws Exception {
        // The welcome text is put in the session's cache store before the timeline is built, so
        // reset can read it.
        session.getCacheStore().update(new JSONObject().put("welcomeMessage", "Welcome!"));
        MessageTimeline timeline = new MessageTimeline(session, storage);
        timeline.getNotices().add(new ConversationSummary("t1", "agent", "hi", 1000L, "Ann", 0));

        // After reset the list must hold only the system message, whose text is the cached welcome
        // text.
        timeline.reset("t1");

        Message system = timeline.getSystemMessage();
        assertEquals(List.of(system), timeline.getMessages());
        assertTrue(system.isSystem());
        assertEquals("Welcome!", system.text);
    }

    @Test
    public void aResponseWithoutMessagesChangesNothing() throws Exception {
        MessageTimeline timeline = new MessageTimeline(session, storage);
        // parseMessagesResponse must return null for a response with no messages key and leave the
        // timeline empty.
        assertNull(timeline.parseMessagesResponse(new JSONObject().put("threads", new JSONArray())));
        assertTrue(timeline.isEmpty());
    }
}
