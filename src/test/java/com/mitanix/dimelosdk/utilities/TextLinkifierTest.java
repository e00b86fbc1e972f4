/*
 * Checks that TextLinkifier.linkifyAsync replaces a TextView's text with a Spanned holding one
 * ClickableSpan per URL. The result only lands through the main looper, so the linkify helper
 * sleeps 10 ms and then idles the looper, for up to 200 rounds, until the view's text becomes
 * Spanned.
 */
package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLinkifierTest {

    @Test
    public void urlsBecomeSpansThatOpenThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        // The comma and period after the URLs must stay outside the spans, as the substring checks
        // show; both https and ftp URLs count as links.
        String text = "See https://example.com/a?b=1, or ftp://files.example.org/x. Bye";
        view.setText(text);

        Spanned spanned = linkify(new TextLinkifier(), view);
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        assertEquals("https://example.com/a?b=1", text.substring(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])));
        assertEquals("ftp://files.example.org/x", text.substring(spanned.getSpanStart(spans[1]), spanned.getSpanEnd(spans[1])));

        // Clicking the first span starts an ACTION_VIEW intent for that URL, which Robolectric
        // records as the next started activity.
        spans[0].onClick(view);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a?b=1", opened.getDataString());
    }

    @Test
    public void aLinkifierUsedAgainMarksOnlyTheNewTextsLinks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextLinkifier linkifier = new TextLinkifier();
        TextView first = new TextView(activity), second = new TextView(activity);
        // The first view holds two links; if anything from that run carried over, the second view
        // would have more than its single span.
        first.setText("Read https://example.com/a and https://example.com/b");
        second.setText("See https://example.com/c");

        linkify(linkifier, first);
        Spanned spanned = linkify(linkifier, second);
        assertEquals(1, spanned.getSpans(0, spanned.length(), ClickableSpan.class).length);
    }

    private static Spanned linkify(TextLinkifier linkifier, TextView view) throws Exception {
        linkifier.linkifyAsync(view);
        // Loops until the text's type changes; if it never becomes Spanned within 200 rounds, the
        // cast on return fails the test.
        for (int i = 0; i < 200 && !(view.getText() instanceof Spanned); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Spanned) view.getText();
    }
}
