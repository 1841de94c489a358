/*
 * Runs a fixed-step game loop across the Choreographer's thread, one dedicated render thread and
 * the main looper. Each frame callback forwards its vsync timestamp to the render thread's
 * RenderHandler. There updateFrame emits 30-per-second onTick calls to every registered
 * GameVisitor and to the PlayerControl, then posts the leftover step fraction to UiHandler on the
 * main looper for onUpdate. Visitor registration takes the same render-thread-then-main route, so
 * it is ordered behind frames already queued. Lifecycle events through onEvent pause, resume or
 * stop the loop. A stop quits and joins the render thread, and no frames are processed after that.
 */
package app.gameengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;

import com.calnedor.funforkids.FocusTracker;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Update/render threads.
 */
@TargetApi(16)
public class GameLoop implements Choreographer.FrameCallback, PlayerEventListener
{
    /**
     * Ticked and updated after the visitors, and the object this loop registers itself with as a
     * listener; full release sets it to null.
     */
    private PlayerControl control;
    private GameThread thread;
    /**
     * Nanoseconds not yet consumed by ticks; read and written only in updateFrame on the render
     * thread.
     */
    private double accumulatedTime = 0;
    // fixed update step: 30 ticks per second, in nanoseconds
    private static final double UPDATE_INTERVAL = 1000000000 / 30.0d;
    /**
     * Starts at construction time, so the first frame's delta counts from here unless it exceeds
     * one second.
     */
    private long lastFrameNanos = System.nanoTime();
    private Choreographer choreographer = Choreographer.getInstance();
    /**
     * Set by stopVisitors. While false, doFrame keeps reposting itself, and it limits onStop to
     * one call.
     */
    private boolean stopped;
    /**
     * True from the render thread's looper start until closeDownThread; gates frame forwarding and
     * visitor pause and resume.
     */
    private boolean running;
    /**
     * Iterating a synchronized set still needs its monitor held, which every loop here does. Adds
     * and removes happen on the main looper.
     */
    private final Set<GameVisitor> visitors;
    /**
     * Starts true, so no frame reaches the render thread until START or UNPAUSE clears it.
     */
    private boolean paused;
    private static String logTag="gameloop";
    /**
     * Guards the render thread setting running against closeDownThread, and serializes the two
     * release paths.
     */
    private final Object lock=new Object();
    public GameLoop(PlayerControl control,Context ctx)
    {
        this.control = control;
        visitors = Collections.synchronizedSet(new HashSet<GameVisitor>());
        stopped = false;
        paused = true;
        // run sets running asynchronously, so events arriving before the render looper starts see
        // running false.
        thread = new GameThread(ctx);
        thread.start();
    }

    /**
     * Null is ignored, and the set keeps a single entry for a visitor registered twice. Called
     * only from UiHandler.
     */
    private void registerVisitor(GameVisitor t)
    {
        if (t != null)
        {
            synchronized (visitors)
            {
                visitors.add(t);
            }
        }
    }


    /**
     * Every visitor gets onFinish on each call, but onStop only on the first, because wasStopped
     * holds the flag from before this call.
     */
    private void stopVisitors()
    {
        if(visitors!=null)
        {
            boolean wasStopped = stopped;
            stopped = true;
            synchronized (visitors)
            {
                for (GameVisitor visitor : visitors)
                {
                    if (!wasStopped) visitor.onStop();
                    visitor.onFinish();
                }
            }
        }
    }

    private void closeDownThread()
    {
        Log.d(logTag,"Gameloop->closeDownThread()");
        // Acts once per thread: running is cleared first, so a second call only clears again. Only
        // the constructor creates a GameThread, so the loop cannot restart after this. Callers
        // hold lock, which the render thread takes to set running.
        if (running)
        {
            running = false;
            RenderHandler rh = thread.getRenderHandler();
            if(rh!=null)
            {
                rh.sendShutdown();
                try
                {
                    // Waits until shutdown has quit the render looper; an interrupt is swallowed
                    // and closing continues.
                    thread.join();
                }
                catch (InterruptedException e)
                {
                }
            }
            Log.d(logTag,"closeDownThread: done");
        }
        // Also before the render thread has set running: it then finds thread cleared and never
        // loops. Later onReady and onFinished calls see null and are dropped.
        choreographer.removeFrameCallback(this);
        thread = null;
    }

    private void detachListener()
    {
        PlayerControl l = control;
        if (l != null) l.removeListener(this);
        stopVisitors();
    }

    /**
     * Does nothing before the render thread starts or after a close. running is rechecked per
     * visitor, so a close midway ends the loop. Afterwards the loop re-adds itself as a listener
     * on control, as resumeVisitors does.
     */
    private void pauseVisitors()
    {
        if(running)
        {
            synchronized (visitors)
            {
                for (GameVisitor visitor : visitors)
                {
                    if(!running) break;
                    visitor.onPause();
                }
            }
            if(running)
            {
                control.addListener(this);
            }

        }
    }
    private void resumeVisitors()
    {
        if(running)
        {
            synchronized (visitors)
            {
                for (GameVisitor visitor : visitors)
                {
                    if(!running) break;
                    visitor.onResume();
                }
            }
            if(running)
            {
                control.addListener(this);
            }
        }
    }


    /**
     * onRelease is called only when the visitor was actually in the set, so removing it twice or
     * removing null does nothing.
     */
    private void unregisterVisitor(GameVisitor visitor)
    {
        synchronized (visitors)
        {
            if (visitors.remove(visitor))
            {
                visitor.onRelease();
            }
        }
    }
    /**
     * Stops visitors without releasing them and keeps them registered; control is kept, but this
     * loop is removed as its listener.
     */
    private void stopAndSoftRelease()
    {
        synchronized (lock)
        {
            closeDownThread();
            detachListener();
        }
    }
    private void unpause()
    {
        if(paused)
        {
            Log.d("thethread","unpause innan syncronized i unpause");
            resumeVisitors();
            // Cleared only after resumeVisitors, so doFrame forwards no frame until every visitor
            // has had onResume.
            paused=false;
        }
    }


    /**
     * Queued through the render thread to the main looper. It is dropped when the visitor is null,
     * when the render handler does not yet exist, or after a close.
     */
    @Override
    public void onReady(GameVisitor visitor)
    {
        GameThread t = thread;
        if (t != null)
        {
            RenderHandler rh = t.getRenderHandler();
            if (rh != null && visitor!=null)
            {
                rh.addVisitor(visitor);
            }
        }
    }

    /**
     * Same route as onReady; a null visitor passes through and is ignored by unregisterVisitor.
     */
    @Override
    public void onFinished(GameVisitor visitor)
    {
        GameThread t = thread;
        if (t != null)
        {
            RenderHandler rh = t.getRenderHandler();
            if (rh != null)
            {

                rh.removeVisitor(visitor);
            }
        }
    }

    /**
     * Synchronized on this, which is separate from lock. Returns true for the five handled events
     * and false for any other.
     */
    @Override
    public boolean onEvent(LifecycleEvent e, FocusTracker focusTracker)
    {
        synchronized (this)
        {
            switch (e)
            {
                case START:
                    Log.d(logTag,"gameLoopHandling: start");
                    unpause();
                    choreographer.postFrameCallback(this);
                    return true;
                case PAUSE:
                    Log.d(logTag,"gameLoopHandling: pause");
                    pause();
                    return true;
                case UNPAUSE:
                    Log.d(logTag,"gameLoopHandling: unpause");
                    // UNPAUSE respects the focus tracker, while START unpauses unconditionally.
                    if(!focusTracker.isPaused())
                    {
                        unpause();
                    }
                    return true;
                case STOP_AND_SOFT_RELEASE:
                    Log.d(logTag,"gameLoopHandling: STOP_AND_SOFT_RELEASE");
                    stopAndSoftRelease();
                    return true;
                case STOP_AND_FULL_RELEASE:
                    Log.d(logTag,"gameLoopHandling: STOP_AND_FULL_RELEASE");
                    stopAndFullRelease();
                    return true;
            }
            return false;
        }
    }


    /**
     * Forwards a frame only while running and not paused. It keeps rescheduling itself every vsync
     * while not stopped, even when paused, so unpausing resumes frames without a new post.
     */
    @Override
    public void doFrame(long frameTimeNanos)
    {
        if (running)
        {
            GameThread t = thread;
            if (t != null && !paused)
            {
                RenderHandler rh = t.getRenderHandler();
                if (rh != null)
                {

                    rh.sendFrame(frameTimeNanos);
                }
            }
        }
        if (!stopped)
        {
            choreographer.postFrameCallback(this);
        }
    }

    public void pause()
    {
        // Set before the visitors are told, so doFrame stops forwarding frames first.
        paused = true;
        pauseVisitors();
    }
    /**
     * Closes the thread, then gives each visitor onStop (unless stopVisitors already did) and
     * onRelease, empties the set and drops control.
     */
    public void stopAndFullRelease()
    {
        synchronized (lock)
        {
            closeDownThread();
            if(visitors!=null)
            {
                synchronized (visitors)
                {
                    for (GameVisitor visitor : visitors)
                    {
                        if(!stopped) visitor.onStop();
                        visitor.onRelease();
                    }
                }
                visitors.clear();
            }
            // With no control, the per-tick onTick and onUpdate calls are skipped.
            if (control != null) control.removeListener(this);
            control = null;
        }
    }
    private class GameThread extends Thread
    {
        private final UiHandler uiHandler;
        private volatile RenderHandler renderHandler;
        GameThread(Context ctx)
        {
            uiHandler = new UiHandler(Looper.getMainLooper());
        }

        /**
         * Runs on the render thread. At 30 per second the step is 33.33 ms.
         */
        private void updateFrame(long frameTimeNanos)
        {
            long frameDelta = frameTimeNanos - lastFrameNanos;
            // A gap over one second counts as zero, so a long stall adds no burst of catch-up
            // ticks.
            if (frameDelta > 1000000000) frameDelta = 0;
            lastFrameNanos = frameTimeNanos;
            accumulatedTime += frameDelta;
            synchronized (visitors)
            {
                // A 50 ms delta from an empty accumulator gives one tick and leaves 16.67 ms.
                while (accumulatedTime >= UPDATE_INTERVAL)
                {
                    for (GameVisitor visitor : visitors)
                    {
                        // Each tick passes the constant 1.0f, meaning one whole fixed step.
                        visitor.onTick(1.0f);
                    }
                    accumulatedTime -= UPDATE_INTERVAL;
                    if(control!=null)
                    {
                        control.onTick();
                    }
                }
            }
            double fraction;
            // Leftover fraction of a step, below 1: the 16.67 ms above gives 0.5.
            fraction = accumulatedTime / UPDATE_INTERVAL;
            // Posted even when no tick ran, so onUpdate still gets a fresh fraction every frame.
            Message m = new Message();
            m.what = UiHandler.MSG_UPDATE_UI;
            m.obj = Double.valueOf(fraction);
            uiHandler.sendMessage(m);
        }


        /**
         * Runs on the render thread from MSG_SHUTDOWN. Quitting the looper discards queued
         * messages and makes Looper.loop return, which ends run and lets join finish.
         */
        private void shutdown()
        {
            Log.d(logTag,"shutdown");
            Looper.myLooper().quit();
        }

        RenderHandler getRenderHandler()
        {
            return renderHandler;
        }

        @Override
        public void run()
        {
            Looper.prepare();
            // Created after Looper.prepare so the handler binds to this thread's looper. running
            // is set only once the handler exists, and not at all once a stop has cleared thread.
            renderHandler = new RenderHandler(this);
            synchronized (lock)
            {
                if (thread != this) return;
                running = true;
            }
            Looper.loop();
            Log.d(logTag,"looper quit");
        }
    }

    /**
     * Created on the render thread, so its messages run there. It holds the GameThread only
     * weakly, and its send methods just enqueue.
     */
    private static class RenderHandler extends Handler
    {
        private static final int MSG_FRAME = 1;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_REMOVE_VISITOR = 3;
        private static final int MSG_ADD_VISITOR = 4;
        private WeakReference<GameThread> loopRef;

        RenderHandler(GameThread loop)
        {
            loopRef = new WeakReference<>(loop);
        }

        public void addVisitor(GameVisitor t)
        {
            Log.d(logTag,"handleMessage: MSG_ADD_VISITOR addVisitor");
            Message msg = new Message();
            msg.what = MSG_ADD_VISITOR;
            msg.obj = t;
            sendMessage(msg);
        }

        public void removeVisitor(GameVisitor t)
        {
            Message msg = new Message();
            msg.what = MSG_REMOVE_VISITOR;
            msg.obj = t;
            Log.d(logTag,"handleMessage: MSG_REMOVE_VISITOR removeVisitor");
            sendMessage(msg);
        }

        void sendFrame(long frameTimeNanos)
        {
            Message msg = new Message();
            msg.what = MSG_FRAME;
            // Message carries only int arguments, so the 64-bit timestamp is split into high and
            // low words.
            msg.arg1 = (int) (frameTimeNanos >> 32);
            msg.arg2 = (int) frameTimeNanos;
            sendMessage(msg);
        }

        void sendShutdown()
        {
            Message msg = new Message();
            msg.what = MSG_SHUTDOWN;
            Log.d(logTag,"handleMessage: MSG_SHUTDOWN sendShutdown");
            sendMessage(msg);
        }
        @Override
        public void handleMessage(Message msg)
        {
            GameThread loop = loopRef.get();
            if (loop == null)
            {
                Log.w(logTag,"RenderHandler.handleMessage: weak ref is null");
                return;
            }

            int what = msg.what;

            switch (what)
            {
                case MSG_FRAME:
                {
                    // Without the mask, a low word such as -1 would sign-extend and overwrite all
                    // the high bits taken from arg1.
                    long timestamp = (((long) msg.arg1) << 32) | (msg.arg2 & 0xffffffffL);

                    loop.updateFrame(timestamp);
                    break;
                }
                // Set changes are handed on to the main looper, so they apply after any frame
                // updates queued before them.
                case MSG_ADD_VISITOR:
                {
                    Log.d(logTag,"handleMessage: MSG_ADD_VISITOR");
                    Message m=new Message();
                    m.what=UiHandler.MSG_ADD_VISITOR;
                    m.obj=msg.obj;
                    loop.uiHandler.sendMessage(m);
                    break;
                }
                case MSG_REMOVE_VISITOR:
                {
                    Log.d(logTag,"handleMessage: MSG_REMOVE_VISITOR");
                    Message m=new Message();
                    m.what=UiHandler.MSG_REMOVE_VISITOR;
                    m.obj=msg.obj;
                    loop.uiHandler.sendMessage(m);
                    break;
                }
                case MSG_SHUTDOWN:
                    loop.shutdown();
                    break;
                default:
                    // An unknown code throws on the render thread.
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    /**
     * Bound to the main looper. As an inner class it reads the outer visitors and control, and it
     * ignores unknown codes.
     */
    private class UiHandler extends Handler
    {

        UiHandler(Looper looper)
        {
            super(looper);
        }
        public static final int MSG_UPDATE_UI = 0;
        public static final int MSG_REMOVE_VISITOR =1;
        public static final int MSG_ADD_VISITOR=2;


        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ADD_VISITOR:
                {
                    Log.d(logTag,"handleMessage: add visitor");
                    registerVisitor((GameVisitor) msg.obj);
                }
                break;
                case MSG_REMOVE_VISITOR:
                {
                    Log.d(logTag,"handleMessage: remove visitor");
                    unregisterVisitor((GameVisitor) msg.obj);
                }
                break;
                case MSG_UPDATE_UI:
                {
                    // Always at least 0 and below 1, because updateFrame drains whole steps first.
                    double fraction= (Double) msg.obj;
                    synchronized (visitors)
                    {
                        for (GameVisitor visitor : visitors)
                        {
                            visitor.onUpdate(fraction);
                        }
                    }
                    if (control != null)
                    {
                        control.onUpdate(fraction);
                    }
                    break;
                }
            }
        }
    }
}
