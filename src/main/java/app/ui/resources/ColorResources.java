package app.ui.resources;

import com.obbera.dsi.orangemobile.R;

/**
 * Colour resource ids the chat SDK uses, named as aapt names them.
 */
public final class ColorResources {

    public static final int mitanix_agent_attachment_bubble_color = R.color.mitanix_agent_attachment_bubble_color;
    public static final int mitanix_agent_bubble_color = R.color.mitanix_agent_bubble_color;
    public static final int mitanix_agent_message_text_color = R.color.mitanix_agent_message_text_color;
    public static final int mitanix_agent_name_color = R.color.mitanix_agent_name_color;
    public static final int mitanix_background_color = R.color.mitanix_background_color;
    public static final int mitanix_bottom_sheet_icons_disabled_color = R.color.mitanix_bottom_sheet_icons_disabled_color;
    public static final int mitanix_date_color = R.color.mitanix_date_color;
    public static final int mitanix_error_icon_color = R.color.mitanix_error_icon_color;
    public static final int mitanix_inputbar_background_color = R.color.mitanix_inputbar_background_color;
    public static final int mitanix_navigation_bar_item_tint_color = R.color.mitanix_navigation_bar_item_tint_color;
    public static final int mitanix_navigation_bar_title_color = R.color.mitanix_navigation_bar_title_color;
    public static final int mitanix_send_button_disabled_color = R.color.mitanix_send_button_disabled_color;
    public static final int mitanix_system_attachment_bubble_color = R.color.mitanix_system_attachment_bubble_color;
    public static final int mitanix_system_bubble_color = R.color.mitanix_system_bubble_color;
    public static final int mitanix_system_message_text_color = R.color.mitanix_system_message_text_color;
    public static final int mitanix_user_attachment_bubble_color = R.color.mitanix_user_attachment_bubble_color;
    public static final int mitanix_user_bubble_color = R.color.mitanix_user_bubble_color;
    public static final int mitanix_user_message_text_color = R.color.mitanix_user_message_text_color;
    public static final int rc_agent_structured_message_body_background_color = R.color.rc_agent_structured_message_body_background_color;
    public static final int rc_agent_structured_message_item_background_color = R.color.rc_agent_structured_message_item_background_color;
    public static final int rc_agent_structured_message_item_color = R.color.rc_agent_structured_message_item_color;
    public static final int rc_agent_structured_message_item_tapped_background_color = R.color.rc_agent_structured_message_item_tapped_background_color;
    public static final int rc_agent_structured_message_subtitle_color = R.color.rc_agent_structured_message_subtitle_color;
    public static final int rc_agent_structured_message_title_color = R.color.rc_agent_structured_message_title_color;
    public static final int rc_agent_structured_message_url_color = R.color.rc_agent_structured_message_url_color;
    public static final int rc_agent_template_border_color = R.color.rc_agent_template_border_color;
    public static final int rc_agent_template_with_image_body_background_color = R.color.rc_agent_template_with_image_body_background_color;
    public static final int rc_agent_time_color = R.color.rc_agent_time_color;
    public static final int rc_badge_background_color = R.color.rc_badge_background_color;
    public static final int rc_badge_text_color = R.color.rc_badge_text_color;
    public static final int rc_create_new_thread_background_color = R.color.rc_create_new_thread_background_color;
    public static final int rc_create_new_thread_image_color = R.color.rc_create_new_thread_image_color;
    public static final int rc_fragment_header_color = R.color.rc_fragment_header_color;
    public static final int rc_hour_time_text_color = R.color.rc_hour_time_text_color;
    public static final int rc_locked_thread_image_tint_color = R.color.rc_locked_thread_image_tint_color;
    public static final int rc_open_gallery_background_color = R.color.rc_open_gallery_background_color;
    public static final int rc_open_gallery_icon_color = R.color.rc_open_gallery_icon_color;
    public static final int rc_quick_Replies_background_color = R.color.rc_quick_Replies_background_color;
    public static final int rc_quick_Replies_tapped_background_color = R.color.rc_quick_Replies_tapped_background_color;
    public static final int rc_quick_replies_border_color = R.color.rc_quick_replies_border_color;
    public static final int rc_quick_replies_tapped_border_color = R.color.rc_quick_replies_tapped_border_color;
    public static final int rc_quick_replies_tapped_text_color = R.color.rc_quick_replies_tapped_text_color;
    public static final int rc_quick_replies_text_color = R.color.rc_quick_replies_text_color;
    public static final int rc_threads_list_agent_name_text_color = R.color.rc_threads_list_agent_name_text_color;
    public static final int rc_threads_list_background_color = R.color.rc_threads_list_background_color;
    public static final int rc_threads_list_background_color_selection = R.color.rc_threads_list_background_color_selection;
    public static final int rc_threads_list_company_message_background_color = R.color.rc_threads_list_company_message_background_color;
    public static final int rc_threads_list_company_message_subtitle_text_color = R.color.rc_threads_list_company_message_subtitle_text_color;
    public static final int rc_threads_list_company_message_title_text_color = R.color.rc_threads_list_company_message_title_text_color;
    public static final int rc_threads_list_date_text_color = R.color.rc_threads_list_date_text_color;
    public static final int rc_threads_list_message_text_color = R.color.rc_threads_list_message_text_color;
    public static final int rc_threads_list_separator_color = R.color.rc_threads_list_separator_color;
    public static final int rc_web_view_Header_background_color = R.color.rc_web_view_Header_background_color;
    public static final int rc_web_view_body_background_color = R.color.rc_web_view_body_background_color;
    public static final int rc_web_view_close_button_icon_color = R.color.rc_web_view_close_button_icon_color;
    public static final int rc_web_view_next_previous_button_icon_disabled_color = R.color.rc_web_view_next_previous_button_icon_disabled_color;
    public static final int rc_web_view_next_previous_button_icon_enabled_color = R.color.rc_web_view_next_previous_button_icon_enabled_color;
    public static final int rc_web_view_progress_bar_color = R.color.rc_web_view_progress_bar_color;
    public static final int rc_web_view_title_text_color = R.color.rc_web_view_title_text_color;
    public static final int rc_welcome_message_text_color = R.color.rc_welcome_message_text_color;

}
