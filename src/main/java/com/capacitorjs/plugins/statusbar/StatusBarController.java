/*
 * Reads and changes the status bar of one activity's window: its color, whether its icons are
 * light or dark, whether content is laid out under it, and whether it is shown. The constructor
 * records the current color and style. setStyle("DEFAULT") goes back to the recorded style. The
 * recorded color is replaced by setStatusBarColor and by setOverlay(true), and setOverlay(false)
 * puts it back. getStatusInfo reads the same window flags back into a StatusBarInfo.
 */
package com.capacitorjs.plugins.statusbar;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class StatusBarController {

    private String originalStyle;
    private int originalColor;
    private AppCompatActivity activity;

    public StatusBarController(AppCompatActivity activity) {
        this.activity = activity;
        this.originalColor = this.activity.getWindow().getStatusBarColor();
        this.originalStyle = getStyle();
    }

    private String getStyle() {
        // Only the light-status-bar bit decides the result. If it is set, barStyle is reduced to
        // exactly that flag and "LIGHT" is returned. If it is clear, barStyle can never equal the
        // flag, so any other mix of bits gives "DARK".
        int barStyle = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        if ((barStyle & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) barStyle = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        return barStyle == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ? "LIGHT" : "DARK";
    }

    public StatusBarInfo getStatusInfo() {
        Window window = this.activity.getWindow();
        View decorView = window.getDecorView();

        // The color is reported as "#RRGGBB". Masking with 0xFFFFFF drops the alpha byte, and %06X
        // pads with zeros, so 0xFF0033CC becomes "#0033CC".
        StatusBarInfo info = new StatusBarInfo();
        info.setStyle(getStyle());
        // Overlay means layout-fullscreen is set, and visible means fullscreen is not set, which
        // matches the flags setOverlay and hideStatusBar write.
        info.setOverlay((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        info.setVisible((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != View.SYSTEM_UI_FLAG_FULLSCREEN);

        // return color in hex string
        info.setColor("#" + String.format("%06X", (0xFFFFFF & window.getStatusBarColor())));

        return info;
    }

    public void setStatusBarColor(int color) {
        Window window = this.activity.getWindow();

        // Clear flag FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Add flag FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // This color only shows because translucency was cleared and bar backgrounds were enabled
        // just above. It is also stored as originalColor, so a later setOverlay(false) brings it
        // back.
        window.setStatusBarColor(color);

        this.originalColor = color;
    }

    public void setOverlay(Boolean overlay) {
        // Turning overlay on adds layout-stable and layout-fullscreen, saves the current color and
        // makes the bar transparent. Turning it off clears both flags and restores the saved
        // color. The Boolean is unboxed here, so null throws.
        if (overlay) {
            View decorView = this.activity.getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            this.originalColor = this.activity.getWindow().getStatusBarColor();
            this.activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            View decorView = this.activity.getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            // Restore the saved status bar color
            this.activity.getWindow().setStatusBarColor(this.originalColor);
        }
    }

    public void setStyle(String style) {
        // style must be non-null. "DEFAULT" maps to the style seen at construction. After that,
        // only "DARK" clears the light flag, so "LIGHT" or any unrecognised string sets it.
        if (style.equals("DEFAULT")) style = originalStyle;

        View decorView = activity.getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        if (style.equals("DARK")) {
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void hideStatusBar() {
        View decorView = activity.getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // The fullscreen flag hides the bar and makes getStatusInfo report it as not visible;
        // showStatusBar clears the same flag.
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions &= ~View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void showStatusBar() {
        View decorView = activity.getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_VISIBLE;
        uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
