/*
 * Builds the landscape puzzles menu. onCreateView inflates the layout, wires one touch dispatcher
 * for the screen, loads a click sound, fills the strip through addEntries and lays a home button
 * over it. A finger lifting on the strip reaches handlePointer, which maps the point onto a
 * child's bounds and, for an unlocked type, calls openScreen; the home button's release goes
 * through openScreen too. openScreen sets the navigating flag, so at most one screen change is
 * posted. onDestroyView cancels that post, recycles the backgrounds and releases the pool, all of
 * which onCreateView created.
 */
package com.calnedor.funforkids;

import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Set;

import app.gameengine.ScreenType;
import app.gameengine.TouchHandler;

/**
 * The puzzles menu, in landscape: one entry per PuzzleType on a strip that scrolls sideways, each
 * shown with its level's background. An entry not in AppPreferences.getUnlockedItems carries a
 * lock and never opens. The scroll view hands every touch to this TouchHandler, which picks the
 * entry under a tap by x plus the scroll offset.
 */
public class WholePieceFragment extends BaseFragment implements TouchHandler {

    private View rootView;
    /**
     * The container feeds its touches to this dispatcher, and the scroll view and home button are
     * both registered with it.
     */
    private GlobalTouchController.TouchDispatcher touchController;
    private HorizontalScrollViewWithLFlingLimit scroll;
    private LinearLayout strip;
    private ImageView homeButton;
    private SoundPool soundPool;
    private int clickSoundId;
    private Handler handler;
    /**
     * Set by the first openScreen call and never cleared, so every later tap or release on this
     * view does nothing.
     */
    private boolean navigating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getParentActivity().setLandscape();
        rootView = inflater.inflate(R.layout.puzzles_menu, container, false);
        touchController = new GlobalTouchController.TouchDispatcher();
        GlobalTouchController touchContainer = rootView.findViewById(R.id.container);
        touchContainer.setTouchController(touchController);
        handler = new Handler();
        soundPool = DisplayUtils.createSoundPool(1);
        // SoundPool loads asynchronously, so a tap made before loading finishes may play no sound.
        clickSoundId = soundPool.load(requireContext(), R.raw.buttonclick, 1);

        scroll = rootView.findViewById(R.id.puzzles_scroll);
        // The scroll view's touches come back to onTouch and handlePointer below.
        scroll.setTouchHandler(this);
        strip = rootView.findViewById(R.id.puzzles_strip);
        addEntries();
        touchController.addTouchView(scroll, true);

        // Added after the strip, so it is drawn above it and tested first.
        homeButton = new ImageView(requireContext());
        DisplayUtils.setBackgroundImage(getResources(), homeButton, R.drawable.button_home);
        // The height is 12% of the screen; on a 1080 px tall screen that is 129.6, cut to 129 px.
        // The width keeps the drawable's aspect.
        int homeHeight = (int) (DisplayUtils.screenHeight * 0.12f);
        int homeWidth = DisplayUtils.calcWidthFromGivenHeight(getResources(), homeHeight, R.drawable.button_home);
        homeButton.setLayoutParams(new FrameLayout.LayoutParams(homeWidth, homeHeight, Gravity.TOP | Gravity.END));
        homeButton.setOnTouchListener(new HighlightTouchListener() {
            @Override
            public void onReleased(View v) {
                // A null type makes openScreen take its showScreen branch rather than
                // showScreenWithArg.
                openScreen(ScreenType.GAME_TYPE_SELECT, null);
            }
        });
        touchController.addTouchView(homeButton, true);
        touchContainer.addView(homeButton);
        return rootView;
    }

    /**
     * Each entry is 60% of the screen's height, with the aspect of its background, centred
     * vertically, with a gap of a tenth of the height between entries.
     */
    private void addEntries() {
        // This set is read once, to place the locks; handlePointer reads it again at tap time, so
        // what opens follows the current set, not the drawn locks.
        Set<PuzzleType> unlocked = AppPreferences.getUnlockedItems(requireContext());
        // On a 1080 px tall screen, entries are 648 px high and the gap is 108 px.
        int height = (int) (DisplayUtils.screenHeight * 0.6f);
        int gap = (int) (DisplayUtils.screenHeight * 0.1f);
        for (PuzzleType type : PuzzleType.values()) {
            int background = type.getLevel().getBackgroundIcon();
            FrameLayout entry = new FrameLayout(requireContext());
            DisplayUtils.setBackgroundImage(getResources(), entry, background);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DisplayUtils.calcWidthFromGivenHeight(getResources(), height, background), height);
            params.gravity = Gravity.CENTER_VERTICAL;
            // Every entry gets a left gap and only the last also gets a right gap, so both ends of
            // the strip and each pair of entries are one gap apart.
            params.leftMargin = gap;
            if (type.ordinal() == PuzzleType.values().length - 1) {
                params.rightMargin = gap;
            }
            entry.setLayoutParams(params);
            // handlePointer reads the type back from this tag.
            entry.setTag(type);
            if (!unlocked.contains(type)) {
                ImageView lock = new ImageView(requireContext());
                DisplayUtils.setBackgroundCached(getResources(), lock, R.drawable.lock_orange_89x111);
                // The lock is 45% of the entry's height: 648 px gives 291.6, cut to 291 px.
                int lockHeight = (int) (height * 0.45f);
                lock.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtils.calcWidthFromGivenHeight(
                        getResources(), lockHeight, R.drawable.lock_orange_89x111), lockHeight, Gravity.CENTER));
                entry.addView(lock);
            }
            strip.addView(entry);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // A scroll or fling: nothing is selected.
    }

    @Override
    public boolean handlePointer(MotionEvent event, int pointerIndex) {
        // Only a finger lifting selects; down and move events return false and are left for
        // scrolling.
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
            return false;
        }
        // The event's x is relative to the visible part of the scroll view; adding the scroll
        // offset gives strip coordinates. A lift at x 200 with the strip scrolled 500 px tests x
        // 700.
        int x = (int) event.getX(pointerIndex) + scroll.getScrollX();
        int y = (int) event.getY(pointerIndex);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View entry = strip.getChildAt(i);
            // Left and top are inclusive and right and bottom exclusive, so a point on a shared
            // edge matches at most one entry.
            if (x >= entry.getLeft() && x < entry.getRight() && y >= entry.getTop() && y < entry.getBottom()) {
                PuzzleType type = (PuzzleType) entry.getTag();
                // A locked entry still consumes the lift (returns true) but opens nothing.
                if (AppPreferences.getUnlockedItems(requireContext()).contains(type)) {
                    openScreen(ScreenType.PUZZLE, type);
                }
                return true;
            }
        }
        // A lift in a gap or beside the strip is not consumed.
        return false;
    }

    /**
     * Only the first call does anything; the screen changes 100 ms after the click sound starts.
     */
    private void openScreen(final ScreenType screen, final PuzzleType type) {
        if (navigating) {
            return;
        }
        navigating = true;
        DisplayUtils.playSound(soundPool, clickSoundId);
        // The 100 ms delay lets the click start before the screen is replaced.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ParentActivity activity = getParentActivity();
                // By the time the post runs, the fragment may no longer have its activity, so
                // nothing is shown.
                if (activity == null) {
                    return;
                }
                if (type == null) {
                    activity.showScreen(screen, 0);
                } else {
                    activity.showScreenWithArg(screen, type, 1);
                }
            }
        }, 100);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Nothing here plays or animates.
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending openScreen post so it cannot run after the view is gone.
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View entry = strip.getChildAt(i);
            DisplayUtils.recycleBackground(entry);
        }
        DisplayUtils.recycleBackground(homeButton);
        // clickSoundId is only valid in this pool; a later onCreateView makes a new pool and loads
        // the sound again.
        soundPool.release();
    }
}
