package app.sdk.common;

import com.obbera.dsi.orangemobile.R;

/**
 * Style resource ids the chat SDK uses, named as aapt names them.
 */
public final class StyleResources {

    public static final int RcWebViewDialogWithAnimationTheme = R.style.RcWebViewDialogWithAnimationTheme;
    public static final int RcWebViewDialogWithoutAnimationTheme = R.style.RcWebViewDialogWithoutAnimationTheme;

}
