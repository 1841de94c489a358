/*
 * Opens point and learn through the splash and the menu, and checks its page levers, an open box's
 * flight and sounds, the lock dialog and purchases. Every MediaPlayer made is recorded through a
 * ShadowMediaPlayer create listener, so the order of sound then voice can be read. Ownership comes
 * from PurchaseManager's test switch, which restoreStore resets and releases after each test so
 * the locks return. Boxes are found by their position in the pages of game_buttons_parent.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** Point and learn (GameFragment), reached from the splash and the menu by taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PointAndLearnTest {

    private ActivityController<?> controller;
    private ParentActivity activity;
    private GameFragment game;
    /**
     * Synchronized because players can be created off the test thread while settle lets the sound
     * thread run.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @After
    public void restoreStore() {
        PurchaseManager.setOwnedForTest(false);
        PurchaseManager.release();
    }

    private void open() throws Exception {
        // The listener is set before start so that every player the game creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = AppHost.start();
        activity = (ParentActivity) controller.get();
        AppHost.run(3000);
        AppHost.tap(activity, activity.findViewById(R.id.splash_play_button));
        AppHost.run(700);
        // Button 0 of the menu opens point and learn; each 700 ms wait lets a transition end.
        AppHost.tap(activity, ((ViewGroup) AppHost.currentScreen(activity).getView()).getChildAt(0));
        AppHost.run(700);
        game = (GameFragment) AppHost.currentScreen(activity);
    }

    /** Simulated time in steps, with real pauses for the sound thread. */
    private static void settle(long ms) throws InterruptedException {
        // 96 ms of simulated time per step, with 20 ms of real sleep, rounding up to whole steps:
        // 1200 ms runs 13 steps.
        for (long t = 0; t < ms; t += 96) {
            AppHost.run(96);
            Thread.sleep(20);
        }
    }

    private View box(int index) {
        ViewGroup pages = game.getView().findViewById(R.id.game_buttons_parent);
        // Six boxes per page, at the odd children 1, 3 … 11. Box 7 is page 1, child 3, and box 18
        // is the first box on page 3.
        return ((ViewGroup) pages.getChildAt(index / 6)).getChildAt(2 * (index % 6) + 1);
    }

    private int shownLocks() {
        int shown = 0;
        // 72 boxes on 12 pages. A box counts as locked while its first child, the lock, is
        // visible.
        for (int i = 0; i < 72; i++) {
            ViewGroup box = (ViewGroup) box(i);
            if (box.getChildCount() > 0 && box.getChildAt(0).getAlpha() > 0) {
                shown++;
            }
        }
        return shown;
    }

    private void tapId(int id) {
        AppHost.tap(activity, game.getView().findViewById(id));
        AppHost.run(100);
    }

    private void pageForward(int pages) {
        for (int i = 0; i < pages; i++) {
            AppHost.tap(activity, game.forwardButton);
            AppHost.run(300);
        }
    }

    private void pauseAndResume() {
        controller.pause();
        controller.resume();
        AppHost.run(100);
    }

    @Test
    public void leversScrollOnePageHideAtTheEndsAndHomeOpensTheMenu() throws Exception {
        open();
        View scroll = game.getView().findViewById(R.id.game_buttons_parent_scroll);
        assertEquals(View.GONE, game.backButton.getVisibility());
        assertEquals(View.VISIBLE, game.forwardButton.getVisibility());

        // Each forward tap scrolls one page width. After 11 taps the last of the 12 pages shows
        // and the forward lever hides.
        pageForward(1);
        assertEquals(scroll.getWidth(), scroll.getScrollX());
        assertEquals(View.VISIBLE, game.backButton.getVisibility());
        pageForward(10);
        assertEquals(11 * scroll.getWidth(), scroll.getScrollX());
        assertEquals(View.GONE, game.forwardButton.getVisibility());

        // Going back from the end shows the forward lever again.
        AppHost.tap(activity, game.backButton);
        AppHost.run(300);
        assertEquals(10 * scroll.getWidth(), scroll.getScrollX());
        assertEquals(View.VISIBLE, game.forwardButton.getVisibility());

        AppHost.tap(activity, game.homeButton);
        AppHost.run(100);
        assertTrue(AppHost.currentScreen(activity) instanceof GameSelectorFragment);
    }

    @Test
    public void unlockedBoxFliesToTheCentrePlaysSoundThenVoiceAndReturns() throws Exception {
        open();
        View box = box(1);
        View image = game.animationImage;
        View root = game.getView();
        // Cleared so that only the players made by this tap are listed.
        players.clear();
        AppHost.tap(activity, box);
        settle(1200);
        // After 1200 ms the image sits centred in the root at twice its size, and the box is
        // hidden.
        assertEquals((root.getWidth() - image.getWidth()) / 2f, image.getX(), 1);
        assertEquals((root.getHeight() - image.getHeight()) / 2f, image.getY(), 1);
        assertEquals(2f, image.getScaleX(), 0.01f);
        assertEquals(0f, box.getAlpha(), 0);

        // Another 2000 ms covers the sound, then the voice and the flight back. The image ends
        // over the box and hidden, and the box shows again.
        settle(2000);
        List<String> played = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            played.add(activity.getResources().getResourceEntryName(p.getSourceResId()));
        }
        assertEquals(Arrays.asList("dog_sound", "dog_voice"), played);
        assertEquals(box.getX(), image.getX(), 1);
        assertEquals(box.getY(), image.getY(), 1);
        assertEquals(0f, image.getAlpha(), 0);
        assertEquals(1f, box.getAlpha(), 0);

        // A second tap starts the same sequence again and hides the box.
        AppHost.tap(activity, box);
        AppHost.run(100);
        assertEquals(0f, box.getAlpha(), 0);
    }

    @Test
    public void aSoundThatCannotBeMadeIsSkippedAndTheBoxStillSpeaksAndReturns() throws Exception {
        open();
        // The media info provider returns null for the dog sound, so that player cannot be
        // prepared; every other source gets a 300 ms duration.
        DataSource dogSound = DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.dog_sound);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(dogSound) ? null : new ShadowMediaPlayer.MediaInfo(300, 0));
        View box = box(1);
        players.clear();
        AppHost.tap(activity, box);
        settle(3200);
        // The voice still plays last, and the box is back after 3200 ms.
        assertEquals(R.raw.dog_voice, players.get(players.size() - 1).getSourceResId());
        assertEquals(1f, box.getAlpha(), 0);
    }

    @Test
    public void lockedBoxOpensTheDialogAndOnlyAPaidAnswerUnlocks() throws Exception {
        open();
        View dialog = game.getView().findViewById(R.id.purchase_layout);
        // 54 of the 72 locks show, so the first three pages (18 boxes) are open and box 18 is the
        // first locked one.
        assertEquals(54, shownLocks());
        pageForward(3);
        View locked = box(18);

        AppHost.tap(activity, locked);
        AppHost.run(100);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        tapId(R.id.purchase_no_button);
        assertEquals(View.GONE, dialog.getVisibility());

        AppHost.tap(activity, locked);
        AppHost.run(100);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Yes without ownership closes the dialog but records no purchase and leaves every lock.
        tapId(R.id.purchase_yes_button);
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(AppPreferences.isPurchased(activity));
        assertEquals(54, shownLocks());

        // With the store reporting ownership, yes records every ThemeCategory and removes all
        // locks.
        PurchaseManager.setOwnedForTest(true);
        AppHost.tap(activity, locked);
        AppHost.run(100);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        tapId(R.id.purchase_yes_button);
        assertTrue(AppPreferences.isPurchased(activity));
        assertEquals(EnumSet.allOf(ThemeCategory.class), AppPreferences.getPurchasedProducts(activity));
        assertEquals(0, shownLocks());

        // The unlocked box now plays instead of opening the dialog.
        AppHost.tap(activity, locked);
        AppHost.run(100);
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(0f, locked.getAlpha(), 0);
    }

    @Test
    public void resumeAsksTheStoreAgain() throws Exception {
        open();
        View dialog = game.getView().findViewById(R.id.purchase_layout);
        pageForward(3);
        // With the store released, a tap on a locked box opens no dialog.
        PurchaseManager.release();
        AppHost.tap(activity, box(18));
        AppHost.run(100);
        assertEquals(View.GONE, dialog.getVisibility());

        // Pause and resume connect to the store again: the locks stay and the dialog opens.
        pauseAndResume();
        assertEquals(54, shownLocks());
        assertFalse(AppPreferences.isPurchased(activity));
        AppHost.tap(activity, box(18));
        AppHost.run(100);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        tapId(R.id.purchase_no_button);

        PurchaseManager.setOwnedForTest(true);
        // Resume alone picks up the ownership, with no tap, and unlocks every box.
        pauseAndResume();
        assertTrue(AppPreferences.isPurchased(activity));
        assertEquals(0, shownLocks());
    }
}
