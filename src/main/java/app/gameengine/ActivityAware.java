/*
 * Passes the activity's focus gains and losses to a screen through one callback.
 */
package app.gameengine;

/**
 * A screen that hears of the activity's window focus changes.
 */
public interface ActivityAware {
    void onWindowFocusChanged(boolean hasFocus);
}
