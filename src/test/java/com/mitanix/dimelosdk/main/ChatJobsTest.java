/*
 * Exercises the chat's main flows against the HTTPS server inherited from StandInChat. These cover
 * registration with a signed JWT, history and older pages, sending and resending, blank input,
 * read marking and unread counts, an inactive source, and kept drafts. Each test opens a chat or
 * configures MitanixController, waits with await until calls records the expected requests, then
 * checks the server's state and the rows the activity shows.
 */
package com.mitanix.dimelosdk.main;

import static com.obbera.dsi.orangemobile.WebLayer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.chat.pages.Message;
import app.resources.IdResources;

import com.mitanix.dimelosdk.utilities.JsonUtils;
import com.mitanix.dimelosdk.utilities.JwtCodec;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ChatServer;

/** The chat's core jobs (register, history, sending, marking read, drafts) against the stand-in server on https://localhost. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in's HttpsServer uses too
public class ChatJobsTest extends StandInChat {
    @Test
    public void configuringRegistersWithAJwtMintedFromTheSecret() throws Exception {
        MitanixController sdk = MitanixController.initialize(RuntimeEnvironment.getApplication());
        // configureAll is given the secret and the host localhost, so registration goes to the
        // test server.
        sdk.configureAll("", null, false, SECRET, "", "localhost", null, null, "u-1", "Ann", null, null, false);
        await(() -> !calls("POST", "/register").isEmpty());
        ChatServer.Call register = calls("POST", "/register").get(0);
        assertEquals("com.obbera.dsi.orangemobile", register.body.getString("appId"));
        assertEquals("Ann", register.body.getString("userName"));
        // parseClaimsJws throws unless the JWT's HMAC signature matches the key made from the hex
        // SECRET, so this line is the signature check.
        Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(JsonUtils.hexToBytes(SECRET))).build().parseClaimsJws(register.jwt);
        Map<String, Object> claims = JwtCodec.parseClaims(register.jwt);
        assertEquals("u-1", claims.get("userId"));
        // The apiKey claim must equal the controller's own key.
        assertEquals(sdk.getApiKey(), claims.get("apiKey"));
    }

    @Test
    public void theChatShowsTheHistoryAndPullingDownFetchesOlderMessages() throws Exception {
        // The first message is from the user, and there are 21 in all, one more than the first
        // page of 20.
        server.addAgentMessage("{\"sender\":\"user\",\"text\":\"m0\"}");
        for (int i = 1; i <= 20; i++) server.addAgentMessage("{\"text\":\"m" + i + "\"}");
        ChatActivity activity = openChat().get();
        await(() -> timeline().size() >= 20);
        // The first fetch asks for 20, which leaves m0 for the older page.
        assertTrue(calls("GET", "/messages").get(0).query.equals("limit=20"));
        View last = row(activity, timeline().size() - 1);
        assertEquals("m20", text(last, IdResources.text));
        assertEquals("Agent", text(last, IdResources.agent_name));

        row(activity, 0); // pulling down to the top fetches the older page
        await(() -> timeline().size() == 21);
        // The older page is requested with an until= bound.
        assertTrue(calls("GET", "/messages").stream().anyMatch(c -> c.query.contains("until=")));
        for (int i = 0; i <= 20; i++) assertEquals("m" + i, text(row(activity, i), IdResources.text));
        View first = row(activity, 0);
        // The oldest row is the user's message, so it has the user layout's error icon view and a
        // date label.
        assertTrue(first.findViewById(IdResources.mitanix_user_text_message_error_icon) != null);
        assertTrue(text(first, IdResources.date).length() > 0);
    }

    @Test
    public void aChatOpenedWithAnEmptySecretAndNoCurrentJwtClosesAtOnce() {
        // An empty secret with no current JWT leaves the chat nothing to authenticate with, so it
        // finishes during setup.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, chatIntent(ChatActivity.class).putExtra("mitanix_api_secret", "")).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTypedTextIsPostedAndShownAndAFailedSendIsRetried() throws Exception {
        ChatActivity activity = openChat().get();
        await(() -> !calls("POST", "/register").isEmpty());
        send(activity, "Hello there");
        await(() -> server.messages.size() == 1);
        assertEquals("Hello there", calls("POST", "/messages").get(0).body.getString("text"));
        assertEquals("user", server.messages.get(0).getString("sender"));
        assertEquals("Hello there", text(row(activity, 0), IdResources.text));

        // Only the next POST /messages fails, with status 500.
        server.failNext("POST /messages", 500);
        send(activity, "Again");
        Message failed = timeline().get(timeline().size() - 1);
        View[] errorIcon = new View[1];
        // Waits until the message is flagged dirty and its row shows the error icon, and the array
        // carries the icon out of the lambda.
        await(() -> failed.dirty && (errorIcon[0] = row(activity, timeline().indexOf(failed))
                .findViewById(IdResources.mitanix_user_text_message_error_icon)).getVisibility() == View.VISIBLE);
        errorIcon[0].performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.messages.size() == 2);
        assertEquals("Again", server.messages.get(1).getString("text"));
        // The retry reuses the failed message's uuid, so the server stores the same message rather
        // than a new one.
        assertEquals(failed.uuid, server.messages.get(1).getString("uuid"));
    }

    @Test
    public void aMessageSentWhileTheRegistrationFailsIsKeptFailedForResend() throws Exception {
        server.failNext("POST /register", 500);
        openChat();
        // Waits for the failed registration to be recorded and for the api state to read 0.
        await(() -> !calls("POST", "/register").isEmpty() && MitanixController.getInstance().components.api.getState() == 0);
        // The registration retried by the send fails as well, hence two register calls.
        server.failNext("POST /register", 500);
        Message message = new Message(null, false, "Hello", null, null, null);
        // Sent through the backend directly, not through the UI.
        MitanixController.getInstance().components.backend.sendMessage(message);
        // The failed message still joins the timeline, marked dirty so it can be resent.
        await(() -> message.dirty && timeline().contains(message));
        assertEquals(2, calls("POST", "/register").size());
    }

    @Test
    public void aBlankTextIsNotSent() throws Exception {
        ChatActivity activity = openChat().get();
        await(() -> !calls("POST", "/register").isEmpty());
        // Only spaces and a newline.
        send(activity, "  \n ");
        idle(20);
        assertTrue(calls("POST", "/messages").isEmpty());
        assertTrue(timeline().isEmpty());
    }

    @Test
    public void openingTheChatMarksTheAgentMessagesReadAndTheCountFollowsTheServer() throws Exception {
        // Both uuids are kept so they can be found in the read request.
        String first = server.addAgentMessage("{\"text\":\"Hello\"}").getString("uuid");
        String second = server.addAgentMessage("{\"text\":\"Are you there?\"}").getString("uuid");
        MitanixController sdk = MitanixController.initialize(RuntimeEnvironment.getApplication());
        List<Integer> told = new ArrayList<>();
        // Every count the listener receives is recorded in order.
        sdk.setReadListener(told::add);
        openChat();
        // The count first reaches 2 from the server before the open chat marks the messages read.
        await(() -> sdk.getUnreadCount() == 2);
        await(() -> !calls("POST", "/mark_messages").isEmpty());
        String read = calls("POST", "/mark_messages").get(0).body.getJSONArray("readMessageUUIDs").toString();
        assertTrue(read.contains(first) && read.contains(second));
        // The server's own count drops to 0 once the mark request is handled.
        assertEquals(0, server.unreadCount());
        await(() -> sdk.getUnreadCount() == 0);
        assertTrue(told.contains(2));
        // The listener heard 2 at some point, and the last count it heard is 0.
        assertEquals(0, (int) told.get(told.size() - 1));
    }

    @Test
    public void anInactiveSourceStopsTheFetches() throws Exception {
        // The server reports its source as inactive.
        server.setActive(false);
        openChat();
        await(() -> !calls("POST", "/register").isEmpty());
        idle(150); // the chat polls every 5 s while open
        // Only the first fetch happens, so polling does not run.
        assertEquals(1, calls("GET", "/messages").size());
    }

    @Test
    public void anUnsentTextIsRestoredWhenTheChatOpensAgainEvenIfLeftRightAfterTyping() {
        ActivityController<ChatActivity> chat = openChat();
        ((EditText) chat.get().findViewById(IdResources.mitanix_message_field)).setText("half typed");
        idle(5);
        chat.pause().stop().destroy();
        ActivityController<ChatActivity> again = openChat();
        EditText field = again.get().findViewById(IdResources.mitanix_message_field);
        assertEquals("half typed", field.getText().toString());
        // The restored draft is cleared and then replaced, so a newer draft has to overwrite the
        // old one.
        field.setText("");
        idle(5);
        field.setText("typed and left");
        again.pause().stop().destroy(); // before the send button's fade ends
        idle(5);
        field = openChat().get().findViewById(IdResources.mitanix_message_field);
        // The last text typed is restored even though the chat closed before the idle.
        assertEquals("typed and left", field.getText().toString());
    }
}
