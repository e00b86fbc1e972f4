package chat.sdk.core;

import com.obbera.dsi.orangemobile.R;

/**
 * Colour resource ids the chat SDK uses, named as aapt names them.
 */
public final class ColorResources {

    public static final int blue_500 = R.color.blue_500;

}
