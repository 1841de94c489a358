package app.gameengine;

import com.calnedor.funforkids.FocusTracker;

/**
 * Receives ready, finished and lifecycle events; instances come from PlayerFactory.create.
 */
public interface PlayerEventListener {

    void onReady(GameVisitor player);

    void onFinished(GameVisitor player);

    /**
     * Passes a lifecycle event to the event listener.
     */
    boolean onEvent(LifecycleEvent event, FocusTracker focusTracker);
}
