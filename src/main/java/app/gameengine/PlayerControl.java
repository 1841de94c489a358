/*
 * Declares listener registration plus per-update and per-tick callbacks for a player.
 */
package app.gameengine;

public interface PlayerControl {
    void addListener(PlayerEventListener listener);

    void onUpdate(double fraction);

    void onTick();

    void removeListener(PlayerEventListener listener);
}
