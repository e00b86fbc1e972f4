package app.ui.resources;

import com.obbera.dsi.orangemobile.R;

/**
 * Dimension resource ids the chat SDK uses, named as aapt names them.
 */
public final class DimenResources {

    public static final int mitanix_agent_attachment_bubble_bottom_padding = R.dimen.mitanix_agent_attachment_bubble_bottom_padding;
    public static final int mitanix_agent_attachment_bubble_left_padding = R.dimen.mitanix_agent_attachment_bubble_left_padding;
    public static final int mitanix_agent_attachment_bubble_right_padding = R.dimen.mitanix_agent_attachment_bubble_right_padding;
    public static final int mitanix_agent_attachment_bubble_top_padding = R.dimen.mitanix_agent_attachment_bubble_top_padding;
    public static final int mitanix_agent_message_bubble_bottom_padding = R.dimen.mitanix_agent_message_bubble_bottom_padding;
    public static final int mitanix_agent_message_bubble_left_padding = R.dimen.mitanix_agent_message_bubble_left_padding;
    public static final int mitanix_agent_message_bubble_right_padding = R.dimen.mitanix_agent_message_bubble_right_padding;
    public static final int mitanix_agent_message_bubble_top_padding = R.dimen.mitanix_agent_message_bubble_top_padding;
    public static final int mitanix_agent_name_bottom_padding = R.dimen.mitanix_agent_name_bottom_padding;
    public static final int mitanix_agent_name_left_padding = R.dimen.mitanix_agent_name_left_padding;
    public static final int mitanix_agent_name_right_padding = R.dimen.mitanix_agent_name_right_padding;
    public static final int mitanix_agent_name_text_size = R.dimen.mitanix_agent_name_text_size;
    public static final int mitanix_agent_name_top_padding = R.dimen.mitanix_agent_name_top_padding;
    public static final int mitanix_date_text_size = R.dimen.mitanix_date_text_size;
    public static final int mitanix_message_field_text_size = R.dimen.mitanix_message_field_text_size;
    public static final int mitanix_message_text_size = R.dimen.mitanix_message_text_size;
    public static final int mitanix_system_attachment_bubble_bottom_padding = R.dimen.mitanix_system_attachment_bubble_bottom_padding;
    public static final int mitanix_system_attachment_bubble_left_padding = R.dimen.mitanix_system_attachment_bubble_left_padding;
    public static final int mitanix_system_attachment_bubble_right_padding = R.dimen.mitanix_system_attachment_bubble_right_padding;
    public static final int mitanix_system_attachment_bubble_top_padding = R.dimen.mitanix_system_attachment_bubble_top_padding;
    public static final int mitanix_system_message_bubble_bottom_padding = R.dimen.mitanix_system_message_bubble_bottom_padding;
    public static final int mitanix_system_message_bubble_left_padding = R.dimen.mitanix_system_message_bubble_left_padding;
    public static final int mitanix_system_message_bubble_right_padding = R.dimen.mitanix_system_message_bubble_right_padding;
    public static final int mitanix_system_message_bubble_top_padding = R.dimen.mitanix_system_message_bubble_top_padding;
    public static final int mitanix_system_message_text_size = R.dimen.mitanix_system_message_text_size;
    public static final int mitanix_user_attachment_bubble_bottom_padding = R.dimen.mitanix_user_attachment_bubble_bottom_padding;
    public static final int mitanix_user_attachment_bubble_left_padding = R.dimen.mitanix_user_attachment_bubble_left_padding;
    public static final int mitanix_user_attachment_bubble_right_padding = R.dimen.mitanix_user_attachment_bubble_right_padding;
    public static final int mitanix_user_attachment_bubble_top_padding = R.dimen.mitanix_user_attachment_bubble_top_padding;
    public static final int mitanix_user_message_bubble_bottom_padding = R.dimen.mitanix_user_message_bubble_bottom_padding;
    public static final int mitanix_user_message_bubble_left_padding = R.dimen.mitanix_user_message_bubble_left_padding;
    public static final int mitanix_user_message_bubble_right_padding = R.dimen.mitanix_user_message_bubble_right_padding;
    public static final int mitanix_user_message_bubble_top_padding = R.dimen.mitanix_user_message_bubble_top_padding;
    public static final int rc_agent_structured_message_body_bottom_padding = R.dimen.rc_agent_structured_message_body_bottom_padding;
    public static final int rc_agent_structured_message_body_left_padding = R.dimen.rc_agent_structured_message_body_left_padding;
    public static final int rc_agent_structured_message_body_right_padding = R.dimen.rc_agent_structured_message_body_right_padding;
    public static final int rc_agent_structured_message_body_top_padding = R.dimen.rc_agent_structured_message_body_top_padding;
    public static final int rc_agent_structured_message_item_bottom_padding = R.dimen.rc_agent_structured_message_item_bottom_padding;
    public static final int rc_agent_structured_message_item_left_padding = R.dimen.rc_agent_structured_message_item_left_padding;
    public static final int rc_agent_structured_message_item_right_padding = R.dimen.rc_agent_structured_message_item_right_padding;
    public static final int rc_agent_structured_message_item_text_size = R.dimen.rc_agent_structured_message_item_text_size;
    public static final int rc_agent_structured_message_item_top_padding = R.dimen.rc_agent_structured_message_item_top_padding;
    public static final int rc_agent_structured_message_subtitle_margin_top = R.dimen.rc_agent_structured_message_subtitle_margin_top;
    public static final int rc_agent_structured_message_subtitle_text_size = R.dimen.rc_agent_structured_message_subtitle_text_size;
    public static final int rc_agent_structured_message_title_text_size = R.dimen.rc_agent_structured_message_title_text_size;
    public static final int rc_agent_structured_message_url_margin_top = R.dimen.rc_agent_structured_message_url_margin_top;
    public static final int rc_agent_structured_message_url_text_size = R.dimen.rc_agent_structured_message_url_text_size;
    public static final int rc_agent_time_bottom_padding = R.dimen.rc_agent_time_bottom_padding;
    public static final int rc_agent_time_left_padding = R.dimen.rc_agent_time_left_padding;
    public static final int rc_agent_time_right_padding = R.dimen.rc_agent_time_right_padding;
    public static final int rc_agent_time_text_size = R.dimen.rc_agent_time_text_size;
    public static final int rc_agent_time_top_padding = R.dimen.rc_agent_time_top_padding;
    public static final int rc_back_to_all_chats_text_size = R.dimen.rc_back_to_all_chats_text_size;
    public static final int rc_badge_text_size = R.dimen.rc_badge_text_size;
    public static final int rc_hour_time_text_size = R.dimen.rc_hour_time_text_size;
    public static final int rc_quick_replies_border_width = R.dimen.rc_quick_replies_border_width;
    public static final int rc_quick_replies_horizontal_spacing = R.dimen.rc_quick_replies_horizontal_spacing;
    public static final int rc_quick_replies_item_bottom_padding = R.dimen.rc_quick_replies_item_bottom_padding;
    public static final int rc_quick_replies_item_left_padding = R.dimen.rc_quick_replies_item_left_padding;
    public static final int rc_quick_replies_item_right_padding = R.dimen.rc_quick_replies_item_right_padding;
    public static final int rc_quick_replies_item_top_padding = R.dimen.rc_quick_replies_item_top_padding;
    public static final int rc_quick_replies_text_size = R.dimen.rc_quick_replies_text_size;
    public static final int rc_quick_replies_vertical_spacing = R.dimen.rc_quick_replies_vertical_spacing;
    public static final int rc_threads_list_agent_name_text_size = R.dimen.rc_threads_list_agent_name_text_size;
    public static final int rc_threads_list_company_message_subtitle_text_size = R.dimen.rc_threads_list_company_message_subtitle_text_size;
    public static final int rc_threads_list_company_message_title_text_size = R.dimen.rc_threads_list_company_message_title_text_size;
    public static final int rc_threads_list_date_text_size = R.dimen.rc_threads_list_date_text_size;
    public static final int rc_threads_list_message_text_size = R.dimen.rc_threads_list_message_text_size;
    public static final int rc_web_view_title_text_size = R.dimen.rc_web_view_title_text_size;

}
