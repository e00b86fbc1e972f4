/*
 * Drives StatusBarController on a Robolectric activity and reads StatusBarInfo back to check
 * colour, style, visibility and overlay as they change. The steps depend on their order: the
 * colour set first has to reappear once overlay is turned off again.
 */
package com.capacitorjs.plugins.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarControllerTest {

    @Test
    public void changesTheActivityStatusBar() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StatusBarController bar = new StatusBarController(activity);
        bar.setStatusBarColor(Color.rgb(0x12, 0x34, 0x56));
        bar.setStyle("LIGHT");
        bar.hideStatusBar();
        StatusBarInfo info = bar.getStatusInfo();
        // Color.rgb(0x12, 0x34, 0x56) is reported as the hex string #123456.
        assertEquals("#123456", info.getColor());
        assertEquals("LIGHT", info.getStyle());
        assertFalse(info.isVisible());
        assertFalse(info.isOverlay());

        bar.setOverlay(true);
        bar.setStyle("DEFAULT");
        bar.showStatusBar();
        info = bar.getStatusInfo();
        assertTrue(info.isOverlay());
        assertTrue(info.isVisible());
        // Setting DEFAULT reads back as DARK, and while overlay is on the reported colour is
        // #000000 and the window's bar is transparent.
        assertEquals("DARK", info.getStyle());
        assertEquals("#000000", info.getColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());

        bar.setOverlay(false);
        // Leaving overlay brings back the colour that was set before it was turned on.
        assertEquals("#123456", bar.getStatusInfo().getColor());
        assertFalse(bar.getStatusInfo().isOverlay());
    }
}
