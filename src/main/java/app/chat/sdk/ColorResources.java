package app.chat.sdk;

import com.obbera.dsi.orangemobile.R;

/**
 * Colour resource ids the chat SDK uses, named as aapt names them.
 */
public final class ColorResources {

    public static final int rc_agent_structured_message_item_background_color = R.color.rc_agent_structured_message_item_background_color;
    public static final int transparent = R.color.transparent;

}
