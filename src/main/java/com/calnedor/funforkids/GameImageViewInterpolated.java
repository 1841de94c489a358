/*
 * Plays sprite animations on a FrameLayout by splitting work between a fixed-step timer and a
 * render pass. Each onTick adds 33.33 ms to the current model's timeAccumulator and, once a delay
 * has passed, advances one of four effects (translation, scroll, alpha or frame flip) and bumps
 * that effect's step counter. onUpdate then spends those counters: it blends previous and next
 * values by delta, applies position, scroll, alpha or background to the view, and flags animations
 * that have ended. The next onTick turns those flags into GameStateListener callbacks and
 * onAnimationEvent. Only the model at currentModelIndex is ticked or drawn.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import app.gameengine.BooleanListener;
import app.gameengine.GameVisitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameImageViewInterpolated extends FrameLayout implements GameVisitor {

    public AtomicInteger pendingCount;
    private List<GameStateListener> listeners;
    /**
     * Index into models of the one sprite that onTick, onUpdate and publishCurrentFrame act on; an
     * index past the array end makes getCurrentModel return null.
     */
    private AtomicInteger currentModelIndex;
    /**
     * Sprites this view can switch between; null after onRelease until setModels is called again.
     */
    private AnimatedSprite[] models;
    /**
     * Gates every step and draw; cleared by onRelease and onFinish, set again by initState.
     */
    private boolean active;

    public int index = 0;

    public GameImageViewInterpolated(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // initState must run before setModels, because setModels publishes a frame through
        // getCurrentModel, which reads currentModelIndex.
        initState();
        setModels(new AnimatedSprite());
        currentModelIndex = new AtomicInteger(0);
    }

    public GameImageViewInterpolated(final Context context) {
        super(context);
        initState();
        setModels(new AnimatedSprite());
        currentModelIndex = new AtomicInteger(0);
    }

    /**
     * Adds advanceAlpha to alpha, clamps it, and counts one pending alpha step for onUpdate to
     * apply. Example: alpha 0.1 with an advance of -0.25 gives -0.15, stored as 0.0.
     */
    private void stepAlpha(final AnimatedSprite model) {
        if (this.active && model.isStopped() && !model.isComplete()) {
            model.alpha += model.advanceAlpha();
            clampAlpha(model);
            model.alphaSteps.incrementAndGet();
        }
    }

    /**
     * Publishes the frame at the current layer of getFrameOrder as the target for onUpdate, then
     * moves the layer on, wrapping to 0; a layer of -1 is read as 0. With a one-entry frame order
     * the layer stays 0, so no loop is ever counted. Returns true only when a step was taken.
     */
    private boolean stepFrame(final AnimatedSprite model) {
        if (this.active && model.isFlipped() && !model.ended) {
            int layer = model.getLayer();
            if (layer == -1) {
                layer = 0;
            }
            final int frameCount = model.getFrameOrder().length;
            final int frameToPublish = model.getFrameOrder()[layer];
            model.setTargetFrame(frameToPublish);
            final int nextLayer = (layer + 1) % frameCount;
            if (!model.isReady()) {
                if (model.ended) {
                    return false;
                }
                // Counts a loop only on the wrap from the last layer back to 0. Example: frame
                // order {4, 7, 9} at layer 2 publishes frame 9, sets nextLayer 0 and adds one to
                // loopsDone.
                if (layer > 0 && nextLayer == 0) {
                    model.loopsDone++;
                    // Playback ends when the finished loop count reaches getLoopLimit.
                    if (model.getLoopLimit() == model.loopsDone) {
                        model.ended = true;
                    }
                }
            }
            model.frameSteps.incrementAndGet();
            model.setLastFrame(layer);
            model.setLayer(nextLayer);
            return true;
        }
        return false;
    }

    /**
     * Keeps alpha within [0, 1], since it is used as view alpha. For example, 1.2 becomes 1.0.
     */
    private void clampAlpha(final AnimatedSprite model) {
        if (model.alpha > 1.0f) {
            model.alpha = 1.0f;
        } else if (model.alpha < 0.0f) {
            model.alpha = 0.0f;
        }
    }

    /**
     * Example: anchorX 60 with getScaleX 2.5 leaves pivotX 60 and anchorX 57, since the cast
     * truncates 57.5.
     */
    private boolean stepScroll(final AnimatedSprite model) {
        if (this.active && model.isScrolling()) {
            // pivot keeps the old position, and anchor moves back by the scale, cast to int.
            model.anchorX = (int)((model.pivotX = model.anchorX) - model.getScaleX());
            model.anchorY = (int)((model.pivotY = model.anchorY) - model.getScaleY());
            // One scroll step pending, which onUpdate interpolates from pivot to anchor and then
            // spends.
            model.pendingCount.incrementAndGet();
            return true;
        }
        return false;
    }

    /**
     * Moves the translation window on by one velocity step. Example: accumulatedX 100 and velocity
     * 4 give smoothedX 100 and accumulatedX 104, which onUpdate blends between.
     */
    private boolean stepTranslation(final AnimatedSprite model) {
        if (this.active && model.isPaused()) {
            model.smoothedX = model.accumulatedX;
            model.accumulatedX = model.smoothedX + model.getVelocityX();
            model.smoothedY = model.accumulatedY;
            model.accumulatedY = model.smoothedY + model.getVelocityY();
            model.translationSteps.incrementAndGet();
            return true;
        }
        return false;
    }

    /**
     * Reports the end of a fade to every listener and then to onAnimationEvent, and clears
     * completed so the next tick does not report it again.
     */
    private void finishAlpha(final AnimatedSprite model) {
        for (final GameStateListener gcl : this.listeners) {
            gcl.onStepFinished(this, model.slot, AnimationType.ALPHA);
        }
        onAnimationEvent(model, AnimationType.ALPHA);
        model.completed = false;
    }

    private void finishAnimation(final AnimatedSprite model) {
        // Reports only when running was false and leaves it true, so further calls stay silent;
        // started is cleared only inside this reporting branch.
        if (!model.running.getAndSet(true)) {
            for (final GameStateListener gcl : this.listeners) {
                gcl.onStepFinished(this, model.slot, AnimationType.ANIMATION);
            }
            onAnimationEvent(model, AnimationType.ANIMATION);
            model.started = false;
        }
    }

    /**
     * Returns to the first model and clears the playback state of every non-null model.
     */
    private void resetAllModels() {
        this.currentModelIndex.set(0);
        if (this.models != null) {
            for (final AnimatedSprite model : this.models) {
                if (model != null) {
                    model.clearPlaybackState();
                }
            }
        }
    }

    /**
     * Replaces the listener list and counters and marks the view active; listeners added before
     * are no longer reachable from this view.
     */
    private void initState() {
        active = true;
        currentModelIndex = new AtomicInteger(0);
        listeners = new ArrayList<GameStateListener>();
        pendingCount = new AtomicInteger(0);
    }

    /**
     * Publishes nothing without a current model, while bitmaps are unloaded or the marker is -1.
     * It sets the view background, so it belongs on the main thread.
     */
    public void publishCurrentFrame() {
        final AnimatedSprite currentModel = getCurrentModel();
        if (currentModel == null) return;
        final int frame = currentModel.getMarker();
        if (currentModel.isBitmapsLoaded()) {
            if (frame != -1) {
                final BitmapDrawable drawableObject = currentModel.getBitmaps()[frame];
                DisplayUtils.setBackground(this, drawableObject);
            }
        }
    }

    @Override
    public void onUpdate(final double delta) {
        // Applies at most one pending step per effect per call, so a backlog of steps takes that
        // many updates to drain. delta weighs the newest target against the previous value.
        final AnimatedSprite model = getCurrentModel();
        if (this.active && model != null) {
            final boolean translate = model.isPaused() && model.translationSteps.get() > 0;
            final boolean fade = model.isStopped() && model.alphaSteps.get() > 0;
            final boolean flip = model.isFlipped() && model.frameSteps.get() > 0;
            final boolean scroll = model.isScrolling() && model.pendingCount.get() > 0;
            if (translate) {
                // Example: smoothedX 100, accumulatedX 110 and delta 0.25 place the view at x
                // 102.5.
                final double px = model.accumulatedX * delta + model.smoothedX * (1.0 - delta);
                final float py = (float)(model.accumulatedY * delta + model.smoothedY * (1.0 - delta));
                this.setX((float)px);
                this.setY(py);
                model.translationSteps.decrementAndGet();
            }
            if (scroll) {
                // An axis that did not move is left alone, so a scroll set on it elsewhere is
                // kept.
                if (model.anchorX != model.pivotX) {
                    // Adding 0.5 before the int cast rounds to nearest for positive values.
                    // Example: anchorX 50, pivotX 60 and delta 0.25 give 12.5 + 45 + 0.5 = 58.
                    final int x = (int)(model.anchorX * delta + model.pivotX * (1.0 - delta) + 0.5);
                    this.setScrollX(x);
                }
                if (model.pivotY != model.anchorY) {
                    final int y = (int)(model.anchorY * delta + model.pivotY * (1.0 - delta) + 0.5);
                    this.setScrollY(y);
                }
                model.pendingCount.decrementAndGet();
            }
            if (fade) {
                this.setAlpha(model.alpha);
                final int count = model.alphaSteps.decrementAndGet();
                // completed is raised only when the fade is complete and this was its last pending
                // step, so the final alpha is on screen before onTick reports it.
                if (model.isComplete() && count == 0) {
                    model.completed = true;
                }
            }
            if (flip) {
                final int targetFrame = model.getTargetFrame();
                if (targetFrame != -1) {
                    BitmapDrawable drawableObject = null;
                    try {
                        drawableObject = model.getBitmaps()[targetFrame];
                    }
                    catch (Exception e) {
                        // Logs the model tag, the frame index and the first frame's resource name,
                        // then rethrows so the failure still propagates.
                        Log.d("dd", "apa error publish: state " + model.tag + ", frame to publish " + targetFrame + "resname "
                            + getResources().getResourceName(model.getFrames()[0]));
                        throw e;
                    }
                    DisplayUtils.setBackground(this, drawableObject);
                    // Resetting the target means each published frame is drawn once, even while
                    // frameSteps stays above zero.
                    model.setTargetFrame(-1);
                    final int count = model.frameSteps.decrementAndGet();
                    // When the last pending frame of an ended model is drawn, flipping stops and
                    // started asks the next onTick to send the ANIMATION callbacks.
                    if (model.ended && count == 0) {
                        model.setFlipped(false);
                        model.started = true;
                    }
                }
                else if (model.ended && !model.completed) {
                    Log.d("papa", "ending animations since it's good");
                    model.setFlipped(false);
                    model.started = true;
                }
            }
            for (final GameStateListener gsl : this.listeners) {
                gsl.onUpdated(this);
            }
        }
    }

    @Override
    public void onStop() {
        for (final GameStateListener gsl : this.listeners) {
            gsl.onGameEnd(this);
        }
    }

    @Override
    public void onTick(final float dt) {
        // A released view stays active with no models until it gets new ones.
        if (this.active && getCurrentModel() != null) {
            final AnimatedSprite model = getCurrentModel();
            // one frame at 30 fps, in milliseconds
            model.timeAccumulator += 33.333333333333336;
            // Flags raised by the previous onUpdate are reported first, before this tick takes any
            // new step.
            if (model.started) {
                finishAnimation(model);
            }
            if (model.completed) {
                finishAlpha(model);
            }
            if (model.isPaused()) {
                if (model.isInteractive()) {
                    // Seeds both ends of the translation from the view's current position so the
                    // first blend starts where the view already is. With lastUpdateTime 0, a step
                    // waits until the accumulator reaches translationDelay.
                    model.smoothedX = this.getX();
                    model.accumulatedX = model.smoothedX;
                    model.smoothedY = this.getY();
                    model.accumulatedY = model.smoothedY;
                    model.lastUpdateTime = 0L;
                    model.setInteractive(false);
                }
                if (model.timeAccumulator - (model.lastUpdateTime + model.translationDelay) >= 0.0) {
                    stepTranslation(model);
                }
            }
            if (model.isScrolling()) {
                if (model.isSmoothing()) {
                    // Starts from the view's current scroll with pivot and anchor equal, so the
                    // first update does not jump; with scrollStartTime 0, steps begin once the
                    // accumulator reaches scrollDelay.
                    model.pivotX = this.getScrollX();
                    model.anchorX = model.pivotX;
                    model.pivotY = this.getScrollY();
                    model.anchorY = model.pivotY;
                    model.scrollStartTime = 0;
                    model.setSmoothing(false);
                }
                if (model.timeAccumulator - (model.scrollStartTime + model.scrollDelay) >= 0.0) {
                    stepScroll(model);
                }
            }
            if (model.isStopped() && !model.isComplete()) {
                if (model.isEnabled()) {
                    model.frameCount = model.getFrameCount();
                    // The start time is recorded here, so the first alpha step waits frameCount
                    // ms. Example: alphaStartTime 1000 and frameCount 200 allow a step once the
                    // accumulator reaches 1200.
                    model.alphaStartTime = model.timeAccumulator;
                    model.alpha = model.getTranslateX();
                    // Clearing enabled makes this setup run once per fade.
                    model.setEnabled(false);
                }
                if (model.timeAccumulator - (model.alphaStartTime + model.frameCount) >= 0.0) {
                    stepAlpha(model);
                }
            }
            if (model.isFlipped()) {
                double waitMs;
                // A loop restart waits only the delay. Other ticks wait durationMs
                // plus any remaining offset since the last frame.
                if (model.isLooping()) {
                    waitMs = 0;
                    model.frameOffset = model.getDelay();
                    model.lastFrameTime = model.timeAccumulator;
                    model.ended = false;
                    model.setLooping(false);
                }
                else {
                    waitMs = model.getDurationMs();
                }
                // Example: delay 200 and durationMs 100 with a restart at 1000 ms: the restart
                // tick fails, since 1000 is below 1200, later ticks wait until the accumulator
                // reaches 1300, and each frame after that waits 100 ms.
                if (model.timeAccumulator - (model.lastFrameTime + waitMs + model.frameOffset) >= 0.0) {
                    // The model's active flag is cleared before stepping; lastFrameTime moves to
                    // now and frameOffset to 0, so the loop delay applies to one wait only.
                    model.active = false;
                    stepFrame(model);
                    model.lastFrameTime = model.timeAccumulator;
                    model.frameOffset = 0;
                }
            }
            for (final GameStateListener gsl : this.listeners) {
                gsl.onTicked(this);
            }
        }
    }

    @Override
    public void onResume() {
        for (final GameStateListener gsl : this.listeners) {
            gsl.onResumed(this);
        }
    }

    @Override
    public void onRelease() {
        // Stops stepping first, then clears the background through DisplayUtils before the models
        // recycle their bitmaps.
        this.active = false;
        DisplayUtils.setBackground(this, null);
        // When models is already null, nothing past this point runs: listeners are kept and the
        // view stays inactive.
        if (this.models != null) {
            for (final AnimatedSprite m : this.models) {
                if (m != null) {
                    m.recycle();
                }
            }
            if (this.listeners != null) {
                for (final GameStateListener gil : this.listeners) {
                    if (gil != null) {
                        gil.onGameEnd(this);
                    }
                }
                this.listeners.clear();
                this.listeners = null;
            }
            // initState replaces the listener list that was just nulled, so addListener works
            // again after release.
            initState();
            this.models = null;
        }
    }

    @Override
    public void onFinish() {
        // Unlike onRelease, keeps the models and listeners and only lets each model drop bitmaps
        // it no longer needs.
        this.active = false;
        if (this.models != null) {
            for (final AnimatedSprite m : this.models) {
                if (m != null) {
                    m.releaseUnusedBitmaps(this);
                }
            }
        }
    }

    @Override
    public void onPause() {
        for (final GameStateListener gsl : this.listeners) {
            gsl.onPaused(this);
        }
    }

    public AnimatedSprite getCurrentModel() {
        final int modelIndex = currentModelIndex.get();
        // Null when there are no models or the index is past the end.
        if (models != null && models.length > modelIndex)
            return models[modelIndex];
        return null;
    }

    public int getCurrentModelIndexInUse() {
        return currentModelIndex.get();
    }

    public AnimatedSprite[] getModels() {
        return models;
    }

    public void addListener(final GameStateListener l) {
        listeners.add(l);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Does nothing while the current model already has bitmaps; otherwise loads every model's
     * bitmaps from this view's resources and publishes the current frame on the main thread,
     * directly when already on it and by posting otherwise.
     */
    public synchronized void reloadResources() {
        AnimatedSprite currentModel = getCurrentModel();
        if (currentModel != null && !currentModel.isBitmapsLoaded()) {
            for (AnimatedSprite s : models) {
                if (s != null) {
                    s.ensureBitmapsLoaded(getResources());
                }
            }
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                publishCurrentFrame();
            }
            else {
                this.post(new Runnable() {

                    @Override
                    public void run() {
                        publishCurrentFrame();
                    }
                });
            }
        }
    }

    /**
     * Same as reloadResources, but loads from the resources of ctx.
     */
    public synchronized void reloadResourcesFor(final Context ctx) {
        AnimatedSprite currentModel = getCurrentModel();
        if (currentModel != null && !currentModel.isBitmapsLoaded()) {
            for (AnimatedSprite s : models) {
                if (s != null) {
                    s.ensureBitmapsLoaded(ctx.getResources());
                }
            }
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                publishCurrentFrame();
            }
            else {
                this.post(new Runnable() {

                    @Override
                    public void run() {
                        publishCurrentFrame();
                    }
                });
            }
        }
    }

    /**
     * Starts loading only when the current model lacks bitmaps; otherwise doneListener is never
     * called.
     */
    public void loadModelsInBackground(final BooleanListener doneListener) {
        final AnimatedSprite currentModel = getCurrentModel();
        if (currentModel != null && !currentModel.isBitmapsLoaded()) {
            new ModelLoaderThread(this, doneListener, models).start();
        }
    }

    /**
     * Holds the view and models through weak references, so a long load does not keep a discarded
     * view reachable; the done listener is held strongly.
     */
    private static class ModelLoaderThread extends Thread {

        private BooleanListener doneListener;
        private WeakReference<GameImageViewInterpolated> viewRef;
        private WeakReference<AnimatedSprite[]> modelsRef;

        ModelLoaderThread(GameImageViewInterpolated viewInterpolated, BooleanListener doneListener, AnimatedSprite[] models) {
            this.viewRef = new WeakReference<GameImageViewInterpolated>(viewInterpolated);
            this.doneListener = doneListener;
            this.modelsRef = new WeakReference<AnimatedSprite[]>(models);
        }

        @Override
        public void run() {
            AnimatedSprite[] animatedSprites = modelsRef.get();
            if (animatedSprites != null && animatedSprites.length > 0) {
                for (AnimatedSprite s : animatedSprites) {
                    if (s != null) {
                        // The view is looked up again for each sprite, so loading stops once the
                        // view has been collected.
                        GameImageViewInterpolated view = viewRef.get();
                        if (view != null) {
                            s.ensureBitmapsLoaded(view.getResources());
                        }
                    }
                }
                // doneListener is copied to a local because the fields are nulled at the end of
                // run, possibly before the posted runnable executes. With an empty array or a
                // collected view the listener is never called.
                final GameImageViewInterpolated target = viewRef.get();
                final BooleanListener done = this.doneListener;
                if (target != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            target.publishCurrentFrame();
                            Log.d("dd", "run: donelistner null ? " + (done == null) + " realdone null ? " + (doneListener == null));
                            if (done != null) {
                                done.onToggle(true);
                            }
                        }
                    });
                }
            }
            viewRef = null;
            doneListener = null;
            modelsRef = null;
        }
    }

    /**
     * Ignores an index past the end; otherwise stops flipping on both the new and the old model,
     * switches, then clears the new model's playback and shows its frame.
     */
    public synchronized void setCurrentModelInUse(final int newIndex) {
        if (models != null && models.length > newIndex) {
            final AnimatedSprite newModel = getModels()[newIndex];
            newModel.setFlipped(false);
            final AnimatedSprite currentModel = getCurrentModel();
            currentModel.setFlipped(false);
            currentModelIndex.set(newIndex);
            refreshCurrentModel();
        }
    }

    public static enum AnimationType {

        TRANSLATE,
        ANIMATION,
        ALPHA;

    }

    /**
     * Publishes the frame of whatever model currentModelIndex now points at; with the index past
     * the end nothing is shown.
     */
    public void setModels(AnimatedSprite... sprites) {
        models = sprites;
        publishCurrentFrame();
    }

    /**
     * Empty hook called after the listeners in finishAlpha and finishAnimation; a subclass can
     * override it to react to the model that finished.
     */
    public void onAnimationEvent(AnimatedSprite animatedSprite, AnimationType type) {
    }

    /**
     * Puts the new sprite in the current slot, loads and publishes it if its bitmaps are missing,
     * and recycles the old sprite only after the slot no longer refers to it.
     */
    public synchronized void replaceCurrentModel(AnimatedSprite model, Context ctx) {
        AnimatedSprite prevModel = getCurrentModel();
        prevModel.setFlipped(false);
        getModels()[getCurrentModelIndexInUse()] = model;
        reloadResourcesFor(ctx);
        prevModel.recycle();
    }

    /**
     * Delegates to each model's restart and leaves the current index and the view untouched.
     */
    public void restartModels() {
        if (models != null) {
            for (AnimatedSprite model : models) {
                if (model != null) {
                    model.restart();
                }
            }
        }
    }

    public void restartAnimation() {
        // Listeners are told before the reset; then the view returns to model 0 with cleared
        // playback and shows its frame.
        for (final GameStateListener listener : listeners) {
            listener.onRestarted(this);
        }
        resetAllModels();
        publishCurrentFrame();
    }

    public void refreshCurrentModel() {
        AnimatedSprite currentModel = getCurrentModel();
        if (currentModel != null) {
            currentModel.clearPlaybackState();
        }
        publishCurrentFrame();
    }
}
