package app.chat.sdk;

import com.obbera.dsi.orangemobile.R;

/**
 * Colour resource ids the chat SDK uses, named as aapt names them.
 */
public final class ColorRes {

    public static final int mitanix_grey = R.color.mitanix_grey;

}
