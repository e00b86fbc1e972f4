/*
 * Plain holder for a status bar snapshot, filled by StatusBarController.getStatusInfo: the color
 * as a "#RRGGBB" string, the style as "LIGHT" or "DARK", and the overlay and visibility flags.
 */
package com.capacitorjs.plugins.statusbar;

public class StatusBarInfo {
    private String color;
    private String style;
    private boolean overlay;
    private boolean visible;

    public String getColor() {
        return color;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setOverlay(boolean isOverlay) {
        this.overlay = isOverlay;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(final String style) {
        this.style = style;
    }

    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public boolean isVisible() {
        return visible;
    }
}
