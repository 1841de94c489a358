package com.calnedor.funforkids;

import app.gameengine.GameVisitor;

public interface GameStateListener {

    /**
     * Gives empty defaults for every callback except onGameStart and onPause, so subclasses must
     * still implement those two.
     */
    abstract class GameStateAdapter implements GameStateListener {
        @Override
        public void onGameEnd(GameVisitor visitor) {

        }

        @Override
        public void onStepFinished(GameVisitor visitor, int stepInterval, GameImageViewInterpolated.AnimationType type) {

        }

        @Override
        public void onResume(GameVisitor visitor) {

        }

        @Override
        public void onGameWon(GameVisitor visitor) {

        }

        @Override
        public void onGameLost(GameVisitor visitor) {

        }

    }

    void onGameStart(GameVisitor gameVisitor);

    void onGameEnd(GameVisitor gameVisitor);

    void onStepFinished(GameVisitor gameVisitor, int stepInterval, GameImageViewInterpolated.AnimationType type);

    void onPause(GameVisitor gameVisitor);

    void onResume(GameVisitor gameVisitor);

    void onGameWon(GameVisitor gameVisitor);

    void onGameLost(GameVisitor gameVisitor);
}
