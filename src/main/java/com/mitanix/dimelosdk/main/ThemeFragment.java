/*
 * Keeps the chat screen's look in one mutable StyleConfig, which a ThemeFragment creates the first
 * time it is asked for it. A config starts with every value unset: colors at -2, sizes at 0,
 * objects null, and icon ids at their built-in drawables. loadDefaults fills the values in from
 * the app's resources, and mergeFrom then lays over them only the values another StyleConfig has
 * set. Because loadDefaults overwrites its fields without checking them, it must run before
 * mergeFrom, or the merged values are lost. Each message kind keeps a bubble drawable id plus a
 * tint flag, and its getXBubble method turns these into a drawable, tinting a mutated copy when
 * the flag is on.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.obbera.dsi.orangemobile.R;

import java.text.SimpleDateFormat;

/**
 * Fragment whose only addition is one StyleConfig per instance, created lazily by getStyle.
 */
public class ThemeFragment extends Fragment {
    
    /**
     * Null until getStyle first runs. Package-private, so code in this package can also assign a
     * config directly, and getStyle will then return that one.
     */
    StyleConfig style;

    /**
     * Returns the current {@link StyleConfig}, creating it on first access.
     *
     * @return the style configuration instance used by the theme.
     */
    public StyleConfig getStyle() {
        // Creates the config on first access with no callback, so runCallback does nothing until
        // setCallback supplies one. Nothing here calls loadDefaults, so a new config holds only
        // sentinel values until its owner loads or merges some.
        if (style == null) {
            style = new StyleConfig(null);
        }
        return style;
    }

    /**
     * Holds the theme customization settings for the chat UI.
     * 
     * Colors use -2 to mean "not set", sizes use 0 and objects use null.
     */
    public static class StyleConfig {

        /**
         * Optional action run by runCallback. It may be null, and runCallback checks for that
         * before running it.
         */
        Runnable callback;

        /**
         * Creates a new style configuration with an optional callback.
         *
         * @param callback optional callback run by {@link #runCallback()}.
         */
        StyleConfig(Runnable callback) {
            // Routes through setCallback so that setting the callback happens in a single place,
            // whether at construction or later.
            setCallback(callback);
        }

        /**
         * Loads a drawable resource.
         *
         * @param context context used to resolve the resource.
         * @param id drawable resource identifier.
         * @return the requested drawable.
         */
        private Drawable loadDrawable(Context context, int id) {
            // Wraps the drawable without calling mutate(), so it keeps sharing constant state with
            // other drawables from the same id. The getters only take this path when the bubble's
            // enabled flag is off, where no tint is applied.
            return DrawableCompat.wrap(ContextCompat.getDrawable(context, id));
        }

        /**
         * Loads a drawable resource and optionally applies a tint.
         *
         * @param context context used to resolve the resource.
         * @param id drawable resource identifier.
         * @param tint color value, or -2 to keep the original color.
         * @return the resulting drawable.
         */
        private Drawable loadTintedDrawable(Context context, int id, int tint) {
            // mutate() comes before wrapping so that the tint applied next lands on this instance
            // only. Without it, tinting one user bubble could recolor every other drawable loaded
            // from the same resource id, because such drawables share their constant state.
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id).mutate());
            // A tint of -2 is the "not set" marker, so the drawable keeps its own colors. For
            // example, a config built by the constructor alone has agentAttachmentBubbleTintColor
            // still at -2, and its attachment drawable comes back untinted.
            if (tint != -2) {
                DrawableCompat.setTint(drawable, tint);
            }
            return drawable;
        }

        /**
         * These eight initial ids are the "not set" values for icons: mergeFrom copies another
         * config's icon id only when it differs from these exact defaults. Changing an initializer
         * here therefore also requires changing the matching comparison in mergeFrom.
         */
        public int attachmentIconRes = R.drawable.ic_attachment_black_24dp;
        public int photoLibraryIconRes = R.drawable.ic_photo_library_black_24dp;
        public int closeWebViewIconRes = R.drawable.rc_close_web_view;
        public int forwardIconRes = R.drawable.rc_forward;
        public int backIconRes = R.drawable.rc_back;
        public int startIconRes = R.drawable.rc_start;
        public int actionBarBackIconRes = R.drawable.abc_ic_ab_back_material;
        public int threadClosedIconRes = R.drawable.rc_thread_closed;

        /**
         * Holds one bubble background as a drawable id plus a tint switch. A resId of 0 means no
         * drawable has been chosen yet, and mergeFrom uses that value to skip copying the id.
         */
        private static class ResourceRef {
            private int resId = 0;
            // When true, the drawable is tinted with the bubble's color
            private boolean enabled = true;
        }

        /**
         * Final and owned by this config. mergeFrom copies the resId and enabled values into these
         * objects instead of replacing them, so two configs never share a ResourceRef.
         */
        private final ResourceRef userMessageBubble = new ResourceRef();
        private final ResourceRef agentMessageBubble = new ResourceRef();
        private final ResourceRef systemMessageBubble = new ResourceRef();
        private final ResourceRef userAttachmentBubble = new ResourceRef();
        private final ResourceRef agentAttachmentBubble = new ResourceRef();
        private final ResourceRef systemAttachmentBubble = new ResourceRef();

        /**
         * mergeFrom copies this flag every time, without checking it. So if this config has it
         * false and is merged with a config left at the default true, it ends up true.
         */
        public boolean autoScroll = true;

        /**
         * Immutable set of four edge values. Since its fields are final, mergeFrom can hand the
         * same Padding instance to two configs, and neither can then change the other's padding
         * through it.
         */
        public static class Padding {
            public final int left;
            public final int top;
            public final int right;
            public final int bottom;

            /**
             * Creates a padding descriptor with explicit edge values.
             *
             * @param left left padding, in pixels.
             * @param top top padding, in pixels.
             * @param right right padding, in pixels.
             * @param bottom bottom padding, in pixels.
             */
            public Padding(int left, int top, int right, int bottom) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }

        // -2 marks a color that is not set
        public int threadsListBackgroundColor = -2;
        /**
         * Values here are resolved ARGB ints, filled in by loadDefaults through
         * ContextCompat.getColor, or set directly by callers through the public fields.
         */
        public int backgroundColor = -2;
        public int inputBarBackgroundColor = -2;
        public int templateWithImageBodyBackgroundColor = -2;
        public int structuredMessageBodyBackgroundColor = -2;
        public int structuredMessageItemBackgroundColor = -2;
        public int structuredMessageItemTappedBackgroundColor = -2;
        public int templateBorderColor = -2;
        /**
         * Package-private, so only code in this package sets them. loadDefaults sets
         * sendButtonDisabledColor and bottomSheetIconsDisabledColor, but not sendButtonIconColor
         * or bottomSheetIconsColor, which stay at -2 unless a merge supplies them.
         */
        int sendButtonDisabledColor = -2;
        int sendButtonIconColor = -2;
        int bottomSheetIconsDisabledColor = -2;
        int bottomSheetIconsColor = -2;
        /**
         * These three are the tints the getters apply to the message bubbles when their enabled
         * flag is on. The setUserBubble, setAgentBubble and setSystemBubble methods set them
         * together with the drawable id.
         */
        public int userBubbleColor = -2;
        public int agentBubbleColor = -2;
        public int systemBubbleColor = -2;
        public int openGalleryBackgroundColor = -2;
        public int webViewProgressBarColor = -2;
        public int createNewThreadBackgroundColor = -2;
        public int threadsListSeparatorColor = -2;
        public int badgeTextColor = -2;
        public int webViewTitleTextColor = -2;
        public int webViewCloseButtonIconColor = -2;
        public int webViewNextButtonDisabledColor = -2;
        public int webViewNextButtonEnabledColor = -2;
        public int badgeBackgroundColor = -2;
        /**
         * Unlike the other color fields, this holds a color resource id, not a resolved ARGB
         * value. mergeFrom replaces it only with a non-null, non-empty array, and it takes that
         * array by reference, so both configs then point at the same array.
         */
        public int[] bubbleColors = {R.color.mitanix_user_bubble_color};
        public int fragmentHeaderColor = -2;
        public int threadsListAgentNameColor = -2;
        public int threadsListMessageColor = -2;
        public int threadsListDateColor = -2;
        public int createNewThreadImageColor = -2;
        public int lockedThreadImageTintColor = -2;
        public int threadsListSelectionColor = -2;
        public int companyMessageTitleColor = -2;
        public int companyMessageSubtitleColor = -2;
        public int companyMessageBackgroundColor = -2;
        /**
         * Private, set only through the attachment bubble setters and mergeFrom; -2
         * leaves the attachment drawable untinted.
         */
        private int userAttachmentBubbleTintColor = -2;
        /**
         * Like the user field above, these are read back only by the matching attachment getters,
         * and by getAgentAttachmentBubbleColor for the agent tint.
         */
        private int agentAttachmentBubbleTintColor = -2;
        private int systemAttachmentBubbleTintColor = -2;
        public int openGalleryIconColor = -2;
        public int errorIconColor = -2;
        // Text colors
        public int agentMessageTextColor = -2;
        /**
         * Quick reply colors come in pairs, one for the normal state and one for the tapped state.
         * Each pair is loaded from its own color resource in loadDefaults.
         */
        public int quickRepliesTextColor = -2;
        public int quickRepliesTappedTextColor = -2;
        public int quickRepliesBorderColor = -2;
        public int quickRepliesTappedBorderColor = -2;
        public int quickRepliesBackgroundColor = -2;
        public int quickRepliesTappedBackgroundColor = -2;
        public int webViewBodyBackgroundColor = -2;
        public int webViewHeaderBackgroundColor = -2;
        public int userMessageTextColor = -2;
        public int systemMessageTextColor = -2;
        public int welcomeMessageTextColor = -2;
        public int agentNameColor = -2;
        public int agentTimeColor = -2;
        public int hourTimeTextColor = -2;
        public int dateColor = -2;
        public int structuredTitleColor = -2;
        public int structuredSubtitleColor = -2;
        public int structuredUrlColor = -2;
        public int structuredItemColor = -2;
        public int structuredItemTintColor = -2;
        public int navigationBarTitleColor = -2;
        public int navigationBarItemTintColor = -2;
        // Text sizes
        public int messageTextSize;
        /**
         * Sizes are in pixels, loaded from dimension resources by loadDefaults. The default 0 is
         * what mergeFrom treats as "not set".
         */
        public int systemMessageTextSize;
        public int agentNameTextSize;
        public int agentTimeTextSize;
        public int hourTimeTextSize;
        public int dateTextSize;
        public int messageFieldTextSize;
        public int structuredTitleTextSize;
        public int structuredSubtitleTextSize;
        public int structuredUrlTextSize;
        public int structuredItemTextSize;
        /**
         * Null until loadDefaults builds them. mergeFrom replaces a padding only with a non-null
         * one from the other config.
         */
        public Padding quickRepliesItemPadding;
        public Padding agentNamePadding;
        public Padding agentTimePadding;
        public Padding userMessageBubblePadding;
        public Padding agentMessageBubblePadding;
        public Padding systemMessageBubblePadding;
        public Padding userAttachmentBubblePadding;
        public Padding agentAttachmentBubblePadding;
        public Padding systemAttachmentBubblePadding;
        public Padding structuredItemPadding;
        public Padding structuredBodyPadding;
        /**
         * These two margins are pixel values that follow the same rule as the text sizes, with 0
         * meaning unset during a merge.
         */
        public int structuredSubtitleMarginTop;
        public int structuredUrlMarginTop;
        // Fonts
        public Typeface messageFont;
        /**
         * Typefaces stay null unless a caller assigns them. loadDefaults also nulls them, and
         * mergeFrom copies only the non-null ones.
         */
        public Typeface systemMessageFont;
        public Typeface agentTimeFont;
        public Typeface hourTimeFont;
        public Typeface dateFont;
        public Typeface structuredTitleFont;
        public Typeface structuredSubtitleFont;
        public Typeface structuredUrlFont;
        public Typeface structuredItemFont;
        public Typeface navigationBarTitleFont;
        public Typeface welcomeMessageFont;
        public Typeface badgeFont;
        public Typeface backToAllChatsFont;
        public Typeface webViewTitleFont;
        public Typeface threadsListAgentNameFont;
        public Typeface threadsListMessageFont;
        public Typeface companyMessageTitleFont;
        public Typeface companyMessageSubtitleFont;
        public Typeface threadsListDateFont;
        public Typeface quickRepliesFont;
        public Typeface agentNameFont;

        /**
         * Quick reply border width and spacing are pixel values. A value of 0 counts as unset, so
         * mergeFrom cannot use it to bring a nonzero width back to 0.
         */
        public int quickRepliesBorderWidth;
        public int quickRepliesHorizontalSpacing;
        public int quickRepliesVerticalSpacing;
        public int quickRepliesTextSize;
        /**
         * Null by default and reset to null by loadDefaults. mergeFrom passes along the other
         * config's formatter instance itself, not a copy.
         */
        public SimpleDateFormat dateFormat;
        // Threads list and web view text sizes
        public int badgeTextSize;
        /**
         * Sizes for the threads list, badge and web view screens, loaded in pixels by
         * loadDefaults. The default 0 means unset, as for the other sizes.
         */
        public int backToAllChatsTextSize;
        public int webViewTitleTextSize;
        public int threadsListAgentNameTextSize;
        public int threadsListMessageTextSize;
        public int threadsListDateTextSize;
        public int companyMessageTitleTextSize;
        public int companyMessageSubtitleTextSize;

        /**
         * Loads the built-in default theme values from the given resources.
         *
         * @param context context used to resolve colors and drawables.
         * @param r resources used to resolve dimensions.
         */
        void loadDefaults(Context context, Resources r) {
            // Each assignment here overwrites its field whether or not a value is already set.
            // Calling this after mergeFrom therefore throws away the merged values, so defaults
            // must be loaded first. The context must be able to resolve the app's color and
            // drawable resources.
            this.threadsListBackgroundColor = ContextCompat.getColor(context, R.color.rc_threads_list_background_color);
            this.backgroundColor = ContextCompat.getColor(context, R.color.mitanix_background_color);
            this.inputBarBackgroundColor = ContextCompat.getColor(context, R.color.mitanix_inputbar_background_color);
            this.templateWithImageBodyBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_template_with_image_body_background_color);
            this.structuredMessageBodyBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_body_background_color);
            this.structuredMessageItemBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_item_background_color);
            this.structuredMessageItemTappedBackgroundColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_item_tapped_background_color);
            this.templateBorderColor = ContextCompat.getColor(context, R.color.rc_agent_template_border_color);
            this.sendButtonDisabledColor = ContextCompat.getColor(context, R.color.mitanix_send_button_disabled_color);
            this.bottomSheetIconsDisabledColor = ContextCompat.getColor(context, R.color.mitanix_bottom_sheet_icons_disabled_color);
            // These setters also turn each bubble's enabled flag back on, so a fresh load of the
            // defaults always tints all six bubbles with the colors read here.
            this.setUserBubble(R.drawable.row_user_message_bubble, ContextCompat.getColor(context, R.color.mitanix_user_bubble_color));
            this.setAgentBubble(R.drawable.row_agent_message_bubble, ContextCompat.getColor(context, R.color.mitanix_agent_bubble_color));
            this.setSystemBubble(R.drawable.row_system_message_bubble, ContextCompat.getColor(context, R.color.mitanix_system_bubble_color));
            this.setUserAttachmentBubble(R.drawable.row_user_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_user_attachment_bubble_color));
            this.setAgentAttachmentBubble(R.drawable.row_agent_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_agent_attachment_bubble_color));
            this.setSystemAttachmentBubble(R.drawable.row_system_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_system_attachment_bubble_color));

            // Fonts
            this.messageFont = null;
            // Setting the fonts, including messageFont above, to null leaves them unset. A later
            // mergeFrom then fills in only the fonts that the other config provides.
            this.systemMessageFont = null;
            this.agentTimeFont = null;
            this.hourTimeFont = null;
            this.dateFont = null;
            this.structuredTitleFont = null;
            this.structuredSubtitleFont = null;
            this.structuredUrlFont = null;
            this.structuredItemFont = null;
            this.navigationBarTitleFont = null;
            this.welcomeMessageFont = null;
            this.badgeFont = null;
            this.backToAllChatsFont = null;
            this.webViewTitleFont = null;
            this.threadsListAgentNameFont = null;
            this.threadsListMessageFont = null;
            this.companyMessageTitleFont = null;
            this.companyMessageSubtitleFont = null;
            this.threadsListDateFont = null;
            this.quickRepliesFont = null;
            this.agentNameFont = null;

            // The date format is also cleared, so any earlier formatter is dropped until a merge
            // or a direct assignment supplies a new one.
            this.dateFormat = null;

            // The web view close, next-enabled and next-disabled icon colors are each resolved
            // from their own resource.
            this.webViewCloseButtonIconColor = ContextCompat.getColor(context, R.color.rc_web_view_close_button_icon_color);
            this.webViewNextButtonDisabledColor = ContextCompat.getColor(context, R.color.rc_web_view_next_previous_button_icon_disabled_color);
            this.webViewNextButtonEnabledColor = ContextCompat.getColor(context, R.color.rc_web_view_next_previous_button_icon_enabled_color);

            this.webViewTitleTextColor = ContextCompat.getColor(context, R.color.rc_web_view_title_text_color);
            this.openGalleryBackgroundColor = ContextCompat.getColor(context, R.color.rc_open_gallery_background_color);
            this.webViewProgressBarColor = ContextCompat.getColor(context, R.color.rc_web_view_progress_bar_color);

            this.createNewThreadBackgroundColor = ContextCompat.getColor(context, R.color.rc_create_new_thread_background_color);
            this.threadsListSeparatorColor = ContextCompat.getColor(context, R.color.rc_threads_list_separator_color);
            this.badgeTextColor = ContextCompat.getColor(context, R.color.rc_badge_text_color);
            this.badgeBackgroundColor = ContextCompat.getColor(context, R.color.rc_badge_background_color);
            this.threadsListAgentNameColor = ContextCompat.getColor(context, R.color.rc_threads_list_agent_name_text_color);
            this.threadsListMessageColor = ContextCompat.getColor(context, R.color.rc_threads_list_message_text_color);
            this.companyMessageTitleColor = ContextCompat.getColor(context, R.color.rc_threads_list_company_message_title_text_color);
            this.companyMessageSubtitleColor = ContextCompat.getColor(context, R.color.rc_threads_list_company_message_subtitle_text_color);
            this.threadsListDateColor = ContextCompat.getColor(context, R.color.rc_threads_list_date_text_color);

            this.openGalleryIconColor = ContextCompat.getColor(context, R.color.rc_open_gallery_icon_color);

            this.createNewThreadImageColor = ContextCompat.getColor(context, R.color.rc_create_new_thread_image_color);
            this.lockedThreadImageTintColor = ContextCompat.getColor(context, R.color.rc_locked_thread_image_tint_color);

            // The selection color comes from a separate resource, distinct from
            // threadsListBackgroundColor, even though both belong to the threads list.
            this.threadsListSelectionColor = ContextCompat.getColor(context, R.color.rc_threads_list_background_color_selection);

            this.companyMessageBackgroundColor = ContextCompat.getColor(context, R.color.rc_threads_list_company_message_background_color);
            this.fragmentHeaderColor = ContextCompat.getColor(context, R.color.rc_fragment_header_color);

            this.errorIconColor = ContextCompat.getColor(context, R.color.mitanix_error_icon_color);

            // Text colors
            this.agentMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_agent_message_text_color);
            this.quickRepliesTextColor = ContextCompat.getColor(context, R.color.rc_quick_replies_text_color);
            this.quickRepliesTappedTextColor = ContextCompat.getColor(context, R.color.rc_quick_replies_tapped_text_color);
            this.quickRepliesBorderColor = ContextCompat.getColor(context, R.color.rc_quick_replies_border_color);
            this.quickRepliesTappedBorderColor = ContextCompat.getColor(context, R.color.rc_quick_replies_tapped_border_color);
            this.quickRepliesBackgroundColor = ContextCompat.getColor(context, R.color.rc_quick_Replies_background_color);
            this.quickRepliesTappedBackgroundColor = ContextCompat.getColor(context, R.color.rc_quick_Replies_tapped_background_color);
            this.webViewBodyBackgroundColor = ContextCompat.getColor(context, R.color.rc_web_view_body_background_color);
            this.webViewHeaderBackgroundColor = ContextCompat.getColor(context, R.color.rc_web_view_Header_background_color);
            this.userMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_user_message_text_color);
            this.systemMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_system_message_text_color);
            this.welcomeMessageTextColor = ContextCompat.getColor(context, R.color.rc_welcome_message_text_color);
            this.agentNameColor = ContextCompat.getColor(context, R.color.mitanix_agent_name_color);
            this.agentTimeColor = ContextCompat.getColor(context, R.color.rc_agent_time_color);
            this.hourTimeTextColor = ContextCompat.getColor(context, R.color.rc_hour_time_text_color);
            this.structuredTitleColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_title_color);
            this.structuredSubtitleColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_subtitle_color);
            this.structuredUrlColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_url_color);
            // The chained assignment gives both fields the same starting value. After that they
            // are separate: mergeFrom can replace either one without touching the other.
            this.structuredItemTintColor = this.structuredItemColor = ContextCompat.getColor(context, R.color.rc_agent_structured_message_item_color);
            this.dateColor = ContextCompat.getColor(context, R.color.mitanix_date_color);

            this.navigationBarTitleColor = ContextCompat.getColor(context, R.color.mitanix_navigation_bar_title_color);
            this.navigationBarItemTintColor = ContextCompat.getColor(context, R.color.mitanix_navigation_bar_item_tint_color);

            // Text sizes
            this.badgeTextSize = (int) r.getDimension(R.dimen.rc_badge_text_size);
            // getDimension returns a float in pixels, already scaled for the display; the cast
            // then truncates it. For example, 14sp at a scale of 2.625 gives 36.75f, which becomes
            // 36.
            this.backToAllChatsTextSize = (int) r.getDimension(R.dimen.rc_back_to_all_chats_text_size);
            this.webViewTitleTextSize = (int) r.getDimension(R.dimen.rc_web_view_title_text_size);
            this.threadsListAgentNameTextSize = (int) r.getDimension(R.dimen.rc_threads_list_agent_name_text_size);
            this.threadsListMessageTextSize = (int) r.getDimension(R.dimen.rc_threads_list_message_text_size);
            this.companyMessageTitleTextSize = (int) r.getDimension(R.dimen.rc_threads_list_company_message_title_text_size);
            this.companyMessageSubtitleTextSize = (int) r.getDimension(R.dimen.rc_threads_list_company_message_subtitle_text_size);
            this.threadsListDateTextSize = (int) r.getDimension(R.dimen.rc_threads_list_date_text_size);
            this.quickRepliesTextSize = (int) r.getDimension(R.dimen.rc_quick_replies_text_size);
            this.messageTextSize = (int) r.getDimension(R.dimen.mitanix_message_text_size);
            this.systemMessageTextSize = (int) r.getDimension(R.dimen.mitanix_system_message_text_size);
            this.agentNameTextSize = (int) r.getDimension(R.dimen.mitanix_agent_name_text_size);
            this.agentTimeTextSize = (int) r.getDimension(R.dimen.rc_agent_time_text_size);
            this.hourTimeTextSize = (int) r.getDimension(R.dimen.rc_hour_time_text_size);
            this.dateTextSize = (int) r.getDimension(R.dimen.mitanix_date_text_size);
            this.messageFieldTextSize = (int) r.getDimension(R.dimen.mitanix_message_field_text_size);
            this.structuredTitleTextSize = (int) r.getDimension(R.dimen.rc_agent_structured_message_title_text_size);
            this.structuredSubtitleTextSize = (int) r.getDimension(R.dimen.rc_agent_structured_message_subtitle_text_size);
            this.structuredUrlTextSize = (int) r.getDimension(R.dimen.rc_agent_structured_message_url_text_size);
            this.structuredItemTextSize = (int) r.getDimension(R.dimen.rc_agent_structured_message_item_text_size);
            this.structuredSubtitleMarginTop = (int) r.getDimension(R.dimen.rc_agent_structured_message_subtitle_margin_top);
            this.structuredUrlMarginTop = (int) r.getDimension(R.dimen.rc_agent_structured_message_url_margin_top);

            // The border width and both spacings are truncated to whole pixels in the same way as
            // the text sizes.
            this.quickRepliesBorderWidth = (int) r.getDimension(R.dimen.rc_quick_replies_border_width);
            this.quickRepliesHorizontalSpacing = (int) r.getDimension(R.dimen.rc_quick_replies_horizontal_spacing);
            this.quickRepliesVerticalSpacing = (int) r.getDimension(R.dimen.rc_quick_replies_vertical_spacing);
            // The arguments follow the Padding constructor order: left, top, right, then bottom.
            // Each one is truncated separately, so 7.5, 4.5, 7.5 and 4.5 pixels become 7, 4, 7 and
            // 4.
            this.quickRepliesItemPadding = new Padding( (int) r.getDimension(R.dimen.rc_quick_replies_item_left_padding), (int) r.getDimension(R.dimen.rc_quick_replies_item_top_padding), (int) r.getDimension(R.dimen.rc_quick_replies_item_right_padding), (int) r.getDimension(R.dimen.rc_quick_replies_item_bottom_padding) );
            this.agentNamePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_agent_name_left_padding), (int) r.getDimension(R.dimen.mitanix_agent_name_top_padding), (int) r.getDimension(R.dimen.mitanix_agent_name_right_padding), (int) r.getDimension(R.dimen.mitanix_agent_name_bottom_padding) );
            this.agentTimePadding = new Padding( (int) r.getDimension(R.dimen.rc_agent_time_left_padding), (int) r.getDimension(R.dimen.rc_agent_time_top_padding), (int) r.getDimension(R.dimen.rc_agent_time_right_padding), (int) r.getDimension(R.dimen.rc_agent_time_bottom_padding) );
            this.userMessageBubblePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_user_message_bubble_left_padding), (int) r.getDimension(R.dimen.mitanix_user_message_bubble_top_padding), (int) r.getDimension(R.dimen.mitanix_user_message_bubble_right_padding), (int) r.getDimension(R.dimen.mitanix_user_message_bubble_bottom_padding) );
            this.agentMessageBubblePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_agent_message_bubble_left_padding), (int) r.getDimension(R.dimen.mitanix_agent_message_bubble_top_padding), (int) r.getDimension(R.dimen.mitanix_agent_message_bubble_right_padding), (int) r.getDimension(R.dimen.mitanix_agent_message_bubble_bottom_padding) );
            this.structuredItemPadding = new Padding( (int) r.getDimension(R.dimen.rc_agent_structured_message_item_left_padding), (int) r.getDimension(R.dimen.rc_agent_structured_message_item_top_padding), (int) r.getDimension(R.dimen.rc_agent_structured_message_item_right_padding), (int) r.getDimension(R.dimen.rc_agent_structured_message_item_bottom_padding) );
            this.structuredBodyPadding = new Padding( (int) r.getDimension(R.dimen.rc_agent_structured_message_body_left_padding), (int) r.getDimension(R.dimen.rc_agent_structured_message_body_top_padding), (int) r.getDimension(R.dimen.rc_agent_structured_message_body_right_padding), (int) r.getDimension(R.dimen.rc_agent_structured_message_body_bottom_padding) );
            // The system and attachment bubble paddings use the same four-edge pattern, each side
            // read from its own dimension resource.
            this.systemMessageBubblePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_system_message_bubble_left_padding), (int) r.getDimension(R.dimen.mitanix_system_message_bubble_top_padding), (int) r.getDimension(R.dimen.mitanix_system_message_bubble_right_padding), (int) r.getDimension(R.dimen.mitanix_system_message_bubble_bottom_padding));
            this.userAttachmentBubblePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_user_attachment_bubble_left_padding), (int) r.getDimension(R.dimen.mitanix_user_attachment_bubble_top_padding), (int) r.getDimension(R.dimen.mitanix_user_attachment_bubble_right_padding), (int) r.getDimension(R.dimen.mitanix_user_attachment_bubble_bottom_padding));
            this.agentAttachmentBubblePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_agent_attachment_bubble_left_padding), (int) r.getDimension(R.dimen.mitanix_agent_attachment_bubble_top_padding), (int) r.getDimension(R.dimen.mitanix_agent_attachment_bubble_right_padding), (int) r.getDimension(R.dimen.mitanix_agent_attachment_bubble_bottom_padding));
            this.systemAttachmentBubblePadding = new Padding( (int) r.getDimension(R.dimen.mitanix_system_attachment_bubble_left_padding), (int) r.getDimension(R.dimen.mitanix_system_attachment_bubble_top_padding), (int) r.getDimension(R.dimen.mitanix_system_attachment_bubble_right_padding), (int) r.getDimension(R.dimen.mitanix_system_attachment_bubble_bottom_padding));
        }

        /**
         * Merges another {@link StyleConfig} into this one.
         * <p>
         * Each value that is set in {@code other} (colors not -2, sizes not 0,
         * objects not null, icons not their defaults) replaces the current one.
         * The bubble tint flags and {@code autoScroll} are always copied.
         *
         * @param other the style to merge from.
         */
        void mergeFrom(StyleConfig other) {
            // Navigation colors
            if (other.navigationBarTitleColor != -2) this.navigationBarTitleColor = other.navigationBarTitleColor;
            // Every check in this method asks whether the other config has a value set, never
            // whether this one does. A set value from the other config therefore always wins, and
            // an unset one always leaves this config's value in place.
            if (other.navigationBarItemTintColor != -2) this.navigationBarItemTintColor = other.navigationBarItemTintColor;

            // Background colors
            if (other.threadsListBackgroundColor != -2) this.threadsListBackgroundColor = other.threadsListBackgroundColor;
            // Example: if this config has backgroundColor white from loadDefaults and the other
            // config still holds -2, white is kept. If the other config has black, black replaces
            // it.
            if (other.backgroundColor != -2) this.backgroundColor = other.backgroundColor;
            if (other.inputBarBackgroundColor != -2) this.inputBarBackgroundColor = other.inputBarBackgroundColor;
            if (other.templateWithImageBodyBackgroundColor != -2) this.templateWithImageBodyBackgroundColor = other.templateWithImageBodyBackgroundColor;
            if (other.structuredMessageBodyBackgroundColor != -2) this.structuredMessageBodyBackgroundColor = other.structuredMessageBodyBackgroundColor;
            if (other.structuredMessageItemBackgroundColor != -2) this.structuredMessageItemBackgroundColor = other.structuredMessageItemBackgroundColor;
            if (other.structuredMessageItemTappedBackgroundColor != -2) this.structuredMessageItemTappedBackgroundColor = other.structuredMessageItemTappedBackgroundColor;
            if (other.templateBorderColor != -2) this.templateBorderColor = other.templateBorderColor;

            // Button colors
            if (other.sendButtonDisabledColor != -2) this.sendButtonDisabledColor = other.sendButtonDisabledColor;
            // These button colors are package-private but follow the same -2 rule as the public
            // colors.
            if (other.sendButtonIconColor != -2) this.sendButtonIconColor = other.sendButtonIconColor;
            if (other.bottomSheetIconsDisabledColor != -2) this.bottomSheetIconsDisabledColor = other.bottomSheetIconsDisabledColor;
            if (other.bottomSheetIconsColor != -2) this.bottomSheetIconsColor = other.bottomSheetIconsColor;

            // WebView colors
            if (other.webViewTitleTextColor != -2) this.webViewTitleTextColor = other.webViewTitleTextColor;
            if (other.openGalleryBackgroundColor != -2) this.openGalleryBackgroundColor = other.openGalleryBackgroundColor;
            if (other.webViewProgressBarColor != -2) this.webViewProgressBarColor = other.webViewProgressBarColor;

            // Threads list colors
            if (other.createNewThreadBackgroundColor != -2) this.createNewThreadBackgroundColor = other.createNewThreadBackgroundColor;
            if (other.threadsListSeparatorColor != -2) this.threadsListSeparatorColor = other.threadsListSeparatorColor;
            if (other.badgeTextColor != -2) this.badgeTextColor = other.badgeTextColor;
            if (other.badgeBackgroundColor != -2) this.badgeBackgroundColor = other.badgeBackgroundColor;
            if (other.threadsListAgentNameColor != -2) this.threadsListAgentNameColor = other.threadsListAgentNameColor;
            if (other.threadsListMessageColor != -2) this.threadsListMessageColor = other.threadsListMessageColor;
            if (other.companyMessageTitleColor != -2) this.companyMessageTitleColor = other.companyMessageTitleColor;
            if (other.companyMessageSubtitleColor != -2) this.companyMessageSubtitleColor = other.companyMessageSubtitleColor;
            if (other.threadsListDateColor != -2) this.threadsListDateColor = other.threadsListDateColor;
            if (other.fragmentHeaderColor != -2) this.fragmentHeaderColor = other.fragmentHeaderColor;

            // The array is only replaced when the other config has at least one entry, so an empty
            // array cannot leave this config with none.
            if (other.bubbleColors != null && other.bubbleColors.length > 0) this.bubbleColors = other.bubbleColors;
            if (other.createNewThreadImageColor != -2) this.createNewThreadImageColor = other.createNewThreadImageColor;
            if (other.lockedThreadImageTintColor != -2) this.lockedThreadImageTintColor = other.lockedThreadImageTintColor;
            if (other.threadsListSelectionColor != -2) this.threadsListSelectionColor = other.threadsListSelectionColor;
            if (other.companyMessageBackgroundColor != -2) this.companyMessageBackgroundColor = other.companyMessageBackgroundColor;

            // Bubble drawables
            if (other.userMessageBubble.resId != 0) this.userMessageBubble.resId = other.userMessageBubble.resId;
            // Only the drawable id is copied into this config's own ResourceRef, and the bubble's
            // enabled flag is handled below. An id of 0 in the other config keeps the current
            // drawable.
            if (other.agentMessageBubble.resId != 0) this.agentMessageBubble.resId = other.agentMessageBubble.resId;
            if (other.systemMessageBubble.resId != 0) this.systemMessageBubble.resId = other.systemMessageBubble.resId;

            // Bubble tints
            if (other.userBubbleColor != -2) this.userBubbleColor = other.userBubbleColor;
            // Bubble colors merge separately from the drawable ids. A config that sets only
            // agentBubbleColor therefore changes the tint but keeps this config's drawable.
            if (other.agentBubbleColor != -2) this.agentBubbleColor = other.agentBubbleColor;
            if (other.systemBubbleColor != -2) this.systemBubbleColor = other.systemBubbleColor;

            // Bubble enabled flags
            this.userMessageBubble.enabled = other.userMessageBubble.enabled;
            // The enabled flags are copied without checking them. Since they start true and the
            // shown setters only ever set true, a config that was never changed still passes true
            // along.
            this.agentMessageBubble.enabled = other.agentMessageBubble.enabled;
            this.systemMessageBubble.enabled = other.systemMessageBubble.enabled;

            // An icon id counts as set only when it differs from its built-in default. For
            // example, if this config has a custom photoLibraryIconRes and the other config still
            // has the default, the custom id is kept.
            if (other.photoLibraryIconRes != R.drawable.ic_photo_library_black_24dp) this.photoLibraryIconRes = other.photoLibraryIconRes;
            if (other.attachmentIconRes != R.drawable.ic_attachment_black_24dp) this.attachmentIconRes = other.attachmentIconRes;
            if (other.actionBarBackIconRes != R.drawable.abc_ic_ab_back_material) this.actionBarBackIconRes = other.actionBarBackIconRes;
            if (other.threadClosedIconRes != R.drawable.rc_thread_closed) this.threadClosedIconRes = other.threadClosedIconRes;

            // Attachment bubble drawables
            if (other.userAttachmentBubble.resId != 0) this.userAttachmentBubble.resId = other.userAttachmentBubble.resId;
            // The attachment drawable ids use the same 0-means-unset rule as the message bubble
            // ids above.
            if (other.agentAttachmentBubble.resId != 0) this.agentAttachmentBubble.resId = other.agentAttachmentBubble.resId;
            if (other.systemAttachmentBubble.resId != 0) this.systemAttachmentBubble.resId = other.systemAttachmentBubble.resId;

            // Attachment bubble tints
            if (other.userAttachmentBubbleTintColor != -2) this.userAttachmentBubbleTintColor = other.userAttachmentBubbleTintColor;
            // These private tint colors can only reach the other config through the attachment
            // setters. Here they are copied unless they are -2.
            if (other.agentAttachmentBubbleTintColor != -2) this.agentAttachmentBubbleTintColor = other.agentAttachmentBubbleTintColor;
            if (other.systemAttachmentBubbleTintColor != -2) this.systemAttachmentBubbleTintColor = other.systemAttachmentBubbleTintColor;

            // Attachment bubble enabled flags
            this.userAttachmentBubble.enabled = other.userAttachmentBubble.enabled;
            // The attachment enabled flags are copied without checking them, just like the message
            // bubble flags.
            this.agentAttachmentBubble.enabled = other.agentAttachmentBubble.enabled;
            this.systemAttachmentBubble.enabled = other.systemAttachmentBubble.enabled;

            // The open-gallery icon and error icon colors are copied only when set.
            if (other.openGalleryIconColor != -2) this.openGalleryIconColor = other.openGalleryIconColor;
            if (other.errorIconColor != -2) this.errorIconColor = other.errorIconColor;

            // The message, quick reply, web view and structured text colors that follow all use
            // the -2 check.
            if (other.agentMessageTextColor != -2) this.agentMessageTextColor = other.agentMessageTextColor;
            if (other.quickRepliesTextColor != -2) this.quickRepliesTextColor = other.quickRepliesTextColor;
            if (other.quickRepliesTappedTextColor != -2) this.quickRepliesTappedTextColor = other.quickRepliesTappedTextColor;
            if (other.quickRepliesBorderColor != -2) this.quickRepliesBorderColor = other.quickRepliesBorderColor;
            if (other.quickRepliesTappedBorderColor != -2) this.quickRepliesTappedBorderColor = other.quickRepliesTappedBorderColor;
            if (other.quickRepliesBackgroundColor != -2) this.quickRepliesBackgroundColor = other.quickRepliesBackgroundColor;
            if (other.quickRepliesTappedBackgroundColor != -2) this.quickRepliesTappedBackgroundColor = other.quickRepliesTappedBackgroundColor;
            if (other.webViewBodyBackgroundColor != -2) this.webViewBodyBackgroundColor = other.webViewBodyBackgroundColor;
            if (other.webViewHeaderBackgroundColor != -2) this.webViewHeaderBackgroundColor = other.webViewHeaderBackgroundColor;
            if (other.userMessageTextColor != -2) this.userMessageTextColor = other.userMessageTextColor;
            if (other.systemMessageTextColor != -2) this.systemMessageTextColor = other.systemMessageTextColor;
            if (other.welcomeMessageTextColor != -2) this.welcomeMessageTextColor = other.welcomeMessageTextColor;
            if (other.agentNameColor != -2) this.agentNameColor = other.agentNameColor;
            if (other.agentTimeColor != -2) this.agentTimeColor = other.agentTimeColor;
            if (other.hourTimeTextColor != -2) this.hourTimeTextColor = other.hourTimeTextColor;
            if (other.structuredTitleColor != -2) this.structuredTitleColor = other.structuredTitleColor;
            if (other.structuredSubtitleColor != -2) this.structuredSubtitleColor = other.structuredSubtitleColor;
            if (other.structuredUrlColor != -2) this.structuredUrlColor = other.structuredUrlColor;
            if (other.structuredItemColor != -2) this.structuredItemColor = other.structuredItemColor;
            // Even though loadDefaults gives structuredItemTintColor and structuredItemColor the
            // same value, they merge separately here.
            if (other.structuredItemTintColor != -2) this.structuredItemTintColor = other.structuredItemTintColor;
            if (other.dateColor != -2) this.dateColor = other.dateColor;

            // The web view button colors are copied only when set, as are the other colors.
            if (other.webViewCloseButtonIconColor != -2) this.webViewCloseButtonIconColor = other.webViewCloseButtonIconColor;
            if (other.webViewNextButtonDisabledColor != -2) this.webViewNextButtonDisabledColor = other.webViewNextButtonDisabledColor;
            if (other.webViewNextButtonEnabledColor != -2) this.webViewNextButtonEnabledColor = other.webViewNextButtonEnabledColor;

            // Text sizes
            if (other.messageTextSize != 0) this.messageTextSize = other.messageTextSize;
            // A size of 0 in the other config counts as unset. For example, if the other config's
            // systemMessageTextSize is 0 and this one's is 36, the 36 is kept.
            if (other.systemMessageTextSize != 0) this.systemMessageTextSize = other.systemMessageTextSize;
            if (other.agentNameTextSize != 0) this.agentNameTextSize = other.agentNameTextSize;
            if (other.agentTimeTextSize != 0) this.agentTimeTextSize = other.agentTimeTextSize;
            if (other.hourTimeTextSize != 0) this.hourTimeTextSize = other.hourTimeTextSize;
            if (other.dateTextSize != 0) this.dateTextSize = other.dateTextSize;
            if (other.badgeTextSize != 0) this.badgeTextSize = other.badgeTextSize;
            if (other.backToAllChatsTextSize != 0) this.backToAllChatsTextSize = other.backToAllChatsTextSize;
            if (other.webViewTitleTextSize != 0) this.webViewTitleTextSize = other.webViewTitleTextSize;
            if (other.threadsListAgentNameTextSize != 0) this.threadsListAgentNameTextSize = other.threadsListAgentNameTextSize;
            if (other.threadsListMessageTextSize != 0) this.threadsListMessageTextSize = other.threadsListMessageTextSize;
            if (other.companyMessageTitleTextSize != 0) this.companyMessageTitleTextSize = other.companyMessageTitleTextSize;
            if (other.companyMessageSubtitleTextSize != 0) this.companyMessageSubtitleTextSize = other.companyMessageSubtitleTextSize;
            if (other.threadsListDateTextSize != 0) this.threadsListDateTextSize = other.threadsListDateTextSize;
            if (other.quickRepliesTextSize != 0) this.quickRepliesTextSize = other.quickRepliesTextSize;
            if (other.structuredTitleTextSize != 0) this.structuredTitleTextSize = other.structuredTitleTextSize;
            if (other.structuredSubtitleTextSize != 0) this.structuredSubtitleTextSize = other.structuredSubtitleTextSize;
            if (other.structuredUrlTextSize != 0) this.structuredUrlTextSize = other.structuredUrlTextSize;
            if (other.structuredItemTextSize != 0) this.structuredItemTextSize = other.structuredItemTextSize;
            if (other.messageFieldTextSize != 0) this.messageFieldTextSize = other.messageFieldTextSize;
            // The margins follow the 0 rule too, so a merge cannot set a nonzero margin back to 0.
            if (other.structuredSubtitleMarginTop != 0) this.structuredSubtitleMarginTop = other.structuredSubtitleMarginTop;
            if (other.structuredUrlMarginTop != 0) this.structuredUrlMarginTop = other.structuredUrlMarginTop;

            // Quick replies settings
            if (other.quickRepliesBorderWidth != 0) this.quickRepliesBorderWidth = other.quickRepliesBorderWidth;
            // The quick reply spacing values use the same rule: a 0 leaves this config's spacing
            // unchanged.
            if (other.quickRepliesHorizontalSpacing != 0) this.quickRepliesHorizontalSpacing = other.quickRepliesHorizontalSpacing;
            if (other.quickRepliesVerticalSpacing != 0) this.quickRepliesVerticalSpacing = other.quickRepliesVerticalSpacing;
            // The Padding reference is shared, not copied. That is harmless to the other config
            // because Padding cannot be changed after it is built.
            if (other.quickRepliesItemPadding != null) this.quickRepliesItemPadding = other.quickRepliesItemPadding;

            // Bubble paddings
            if (other.agentNamePadding != null) this.agentNamePadding = other.agentNamePadding;
            // Each padding is replaced only when the other config has a non-null one, so paddings
            // that loadDefaults filled in survive a merge with a config whose paddings are null.
            if (other.agentTimePadding != null) this.agentTimePadding = other.agentTimePadding;
            if (other.userMessageBubblePadding != null) this.userMessageBubblePadding = other.userMessageBubblePadding;
            if (other.agentMessageBubblePadding != null) this.agentMessageBubblePadding = other.agentMessageBubblePadding;
            if (other.systemMessageBubblePadding != null) this.systemMessageBubblePadding = other.systemMessageBubblePadding;
            if (other.structuredItemPadding != null) this.structuredItemPadding = other.structuredItemPadding;
            if (other.structuredBodyPadding != null) this.structuredBodyPadding = other.structuredBodyPadding;
            if (other.userAttachmentBubblePadding != null) this.userAttachmentBubblePadding = other.userAttachmentBubblePadding;
            if (other.agentAttachmentBubblePadding != null) this.agentAttachmentBubblePadding = other.agentAttachmentBubblePadding;
            if (other.systemAttachmentBubblePadding != null) this.systemAttachmentBubblePadding = other.systemAttachmentBubblePadding;

            // Fonts
            if (other.messageFont != null) this.messageFont = other.messageFont;
            // Fonts from the other config replace these only when non-null, and the same Typeface
            // instances are then shared by both configs.
            if (other.systemMessageFont != null) this.systemMessageFont = other.systemMessageFont;
            if (other.agentTimeFont != null) this.agentTimeFont = other.agentTimeFont;
            if (other.hourTimeFont != null) this.hourTimeFont = other.hourTimeFont;
            if (other.dateFont != null) this.dateFont = other.dateFont;
            if (other.structuredTitleFont != null) this.structuredTitleFont = other.structuredTitleFont;
            if (other.structuredSubtitleFont != null) this.structuredSubtitleFont = other.structuredSubtitleFont;
            if (other.structuredUrlFont != null) this.structuredUrlFont = other.structuredUrlFont;
            if (other.structuredItemFont != null) this.structuredItemFont = other.structuredItemFont;
            if (other.navigationBarTitleFont != null) this.navigationBarTitleFont = other.navigationBarTitleFont;
            if (other.welcomeMessageFont != null) this.welcomeMessageFont = other.welcomeMessageFont;
            if (other.badgeFont != null) this.badgeFont = other.badgeFont;
            if (other.backToAllChatsFont != null) this.backToAllChatsFont = other.backToAllChatsFont;
            if (other.webViewTitleFont != null) this.webViewTitleFont = other.webViewTitleFont;
            if (other.threadsListAgentNameFont != null) this.threadsListAgentNameFont = other.threadsListAgentNameFont;
            if (other.threadsListMessageFont != null) this.threadsListMessageFont = other.threadsListMessageFont;
            if (other.companyMessageTitleFont != null) this.companyMessageTitleFont = other.companyMessageTitleFont;
            if (other.companyMessageSubtitleFont != null) this.companyMessageSubtitleFont = other.companyMessageSubtitleFont;
            if (other.threadsListDateFont != null) this.threadsListDateFont = other.threadsListDateFont;
            if (other.quickRepliesFont != null) this.quickRepliesFont = other.quickRepliesFont;
            if (other.agentNameFont != null) this.agentNameFont = other.agentNameFont;

            // The same formatter instance ends up held by both configs after the merge.
            if (other.dateFormat != null) this.dateFormat = other.dateFormat;

            // Unlike the other settings, this one has no "not set" value, so the other config's
            // flag always replaces this one.
            this.autoScroll = other.autoScroll;
            // Same default-as-sentinel rule as the other icon ids above; these four must stay in
            // step with their field initializers.
            if (other.closeWebViewIconRes != R.drawable.rc_close_web_view) this.closeWebViewIconRes = other.closeWebViewIconRes;
            // The web view navigation icon ids follow the default-as-unset rule described just
            // above.
            if (other.forwardIconRes != R.drawable.rc_forward) this.forwardIconRes = other.forwardIconRes;
            if (other.backIconRes != R.drawable.rc_back) this.backIconRes = other.backIconRes;
            if (other.startIconRes != R.drawable.rc_start) this.startIconRes = other.startIconRes;
        }

        /**
         * Sets the callback run by {@link #runCallback()}.
         * 
         * @param callback Callback to run, or null to remove
         */
        void setCallback(Runnable callback) {
            // Passing null removes the callback, and runCallback then does nothing.
            this.callback = callback;
        }

        /**
         * Runs the registered callback, if any.
         */
        public void runCallback() {
            // Reads the field into a local once, so the null check and the call use the same
            // reference even if setCallback(null) runs between them.
            Runnable current = callback;
            if (current != null) {
                current.run();
            }
        }

        /**
         * Returns the configured agent bubble background color.
         *
         * @return ARGB value for agent bubble color.
         */
        public int getAgentBubbleColor() {
            // Returns the resolved ARGB tint, or -2 if neither loadDefaults, setAgentBubble nor a
            // merge has set one.
            return agentBubbleColor;
        }

        public int getAgentAttachmentBubbleColor() {
            // Returns the agent attachment tint color, not agentBubbleColor. It is -2 when the
            // color is unset.
            return agentAttachmentBubbleTintColor;
        }

        /**
         * Loads the configured agent bubble drawable.
         *
         * @param context context used to resolve the drawable.
         * @return drawable used for agent message bubbles.
         */
        public Drawable getAgentBubble(Context context) {
            // With the enabled flag on, the bubble comes back as a mutated and tinted copy, left
            // untinted if agentBubbleColor is -2. With the flag off, it is the plain wrapped
            // drawable.
            if (agentMessageBubble.enabled) return loadTintedDrawable(context, agentMessageBubble.resId, agentBubbleColor);
            else return loadDrawable(context, agentMessageBubble.resId);
        }

        /**
         * Sets the agent message bubble drawable and color.
         *
         * @param id drawable resource identifier for the agent bubble background.
         * @param color target color associated with the bubble.
         */
        public void setAgentBubble(int id, int color) {
            // Sets the drawable and its tint together and turns tinting back on, so getAgentBubble
            // will always tint with the given color afterwards.
            this.agentMessageBubble.resId = id;
            this.agentMessageBubble.enabled = true;
            this.agentBubbleColor = color;
        }

        /**
         * Loads the configured agent attachment bubble drawable.
         *
         * @param context context used to resolve the drawable.
         * @return drawable used for agent attachment bubbles.
         */
        public Drawable getAgentAttachmentBubble(Context context) {
            // Uses the same choice as getAgentBubble, but tints with the attachment tint color.
            if (agentAttachmentBubble.enabled) return loadTintedDrawable(context, agentAttachmentBubble.resId, agentAttachmentBubbleTintColor);
            else return loadDrawable(context, agentAttachmentBubble.resId);
        }

        /**
         * Sets the agent attachment bubble drawable and tint color.
         *
         * @param id drawable resource identifier for the agent attachment background.
         * @param color target color associated with the bubble.
         */
        public void setAgentAttachmentBubble(int id, int color) {
            // Also turns tinting back on, so the given color is always applied by
            // getAgentAttachmentBubble.
            this.agentAttachmentBubble.resId = id;
            this.agentAttachmentBubble.enabled = true;
            this.agentAttachmentBubbleTintColor = color;
        }

        /**
         * Loads the configured system attachment bubble drawable.
         *
         * @param context context used to resolve the drawable.
         * @return drawable used for system attachment bubbles.
         */
        public Drawable getSystemAttachmentBubble(Context context) {
            // A mutated copy tinted with systemAttachmentBubbleTintColor is returned when tinting
            // is on, otherwise the plain wrapped drawable.
            if (systemAttachmentBubble.enabled) return loadTintedDrawable(context, systemAttachmentBubble.resId, systemAttachmentBubbleTintColor);
            else return loadDrawable(context, systemAttachmentBubble.resId);
        }

        /**
         * Sets the system attachment bubble drawable and tint color.
         *
         * @param id drawable resource identifier for the system attachment background.
         * @param color target color associated with the bubble.
         */
        public void setSystemAttachmentBubble(int id, int color) {
            // Updates the drawable id and tint together, and turns tinting back on.
            this.systemAttachmentBubble.resId = id;
            this.systemAttachmentBubble.enabled = true;
            this.systemAttachmentBubbleTintColor = color;
        }

        /**
         * Indicates whether the agent message bubble uses the default drawable.
         *
         * @return true when the default agent bubble drawable is set.
         */
        public boolean isAgentMessage() {
            // True only while the id equals the built-in agent drawable. For example, after
            // setAgentBubble with some other drawable id, it returns false.
            return agentMessageBubble.resId == R.drawable.row_agent_message_bubble;
        }

        /**
         * Loads the configured system bubble drawable.
         *
         * @param context context used to resolve the drawable.
         * @return drawable used for system message bubbles.
         */
        public Drawable getSystemBubble(Context context) {
            // The system bubble follows the same rule as the other bubbles: tinted with
            // systemBubbleColor when enabled, skipped if that color is -2.
            if (systemMessageBubble.enabled) return loadTintedDrawable(context, systemMessageBubble.resId, systemBubbleColor);
            else return loadDrawable(context, systemMessageBubble.resId);
        }

        /**
         * Sets the system message bubble drawable and color.
         *
         * @param id drawable resource identifier for the system bubble background.
         * @param color target color associated with the bubble.
         */
        public void setSystemBubble(int id, int color) {
            // Setting the system bubble turns its tinting back on, as the other bubble setters do.
            this.systemMessageBubble.resId = id;
            this.systemMessageBubble.enabled = true;
            this.systemBubbleColor = color;
        }

        /**
         * Indicates whether the system message bubble uses the default drawable.
         *
         * @return true when the default system bubble drawable is set.
         */
        public boolean isSystemMessage() {
            // Compares against the drawable that loadDefaults installs. A config that never loaded
            // defaults has id 0 here, so it returns false.
            return systemMessageBubble.resId == R.drawable.row_system_message_bubble;
        }

        /**
         * Loads the configured user attachment bubble drawable.
         *
         * @param context context used to resolve the drawable.
         * @return drawable used for user attachment bubbles.
         */
        public Drawable getUserAttachmentBubble(Context context) {
            // When tinting is on, it uses the private userAttachmentBubbleTintColor, which only
            // this setter, loadDefaults (through the setter) and mergeFrom change.
            if (userAttachmentBubble.enabled) return loadTintedDrawable(context, userAttachmentBubble.resId, userAttachmentBubbleTintColor);
            else return loadDrawable(context, userAttachmentBubble.resId);
        }

        /**
         * Sets the user attachment bubble drawable and tint color.
         *
         * @param id drawable resource identifier for the user attachment background.
         * @param color target color associated with the bubble.
         */
        public void setUserAttachmentBubble(int id, int color) {
            // Sets the id and tint together and turns tinting back on, so the next
            // getUserAttachmentBubble call is tinted unless the color is -2.
            this.userAttachmentBubble.resId = id;
            this.userAttachmentBubble.enabled = true;
            this.userAttachmentBubbleTintColor = color;
        }

        /**
         * Indicates whether the agent attachment bubble uses the default drawable.
         *
         * @return true when the default agent attachment bubble drawable is set.
         */
        public boolean isAgentAttachment() {
            // True only while the agent attachment id is still the built-in drawable that
            // loadDefaults sets.
            return agentAttachmentBubble.resId == R.drawable.row_agent_attachment_bubble;
        }

        /**
         * Loads the configured user bubble drawable.
         *
         * @param context context used to resolve the drawable.
         * @return drawable used for user message bubbles.
         */
        public Drawable getUserBubble(Context context) {
            // Tints a mutated copy with userBubbleColor when enabled, leaving it untinted if that
            // color is -2. Otherwise it returns the drawable as loaded.
            if (userMessageBubble.enabled) return loadTintedDrawable(context, userMessageBubble.resId, userBubbleColor);
            else return loadDrawable(context, userMessageBubble.resId);
        }

        /**
         * Sets the user message bubble drawable and color.
         *
         * @param id drawable resource identifier for the user bubble background.
         * @param color target color associated with the bubble.
         */
        public void setUserBubble(int id, int color) {
            // Updates the drawable id and color as a pair and turns tinting back on.
            this.userMessageBubble.resId = id;
            this.userMessageBubble.enabled = true;
            this.userBubbleColor = color;
        }

        /**
         * Indicates whether the system attachment bubble uses the default drawable.
         *
         * @return true when the default system attachment bubble drawable is set.
         */
        public boolean isSystemAttachment() {
            // Returns false both for a custom drawable and for an unset id of 0.
            return systemAttachmentBubble.resId == R.drawable.row_system_attachment_bubble;
        }

        /**
         * Indicates whether the user attachment bubble uses the default drawable.
         *
         * @return true when the default user attachment bubble drawable is set.
         */
        public boolean isUserAttachment() {
            // Only an exact match with the default user attachment drawable id counts as the
            // default.
            return userAttachmentBubble.resId == R.drawable.row_user_attachment_bubble;
        }

        /**
         * Indicates whether the user message bubble uses the default drawable.
         *
         * @return true when the default user bubble drawable is set.
         */
        public boolean isUserMessage() {
            // Checks whether the user bubble still uses the default drawable, by the same id
            // comparison as the other bubble kinds.
            return userMessageBubble.resId == R.drawable.row_user_message_bubble;
        }
    }
}
