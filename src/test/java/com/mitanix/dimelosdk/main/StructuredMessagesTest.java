/*
 * Robolectric tests of structured agent messages on the chat screen: quick replies, cards,
 * carousels, rich links, and the in-app web dialog. Messages are queued on the local ChatServer
 * before openChat, and rows are reached through the StandInChat helpers. Answers are checked by
 * what the server received, whose messages list holds the queued agent messages first and any
 * replies after them. Web dialog tests drive the page's JavaScript bridge by reflection to play
 * the page's script.
 */
package com.mitanix.dimelosdk.main;

import static com.obbera.dsi.orangemobile.WebLayer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdResources;

import com.mitanix.dimelosdk.utilities.ScreenUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Structured messages and the in-app web dialog, served by the stand-in and tapped on the chat screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StructuredMessagesTest extends StandInChat {
    /**
     * A select message with disable_text_input must hide the input bar. Tapping a reply must post
     * it with its item and question uuids and bring the input bar back.
     */
    @Test
    public void aQuickReplyIsAnsweredAndTextInputComesBack() throws Exception {
        // addAgentMessage returns the stored JSON, so the uuid the server gave the question is
        // kept to compare with in_reply_to_uuid.
        String asked = server.addAgentMessage("{\"text\":\"Pick one\",\"structured_content\":{\"type\":\"select\",\"disable_text_input\":true,"
                + "\"items\":[{\"title\":\"Yes\",\"uuid\":\"r-yes\"},{\"title\":\"No\",\"uuid\":\"r-no\"}]}}").getString("uuid");
        ChatActivity chat = withHistory(openChat());
        ViewGroup picker = row(chat, 0).findViewById(IdResources.quick_replies);
        // The picker's children follow the items' order, so child 1 is the second item.
        assertEquals("No", ((TextView) picker.getChildAt(1)).getText().toString());
        View inputBar = chat.findViewById(IdResources.mitanix_chat_inputbar);
        assertEquals(View.GONE, inputBar.getVisibility());

        picker.getChildAt(0).performClick();
        // The server holds the one agent message, so a size of 2 means the reply has arrived.
        await(() -> server.messages.size() == 2);
        JSONObject answer = server.messages.get(1);
        assertEquals("Yes", answer.getString("text"));
        assertEquals("r-yes", answer.getString("structured_reply_uuid"));
        assertEquals(asked, answer.getString("in_reply_to_uuid"));
        assertEquals(View.VISIBLE, inputBar.getVisibility());
    }

    @Test
    public void cardsCarouselsAndRichLinksShowTheirPartsAndACardItemIsAnswered() throws Exception {
        // Queues four rows in this order: rich link, carousel, a poll the screen does not know,
        // and a template card. row indices 0 to 3 below rely on that order.
        server.addAgentMessage("{\"structured_content\":{\"type\":\"rich_link\",\"title\":\"Docs\",\"url\":\"https://example.org/docs\"}}");
        // The second carousel item names attachment c2, which is described in
        // structured_attachments; the first item has no image.
        server.addAgentMessage("{\"structured_content\":{\"type\":\"carousel\",\"items\":[{\"title\":\"One\"},{\"title\":\"Two\",\"attachment_uuid\":\"c2\"}]},"
                + "\"structured_attachments\":[{\"uuid\":\"c2\",\"contentType\":\"image/png\",\"dataURL\":\"https://localhost/c2.png\",\"imageSize\":[40,20]}]}");
        server.addAgentMessage("{\"text\":\"Plain words\",\"structured_content\":{\"type\":\"poll\"}}");
        String card = server.addAgentMessage("{\"structured_content\":{\"type\":\"template\",\"title\":\"Plan\",\"subtitle\":\"Monthly\","
                + "\"url\":\"https://example.org/p\",\"url_text\":\"See plan\",\"attachment_uuid\":\"img\",\"items\":[{\"title\":\"Buy\",\"type\":\"reply\",\"uuid\":\"i-buy\"}]},"
                + "\"structured_attachments\":[{\"uuid\":\"img\",\"contentType\":\"image/png\",\"dataURL\":\"https://localhost/img.png\",\"imageSize\":[40,20]}]}").getString("uuid");
        ChatActivity chat = withHistory(openChat());
        assertEquals("Docs", text(row(chat, 0), IdResources.title_text_view));
        // The rich link's url view shows only the url's host, not the full address.
        assertEquals("example.org", text(row(chat, 0), IdResources.url_text_view));
        RecyclerView cards = row(chat, 1).findViewById(IdResources.horizontal_recycler_view);
        // The carousel is its own RecyclerView, so its second card is awaited separately from the
        // outer row.
        await(() -> cards.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Two", text(cards.findViewHolderForAdapterPosition(1).itemView, IdResources.title_text_view));
        // The image container is shown for the card whose attachment_uuid matches an entry in
        // structured_attachments.
        assertEquals(View.VISIBLE, cards.findViewHolderForAdapterPosition(1).itemView.findViewById(IdResources.image_view_container).getVisibility());
        assertEquals("Plain words", text(row(chat, 2), IdResources.text)); // an unknown type is a plain message
        View template = row(chat, 3);
        assertEquals("Monthly", text(template, IdResources.sub_title_text_view));
        // With url_text present, the url view shows that text instead of the address.
        assertEquals("See plan", text(template, IdResources.url_text_view));
        assertEquals(View.VISIBLE, template.findViewById(IdResources.image_view_container).getVisibility());

        ((ViewGroup) template.findViewById(IdResources.container_options_view)).getChildAt(0).performClick();
        ((ViewGroup) template.findViewById(IdResources.container_options_view)).getChildAt(0).performClick(); // a quick second tap
        // Four queued agent messages plus one answer make 5. After the two taps above, idle gives
        // any second send time to land, and the count must still be exactly 5, so the quick second
        // tap sent nothing.
        await(() -> server.messages.size() >= 5);
        idle(10);
        assertEquals(5, server.messages.size());
        // The answer carries the tapped item's uuid and the card message's uuid.
        assertEquals("i-buy", server.messages.get(4).getString("structured_reply_uuid"));
        assertEquals(card, server.messages.get(4).getString("in_reply_to_uuid"));
    }

    /**
     * A card targeting the webview must open RcWebViewDialogFragment sized by webview_height, load
     * its url, take a new title from the page's bridge, and close when the bridge's close is
     * called.
     */
    @Test
    public void aWebviewCardOpensTheDialogWhosePageRetitlesAndClosesIt() throws Exception {
        server.addAgentMessage("{\"structured_content\":{\"type\":\"template\",\"title\":\"Form\",\"url\":\"https://example.org/form\",\"target\":\"webview\",\"webview_height\":\"compact\"}}");
        ChatActivity chat = withHistory(openChat());
        row(chat, 0).findViewById(IdResources.header_container).performClick();
        await(() -> chat.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") != null);
        RcWebViewDialogFragment web = (RcWebViewDialogFragment) chat.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        await(() -> web.getDialog() != null && web.getDialog().isShowing());
        ViewGroup box = web.getDialog().findViewById(IdResources.webView_container);
        // The WebView is the last child of webView_container, which is how it is found here.
        WebView page = (WebView) box.getChildAt(box.getChildCount() - 1);
        assertEquals("https://example.org/form", shadowOf(page).getLastLoadedUrl());
        // Full height is the screen height minus the status and navigation bars. With compact the
        // dialog must be half of that; for example, 1000 px available gives 500.
        int full = ScreenUtils.getScreenHeight(chat) - ScreenUtils.getStatusBarHeight(chat) - ScreenUtils.getNavigationBarHeight(chat, true);
        assertEquals(full / 2, web.getDialog().getWindow().getAttributes().height);

        // The bridge is the object registered under EMWebviewMessageHandler, and its methods are
        // called by reflection as the page's script would call them.
        Object bridge = shadowOf(page).getJavascriptInterface("EMWebviewMessageHandler");
        Method setTitle = bridge.getClass().getMethod("setTitle", String.class);
        setTitle.setAccessible(true);
        setTitle.invoke(bridge, "Step 2");
        // The dialog's title view must show the text passed to setTitle.
        assertEquals("Step 2", ((TextView) web.getDialog().findViewById(IdResources.title_text_view)).getText().toString());
        Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        // The dialog's fragment must be gone from the manager after the bridge's close.
        await(() -> chat.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") == null);
    }

    /**
     * Checks that the dialog's close callback runs exactly once per dialog, and on the main
     * thread, whether the close button or the page's script closes it.
     */
    @Test
    public void theWebDialogTellsItsCallerOnceOnTheMainThreadWhenItsCloseButtonOrItsPageClosesIt() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ThemeFragment.StyleConfig style = new ThemeFragment.StyleConfig(null);
        // The style gets its defaults from the host's resources, since no chat screen has filled
        // it.
        style.loadDefaults(host, host.getResources());
        // A thread-safe list, since the callback may be invoked from a thread other than the
        // test's.
        List<Thread> told = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 2; i++) {
            RcWebViewDialogFragment web = new RcWebViewDialogFragment();
            web.setArguments(new Bundle());
            // Only the final callback matters here; it records the thread it runs on, so both how
            // many times it ran and where can be checked.
            web.showDialog(style, host.getSupportFragmentManager(), false, "compact", null, () -> told.add(Thread.currentThread()));
            await(() -> web.getDialog() != null && web.getDialog().isShowing());
            if (i == 0) {
                web.getDialog().findViewById(IdResources.close_view).performClick();
            } else { // the page's script calls close on a WebView thread
                ViewGroup box = web.getDialog().findViewById(IdResources.webView_container);
                Object bridge = shadowOf((WebView) box.getChildAt(box.getChildCount() - 1)).getJavascriptInterface("EMWebviewMessageHandler");
                Method close = bridge.getClass().getMethod("close");
                close.setAccessible(true);
                Thread page = new Thread(() -> { try { close.invoke(bridge); } catch (Exception e) { throw new RuntimeException(e); } });
                page.start();
                // join makes sure close has returned before the test waits for the dialog's
                // fragment to go.
                page.join();
            }
            await(() -> host.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") == null);
            // One more entry per dialog means the callback ran once for this close and did not run
            // again for the earlier one.
            assertEquals(i + 1, told.size());
            // Even when close came from the extra thread, the callback must have run on the main
            // looper's thread.
            assertSame(Looper.getMainLooper().getThread(), told.get(i));
        }
    }

    /**
     * A card whose target is not webview, and a card with no target, must both start an
     * ACTION_VIEW intent for their url rather than open the web dialog.
     */
    @Test
    public void otherTargetsAndCardsWithoutATargetGoToTheBrowser() throws Exception {
        server.addAgentMessage("{\"structured_content\":{\"type\":\"template\",\"title\":\"Out\",\"url\":\"https://example.org/out\",\"target\":\"blank\"}}");
        server.addAgentMessage("{\"structured_content\":{\"type\":\"template\",\"title\":\"Bare\",\"url\":\"https://example.org/bare\"}}");
        ChatActivity chat = withHistory(openChat());
        // Row 0 has target blank and row 1 has no target; each click must start a browser intent
        // for its own url.
        for (int i = 0; i < 2; i++) {
            row(chat, i).findViewById(IdResources.header_container).performClick();
            Intent browser = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(i == 0 ? "https://example.org/out" : "https://example.org/bare", browser.getDataString());
            ((MessageAdapter) ((RecyclerView) chat.findViewById(IdResources.message_list)).getAdapter()).resetActionInProgress(); // as onResume does
        }
        // Neither tap may have added the web dialog's fragment.
        assertTrue(chat.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") == null);
    }
}
