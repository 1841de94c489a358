/*
 * Combines three flags into one resume signal. Each handleEvent call updates the flag named by the
 * event, then fires onAppResume if the screen is paused, resumed and focused all at once. Firing
 * clears paused, so nothing fires again until a pause event sets it.
 */
package com.calnedor.funforkids;

/**
 * Tells its listener, once per pause, when the screen runs again: resumed and with window focus.
 * A focus change alone never fires it, and losing focus doesn't pause. isPaused is true from
 * creation and from every pause until the listener has been told.
 */
public class FocusTracker {

    public interface LifecycleListener {
        void onAppResume();
    }

    public enum FocusEvent {
        pause,
        onresume_running,
        onWindowFocusChangedFocused,
        onWindowFocusChangedNotFocused
    }

    private final LifecycleListener listener;
    /**
     * resumed starts false and paused starts true, so only an onresume_running event can fire the
     * listener the first time.
     */
    private boolean resumed = false;
    // A screen made while the window has focus hears of no focus change, so focus starts true.
    private boolean focused = true;
    private boolean paused = true;

    public FocusTracker(LifecycleListener listener) {
        this.listener = listener;
    }

    public void handleEvent(FocusEvent event) {
        switch (event) {
            case pause:
                resumed = false;
                paused = true;
                break;
            case onresume_running:
                resumed = true;
                break;
            case onWindowFocusChangedFocused:
                focused = true;
                break;
            case onWindowFocusChangedNotFocused:
                focused = false;
                break;
        }
        // For example, the sequence pause, focus lost, resume fires nothing because focus is
        // missing. A later focus gain then fires exactly once.
        if (paused && resumed && focused) {
            paused = false;
            listener.onAppResume();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
