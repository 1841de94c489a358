package app.gameengine;

/**
 * The control that PlayerFactory hands to each GameLoop it creates.
 */
public interface PlayerControl {
    void addListener(PlayerEventListener listener);

    void setVolume(double value);

    void release();

    void removeListener(PlayerEventListener listener);
}
