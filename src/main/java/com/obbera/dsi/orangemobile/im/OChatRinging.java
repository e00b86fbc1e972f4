/*
 * Exposes two bridge methods that switch looping call sounds on or off. incomming drives a
 * ringtone player and outgoing drives a ringback player, and load() creates both with the app
 * context.
 */
package com.obbera.dsi.orangemobile.im;

import android.util.Log;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class OChatRinging extends Plugin {
    /**
     * Both players are assigned only in load(), so incomming and outgoing rely on it having run
     * first.
     */
    private RingtonePlayer ringtonePlayer;
    private RingbackPlayer ringbackPlayer;

    @PluginMethod
    public void incomming(final PluginCall call) {
        // A missing on flag means start, so only an explicit false stops the ringtone. Calling
        // play() while it is already sounding restarts it from the beginning.
        boolean on = call.getBoolean("on", true);
        Log.i("OChatRinging", "incomming:::" + on);
        if (on) {
            this.ringtonePlayer.play();
        } else {
            this.ringtonePlayer.stop();
        }
    }

    @PluginMethod
    public void outgoing(final PluginCall call) {
        // Same rule as incomming, applied to the ringback player.
        boolean on = call.getBoolean("on", true);

        Log.i("OChatRinging", "outgoing:::" + on);
        if (on) {
            this.ringbackPlayer.play();
        } else {
            this.ringbackPlayer.stop();
        }
    }

    @Override
    public void load() {
        this.ringtonePlayer = new RingtonePlayer(this.getContext());
        this.ringbackPlayer = new RingbackPlayer(this.getContext());
    }
}
