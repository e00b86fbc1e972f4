package app.resources;

import com.obbera.dsi.orangemobile.R;

/**
 * Layout resource ids the chat SDK uses, named as aapt names them.
 */
public final class StructuredContent {

    public static final int mitanix_row_agent_carousel_item = R.layout.mitanix_row_agent_carousel_item;
    public static final int mitanix_row_agent_carousel_message = R.layout.mitanix_row_agent_carousel_message;
    public static final int mitanix_row_agent_message = R.layout.mitanix_row_agent_message;
    public static final int mitanix_row_agent_template_message = R.layout.mitanix_row_agent_template_message;
    public static final int mitanix_row_gallery_linear = R.layout.mitanix_row_gallery_linear;
    public static final int mitanix_row_quick_replies_message = R.layout.mitanix_row_quick_replies_message;
    public static final int mitanix_row_system_message = R.layout.mitanix_row_system_message;
    public static final int mitanix_row_user_location = R.layout.mitanix_row_user_location;
    public static final int mitanix_row_user_message = R.layout.mitanix_row_user_message;
    public static final int rc_threads_activity = R.layout.rc_threads_activity;
    public static final int rc_threads_list_fragment = R.layout.rc_threads_list_fragment;
    public static final int rc_web_view_dialog_fragment = R.layout.rc_web_view_dialog_fragment;

}
