/*
 * Callbacks through which a game reports its state changes, each receiving the game's GameVisitor.
 * onStepFinished also gets the slot and the AnimationType of the animation that ended.
 */
package com.calnedor.funforkids;

import app.gameengine.GameVisitor;

public interface GameStateListener {

    /**
     * Gives empty defaults for every callback except onUpdated and onTicked, so subclasses must
     * still implement those two.
     */
    abstract class GameStateAdapter implements GameStateListener {
        @Override
        public void onGameEnd(GameVisitor visitor) {

        }

        @Override
        public void onStepFinished(GameVisitor visitor, int slot, GameImageViewInterpolated.AnimationType type) {

        }

        @Override
        public void onPaused(GameVisitor visitor) {

        }

        @Override
        public void onRestarted(GameVisitor visitor) {

        }

        @Override
        public void onResumed(GameVisitor visitor) {

        }

    }

    /**
     * onUpdated and onTicked are left abstract by GameStateAdapter, so every listener has to
     * handle them.
     */
    void onUpdated(GameVisitor gameVisitor);

    void onGameEnd(GameVisitor gameVisitor);

    void onStepFinished(GameVisitor gameVisitor, int slot, GameImageViewInterpolated.AnimationType type);

    void onTicked(GameVisitor gameVisitor);

    void onPaused(GameVisitor gameVisitor);

    void onRestarted(GameVisitor gameVisitor);

    void onResumed(GameVisitor gameVisitor);
}
