/*
 * Wraps one Vitamio MediaPlayer held in a static field, so each new MusicPlayer replaces the
 * player that earlier instances use. play resets the player, sets the address and prepares it
 * asynchronously. The prepared listener set in the constructor then starts playback. A failure
 * while setting up is only logged.
 */
package com.jalretor.en.linea.de.peru.utils;

import android.content.Context;
import android.util.Log;

import com.jalretor.en.linea.de.peru.models.RadioEntity;

import io.vov.vitamio.MediaPlayer;

/**
 * Streams one station at a time. mediaPlayer is static so RadioService can set its error
 * listener; playback starts once the stream is prepared, and stream errors reach that listener.
 */
public class MusicPlayer {
    public static MediaPlayer mediaPlayer;

    public MusicPlayer(Context context) {
        mediaPlayer = new MediaPlayer(context);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    public void play(RadioEntity radio) {
        try {
            // The reset comes first so a player that is playing or still preparing can take a new
            // data source.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(radio.url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MusicPlayer", "play() " + radio.url, e);
        }
    }

    /**
     * Also cancels a stream that is still being prepared.
     */
    public void stop() {
        mediaPlayer.reset();
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }
}
