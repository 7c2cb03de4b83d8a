/*
 * Replacement for Vitamio's MediaPlayer (not served): the members the app calls, handing the
 * playing on to android.media.MediaPlayer.
 */
package io.vov.vitamio;

import android.content.Context;

import java.io.IOException;

public class MediaPlayer {
    private final android.media.MediaPlayer player = new android.media.MediaPlayer();

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    /**
     * The context is ignored in this stub, and playback goes to android.media.MediaPlayer, so only
     * formats the device supports will play, unlike Vitamio's own bundled decoders.
     */
    public MediaPlayer(Context context) {
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void reset() {
        player.reset();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }
}
