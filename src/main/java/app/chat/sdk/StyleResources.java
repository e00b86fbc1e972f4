package app.chat.sdk;

import com.obbera.dsi.orangemobile.R;

/**
 * Style resource ids the chat SDK uses, named as aapt names them.
 */
public final class StyleResources {

    public static final int rc_medium_font = R.style.rc_medium_font;

}
