/*
 * Drives the puzzles part of the app end to end: it starts the app through AppHost, taps through
 * the splash and game menu, and sends raw MotionEvents to the activity as a finger would. Every
 * test first calls toPuzzlesMenu, which records each MediaPlayer shadow created so that played()
 * can later list the sounds by resource name. After that, open scrolls the menu strip and taps an
 * entry, solve drags every shadow onto its hole, and finish waits out the end show and goes back
 * to the menu. Pictures are compared by their middle pixel only. The @After hook clears the test
 * ownership flag and releases PurchaseManager, so a paid run does not carry into the next test.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The puzzles menu and the puzzles, from the splash by taps and drags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PuzzlesTest {

    /**
     * Set by toPuzzlesMenu and needed by every helper that taps, dispatches events or reads
     * resources, so each test must call toPuzzlesMenu first.
     */
    private ParentActivity activity;
    /**
     * Synchronized because the create listener can add shadows from other threads while played()
     * reads on the test thread; played() also locks on the list while it iterates.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @After
    public void restoreStore() {
        PurchaseManager.setOwnedForTest(false);
        PurchaseManager.release();
    }

    /** Splash, game menu, puzzles; paid: through point and learn, where the store is asked. */
    private WholePieceFragment toPuzzlesMenu(boolean paid) throws Exception {
        // Registered before the app starts, so players created during the splash are captured too;
        // tests that care only about puzzle sounds clear the list once they reach the menu.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Set before start so that the menu is built with the lock state under test.
        PurchaseManager.setOwnedForTest(paid);
        activity = (ParentActivity) AppHost.start().get();
        // Three simulated seconds let the splash finish before its play button is tapped.
        AppHost.run(3000);
        AppHost.tap(activity, activity.findViewById(R.id.splash_play_button));
        AppHost.run(700);
        if (paid) {
            // In the paid run the first game-menu entry is opened and left by its home button;
            // only after that is child 1, the puzzles entry, tapped.
            AppHost.tap(activity, ((ViewGroup) ((GameSelectorFragment) screen()).getView()).getChildAt(0));
            AppHost.run(700);
            AppHost.tap(activity, ((GameFragment) screen()).homeButton);
            AppHost.run(700);
        }
        AppHost.tap(activity, ((ViewGroup) ((GameSelectorFragment) screen()).getView()).getChildAt(1));
        AppHost.run(500);
        // The cast fails at once if the tap opened some other screen.
        return (WholePieceFragment) screen();
    }

    private Object screen() {
        return AppHost.currentScreen(activity);
    }

    private void send(long time, int action, float x, float y) {
        // Down time and event time are the same value; recycle hands the event back to
        // MotionEvent's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down on the first point, moved through the others in eight steps each, lifted. */
    private void drag(float... xy) {
        long t = SystemClock.uptimeMillis();
        send(t, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        // Coordinates come in x,y pairs, and p walks the second and later points, interpolating
        // from the previous point in eight equal steps 16 ms apart. For example, drag(1000, 650,
        // 400, 650) moves through x = 925, 850 and so on to 400.
        for (int p = 2; p < xy.length; p += 2) {
            for (int i = 1; i <= 8; i++) {
                t += 16;
                send(t, MotionEvent.ACTION_MOVE, xy[p - 2] + (xy[p] - xy[p - 2]) * i / 8,
                        xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 8);
            }
        }
        // The lift is at the last point, 20 ms after the final move.
        send(t + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static float[] centre(View v) {
        int[] at = new int[2];
        // Window coordinates, the same space as the MotionEvents dispatched to the activity.
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Simulated time in steps, with real pauses for the sound and game threads. */
    private static void settle(long ms) throws InterruptedException {
        // Each 96 ms of simulated time is followed by 20 ms of real sleep. A length that is not a
        // multiple of 96 rounds up: 400 runs five steps, which is 480 ms.
        for (long t = 0; t < ms; t += 96) {
            AppHost.run(96);
            Thread.sleep(20);
        }
    }

    private static int middlePixel(View v) {
        // The cast fails if the background is not a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) v.getBackground()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int middlePixel(int resId) {
        // The resource is decoded afresh, so its centre pixel can be compared with what a view
        // actually shows.
        Bitmap b = BitmapFactory.decodeResource(activity.getResources(), resId);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Sounds played through MediaPlayer since the last clear, by resource name. */
    private List<String> played() {
        List<String> names = new ArrayList<>();
        synchronized (players) {
            for (ShadowMediaPlayer p : players) {
                // A player still in PREPARED is skipped as loaded but never started; every other
                // state counts as played, including stopped or released players.
                if (p.getState() != ShadowMediaPlayer.State.PREPARED) {
                    names.add(activity.getResources().getResourceEntryName(p.getSourceResId()));
                }
            }
        }
        return names;
    }

    /** Swipes the strip until the entry is on screen, then taps its middle. */
    private PuzzleScreen open(WholePieceFragment menu, PuzzleType type) {
        View scroll = menu.getView().findViewById(R.id.puzzles_scroll);
        View entry = ((ViewGroup) menu.getView().findViewById(R.id.puzzles_strip)).getChildAt(type.ordinal());
        // Converts the entry's right edge from strip coordinates into the viewport by subtracting
        // the scroll. While that edge is past the visible width, the helper swipes left 600 px and
        // waits 300 ms for the strip to settle.
        while (entry.getRight() - scroll.getScrollX() > scroll.getWidth()) {
            drag(1000, 650, 400, 650);
            AppHost.run(300);
        }
        // The tap x is the entry's middle shifted by the current scroll; y = 360 is a fixed row
        // inside the strip.
        AppHost.tap(activity, entry.getLeft() - scroll.getScrollX() + entry.getWidth() / 2f, 360);
        AppHost.run(500);
        return (PuzzleScreen) screen();
    }

    /** The layer holds the tap area, the holes, (a glass,) the shadows and three home views. */
    private static View hole(ViewGroup layer, int i) {
        // Child 0 is the tap area, so hole i is child 1 + i.
        return layer.getChildAt(1 + i);
    }

    private static View shadow(ViewGroup layer, int n, int i) {
        // The n shadows sit just before the three home views at the end. With n = 3 in a layer of
        // 10 children, shadow 0 is child 10 - 3 - 3 + 0 = 4.
        return layer.getChildAt(layer.getChildCount() - 3 - n + i);
    }

    @Test
    public void menuShowsEveryPuzzleLocksTheUnpaidOnesAndOpensTheFreeOne() throws Exception {
        WholePieceFragment menu = toPuzzlesMenu(false);
        ViewGroup strip = menu.getView().findViewById(R.id.puzzles_strip);
        View scroll = menu.getView().findViewById(R.id.puzzles_scroll);
        // The fixed drag coordinates and the pixel margins checked below depend on this 1280 px
        // window width.
        assertEquals(1280, activity.getWindow().getDecorView().getWidth());
        // One strip entry per PuzzleType, in ordinal order.
        assertEquals(17, strip.getChildCount());
        for (PuzzleType type : PuzzleType.values()) {
            ViewGroup entry = (ViewGroup) strip.getChildAt(type.ordinal());
            assertEquals(middlePixel(type.getLevel().getBackgroundIcon()), middlePixel(entry));
            // The free puzzle's entry has no children; every other entry carries one child, its
            // lock.
            assertEquals(type.name(), type == PuzzleType.PUZZLE_1 ? 0 : 1, entry.getChildCount());
        }

        // A 600 px swipe to the left must scroll the strip more than 600 px, which brings entry 2
        // into view.
        drag(1000, 650, 400, 650);
        AppHost.run(300);
        assertTrue(scroll.getScrollX() > 600);
        View locked = strip.getChildAt(2);
        // Taps 100 px inside the locked entry's left edge, converted to screen x by subtracting
        // the scroll.
        AppHost.tap(activity, locked.getLeft() - scroll.getScrollX() + 100, 360);
        AppHost.run(500);
        assertTrue("a locked puzzle never opens", screen() == menu);

        // The opposite swipe has to bring the scroll back to exactly 0.
        drag(200, 650, 800, 650);
        AppHost.run(300);
        assertEquals(0, scroll.getScrollX());
        PuzzleScreen puzzle = open(menu, PuzzleType.PUZZLE_1);
        ViewGroup layer = (ViewGroup) puzzle.getContentView();
        assertEquals(middlePixel(PuzzleType.PUZZLE_1.getLevel().getBackgroundIcon()), middlePixel(layer));
        // The second-to-last layer child is the home view that solve also uses; here it leads back
        // to the puzzles menu.
        AppHost.tap(activity, layer.getChildAt(layer.getChildCount() - 2));
        AppHost.run(300);
        menu = (WholePieceFragment) screen();
        // Child 1 of the puzzles menu's view is its home button.
        AppHost.tap(activity, ((ViewGroup) menu.getView()).getChildAt(1));
        AppHost.run(300);
        assertTrue("home opens the game menu", screen() instanceof GameSelectorFragment);
    }

    @Test
    public void aPieceDropsOnlyNearItsOwnHoleAndOtherwiseSlidesBack() throws Exception {
        WholePieceFragment menu = toPuzzlesMenu(false);
        // Cleared after navigation, so only sounds from the puzzle itself are counted.
        players.clear();
        ViewGroup layer = (ViewGroup) open(menu, PuzzleType.PUZZLE_1).getContentView();
        // In PUZZLE_1 shadow 0, the cat, belongs to hole 0; hole 1 belongs to another piece.
        View cat = shadow(layer, 3, 0), catHole = hole(layer, 0), dogHole = hole(layer, 1);
        float[] from = centre(cat), to = centre(dogHole);
        drag(from[0], from[1], to[0], to[1]);
        AppHost.run(100);
        // 100 ms after the drop on the wrong hole, the piece sits part way back. That shows the
        // return is animated rather than a jump.
        assertTrue("it slides back", cat.getTranslationX() > 0 && cat.getTranslationX() < to[0] - from[0]);
        AppHost.run(300);
        assertEquals(0f, cat.getTranslationX(), 0);
        assertEquals(View.VISIBLE, dogHole.getVisibility());
        // A drop at (640, 60), away from every hole, also ends with the piece back at its start.
        drag(from[0], from[1], 640, 60);
        AppHost.run(400);
        assertEquals(0f, cat.getTranslationY(), 0);

        // The grab margin is 3% of the width at the sides: 38 px.
        to = centre(catHole);
        // The grab is 45 px left of the piece, outside the 38 px margin, so nothing moves even
        // though the finger ends over the hole. The hole stays visible and no sound plays.
        drag(cat.getLeft() - 45, from[1], to[0] - from[0] + cat.getLeft() - 45, to[1]);
        AppHost.run(400);
        assertEquals(View.VISIBLE, catHole.getVisibility());
        assertEquals(Collections.emptyList(), played());

        // Snap radius: 10% of the height, 72 px.
        drag(from[0], from[1], to[0] + 80, from[1], to[0] + 80, to[1]);
        AppHost.run(400);
        assertEquals(View.VISIBLE, catHole.getVisibility());
        // A grab 30 px outside the edge is within the margin, and a drop 65 px from the centre is
        // within the radius. So the piece snaps, the hole and shadow go, and the cat sound plays
        // once.
        drag(cat.getLeft() - 30, from[1], to[0] + 65 - from[0] + cat.getLeft() - 30, to[1]);
        settle(400);
        assertEquals(View.GONE, catHole.getVisibility());
        assertEquals(View.GONE, cat.getVisibility());
        // The placed picture is the layer child just after its hole, centred on the hole to within
        // 1 px.
        View placed = layer.getChildAt(layer.indexOfChild(catHole) + 1);
        assertEquals(middlePixel(R.drawable.puzzle1_cat_307x307), middlePixel(placed));
        assertEquals(to[0], centre(placed)[0], 1);
        assertEquals(to[1], centre(placed)[1], 1);
        assertEquals(Arrays.asList("cat_shortsound"), played());

        // Tapping a placed piece plays its sound again.
        AppHost.tap(activity, to[0], to[1]);
        settle(200);
        assertEquals(Arrays.asList("cat_shortsound", "cat_shortsound"), played());
    }

    /** Drags every shadow onto its hole; the last one starts the show, which hides home. */
    private ViewGroup solve(PuzzleScreen puzzle, PuzzleType type) throws Exception {
        // The level's shadow-id count gives the number of pieces and holes.
        int n = type.getLevel().getShadowIds().length;
        ViewGroup layer = (ViewGroup) puzzle.getContentView();
        View home = layer.getChildAt(layer.getChildCount() - 2);
        List<View> shadows = new ArrayList<>(), holes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            shadows.add(shadow(layer, n, i));
            holes.add(hole(layer, i));
        }
        // Shadow i is dropped on hole i, with a 400 ms settle after each drop so snapping and its
        // sound finish before the next drag.
        for (int i = 0; i < n; i++) {
            float[] from = centre(shadows.get(i)), to = centre(holes.get(i));
            drag(from[0], from[1], to[0], to[1]);
            settle(400);
        }
        settle(500);
        ViewGroup root = (ViewGroup) puzzle.getView();
        // Once the show has started the puzzle root has two children, and the second is the stage
        // that solve returns.
        assertEquals(type.name(), 2, root.getChildCount());
        // Home is fully transparent, and a tap on it must leave the same screen showing.
        assertEquals(0f, home.getAlpha(), 0);
        AppHost.tap(activity, home);
        AppHost.run(300);
        assertTrue("home is off during the show", screen() == puzzle);
        return (ViewGroup) root.getChildAt(1);
    }

    /**
     * The show ends: the pieces' sounds and its music have played, the tap area fades in, takes
     * no tap until it has, and leads to the menu.
     */
    private WholePieceFragment finish(PuzzleScreen puzzle, PuzzleType type, String... music) throws Exception {
        // Child 0 of the layer is the tap area that ends the show.
        View tapArea = ((ViewGroup) puzzle.getContentView()).getChildAt(0);
        List<String> expected = new ArrayList<>(Arrays.asList(music));
        // The expected sounds are the show's music plus every piece sound of the level. Both lists
        // are sorted before they are compared, because threads may start players in any order.
        for (int id : type.getLevel().getSoundIds()) {
            expected.add(activity.getResources().getResourceEntryName(id));
        }

        // Polls in 100 ms steps for up to 15 s until the tap area starts to fade in, failing with
        // the puzzle's name otherwise.
        for (int t = 0; tapArea.getAlpha() == 0; t += 100) {
            assertTrue(type + " shows its tap area", t < 15000);
            settle(100);
        }
        List<String> heard = played();
        heard.sort(null);
        expected.sort(null);
        assertEquals(expected, heard);
        // The first tap comes while the fade is still running and must be ignored; after a further
        // second at full alpha, a tap leads to the menu.
        AppHost.tap(activity, tapArea);
        AppHost.run(300);
        assertTrue("the tap area is off while it fades in", screen() == puzzle);
        settle(1000);
        assertEquals(1f, tapArea.getAlpha(), 0);
        AppHost.tap(activity, tapArea);
        AppHost.run(300);
        return (WholePieceFragment) screen();
    }

    @Test
    public void theFreePuzzleEndsWithTheBalloonShowWhoseBalloonsPop() throws Exception {
        WholePieceFragment menu = toPuzzlesMenu(false);
        players.clear();
        PuzzleScreen puzzle = open(menu, PuzzleType.PUZZLE_1);
        ViewGroup stage = solve(puzzle, PuzzleType.PUZZLE_1);
        settle(1000);
        View balloon = null;
        // A balloon is taken to be a stage child that is fully opaque, taller than 400 px and
        // within the top 500 px.
        for (int i = 0; i < stage.getChildCount() && balloon == null; i++) {
            View v = stage.getChildAt(i);
            if (v.getAlpha() == 1 && v.getHeight() > 400 && v.getY() > 0 && v.getY() < 500) {
                balloon = v;
            }
        }
        float y = balloon.getY();
        settle(200);
        assertTrue("balloons rise", balloon.getY() < y);
        AppHost.tap(activity, balloon.getX() + balloon.getWidth() / 2f, balloon.getY() + balloon.getHeight() / 2f);
        AppHost.run(50);
        assertEquals("it pops", 0f, balloon.getAlpha(), 0);
        // The burst is the balloon's next sibling, and it becomes fully visible once the balloon
        // is gone.
        assertEquals("its burst shows", 1f, stage.getChildAt(stage.indexOfChild(balloon) + 1).getAlpha(), 0);
        finish(puzzle, PuzzleType.PUZZLE_1, "sucess_heavy_long_shortsound");
    }

    @Test
    public void thePaidPuzzlesOpenAndEndWithTheirShows() throws Exception {
        WholePieceFragment menu = toPuzzlesMenu(true);
        ViewGroup strip = menu.getView().findViewById(R.id.puzzles_strip);
        // Once the game is paid, none of the 17 entries carries a lock child.
        for (int i = 0; i < 17; i++) {
            assertEquals("no locks once paid", 0, ((ViewGroup) strip.getChildAt(i)).getChildCount());
        }
        // Each paid puzzle is listed with the music names expected at the end of its show; the
        // pieces' own sounds are added by finish.
        Object[][] shows = {
                {PuzzleType.PUZZLE_2, new String[]{"bird_success_3_short", "music_sucess_new_real1_shortsound"}},
                {PuzzleType.PUZZLE_3, new String[]{"sucess3_shortsound"}},
                {PuzzleType.PUZZLE_4, new String[]{"sucess_heavy_long_shortsound"}},
                {PuzzleType.PUZZLE_5, new String[]{"music_success2a"}},
                {PuzzleType.PUZZLE_7, new String[]{"sucess4_shortsound"}},
                {PuzzleType.PUZZLE_10, new String[]{"sucess2_shortsound"}}};
        for (Object[] show : shows) {
            PuzzleType type = (PuzzleType) show[0];
            // Cleared for each puzzle, so finish compares only that run's sounds.
            players.clear();
            PuzzleScreen puzzle = open(menu, type);
            assertEquals(middlePixel(type.getLevel().getBackgroundIcon()), middlePixel(puzzle.getContentView()));
            solve(puzzle, type);
            // finish returns the menu, which the next open uses.
            menu = finish(puzzle, type, (String[]) show[1]);
        }
    }
}
