/*
 * Tests how Message reads a server message's JSON, including location, attachments and carousel
 * content, and that the output of toJson parses back to the same message. serverMessage builds one
 * fully filled payload. The round-trip test parses it, checks it field by field, then serialises
 * it and parses it again. The second test feeds a sparse payload to pin down the defaults and to
 * show how a malformed attachment entry is handled.
 */
package app.chat.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {
    /**
     * The location mixes strings (d, lng) with a number (lat), so the parser must accept both
     * forms, and the second carousel card has no items list at all.
     */
    private static JSONObject serverMessage() throws Exception {
        return new JSONObject()
                .put("uuid", "m1").put("sender", "agent").put("date", 1700000000L).put("text", "Hello")
                .put("userName", "Ann").put("threadUuid", "t1")
                .put("location", new JSONObject().put("address", "Main St").put("d", "2.5").put("lat", 12.5).put("lng", "-3.25"))
                .put("attachments", new JSONArray().put(new JSONObject()
                        .put("uuid", "a1").put("contentType", "application/pdf").put("previewURL", "https://h/p")
                        .put("filename", "doc.pdf").put("dataURL", "https://h/d").put("length", 2048)
                        .put("imageSize", new JSONArray().put(640).put(480))))
                .put("structured_content", new JSONObject().put("type", "carousel").put("items", new JSONArray()
                        .put(new JSONObject().put("title", "Card 1").put("items", new JSONArray()
                                .put(new JSONObject().put("title", "Open").put("type", "url").put("url", "https://h/x").put("uuid", "i1"))))
                        .put(new JSONObject().put("title", "Card 2"))));
    }

    @Test
    public void serverJsonIsParsedAndRoundTripsThroughToJson() throws Exception {
        Message message = new Message(serverMessage(), null);

        assertEquals("Hello", message.text);
        // date is a boxed Long, which lets a missing date stay null, as the next test expects.
        assertEquals(Long.valueOf(1700000000L), message.date);
        assertTrue(message.isAttached());
        Attachment attachment = message.attachments.getAttachments().get(0);
        assertTrue(attachment.isPdf());
        assertEquals(2048, attachment.length);
        assertEquals(480, attachment.imageSize[1]);
        // lng was sent as the string "-3.25" yet reads back as a double.
        assertEquals(-3.25, message.location.lng, 0);
        assertTrue(message.isCarousel());
        assertEquals(2, message.structuredContent.cards.size());
        assertEquals("https://h/x", message.structuredContent.cards.get(0).structuredContentItems.get(0).url);
        // Server messages count as sent; a message is unread until marked.
        assertTrue(message.synced);
        assertFalse(message.read);

        // threadClosed is changed before serialising, so the round trip runs with a value other
        // than the parsed one.
        message.threadClosed = true;
        Message copy = new Message(message.toJson(), null);
        assertTrue(copy.isSameMessage(message));
        assertTrue(copy.isCarousel());
        // The fields read on the copy (file name, preview URL, lat, address) must survive toJson,
        // not only the fields asserted on the original.
        assertEquals("doc.pdf", copy.attachments.getAttachments().get(0).fileName);
        assertEquals("https://h/p", copy.attachments.getAttachments().get(0).previewUrl);
        assertEquals(12.5, copy.location.lat, 0);
        assertEquals("Main St", copy.location.address);
    }

    @Test
    public void missingFieldsTakeDefaultsAndABadAttachmentEndsTheList() throws Exception {
        // The second attachments entry is a bare string, not an object, and text, threadUuid,
        // date, location and structured content are all absent.
        JSONObject json = new JSONObject().put("uuid", "m2").put("sender", "user")
                .put("attachments", new JSONArray().put(new JSONObject().put("uuid", "a1").put("contentType", "image/png")).put("oops"));
        Message message = new Message(json, null);

        // Missing strings become empty strings, while the missing date above stays null.
        assertEquals("", message.text);
        assertEquals("", message.threadUuid);
        assertNull(message.date);
        assertFalse(message.hasLocation());
        // Only the valid first attachment is kept: the string entry stops the list without making
        // the whole message fail to parse.
        assertEquals(1, message.attachments.count());
        assertFalse(message.isCarousel());
    }
}
