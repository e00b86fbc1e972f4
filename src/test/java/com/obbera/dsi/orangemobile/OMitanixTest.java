/*
 * Drives the OMitanix plugin's open method through WebLayer.call, then checks the intent it starts
 * and the ChatActivity built from that intent. Before each test the MitanixController singleton is
 * cleared by reflection, so no configuration carries over from one test to the next. The first
 * test runs against ChatServer and checks the shown history, the toolbar title, and that every
 * server call carries a JWT for the user. The second test checks that a bad hostName is refused
 * and that a chat opened with neither secret nor jwt finishes at once.
 */
package com.obbera.dsi.orangemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.IdResources;

import com.mitanix.dimelosdk.main.ChatActivity;
import com.mitanix.dimelosdk.main.MitanixController;
import com.mitanix.dimelosdk.utilities.JwtCodec;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.ChatServer;

/** OMitanix.open, posted by the web layer, configures the chat SDK and opens the chat. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OMitanixTest {
    /**
     * Passed as the apiSecret option in the tests.
     */
    private static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Before
    public void freshSdk() throws Exception {
        // Sets the private static instance field to null, so each test starts without the
        // controller a previous test created.
        Field instance = MitanixController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void openShowsTheChatWithTheUsersHistory() throws Exception {
        // Stopped in the finally block, so the server shuts down even when an assertion fails.
        ChatServer server = ChatServer.start();
        try {
            // A message with no threadUuid, so it belongs to the plain chat history.
            server.addAgentMessage("{\"text\":\"Hello Bea, how can I help?\"}");
            WebLayer web = new WebLayer();
            // hostName is a bare host name; the second test shows that a URL is refused.
            JSONObject answer = web.call("OMitanix", "open", new JSONObject().put("apiSecret", SECRET)
                    .put("hostName", "localhost").put("userId", "u-7").put("userName", "Bea"));
            assertTrue(answer.getBoolean("success"));

            // open does not show the chat itself; it starts ChatActivity from the web layer's
            // activity and passes the user id as the mitanix_user_identifier extra.
            Intent started = shadowOf(web.activity).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("u-7", started.getStringExtra("mitanix_user_identifier"));
            // Robolectric only records started intents, so the chat activity has to be built here
            // from the recorded intent.
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started).setup().get();
            // The SDK waits on the main looper's clock (it registers 500 ms after set-up).
            assertTrue(WebLayer.waitOnClock(() -> shows(chat.getWindow().getDecorView(), "Hello Bea, how can I help?")));
            // The test relies on the title being the toolbar's second child.
            TextView title = (TextView) ((ViewGroup) chat.findViewById(IdResources.toolbar)).getChildAt(1); // drawn beside the background
            assertEquals("Chat", title.getText().toString());
            // isShown together with a positive width checks that the title is actually laid out
            // and visible, not just holding the text.
            assertTrue(title.isShown() && title.getWidth() > 0);
            // Every request the chat made; each one's jwt must carry userId u-7.
            for (ChatServer.Call call : server.calls) {
                assertEquals("u-7", JwtCodec.parseClaims(call.jwt).get("userId"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedOptionIsRejectedAndWithoutASecretOrJwtTheChatClosesAtOnce() throws Exception {
        WebLayer web = new WebLayer();
        // A full URL as hostName is refused with the "Invalid hostName" error, and no activity is
        // started.
        JSONObject refused = web.call("OMitanix", "open", new JSONObject().put("apiSecret", SECRET).put("hostName", "https://localhost/"));
        assertFalse(refused.getBoolean("success"));
        assertEquals("Mitanix: Invalid hostName", refused.getJSONObject("error").getString("message"));
        assertNull(shadowOf(web.activity).getNextStartedActivity());
        // With neither apiSecret nor jwt, open still succeeds and starts the chat with an empty
        // secret extra.
        assertTrue(web.call("OMitanix", "open", new JSONObject().put("hostName", "localhost").put("userId", "u-7"))
                .getBoolean("success"));
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals("", started.getStringExtra("mitanix_api_secret"));
        // ChatActivity starts finishing during setup when it has no secret and no jwt.
        assertTrue(Robolectric.buildActivity(ChatActivity.class, started).setup().get().isFinishing());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; for a view
     * that is not a ViewGroup, the loop runs zero times.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
