/*
 * Creates a GameLoop bound to the given control and context, returned as the PlayerEventListener.
 */
package app.gameengine;

import android.content.Context;

public abstract class PlayerFactory {
    public static PlayerEventListener create(PlayerControl control, Context context) {
        return new GameLoop(control, context);
    }
}
