/*
 * Plays the device's default ringtone in a loop, with the same lifecycle as the ringback player.
 * play() releases any earlier MediaPlayer, sets up a new one for ringtone usage or the ring
 * stream, loads the default-ringtone setting URI and starts it. stop() releases it.
 */
package com.obbera.dsi.orangemobile.im;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

public class RingtonePlayer
{
    protected final Context context;
    protected MediaPlayer player;

    public RingtonePlayer( final Context context ) {
        this.context = context;
    }

    /**
     * Returns the Settings.System URI that stands for the default ringtone, parsed from its string
     * form. The system resolves it to the user's chosen sound when the URI is opened.
     */
    static public Uri getDefaultRingtoneUri( final Context context ) {
        String uri = Settings.System.DEFAULT_RINGTONE_URI.toString();

        if( uri != null && uri.startsWith( "file:" ) ) {
            uri = Settings.System.DEFAULT_RINGTONE_URI.toString();
        }

        return Uri.parse( uri );
    }

    private void applyLegacyStreamType() {
        // Before Lollipop, routing playback to the ring stream makes the ringer volume control it.
        this.player.setAudioStreamType( AudioManager.STREAM_RING );
        this.player.setLooping( true );
    }

    private void applyAudioAttributes() {
        // Ringtone usage tells the system to treat this playback as a ringtone when it applies
        // volume and routing.
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_NOTIFICATION_RINGTONE ).build();

        this.player.setAudioAttributes( attrs );
        this.player.setLooping( true );
    }

    /**
     * Each call releases any player still held and creates a fresh MediaPlayer. Looping is set so
     * the ringtone repeats until stop() is called.
     */
    public void play() {
        this.stop();
        this.player = new MediaPlayer();

        // Whichever branch runs has to finish before prepare() for its settings to take effect.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            this.applyAudioAttributes();
        } else {
            this.applyLegacyStreamType();
        }

        try {
            Uri soundUri = getDefaultRingtoneUri( context );

            this.player.setDataSource( context, soundUri );
            this.player.prepare();
            this.player.start();
        } catch( IllegalArgumentException | SecurityException | IllegalStateException | IOException ex ) {
            Log.w( "RingerOutgoing", ex );
        }
    }

    public void stop() {
        // Nothing held means nothing to release, so incomming with on false is harmless before any
        // ring.
        if( this.player == null ) {
            return;
        }
        this.player.release();
        this.player = null;
    }
}
