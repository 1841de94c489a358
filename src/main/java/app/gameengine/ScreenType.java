/*
 * Enumerates the app's screens and maps each one to a newly constructed fragment of its matching
 * BaseFragment subclass.
 */
package app.gameengine;

import com.calnedor.funforkids.BaseFragment;
import com.calnedor.funforkids.GameFragment;
import com.calnedor.funforkids.GameSelectorFragment;
import com.calnedor.funforkids.PuzzleScreen;
import com.calnedor.funforkids.QuizFragment;
import com.calnedor.funforkids.SplashFragment;
import com.calnedor.funforkids.WholePieceFragment;

public enum ScreenType {
    SPLASH,
    GAME_TYPE_SELECT,
    POINT_AND_LEARN,
    PUZZLES_MENU,
    QUIZ,
    PUZZLE;

    /**
     * Returns a new fragment on every call. SPLASH and any unlisted value both give a
     * SplashFragment, and a null type throws NullPointerException at the switch.
     */
    public static BaseFragment create(ScreenType type) {
        switch(type) {
            case SPLASH:
                return new SplashFragment();
            case GAME_TYPE_SELECT:
                return new GameSelectorFragment();
            case POINT_AND_LEARN:
                return new GameFragment();
            case PUZZLES_MENU:
                return new WholePieceFragment();
            case QUIZ:
                return new QuizFragment();
            case PUZZLE:
                return new PuzzleScreen();
            default:
                return new SplashFragment();

        }
    }
}
