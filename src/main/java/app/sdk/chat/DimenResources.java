package app.sdk.chat;

import com.obbera.dsi.orangemobile.R;

/**
 * Dimension resource ids the chat SDK uses, named as aapt names them.
 */
public final class DimenResources {

    public static final int mitanix_footer_height = R.dimen.mitanix_footer_height;

}
