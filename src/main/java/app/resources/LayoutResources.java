/*
 * Holds one int constant, assigned when the class is initialized.
 */
package app.resources;

public final class LayoutResources {

    public static final int mitanix_share_button;

    static {
        mitanix_share_button = 2131558400;
    }

}
