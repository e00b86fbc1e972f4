package app.sdk.chat;

import com.obbera.dsi.orangemobile.R;

/**
 * Layout resource ids the chat SDK uses, named as aapt names them.
 */
public final class LayoutResources {

    public static final int mitanix_chat_view = R.layout.mitanix_chat_view;

}
