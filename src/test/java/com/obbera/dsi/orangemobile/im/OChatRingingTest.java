/*
 * Checks the OChatRinging plugin through the bridge. Messages go out with send, which does not
 * wait for an answer, and the test then polls the plugin's private players, read by reflection,
 * until their MediaPlayer reaches the expected state. For incoming and outgoing alike, turning on
 * starts a looping player, a second on leaves the first player in END and starts a new one, and
 * off leaves the field null. start builds a fresh activity before each test, so plugin state does
 * not carry from one test to the next.
 */
package com.obbera.dsi.orangemobile.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;

import com.obbera.dsi.orangemobile.R;
import com.obbera.dsi.orangemobile.WebLayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OChatRingingTest {
    private WebLayer web;
    private OChatRinging plugin;

    @Before
    public void start() {
        web = new WebLayer();
        // getInstance gives the one plugin object the bridge dispatches to, so its fields are what
        // the messages change.
        plugin = (OChatRinging) web.activity.getBridge().getPlugin("OChatRinging").getInstance();
        // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it. Both the
        // default ringtone and the raw ringing_24s resource get one, with durations of 3000 ms and
        // 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(web.activity, RingtonePlayer.getDefaultRingtoneUri(web.activity)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(web.activity,
                Uri.parse("android.resource://com.obbera.dsi.orangemobile/" + R.raw.ringing_24s)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void incomingRingsTheDefaultRingtoneUntilTurnedOff() throws Exception {
        RingtonePlayer ringtone = field("ringtonePlayer");
        // The empty options leave "on" out, and the assertion message holds that this counts as
        // on.
        web.send("OChatRinging", "incomming", new JSONObject());
        // The player is set from the plugin's thread, so it is polled rather than read once.
        assertTrue("on defaults to true", WebLayer.waitFor(() -> ringtone.player != null && ringtone.player.isPlaying()));
        assertTrue(ringtone.player.isLooping());
        MediaPlayer first = ringtone.player;
        web.send("OChatRinging", "incomming", new JSONObject().put("on", true));
        assertTrue("a second on replaces the player", WebLayer.waitFor(() -> playing(ringtone.player, first)));
        // END is the state ShadowMediaPlayer gives a released player, so the replaced player has
        // been released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Kept before turning off, because the field is null once the player is released.
        MediaPlayer player = ringtone.player;
        web.send("OChatRinging", "incomming", new JSONObject().put("on", false));
        assertTrue(WebLayer.waitFor(() -> ringtone.player == null));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void outgoingLoopsTheRingbackToneUntilTurnedOff() throws Exception {
        RingbackPlayer ringback = field("ringbackPlayer");
        web.send("OChatRinging", "outgoing", new JSONObject().put("on", true));
        assertTrue(WebLayer.waitFor(() -> ringback.player != null && ringback.player.isPlaying()));
        assertTrue(ringback.player.isLooping());
        MediaPlayer first = ringback.player;
        web.send("OChatRinging", "outgoing", new JSONObject().put("on", true));
        assertTrue(WebLayer.waitFor(() -> playing(ringback.player, first)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        web.send("OChatRinging", "outgoing", new JSONObject().put("on", false));
        assertTrue(WebLayer.waitFor(() -> ringback.player == null));
        // Outgoing must leave the incoming ringtone alone: its player is still null after the
        // whole sequence.
        assertNull(((RingtonePlayer) field("ringtonePlayer")).player);
    }

    /** The plugin's thread swaps the player, so it is read once. */
    private static boolean playing(MediaPlayer now, MediaPlayer replaced) {
        return now != null && now != replaced && now.isPlaying();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        java.lang.reflect.Field field = OChatRinging.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(plugin);
    }
}
