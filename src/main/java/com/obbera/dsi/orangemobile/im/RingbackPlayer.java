/*
 * Plays a looping ringback tone from a bundled raw resource, using a fresh MediaPlayer on each
 * play() and releasing it on stop(). Both methods share the one player field, so play() first
 * stops any tone that is already running.
 */
package com.obbera.dsi.orangemobile.im;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obbera.dsi.orangemobile.R;

import java.io.IOException;

public class RingbackPlayer
{
    protected final Context context;
    protected MediaPlayer player;

    public RingbackPlayer( final Context context ) {
        this.context = context;
    }

    private void applyLegacyStreamType() {
        this.player.setAudioStreamType( AudioManager.STREAM_VOICE_CALL );
        this.player.setLooping( true );
    }

    private void applyAudioAttributes() {
        final AudioAttributes attrs = new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING ).build();

        this.player.setAudioAttributes( attrs );
        this.player.setLooping( true );
    }

    public void play() {
        // Releasing the old player first means two plays in a row never leave two tones looping.
        this.stop();
        this.player = new MediaPlayer();

        // Attributes or stream type must be applied before setDataSource and prepare, because
        // MediaPlayer takes them into account only before it is prepared.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            this.applyAudioAttributes();
        } else {
            this.applyLegacyStreamType();
        }

        try {
            // The android.resource URI names the raw resource by package and numeric id, which
            // lets setDataSource open a sound packaged inside the app.
            final Uri soundUri = Uri.parse( "android.resource://" + context.getPackageName() + "/" + R.raw.ringing_24s );

            this.player.setDataSource( context, soundUri );
            this.player.prepare();
            this.player.start();
        } catch( IllegalArgumentException | SecurityException | IllegalStateException | IOException ex ) {
            Log.w( "RingerOutgoing", ex );
        }
    }

    public void stop() {
        // Returns at once when nothing is held, so stop() may run before any play() or twice in a
        // row. Nulling the field afterwards is what marks the player as gone.
        if( this.player == null ) {
            return;
        }
        this.player.release();
        this.player = null;
    }
}
