/*
 * Turns URLs inside a TextView's text into clickable links. linkifyAsync builds the spannable on a
 * background thread and sets it on the main thread. buildSpannable resets the shared spannable and
 * spans fields, and findLinks fills spans with one ClickableSpan per match. Those spans are then
 * attached over their matched ranges.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.utils.SdkLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinkifier {
    private ArrayList<LinkSpan> spans = new ArrayList<LinkSpan>();
    private SpannableString spannable;
    /**
     * Matches a letters-and-digits scheme, then "://", then characters up to a space, comma,
     * quote, angle or closing bracket or line break. The last character may not be a period, so a
     * trailing full stop stays outside the link.
     */
    private final Pattern urlPattern = Pattern.compile("([A-Za-z0-9]+([_\\\\.\\\\-]?[a-zA-Z0-9]+):\\/\\/[^ ,''>\\]\\)\\r\\n]*[^\\. ,''>\\]\\)\\r\\n])");

    class LinkSpan {
        ClickableSpan span;
        int start;
        int end;
        CharSequence text;
    }

    private SpannableString buildSpannable(String text) {
        spannable = new SpannableString(text);
        spans.clear();
        this.findLinks();
        for (LinkSpan span : spans) {
            spannable.setSpan(span.span, span.start, span.end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    private void findLinks() {
        Matcher m = urlPattern.matcher(spannable);
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();

            LinkSpan spanText = new LinkSpan();
            spanText.text = spannable.subSequence(start, end);
            // Each span opens its own matched text as an ACTION_VIEW intent; when no app handles
            // it, the exception is logged rather than thrown.
            spanText.span = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    try {
                        v.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(spanText.text.toString()))
                        );
                    } catch (ActivityNotFoundException e) {
                        SdkLog.debug("Please configure your deeplink (AndroidManifest)");
                    }
                }
            };
            spanText.start = start;
            spanText.end = end;
            spans.add(spanText);
        }
    }

    public void linkifyAsync(final TextView textView) {
        new AsyncTask<Void, Void, SpannableString>() {
            @Override
            protected SpannableString doInBackground(Void... params) {
                return buildSpannable(textView.getText().toString());
            }

            @Override
            protected void onPostExecute(SpannableString spannableString) {
                // onPostExecute runs on the main thread, where the view may be updated.
                textView.setText(spannableString);
            }
        }.execute();
    }
}
