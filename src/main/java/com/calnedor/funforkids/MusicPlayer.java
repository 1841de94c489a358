/*
 * Keeps one static MediaPlayer and one pending stop task on the main looper. play cancels any
 * pending stop and builds the player on demand. stopDelayed re-arms the stop so that only the
 * latest delay counts, and the stop hands the player to a 500 ms fade and forgets it.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * The menus' music: one looping player. A stop waits its delay, then fades out; a play in the
 * meantime keeps the music going. All calls run on the main thread.
 */
public class MusicPlayer {

    private static MediaPlayer player;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reads player when it runs, then clears it, so a later play builds a fresh player while the
     * old one is still fading.
     */
    private static final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            DisplayUtils.stopWithFade(500, player, 100);
            player = null;
        }
    };

    public static void play(Context context) {
        handler.removeCallbacks(stopTask);
        if (player == null) {
            // The application context is used so that the static player holds no activity.
            player = MediaPlayer.create(context.getApplicationContext(), R.raw.a8_bit_retromania_loop02_1);
            if (player == null) {
                // A failed create leaves player null, and the next play tries again.
                return;
            }
            player.setLooping(true);
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public static void pause(Context context) {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static void stopDelayed(int ms) {
        // Removing the task first keeps a single pending stop, and each call restarts the delay.
        handler.removeCallbacks(stopTask);
        handler.postDelayed(stopTask, ms);
    }
}
