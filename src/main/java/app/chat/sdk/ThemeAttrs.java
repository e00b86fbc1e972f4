package app.chat.sdk;

import com.obbera.dsi.orangemobile.R;

/**
 * Theme attribute resource ids the chat SDK uses, named as aapt names them.
 */
public final class ThemeAttrs {

    public static final int colorPrimary = R.attr.colorPrimary;

}
