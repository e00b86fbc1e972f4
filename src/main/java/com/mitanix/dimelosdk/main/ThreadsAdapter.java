/*
 * Binds a list of conversation summaries to rows of a RecyclerView, styling each row from the
 * theme's colors, fonts and text sizes. Row 0 can show a company message panel instead of a
 * conversation row when that summary has a company title or subtitle. Typefaces and spans derived
 * during binding are cached in adapter fields and shared by all rows. updateThreads swaps the
 * content in place, setMaxHeight caps the company panel's height and rebinds row 0, and a tap on a
 * conversation row reports its position to the click listener.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obbera.dsi.orangemobile.R;
import app.chat.pages.ConversationSummary;

import com.mitanix.dimelosdk.utilities.DMXEllipsizeTextView;
import com.mitanix.dimelosdk.utilities.DMXMaxHeightLinearLayout;
import com.mitanix.dimelosdk.utilities.ScreenUtils;
import com.mitanix.dimelosdk.utilities.TypefaceSpan;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ThreadsAdapter extends RecyclerView.Adapter<ThreadsAdapter.ThreadViewHolder> {

    /**
     * Each derived typeface is created from a row's message view the first time it is needed and
     * then reused for the adapter's lifetime; later theme changes do not rebuild it.
     */
    private Typeface italicTypeface;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    /**
     * The same two span objects are attached to the message text of every row sent by the user.
     */
    private TypefaceSpan italicSpan, regularSpan;

    /**
     * Views are looked up once per inflated row; binding checks the company title and subtitle
     * views for null before use.
     */
    class ThreadViewHolder extends RecyclerView.ViewHolder {
        private TextView messageText;
        private TextView userName;
        private TextView date;
        private TextView badge;
        private ImageView closeIcon;
        private View separator;
        private View rowRoot;
        private DMXEllipsizeTextView companyTitle;
        private DMXEllipsizeTextView companySubtitle;
        private View threadView;
        private DMXMaxHeightLinearLayout companyView;

        ThreadViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.text);
            userName = view.findViewById(R.id.user_name);
            date = view.findViewById(R.id.date);
            badge = view.findViewById(R.id.badge);
            closeIcon = view.findViewById(R.id.close);
            separator = view.findViewById(R.id.separator);
            rowRoot = view.findViewById(R.id.row_root);
            companyTitle = view.findViewById(R.id.company_message_title);
            companySubtitle = view.findViewById(R.id.company_message_subtitle);
            companyView = view.findViewById(R.id.company_message_view);
            threadView = view.findViewById(R.id.thread_view);
        }
    }

    private MitanixController.ThreadClickListener listener;
    private List<ConversationSummary> threads;
    private ThemeFragment.StyleConfig theme;

    /**
     * The list is kept by reference rather than copied, so updateThreads also changes the caller's
     * list.
     */
    public ThreadsAdapter(List<ConversationSummary> threads, MitanixController.ThreadClickListener listener, ThemeFragment.StyleConfig theme) {
        this.threads = threads;
        this.listener = listener;
        this.theme = theme;
    }

    @Override
    public int getItemCount() {
        return threads.size();
    }

    /**
     * The item id is the position, so an id belongs to a slot rather than to a conversation and
     * moves to another conversation when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final ThreadViewHolder holder, final int position) {
        // Applied on every bind before the branch, so row 0 picks up the latest value passed to
        // setMaxHeight.
        holder.companyView.setMaxHeightPx(maxHeight);

        final ConversationSummary thread = threads.get(position);
        // Because && binds tighter than ||, this means (both company fields null) || not first
        // row. For example, position 0 with a title takes the company branch, while position 3
        // with a title still shows a normal conversation row.
        if (thread.companyTitle == null && thread.companySubtitle == null || position != 0) {
            holder.threadView.setVisibility(View.VISIBLE);
            holder.companyView.setVisibility(View.GONE);

            holder.separator.setBackgroundColor(theme.threadsListSeparatorColor);

            // User Name
            holder.userName.setTextColor(theme.threadsListAgentNameColor);

            // Body Text
            holder.messageText.setTextColor(theme.threadsListMessageColor);

            // Date
            holder.date.setTextColor(theme.threadsListDateColor);

            // Badge
            holder.badge.setTextColor(theme.badgeTextColor);

            // The cast requires the badge background in the row layout to be a GradientDrawable;
            // any other drawable type throws here.
            GradientDrawable background = (GradientDrawable) holder.badge.getBackground();
            background.setColor(theme.badgeBackgroundColor);
            holder.badge.setBackground(background);

            // Reference comparison skips setTypeface when the view already holds the theme font.
            if (null != theme.badgeFont && holder.badge.getTypeface() != theme.badgeFont) {
                holder.badge.setTypeface(theme.badgeFont);
            }
            // User Name Font
            if (null != theme.threadsListAgentNameFont && holder.userName.getTypeface() != theme.threadsListAgentNameFont) {
                holder.userName.setTypeface(theme.threadsListAgentNameFont);
            }
            // Body Text Font
            if (null != theme.threadsListMessageFont && holder.messageText.getTypeface() != theme.threadsListMessageFont) {
                holder.messageText.setTypeface(theme.threadsListMessageFont);
            }
            // Date Font
            if (null != theme.threadsListDateFont && holder.date.getTypeface() != theme.threadsListDateFont) {
                holder.date.setTypeface(theme.threadsListDateFont);
            }

            // Badge Text Size
            holder.badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.badgeTextSize);

            // User Name Text Size
            holder.userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.threadsListAgentNameTextSize);

            // Body Text Size
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.threadsListMessageTextSize);

            // Date Font Size
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.threadsListDateTextSize);

            // Messages the user sent get the localized "you" prefix in italic and the message in
            // regular style. For example, a 3-character prefix and the message "hi" give endText "
            // hi": italic covers 0 to 3 and regular covers 3 to 6.
            if (null != thread.lastMessageText && !thread.lastMessageText.isEmpty()) {
                if (null != thread.lastMessageSender && thread.lastMessageSender.equals("user")) {
                    if (italicTypeface == null) {
                        // Derived from the view's current typeface, which may already be the
                        // theme's message font set just above.
                        italicTypeface = Typeface.create(holder.messageText.getTypeface(), Typeface.ITALIC);
                    }
                    if (regularTypeface == null) {
                        regularTypeface = Typeface.create(holder.messageText.getTypeface(), Typeface.NORMAL);
                    }
                    if (italicSpan == null) {
                        italicSpan = new TypefaceSpan(italicTypeface);
                    }
                    if (regularSpan == null) {
                        regularSpan = new TypefaceSpan(regularTypeface);
                    }

                    String startText = holder.messageText.getContext().getResources().getString(R.string.rc_you);
                    String endText = " " + thread.lastMessageText;
                    SpannableString text = new SpannableString(startText + endText);
                    text.setSpan(italicSpan, 0, startText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(regularSpan, startText.length(), startText.length() + endText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.messageText.setText(text);
                } else {
                    holder.messageText.setText(thread.lastMessageText);
                    // Messages from other senders are bold while the conversation has unread
                    // messages and normal otherwise.
                    holder.messageText.setTypeface(theme.threadsListMessageFont, thread.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
                }
            } else {
                holder.messageText.setText("");
            }
            // The literal text "null" is treated like a missing agent name and shows the
            // waiting-for-agent label.
            if (null == thread.agentName || thread.agentName.isEmpty() || thread.agentName.equals("null")) {
                holder.userName.setText(holder.itemView.getContext().getString(R.string.rc_waiting_for_agent));
            } else {
                holder.userName.setText(thread.agentName);
            }
            holder.userName.setTypeface(theme.threadsListAgentNameFont, thread.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);

            Long date = thread.lastMessageAt;
            // When lastMessageAt is null, the date view is emptied.
            if (null != date) {
                // lastMessageAt is in seconds; this converts it to milliseconds for the date
                // utilities, for example 1700000000 becomes 1700000000000.
                date *= 1000;
                String dateText;
                // Today shows a short time only, an earlier day in the current year shows the date
                // without a year, and an older date shows only the year.
                if (DateUtils.isToday(date)) {
                    dateText = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                } else {
                    String formattedDate = DateUtils.formatDateTime(holder.date.getContext(), date, DateUtils.FORMAT_NO_YEAR);
                    String formattedDateYear = DateUtils.formatDateTime(holder.date.getContext(), date, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
                    dateText = ScreenUtils.isCurrentYear(new Date(date)) ? formattedDate : formattedDateYear;
                }
                holder.date.setText(dateText);
            } else {
                holder.date.setText("");
            }
            // Counts above 99 are capped, so 150 shows "99+" and 99 shows "99"; a count of 0 hides
            // the badge.
            holder.badge.setText(thread.unreadCount > 99 ? "99+" : String.valueOf(thread.unreadCount));
            holder.badge.setVisibility(thread.unreadCount == 0 ? View.GONE : View.VISIBLE);

            ScreenUtils.setBadgeSize(holder.badge, thread.unreadCount);

            // Falls back to the bundled closed icon when the theme's resource is missing or yields
            // no drawable.
            try {
                holder.closeIcon.setImageResource(theme.threadClosedIconRes);
                if (holder.closeIcon.getDrawable() == null) holder.closeIcon.setImageResource(R.drawable.rc_thread_closed);
            } catch (Resources.NotFoundException e) {
                holder.closeIcon.setImageResource(R.drawable.rc_thread_closed);
            }

            Drawable drawable = holder.closeIcon.getDrawable();
            // mutate() gives this view its own drawable state, so the color filter does not tint
            // other views that use the same resource.
            drawable.mutate();
            drawable.setColorFilter(theme.lockedThreadImageTintColor, PorterDuff.Mode.SRC_IN);

            holder.rowRoot.setBackground(ScreenUtils.selectableBackground(Color.TRANSPARENT, theme.threadsListSelectionColor));

            // The lock icon shows only for a closed conversation with no unread messages.
            holder.closeIcon.setVisibility(thread.unreadCount > 0 || !thread.closed ? View.GONE : View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when the row was bound, with true as the
                    // second argument.
                    listener.onThreadClicked(position, true);
                }
            });
        } else {
            // Company panel branch: the conversation row is hidden and the row background takes
            // the company color.
            holder.threadView.setVisibility(View.GONE);
            holder.companyView.setVisibility(View.VISIBLE);

            holder.rowRoot.setBackgroundColor(theme.companyMessageBackgroundColor);

            if (null != holder.companyTitle) {
                holder.companyTitle.setTextColor(theme.companyMessageTitleColor);
                if (null != theme.companyMessageTitleFont && holder.companyTitle.getTypeface() != theme.companyMessageTitleFont) {
                    holder.companyTitle.setTypeface(theme.companyMessageTitleFont);
                } else {
                    // The bold fallback is derived once from the message view's typeface and
                    // reused for later binds.
                    if (boldTypeface == null) {
                        boldTypeface = Typeface.create(holder.messageText.getTypeface(), Typeface.BOLD);
                    }
                    holder.companyTitle.setTypeface(boldTypeface);
                }
                holder.companyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.companyMessageTitleTextSize);
                holder.companyTitle.setText(thread.companyTitle);
            }
            if (null != holder.companySubtitle) {
                holder.companySubtitle.setVisibility(null == thread.companySubtitle ? View.GONE : View.VISIBLE);
                holder.companySubtitle.setTextColor(theme.companyMessageSubtitleColor);
                if (null != theme.companyMessageSubtitleFont && holder.companySubtitle.getTypeface() != theme.companyMessageSubtitleFont) {
                    holder.companySubtitle.setTypeface(theme.companyMessageSubtitleFont);
                } else {
                    TextViewCompat.setTextAppearance(holder.companySubtitle, R.font.rc_medium_font);
                }
                holder.companySubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.companyMessageSubtitleTextSize);
                holder.companySubtitle.setText(thread.companySubtitle);
            }
        }
    }

    public void updateThreads(List<ConversationSummary> newThreads) {
        // The constructor's list is modified in place. If newThreads is that same list, clear()
        // empties it before the copy and the adapter ends up empty.
        threads.clear();
        threads.addAll(newThreads);
        // Rebinds every row because no per-item change information is kept.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, and RecyclerView reuses holders only within a view
        // type, so a holder is never recycled into another position.
        return position;
    }

    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThreadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_row_thread_message, parent, false));
    }

    /**
     * In pixels, and stays 0 until setMaxHeight is called.
     */
    private int maxHeight;

    void setMaxHeight(int maxHeightPx) {
        this.maxHeight = maxHeightPx;
        // Only row 0 can show the company panel, so only that row is rebound to apply the new
        // height.
        notifyItemRangeChanged(0, 1);
    }
}
