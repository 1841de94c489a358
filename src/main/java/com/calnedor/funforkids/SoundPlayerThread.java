/*
 * Runs its own Looper and plays raw sound resources with MediaPlayer on that thread. Callers on
 * any thread get a load id from a play method, which queues a PlayTask or DelayedPlayTask on the
 * handler. The task creates and stores a player under that id, and on completion notifies the
 * listener and posts its removal. run() must have set the handler before any play call, or that
 * call throws NullPointerException. shutDown marks the thread stopped, releases every player and
 * quits the looper, after which play calls return -1.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.gameengine.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SoundPlayerThread extends Thread {

    private List<SoundPlayer> releasables = new ArrayList<>();
    /**
     * Written once by run() on this thread and read by callers on other threads, hence volatile.
     */
    volatile Handler handler;
    /**
     * Set only by shutDown and never cleared. Once set, no player is created and completion
     * callbacks are ignored.
     */
    boolean stopped = false;
    /**
     * Live players keyed by load id. Guarded by this object's monitor, like every method that
     * touches it.
     */
    private Map<Integer, MediaPlayer> players = new HashMap<>();
    /**
     * Ids start at 1 and each queued play takes the next one. -1 is returned only when a play is
     * refused after shutDown.
     */
    private AtomicInteger nextLoadId = new AtomicInteger(0);

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Runs on the looper thread. Once stopped it creates nothing and returns null, as it does for
     * a sound that the media framework can't create. Each player is kept under its load id until
     * it is removed or released.
     */
    final synchronized MediaPlayer createPlayer(Context context, int resId, int loadId, float volume) {
        if (!stopped) {
            MediaPlayer player = MediaPlayer.create(context, resId);
            if (player != null) {
                player.setVolume(volume, volume);
                players.put(loadId, player);
            }
            return player;
        }
        return null;
    }

    /**
     * An unknown or already removed id gives a null player, which releasePlayer ignores. After
     * shutDown this does nothing, because releaseAll has already released everything.
     */
    final synchronized void removePlayer(int loadId) {
        if (!stopped) {
            Log.d("dd", "removeDelayedMediaPlayer: about remove load id " + loadId);
            releasePlayer(players.remove(loadId));
        }
    }

    /**
     * reset is tried before release. If reset throws, release is still attempted, and a second
     * failure is only logged, so no exception reaches the caller.
     */
    private synchronized void releasePlayer(MediaPlayer player) {
        if (player != null) {
            try {
                player.reset();
                player.release();
            } catch (Exception e) {
                Log.e("dd", "removeDelayedMediaPlayer: fan! ", e);
                try {
                    player.release();
                } catch (Exception ee) {
                    Log.e("dd", "removeDelayedMediaPlayer: fan2! ", ee);
                }
            }
        }
    }

    private static class DelayedPlayTask implements Runnable {
        final SoundPlayerThread thread;
        final Context context;
        final int resId;
        final int loadId;
        final CompletionListener listener;
        final float volume;

        DelayedPlayTask(SoundPlayerThread thread, Context context,
                        int resId, int loadId, float volume, CompletionListener listener) {
            this.thread = thread;
            this.context = context;
            this.resId = resId;
            this.loadId = loadId;
            this.volume = volume;
            this.listener = listener;
        }

        /**
         * Runs on the looper thread once the delay has passed. Calling removePlayer with this load
         * id before then finds nothing, so the sound still plays.
         */
        public void run() {
            final MediaPlayer player = thread.createPlayer(context, resId, loadId, volume);
            if (player != null) {
                player.setOnCompletionListener(new DelayedCompletionListener(this));
                player.start();
            } else if (!thread.stopped && listener != null) {
                // A sound that can't be made is skipped as if it had ended.
                listener.onComplete();
            }
        }
    }

    private static class PlayTask implements Runnable {
        final SoundPlayerThread thread;
        final Context context;
        final int resId;
        final int loadId;
        final CompletionListener listener;
        final float volume;

        PlayTask(SoundPlayerThread thread, Context context, int resId, int loadId, float volume, CompletionListener listener) {
            this.thread = thread;
            this.context = context;
            this.resId = resId;
            this.loadId = loadId;
            this.volume = volume;
            this.listener = listener;
        }

        public void run() {
            Log.d("dd", "run: player id " + Thread.currentThread());
            final MediaPlayer player = thread.createPlayer(context, resId, loadId, volume);
            if (player != null) {
                player.setOnCompletionListener(new PlayCompletionListener(this));
                player.start();
            } else if (!thread.stopped && listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Handles completion for delayed plays and has the same logic as PlayCompletionListener.
     */
    private static class DelayedCompletionListener implements MediaPlayer.OnCompletionListener {
        final DelayedPlayTask task;

        DelayedCompletionListener(DelayedPlayTask task) {
            this.task = task;
        }

        /**
         * The listener is called before the posted removal runs, so the finished player is still
         * in players during onComplete.
         */
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (!task.thread.stopped) {
                task.thread.handler.post(new DelayedRemoveTask(this));
                if (task.listener != null) {
                    task.listener.onComplete();
                }
            }
        }
    }

    private static class PlayCompletionListener implements MediaPlayer.OnCompletionListener {
        final PlayTask task;

        PlayCompletionListener(PlayTask task) {
            this.task = task;
        }

        public void onCompletion(MediaPlayer mediaPlayer) {
            if (!task.thread.stopped) {
                task.thread.handler.post(new PlayRemoveTask(this));
                if (task.listener != null) {
                    task.listener.onComplete();
                }
            }
        }
    }

    private static class DelayedRemoveTask implements Runnable {
        final DelayedCompletionListener completion;

        DelayedRemoveTask(DelayedCompletionListener completion) {
            this.completion = completion;
        }

        public void run() {
            completion.task.thread.removePlayer(completion.task.loadId);
        }
    }

    private static class PlayRemoveTask implements Runnable {
        final PlayCompletionListener completion;

        PlayRemoveTask(PlayCompletionListener completion) {
            this.completion = completion;
        }

        public void run() {
            completion.task.thread.removePlayer(completion.task.loadId);
        }
    }

    /**
     * Returns the load id at once, before the player exists. After shutDown it returns -1 and
     * queues nothing.
     */
    public synchronized int playDelayed(Context context, int resId, int delayMillis,
                                        CompletionListener listener, float volume) {
        final int thisLoadId;
        if (!stopped) {
            thisLoadId = nextLoadId.incrementAndGet();
            handler.postDelayed(new DelayedPlayTask(this, context, resId, thisLoadId, volume, listener), delayMillis);
        } else {
            thisLoadId = -1;
        }
        return thisLoadId;
    }

    /**
     * play, playAtVolume and playWithListener all call playWithListenerAndVolume, filling in a
     * null listener and a volume of 1.0 as needed.
     */
    public synchronized int play(Context context, int resId) {
        return playWithListener(context, resId, null);
    }

    public synchronized int playAtVolume(Context context, int resId, float volume) {
        return playWithListenerAndVolume(context, resId, null, volume);
    }

    public synchronized int playWithListener(Context context, int resId, CompletionListener listener) {
        return playWithListenerAndVolume(context, resId, listener, 1.0F);
    }

    /**
     * Queues the play without waiting for it. For example, the first call returns 1 and the next
     * returns 2, even if the first sound fails to load.
     */
    public synchronized int playWithListenerAndVolume(Context context, int resId, CompletionListener listener, float volume) {
        final int thisLoadId;
        if (!stopped) {
            thisLoadId = nextLoadId.incrementAndGet();
            handler.post(new PlayTask(this, context, resId, thisLoadId, volume, listener));
        } else {
            thisLoadId = -1;
        }
        return thisLoadId;
    }

    /**
     * Does not set stopped, so plays queued or requested afterwards still create players.
     */
    public synchronized void releaseAll() {
        for (SoundPlayer r : releasables) {
            r.release();
        }
        releasables.clear();
        for (MediaPlayer p : players.values()) {
            releasePlayer(p);
        }
        players.clear();
    }

    /**
     * Looper.myLooper() returns the calling thread's Looper, so this only stops this thread's loop
     * when it runs on the handler.
     */
    private synchronized void quitLooper() {
        Looper.myLooper().quit();
    }

    /**
     * Acts only once, and only while the thread is alive. stopped is set first so that tasks
     * already queued create nothing. The quit is posted, so tasks queued before it run first.
     * Delayed plays due later are discarded when the Looper quits.
     */
    public synchronized void shutDown() {
        if (isAlive() && !stopped) {
            stopped = true;
            releaseAll();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    quitLooper();
                }
            });
        }
    }

    /**
     * Looper.prepare must come before new Handler() so that the handler binds to this thread.
     * loop() blocks until quitLooper runs.
     */
    @Override
    public void run() {
        super.run();
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
        Log.d("dd", "run: quit the delayed looper");
    }
}
