package app.chat.sdk;

import com.obbera.dsi.orangemobile.R;

/**
 * Dimension resource ids the chat SDK uses, named as aapt names them.
 */
public final class DimenResources {

    public static final int mitanix_list_row_huge_separation = R.dimen.mitanix_list_row_huge_separation;
    public static final int mitanix_list_row_small_separation = R.dimen.mitanix_list_row_small_separation;
    public static final int mitanix_message_bubble_max_width = R.dimen.mitanix_message_bubble_max_width;
    public static final int rc_avatar_carousel_vertical_spacing = R.dimen.rc_avatar_carousel_vertical_spacing;
    public static final int rc_avatar_image_size = R.dimen.rc_avatar_image_size;
    public static final int rc_chat_attachment_height = R.dimen.rc_chat_attachment_height;
    public static final int rc_chat_template_border_width = R.dimen.rc_chat_template_border_width;
    public static final int rc_chat_template_image_height_horizontal = R.dimen.rc_chat_template_image_height_horizontal;
    public static final int rc_chat_template_image_height_vertical = R.dimen.rc_chat_template_image_height_vertical;
    public static final int rc_chat_template_width = R.dimen.rc_chat_template_width;
    public static final int rc_image_default_margin = R.dimen.rc_image_default_margin;
    public static final int rc_list_row_horizontal_padding_left = R.dimen.rc_list_row_horizontal_padding_left;

}
