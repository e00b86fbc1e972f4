/*
 * Base class for the screen tests. One local ChatServer starts per test class and stops after it.
 * Before each test the SDK's static singleton state is cleared and the server reset. The helpers
 * open ChatActivity with the host's extras, wait until registration and history have arrived, find
 * bound list rows, read text and filter recorded server calls. await turns a false result from
 * WebLayer.waitOnClock into a test failure.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.pages.Message;
import app.resources.IdResources;

import com.obbera.dsi.orangemobile.WebLayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ChatServer;

/**
 * What the chat screen tests share: the stand-in server on https://localhost (its tests run with
 * {@code @ConscryptMode(OFF)}), a fresh SDK for each test, the chat as the host opens it, and waits
 * on the SDK (WebLayer.waitOnClock), which answers on Volley's threads and posts delayed work to the main looper.
 */
abstract class StandInChat {
    /**
     * Passed both as the mitanix_api_secret extra and to configureAll, so the screens and direct
     * configuration use the same secret.
     */
    static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshSdkAndServer() throws Exception {
        // Clears MitanixController's static instance and notifThreadUuid by reflection, so
        // initialize builds a new controller and no thread id carries over from the previous test.
        for (String name : new String[] {"instance", "notifThreadUuid"}) {
            Field field = MitanixController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Sets the static MessagingApi.enabled flag back to true before every test.
        MessagingApi.enabled = true;
        server.reset();
    }

    /** The extras a host gives the SDK's screens: user u-1 against the stand-in, JWT minted from the secret. */
    static Intent chatIntent(Class<? extends Activity> screen) {
        // The jwt extra is put with an explicit null, so the screen gets no token, while the other
        // extras point at localhost and user u-1.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("mitanix_api_secret", SECRET).putExtra("mitanix_host_name", "localhost")
                .putExtra("mitanix_user_identifier", "u-1").putExtra("mitanix_jwt", (String) null);
    }

    static ActivityController<ChatActivity> openChat() {
        // setup takes the activity through create, start and resume, so the chat fragment and its
        // views exist when this returns.
        return Robolectric.buildActivity(ChatActivity.class, chatIntent(ChatActivity.class)).setup();
    }

    /** The chat's screen once it has registered and shows all that the stand-in serves. */
    static ChatActivity withHistory(ActivityController<ChatActivity> chat) throws Exception {
        // The count is read before waiting, so the wait targets what the server held when the chat
        // opened.
        int served = server.messages.size();
        // Ready means a POST to /register has been recorded and the SDK's timeline holds as many
        // messages as the server served.
        await(() -> !calls("POST", "/register").isEmpty() && timeline().size() == served);
        return chat.get();
    }

    /**
     * Types into the message field and clicks send, as a user would.
     */
    static void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(IdResources.mitanix_message_field)).setText(text);
        activity.findViewById(IdResources.mitanix_send_button).performClick();
    }

    static List<Message> timeline() {
        // Reads the messages held by the current controller's backend, so it reflects whichever
        // SDK instance the test created.
        return MitanixController.getInstance().components.backend.getMessages();
    }

    static List<ChatServer.Call> calls(String method, String path) {
        List<ChatServer.Call> found = new ArrayList<>();
        for (ChatServer.Call call : server.calls) {
            // Method and path must both match exactly; query strings or other verbs are not
            // matched.
            if (call.method.equals(method) && call.path.equals(path)) found.add(call);
        }
        return found;
    }

    /** The chat's list row at a position, once bound (scrolled into view: new rows may scroll the list meanwhile). */
    static View row(ChatActivity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(IdResources.message_list);
        // A one-element array lets the lambda store the holder it found, since captured locals
        // must be effectively final.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        await(() -> {
            // Scrolls on every try, because rows arriving meanwhile can push the position out of
            // view again.
            list.scrollToPosition(position);
            return (holder[0] = list.findViewHolderForAdapterPosition(position)) != null;
        });
        return holder[0].itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void await(WebLayer.Condition condition) throws Exception {
        // Fails the test when waitOnClock returns false, so a wait that gives up is never silently
        // ignored.
        assertTrue(WebLayer.waitOnClock(condition));
    }
}
