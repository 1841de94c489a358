/*
 * Builds the main menu: three image buttons stacked and centred, plus a home button hanging off
 * the top-right corner, all on a container that routes touches through a TouchDispatcher. A tap
 * goes through openScreen to the parent activity's showScreen, and the first tap locks out the
 * rest. A FocusTracker receives pause, resume and window focus events and calls onAppResume, which
 * schedules a delayed check that starts the background music only if the tracker isn't paused by
 * then. onPause pauses the music unless the screen is being left. onDestroyView recycles the
 * images and stops the music after the delay picked by the exit path.
 */
package com.calnedor.funforkids;

import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.gameengine.ScreenType;

public class GameSelectorFragment extends BaseFragment implements FocusTracker.LifecycleListener {

    private SoundPool soundPool;
    /**
     * Set by openScreen so that onPause treats the pause as leaving for another screen and keeps
     * the music playing.
     */
    private boolean leavingScreen;
    private boolean navigating;
    private Handler handler;
    private GlobalTouchController touchContainer;
    private int clickSoundId;
    private ImageView homeButton;
    private View rootView;
    private GlobalTouchController.TouchDispatcher touchController;
    private FocusTracker stateTracker;
    private Runnable musicCheckTask;
    private ImageView pointAndLearnButton;
    private ImageView puzzlesButton;
    private ImageView quizButton;
    private int delay;

    private void addHomeButton() {
        homeButton = new ImageView(requireContext());
        DisplayUtils.setBackgroundImage(getResources(), homeButton, R.drawable.button_home);

        // Height is 7% of the screen height, and width follows the drawable's aspect ratio. A
        // 1920-pixel screen gives 134 pixels high.
        int imageHeight = (int) (DisplayUtils.screenHeight * 0.07f);
        int imageWidth = DisplayUtils.calcWidthFromGivenHeight(getResources(), imageHeight, R.drawable.button_home);

        touchController.addTouchView(homeButton, true);
        final FrameLayout.LayoutParams homeButtonLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight, Gravity.END
                | Gravity.TOP);
        // Negative margins push the button 10% of its size past the top and right edges. With 134
        // high, (int)(-13.4) gives a top margin of -13.
        homeButtonLayoutParams.rightMargin = (int) (-imageWidth * 0.10f);
        homeButtonLayoutParams.topMargin = (int) (-imageHeight * 0.10f);
        homeButton.setLayoutParams(homeButtonLayoutParams);

        homeButton.setOnTouchListener(new HighlightTouchListener() {
            @Override
            public void onReleased(View v) {
                homeButton.bringToFront();
                homeButton.invalidate();
                // onDestroyView hands this value to MusicPlayer.stopDelayed. Leaving for home uses 300
                // instead of the 1000 set in onCreateView.
                delay = 300;
                openScreen(ScreenType.SPLASH, 0);
            }
        });
        touchContainer.addView(homeButton);
    }

    /**
     * Only the first call per view does anything. navigating is set here and never cleared, so
     * later taps on any button, home included, are ignored. leavingScreen keeps onPause from pausing
     * the music. The screen change runs 100 after the click sound is started.
     */
    private synchronized void openScreen(final ScreenType screen, final int transitionAnim) {
        if (!navigating) {
            leavingScreen = true;
            navigating = true;
            DisplayUtils.playSound(soundPool, this.clickSoundId);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentActivity activity = getParentActivity();

                    if (activity != null) {
                        activity.showScreen(screen, transitionAnim);
                    }
                }
            }, 100);
        }
    }

    private void addMenuButtons() {
        // Button images load from the parent activity's localized context, not from getResources()
        // as the backgrounds do. The gap between buttons is 6% of screen height, 115 on a
        // 1920-pixel screen.
        Resources localizedRes = getParentActivity().getLocalizedContext().getResources();
        int verticalSpace = (int) (DisplayUtils.screenHeight * 0.06f);

        pointAndLearnButton = new ImageView(requireContext());

        DisplayUtils.setBackgroundImageSized(localizedRes, pointAndLearnButton, R.drawable.menubutton_1_568x276);

        // The cast and the width and height reads depend on setBackgroundImageSized having already
        // given the view FrameLayout.LayoutParams with a size.
        FrameLayout.LayoutParams pointAndLearnParams = (FrameLayout.LayoutParams) pointAndLearnButton.getLayoutParams();
        pointAndLearnParams.topMargin = (int) (DisplayUtils.screenHeight * 0.04f);
        // Centres horizontally. A 500-wide button on a 1080-wide screen gets 540 - 250 = 290.
        pointAndLearnParams.leftMargin = (int) (DisplayUtils.screenWidth / 2.0f - (pointAndLearnParams.width / 2.0f));

        pointAndLearnButton.setOnTouchListener(new HighlightTouchListener() {
            @Override
            public void onReleased(View view) {
                openScreen(ScreenType.POINT_AND_LEARN, 1);
            }
        });

        // Registered as not touchable. The runnable posted in onCreateView turns all three on
        // after 600, so taps in the first 600 after the view is built are ignored.
        touchController.addTouchView(pointAndLearnButton, false);
        touchContainer.addView(pointAndLearnButton);

        puzzlesButton = new ImageView(requireContext());
        DisplayUtils.setBackgroundImageSized(localizedRes, puzzlesButton, R.drawable.menubutton_2_569x258);

        FrameLayout.LayoutParams puzzleButtonParams = (FrameLayout.LayoutParams) puzzlesButton.getLayoutParams();
        // Each button starts below the previous one plus the gap. With the first at 76, 300 high,
        // and a gap of 115, this one starts at 491.
        puzzleButtonParams.topMargin = pointAndLearnParams.topMargin + pointAndLearnParams.height + verticalSpace;
        puzzleButtonParams.leftMargin = (int) (DisplayUtils.screenWidth / 2.0f - (puzzleButtonParams.width / 2.0f));

        puzzlesButton.setOnTouchListener(new HighlightTouchListener() {
            @Override
            public void onReleased(View view) {
                openScreen(ScreenType.PUZZLES_MENU, 2);
            }
        });

        touchController.addTouchView(puzzlesButton, false);
        touchContainer.addView(puzzlesButton);

        quizButton = new ImageView(requireContext());
        DisplayUtils.setBackgroundImageSized(localizedRes, quizButton, R.drawable.menubutton_3_561x241);

        FrameLayout.LayoutParams quizButtonParams = (FrameLayout.LayoutParams) quizButton.getLayoutParams();
        quizButtonParams.topMargin = puzzleButtonParams.topMargin + puzzleButtonParams.height + verticalSpace;
        quizButtonParams.leftMargin = (int) (DisplayUtils.screenWidth / 2.0f - (quizButtonParams.width / 2.0f));

        quizButton.setOnTouchListener(new HighlightTouchListener() {
            @Override
            public void onReleased(View view) {
                openScreen(ScreenType.QUIZ, 2);
            }
        });

        touchController.addTouchView(quizButton, false);
        touchContainer.addView(quizButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        stateTracker.handleEvent(FocusTracker.FocusEvent.pause);
        // Music is paused only when the pause is neither a move to another screen nor removal of
        // the fragment. In those cases onDestroyView stops it with the chosen delay.
        if (!leavingScreen && !isRemoving()) {
            MusicPlayer.pause(requireContext());
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only forwards the event to the tracker; music is not started directly here.
        stateTracker.handleEvent(FocusTracker.FocusEvent.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing of this screen is saved; onCreateView rebuilds everything.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The first call while DisplayUtils.splashJustShown is set waits 2500 and clears the flag. Every later
     * call waits 500.
     */
    @Override
    public void onAppResume() {
        int musicDelay = 500;
        if (DisplayUtils.splashJustShown) {
            DisplayUtils.splashJustShown = false;
            musicDelay = 2500;
        }
        // Posting the single shared musicCheckTask lets onDestroyView cancel any pending check
        // with one removeCallbacks call.
        handler.postDelayed(musicCheckTask, musicDelay);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus gain and loss reach the tracker as separate events, alongside the pause and resume
        // events.
        stateTracker.handleEvent(hasFocus ? FocusTracker.FocusEvent.onWindowFocusChangedFocused : FocusTracker.FocusEvent.onWindowFocusChangedNotFocused);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation and locale are set before the layout is inflated and the localized button
        // images are loaded.
        getParentActivity().setPortrait();
        DisplayUtils.applyLocale(getParentActivity());
        rootView = layoutInflater.inflate(R.layout.game_selector, container, false);
        touchController = new GlobalTouchController.TouchDispatcher();
        stateTracker = new FocusTracker(this);
        this.touchContainer = rootView.findViewById(R.id.container);
        this.touchContainer.setTouchController(this.touchController);
        DisplayUtils.setBackgroundImage(getResources(), touchContainer, R.drawable.iphone5_menu);

        stateTracker = new FocusTracker(this);
        this.leavingScreen = false;
        this.touchContainer = rootView.findViewById(R.id.container);
        // The Handler binds to the looper of the thread running onCreateView, so posted tasks run
        // on that thread.
        this.handler = new Handler();

        // One stream is enough for the single click sound. The pool is released at the end of
        // onDestroyView.
        this.soundPool = DisplayUtils.createSoundPool(1);
        this.clickSoundId = this.soundPool.load(requireContext(), R.raw.buttonclick, 1);
        addMenuButtons();
        addHomeButton();

        musicCheckTask = new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so a pause during the 500 or
                // 2500 wait keeps the music off.
                if (!stateTracker.isPaused()) {
                    MusicPlayer.play(requireContext());
                }
            }
        };

        // After 600, the three menu buttons become touchable and the home button is registered
        // again as touchable.
        this.handler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         touchController.setTouchable(pointAndLearnButton, true);
                                         touchController.setTouchable(puzzlesButton, true);
                                         touchController.setTouchable(quizButton, true);
                                         touchController.addTouchView(homeButton, true);
                                     }
                                 }
                , 600L);

        // Resets the shared game counter every time the menu is built.
        DisplayUtils.gameCounter = 0;
        // Stop delay for leaving by any of the three menu buttons; only the home path replaces it.
        delay = 1000;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending music check so it can't start music after the view is gone.
        this.handler.removeCallbacks(musicCheckTask);
        if (this.touchContainer != null) {
            DisplayUtils.recycleBackground(this.touchContainer);
            this.touchContainer = null;
        }
        if (this.homeButton != null) {
            DisplayUtils.recycleBackground(this.homeButton);
        }

        MusicPlayer.stopDelayed(delay);

        if (this.pointAndLearnButton != null) {
            DisplayUtils.recycleBackground(this.pointAndLearnButton);
        }
        if (this.puzzlesButton != null) {
            DisplayUtils.recycleBackground(this.puzzlesButton);
        }
        if (this.quizButton != null) {
            DisplayUtils.recycleBackground(this.quizButton);
        }

        // Released after the views are recycled; the click sound can't play after this.
        soundPool.release();
    }
}
