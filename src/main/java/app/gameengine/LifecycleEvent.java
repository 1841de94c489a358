package app.gameengine;

/**
 * Lifecycle signals passed to PlayerEventListener.onEvent along with a FocusTracker.
 */
public enum LifecycleEvent {
    CREATE,
    STOP_AND_FULL_RELEASE,
    STOP_AND_SOFT_RELEASE,
    PAUSE,
    START,
    UNPAUSE
}
