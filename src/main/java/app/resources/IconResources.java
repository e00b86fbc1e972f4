package app.resources;

import com.obbera.dsi.orangemobile.R;

/**
 * Drawable resource ids the chat SDK uses, named as aapt names them.
 */
public final class IconResources {

    public static final int abc_ic_ab_back_material = R.drawable.abc_ic_ab_back_material;
    public static final int docx_icon = R.drawable.docx_icon;
    public static final int gallery_placeholder = R.drawable.gallery_placeholder;
    public static final int ic_attachment_black_24dp = R.drawable.ic_attachment_black_24dp;
    public static final int ic_my_location_white = R.drawable.ic_my_location_white;
    public static final int ic_photo_camera_white = R.drawable.ic_photo_camera_white;
    public static final int ic_photo_library_black_24dp = R.drawable.ic_photo_library_black_24dp;
    public static final int ic_photo_white = R.drawable.ic_photo_white;
    public static final int mitanix_header_view_round_corner = R.drawable.mitanix_header_view_round_corner;
    public static final int mitanix_header_view_without_top_corner = R.drawable.mitanix_header_view_without_top_corner;
    public static final int mitanix_header_view_without_top_round_corner = R.drawable.mitanix_header_view_without_top_round_corner;
    public static final int mitanix_item_text_view_round_corner = R.drawable.mitanix_item_text_view_round_corner;
    public static final int mitanix_item_text_view_round_corner_carousel = R.drawable.mitanix_item_text_view_round_corner_carousel;
    public static final int mitanix_round_corner = R.drawable.mitanix_round_corner;
    public static final int mitanix_send_button = R.drawable.mitanix_send_button;
    public static final int mp3_icon = R.drawable.mp3_icon;
    public static final int mp4_icon = R.drawable.mp4_icon;
    public static final int pdf_icon = R.drawable.pdf_icon;
    public static final int placeholder = R.drawable.placeholder;
    public static final int ppt_icon = R.drawable.ppt_icon;
    public static final int rc_agent_message_bubble = R.drawable.rc_agent_message_bubble;
    public static final int rc_attachment_bubble = R.drawable.rc_attachment_bubble;
    public static final int rc_back = R.drawable.rc_back;
    public static final int rc_close_web_view = R.drawable.rc_close_web_view;
    public static final int rc_forward = R.drawable.rc_forward;
    public static final int rc_start = R.drawable.rc_start;
    public static final int rc_thread_closed = R.drawable.rc_thread_closed;
    public static final int rc_user_message_bubble = R.drawable.rc_user_message_bubble;
    public static final int row_agent_attachment_bubble = R.drawable.row_agent_attachment_bubble;
    public static final int row_agent_message_bubble = R.drawable.row_agent_message_bubble;
    public static final int row_system_attachment_bubble = R.drawable.row_system_attachment_bubble;
    public static final int row_system_message_bubble = R.drawable.row_system_message_bubble;
    public static final int row_user_attachment_bubble = R.drawable.row_user_attachment_bubble;
    public static final int row_user_message_bubble = R.drawable.row_user_message_bubble;
    public static final int unknown_icon = R.drawable.unknown_icon;
    public static final int xls_icon = R.drawable.xls_icon;

}
