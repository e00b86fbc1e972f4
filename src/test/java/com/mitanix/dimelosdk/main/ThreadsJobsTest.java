/*
 * Robolectric tests of the threads list screen and of push handling, run against the chat server
 * held in the inherited server field. Each test seeds agent messages on that server, and may also
 * set per-thread info or a style listener. It then opens ThreadsListActivity with rc_threadEnabled
 * and polls with await until MitanixController's backend holds the expected threads before it
 * reads any view. The helpers read the backend's threads and messages, find the chat fragment by
 * its tag, and scroll a thread's row into view so that its view holder exists. The push tests
 * build the data map the SDK reads and count notifications through Robolectric's shadow
 * NotificationManager.
 */
package com.mitanix.dimelosdk.main;

import static com.obbera.dsi.orangemobile.WebLayer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.pages.ConversationSummary;
import app.resources.IdResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** The threads list against the stand-in server, and the push rules that can fail (the push reply's own test is PushReplyTest). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThreadsJobsTest extends StandInChat {
    @Test
    public void theListShowsEachThreadWithItsAgentLastMessageTimeBadgeAndClosedState() throws Exception {
        // t-1 gets one agent message that is never marked read, so its row should show a badge of
        // 1.
        server.addAgentMessage("{\"threadUuid\":\"t-1\",\"userName\":\"Bob\",\"text\":\"Hello\"}");
        // addAgentMessage returns the stored message, and putting its uuid into server.read marks
        // it read, so t-2 has no unread agent message and its badge stays hidden.
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-2\",\"userName\":\"Eve\",\"text\":\"Hi\"}").getString("uuid"));
        // A message whose sender is "user" becomes t-2's last message, which the row shows with
        // the "You: " prefix.
        server.addAgentMessage("{\"threadUuid\":\"t-2\",\"sender\":\"user\",\"text\":\"Bye\"}");
        // closed=true in the thread info is what makes the close icon visible on t-2's row.
        server.threadInfo.put("t-2", new JSONObject().put("closed", true));
        // The non-null drawable asserted at the end shows that the row still draws an icon when
        // the style gives resource 0.
        MitanixController.initialize(RuntimeEnvironment.getApplication()).setStyleListener(style -> style.threadClosedIconRes = 0); // unresolved: the bundled icon
        ThreadsListActivity activity = openThreads();
        // The list loads asynchronously, so views are only inspected once the backend holds both
        // threads.
        await(() -> threads().size() == 2);
        View open = row(activity, "t-1"), closed = row(activity, "t-2");
        assertEquals("Bob", text(open, IdResources.user_name));
        assertEquals("Hello", text(open, IdResources.text));
        assertEquals("1", text(open, IdResources.badge));
        assertEquals(View.VISIBLE, open.findViewById(IdResources.badge).getVisibility());
        // Only checks that some date text was set; its exact value is not asserted.
        assertFalse(text(open, IdResources.date).isEmpty());
        // An open thread keeps the close icon hidden, while the closed one shows it.
        assertEquals(View.GONE, open.findViewById(IdResources.close).getVisibility());
        assertEquals("Eve", text(closed, IdResources.user_name));
        assertEquals("You: Bye", text(closed, IdResources.text));
        assertEquals(View.GONE, closed.findViewById(IdResources.badge).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(IdResources.close).getVisibility());
        assertNotNull(((ImageView) closed.findViewById(IdResources.close)).getDrawable());
    }

    @Test
    public void aSummaryWithACompanyShowsItAsTheHeaderRow() throws Exception {
        // t-1 ends with the user's own message and has no company info, so its row stays an
        // ordinary thread row.
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-1\",\"text\":\"Hi\"}").getString("uuid"));
        server.addAgentMessage("{\"threadUuid\":\"t-1\",\"sender\":\"user\",\"text\":\"Thanks\"}");
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-2\",\"text\":\"Hello\"}").getString("uuid"));
        // companyTitle and companySubtitle in t-2's info turn that row into a header: thread_view
        // goes GONE and the company fields carry the text instead.
        server.threadInfo.put("t-2", new JSONObject().put("companyTitle", "Acme").put("companySubtitle", "We answer within a day"));
        // Three distinct Typeface instances, so assertSame can tell which style field each
        // TextView received.
        Typeface[] fonts = {Typeface.create(Typeface.SERIF, Typeface.BOLD), Typeface.create(Typeface.SERIF, Typeface.ITALIC), Typeface.MONOSPACE};
        MitanixController.initialize(RuntimeEnvironment.getApplication()).setStyleListener(style -> { // the host's style
            style.companyMessageTitleFont = fonts[0];
            style.companyMessageSubtitleFont = fonts[1];
            style.threadsListMessageFont = fonts[2];
        });
        ThreadsListActivity activity = openThreads();
        await(() -> threads().size() == 2);
        View header = row(activity, "t-2");
        assertEquals(View.GONE, header.findViewById(IdResources.thread_view).getVisibility());
        assertEquals("Acme", text(header, IdResources.company_message_title));
        assertEquals("We answer within a day", text(header, IdResources.company_message_subtitle));
        View thread = row(activity, "t-1");
        assertEquals(View.VISIBLE, thread.findViewById(IdResources.thread_view).getVisibility());
        // assertSame rather than assertEquals: the row must apply the very Typeface objects that
        // the style listener set.
        assertSame(fonts[0], ((TextView) header.findViewById(IdResources.company_message_title)).getTypeface());
        assertSame(fonts[1], ((TextView) header.findViewById(IdResources.company_message_subtitle)).getTypeface());
        assertSame(fonts[2], ((TextView) thread.findViewById(IdResources.text)).getTypeface());
    }

    @Test
    public void tappingAThreadOpensItsChatBackUpdatesItsRowAndAnotherShowsOnlyItsOwn() throws Exception {
        // t-1 has a text message followed by a location message with empty text, so its last
        // message is the location.
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-1\",\"text\":\"First thread\"}").getString("uuid"));
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-1\",\"text\":\"\",\"location\":{\"address\":\"Quai 1\",\"lat\":48.8,\"lng\":2.3}}").getString("uuid"));
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-2\",\"text\":\"Second thread\"}").getString("uuid"));
        ThreadsListActivity activity = openThreads();
        await(() -> threads().size() == 2);
        // Clicking the row should replace the list with a chat fragment for that thread, which is
        // read after idle(5).
        row(activity, "t-1").performClick();
        idle(5);
        // The chat fragment receives the thread's uuid as its "threadUuid" argument.
        assertEquals("t-1", chat(activity).getArguments().getString("threadUuid"));
        // The chat fetches /messages with a threadUuid=t-1 query, which is how its history is
        // limited to that thread.
        await(() -> server.calls.stream().anyMatch(c -> c.path.equals("/messages") && String.valueOf(c.query).contains("threadUuid=t-1")));
        await(() -> chatTexts().contains("First thread"));
        // The t-2 message must not appear in t-1's chat.
        assertFalse(chatTexts().contains("Second thread"));
        activity.onBackPressed(); // the row of the thread shows its last message, here a location
        // The expected value differs from both the empty text and the address "Quai 1"; index 1
        // depends on the order in which the backend returns the threads.
        assertEquals("\uD83D\uDCCD", threads().get(1).lastMessageText);
        row(activity, "t-2").performClick(); // another thread shows only its own messages
        idle(5);
        await(() -> chatTexts().contains("Second thread"));
        // Exact match: after t-2 opens, the backend's messages hold only that thread's single
        // message, with nothing left over from t-1.
        assertEquals("Second thread\n", chatTexts());
    }

    @Test
    public void theNewThreadButtonStartsAThreadWhoseFirstMessageTheServerStores() throws Exception {
        // Two read threads, fewer than the three that hide the button in the next test, so the
        // create button should appear.
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-1\",\"text\":\"Old\"}").getString("uuid"));
        server.read.add(server.addAgentMessage("{\"threadUuid\":\"t-2\",\"text\":\"Older\"}").getString("uuid"));
        ThreadsListActivity activity = openThreads();
        View button = activity.findViewById(IdResources.create_thread_button);
        // Waits on both conditions because the button's visibility is only settled after the list
        // has loaded.
        await(() -> threads().size() == 2 && button.getVisibility() == View.VISIBLE);
        button.performClick();
        idle(5);
        // The new thread's uuid arrives in the chat fragment's arguments, together with
        // isNewThread=true.
        String uuid = chat(activity).getArguments().getString("threadUuid");
        assertTrue(chat(activity).getArguments().getBoolean("isNewThread"));
        ((EditText) activity.findViewById(IdResources.mitanix_message_field)).setText("A new question");
        activity.findViewById(IdResources.mitanix_send_button).performClick();
        // The two seeded messages are indices 0 and 1, so the sent one is index 2, and it must
        // carry the new thread's uuid.
        await(() -> server.messages.size() == 3);
        assertEquals("A new question", server.messages.get(2).getString("text"));
        assertEquals(uuid, server.messages.get(2).getString("threadUuid"));
        assertNotEquals("t-1", uuid);
        activity.onBackPressed(); // back to the list, which now has the new thread
        // After going back, the list is loaded again and includes the new thread, whose row shows
        // the user's message with the "You: " prefix.
        await(() -> threads().size() == 3);
        assertEquals("You: A new question", text(row(activity, uuid), IdResources.text));
    }

    @Test
    public void noNewThreadButtonOnceTheOpenThreadsReachTheServerMaximum() throws Exception {
        // Three open threads reach the server's maximum in this setup, so the create button must
        // stay hidden.
        for (String thread : new String[] {"t-1", "t-2", "t-3"}) {
            server.read.add(server.addAgentMessage("{\"threadUuid\":\"" + thread + "\",\"text\":\"Hi\"}").getString("uuid"));
        }
        ThreadsListActivity activity = openThreads();
        await(() -> threads().size() == 3);
        // Lets the screen run further after the load, so that a late change to the button would be
        // seen before GONE is asserted.
        idle(5);
        assertEquals(View.GONE, activity.findViewById(IdResources.create_thread_button).getVisibility());
    }

    @Test
    public void withNoThreadYetTheScreenStartsANewOneAtOnce() throws Exception {
        // No messages are seeded, so the server has no threads to return.
        ThreadsListActivity activity = openThreads();
        // Waits for the /threads fetch first, then for the chat fragment that the empty result
        // brings up.
        await(() -> server.calls.stream().anyMatch(c -> c.path.equals("/threads")));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null);
        assertTrue(chat(activity).getArguments().getBoolean("isNewThread"));
        assertTrue(threads().isEmpty());
    }

    @Test
    public void aListFetchThatFailsOnceTheScreenIsGoneIsDropped() throws Exception {
        // The next GET /threads answers with status 500.
        server.failNext("GET /threads", 500);
        ActivityController<ThreadsListActivity> screen = Robolectric.buildActivity(ThreadsListActivity.class,
                chatIntent(ThreadsListActivity.class).putExtra("rc_threadEnabled", true)).setup();
        // The screen is destroyed before the failed fetch comes back; the test has no assertion
        // and passes as long as nothing throws while that failure is handled later.
        screen.pause().stop().destroy();
        // Waits until the server has received the call, then runs idle(5) before the test ends.
        await(() -> server.calls.stream().anyMatch(c -> c.path.equals("/threads")));
        idle(5);
    }

    @Test
    public void aPushWithoutAThreadUuidUpdatesTheOpenThreadsChat() throws Exception {
        // A single thread, so the list screen opens its chat without a tap.
        server.addAgentMessage("{\"threadUuid\":\"t-1\",\"text\":\"Only one\"}");
        ThreadsListActivity activity = openThreads(); // the only open thread opens by itself
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null);
        idle(5);
        // Counts /threads fetches before the push, so that the later await can detect a new one.
        long fetches = server.calls.stream().filter(c -> c.path.equals("/threads")).count();
        // The appdata has no t_uuid key at all, unlike the pushes in the next test.
        Map<String, String> push = push("{\"t\":\"m\",\"uuid\":\"p-1\",\"s\":\"a\",\"tr\":false,\"d\":1700000000,\"uid\":\"u-1\",\"n\":1,\"mitanix\":\"1.0\"}");
        // handleNotification reports the push as handled, yet no system notification is posted
        // while the chat is on screen.
        assertTrue(MitanixController.handleNotification(activity, push, null));
        assertEquals(0, notifications().size());
        await(() -> server.calls.stream().filter(c -> c.path.equals("/threads")).count() > fetches); // the list reloads instead
    }

    @Test
    public void aPushForAnotherUserOrInstallationOrAnUnsupportedVersionIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ninth argument, u-1, is the user id that each push's uid is matched against.
        MitanixController.initialize(app).configureAll("", null, false, SECRET, "", "localhost", null, null, "u-1", "Ann", null, null, false);
        // Fields shared by every push; each case appends the field that differs, followed by the
        // version.
        String message = "\"t\":\"m\",\"uuid\":\"p-1\",\"s\":\"a\",\"t_uuid\":\"\",\"tr\":false,\"d\":1700000000,";
        // A different uid is rejected.
        assertFalse(MitanixController.handleNotification(app, push("{" + message + "\"uid\":\"u-2\",\"mitanix\":\"1.0\"}"), null));
        // An "i" field naming another installation is rejected, even with no uid given.
        assertFalse(MitanixController.handleNotification(app, push("{" + message + "\"i\":\"another-installation\",\"mitanix\":\"1.0\"}"), null));
        // The right user but a mitanix version of 2.0 is rejected.
        assertFalse(MitanixController.handleNotification(app, push("{" + message + "\"uid\":\"u-1\",\"mitanix\":\"2.0\"}"), null));
        // None of the rejected pushes posted a notification.
        assertEquals(0, notifications().size());
        // Only the push with the matching uid and version 1.0 is handled, and it posts exactly one
        // notification.
        assertTrue(MitanixController.handleNotification(app, push("{" + message + "\"uid\":\"u-1\",\"mitanix\":\"1.0\"}"), null));
        assertEquals(1, notifications().size());
    }

    /**
     * Builds a push's data map as handleNotification takes it: the SDK payload as a JSON string
     * under "appdata" and the visible text under "alert".
     */
    private static Map<String, String> push(String appdata) {
        Map<String, String> push = new HashMap<>();
        push.put("appdata", appdata);
        push.put("alert", "New message");
        return push;
    }

    private static List<android.app.Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow NotificationManager lists every notification posted so far in this test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static ThreadsListActivity openThreads() {
        // setup() takes the activity through create, start and resume, so the returned screen is
        // already on display.
        Intent intent = chatIntent(ThreadsListActivity.class).putExtra("rc_threadEnabled", true);
        return Robolectric.buildActivity(ThreadsListActivity.class, intent).setup().get();
    }

    private static List<ConversationSummary> threads() {
        // Reads the backend's current list each time it is called, which is what lets await poll
        // it.
        return MitanixController.getInstance().components.backend.getThreads();
    }

    private static ChatFragment chat(ThreadsListActivity activity) {
        // This tag is also the one the await checks use; when no chat is shown the result is null,
        // and the cast passes it through.
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        return (ChatFragment) chat;
    }

    private static String chatTexts() {
        StringBuilder texts = new StringBuilder();
        // Every text is followed by a newline, so a single message "X" gives "X\n", which the
        // exact check in the tapping test relies on.
        for (app.chat.pages.Message message : MitanixController.getInstance().components.backend.getMessages()) texts.append(message.text).append('\n');
        return texts.toString();
    }

    /** The row of a thread in the threads list, scrolled into view. */
    private static View row(ThreadsListActivity activity, String uuid) {
        // Stays -1 when the uuid is not in the list; if the uuid appeared twice, the last match
        // would win.
        int position = -1;
        for (int i = 0; i < threads().size(); i++) if (uuid.equals(threads().get(i).uuid)) position = i;
        ThreadsFragment fragment = (ThreadsFragment) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
        RecyclerView list = fragment.getView().findViewById(IdResources.threads_list);
        RecyclerView.ViewHolder holder = null;
        // RecyclerView only binds rows near the visible area, so the loop scrolls and idles up to
        // 20 times until a holder exists; if none ever does, reading itemView fails the test.
        for (int i = 0; i < 20 && holder == null; i++) {
            list.scrollToPosition(position);
            idle(1);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }
}
