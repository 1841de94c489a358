/*
 * Plays the quiz as a child would, by taps on the three cloud buttons, and checks what it shows
 * and plays. Sounds are watched in two ways. MediaPlayer shadows are kept in creation order in
 * players, where asked, last and heard look them up by data-source URI; the wrong-answer sound
 * goes through SoundPool, whose shadows Pool collects so that wrongSounds can count playbacks.
 * right reads the quiz's correctIndex field only to know where to tap. pass and settle alternate
 * simulated time with short real sleeps, so the sound and render threads can hand their results
 * back to the main thread.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The quiz, opened from the game-type menu and played by taps as a child would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = QuizTest.Pool.class)
public class QuizTest {

    /** Remembers every SoundPool that loads a sound, so a test can ask what it played. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Static, so leaveApp clears it after each test; otherwise pools from earlier tests would
         * add to the counts.
         */
        static final Set<ShadowSoundPool> all = new HashSet<>();

        @Implementation
        protected int load(Context context, int resId, int priority) {
            // Only pools that load a sound are recorded, and wrongSounds sums over just these.
            all.add(this);
            return super.load(context, resId, priority);
        }
    }

    /**
     * The three arrays share indices 0 left, 1 centre, 2 right, so one option index picks its
     * cloud, picture and cross.
     */
    private static final int[] CLOUDS = {R.id.quiz_bg_cloud_left, R.id.quiz_bg_cloud_center, R.id.quiz_bg_cloud_right};
    private static final int[] OPTIONS = {R.id.quiz_image_left, R.id.quiz_image_center, R.id.quiz_image_right};
    private static final int[] CROSSES = {R.id.quiz_image_incorrect_left, R.id.quiz_image_incorrect_center, R.id.quiz_image_incorrect_right};

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<?> controller;
    private ParentActivity activity;
    /**
     * The category that asked and assertQuestion match against; a test that changes the purchased
     * categories must set it before openQuiz.
     */
    private ThemeCategory deck = ThemeCategory.ANIMALS;

    @After
    public void leaveApp() {
        Pool.all.clear();
        // Pausing, stopping and destroying the activity lets the quiz let go of its threads before
        // the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void questionShowsThreeOptionsAndAsksForOneThenTakesTouch() throws Exception {
        // With no wait, the first tap lands before any question voice has played.
        openQuiz(0);
        for (int c : CROSSES)
            assertEquals(0f, view(c).getAlpha(), 0f);
        // A tap this early changes nothing: the right option stays fully visible and no question
        // has been asked.
        tap(right());
        pass(300);
        assertEquals(1f, view(OPTIONS[right()]).getAlpha(), 0f);
        assertEquals(-1, asked());

        pass(500);
        settle();
        assertQuestion();
        tap(right());
        pass(100);
        // Once the question is asked, a right tap takes the option away, leaving alpha 0.
        assertEquals(0f, view(OPTIONS[right()]).getAlpha(), 0f);
    }

    @Test
    public void deckComesFromThePurchasedCategories() throws Exception {
        // Stores the defaults flag, a purchase and the VEHICLES key before the app starts, so the
        // quiz draws from the vehicles deck.
        AppPreferences.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("defaultValuesSet", true)
                .putBoolean("purchase", true).putBoolean(ThemeCategory.VEHICLES.key, true).commit();
        deck = ThemeCategory.VEHICLES;
        openQuiz(1000);
        assertQuestion();
        answer();
        answer();
    }

    @Test
    public void wrongTapsPlayTheWrongSoundAndCrossTheirOption() throws Exception {
        openQuiz(1000);
        int r = right();
        // (r + 1) % 3 and (r + 2) % 3 are the two wrong options; for r = 2 they are 0 and 1.
        tap((r + 1) % 3);
        pass(100);
        assertEquals(1, wrongSounds());
        assertEquals(1f, view(CROSSES[(r + 1) % 3]).getAlpha(), 0f);
        assertEquals(0f, view(CROSSES[(r + 2) % 3]).getAlpha(), 0f);
        tap((r + 2) % 3);
        pass(100);
        assertEquals(2, wrongSounds());
        assertEquals(1f, view(CROSSES[(r + 2) % 3]).getAlpha(), 0f);
        assertEquals(0f, view(CROSSES[r]).getAlpha(), 0f);
        assertEquals(1f, view(OPTIONS[r]).getAlpha(), 0f);
    }

    @Test
    public void rightTapFliesToTheCentreZoomsSpeaksSlidesBackAndAsksAgain() throws Exception {
        openQuiz(1000);
        int r = right();
        int animal = asked();
        View option = view(OPTIONS[r]);
        View expanded = view(R.id.quiz_expanded_image);
        View decor = activity.getWindow().getDecorView();
        // A wrong tap, the right tap, then another wrong tap. Only one wrong sound follows, so
        // taps after the right one are ignored.
        tap((r + 1) % 3);
        tap(r);
        tap((r + 2) % 3);
        pass(700);
        assertEquals(1, wrongSounds());
        // Within 0.5 px, the expanded picture is centred in the window and the game layer is
        // hidden.
        assertEquals(decor.getWidth() / 2f - option.getWidth() / 2f, expanded.getX(), 0.5f);
        assertEquals(decor.getHeight() / 2f - option.getHeight() / 2f, expanded.getY(), 0.5f);
        assertEquals(0f, view(R.id.quiz_game_parent).getAlpha(), 0f);
        pass(400);
        settle();
        // The expanded picture is zoomed to double size, and the cross from the earlier wrong tap
        // is still shown.
        assertEquals(2f, expanded.getScaleX(), 0f);
        assertEquals(1f, view(CROSSES[(r + 1) % 3]).getAlpha(), 0f);
        // The asked item's sound and voice ids, in the order they must be heard.
        int[] said = {deck.getSpriteSet().getSounds()[animal], deck.getSpriteSet().getVoices()[animal]};
        assertTrue(heard(said[0]));

        // Steps 16 ms at a time until a different question voice plays.
        while (asked() == animal) {
            AppHost.run(16);
            settle();
        }
        // The voice must have been created after the sound.
        assertTrue(heard(said[1]) && players.indexOf(last(said[0])) < players.indexOf(last(said[1])));
        // By the next question the picture has slid back over its option and faded, the game layer
        // is back, and every cross is cleared.
        assertEquals(option.getX(), expanded.getX(), 0.5f);
        assertEquals(0f, expanded.getAlpha(), 0f);
        assertEquals(1f, view(R.id.quiz_game_parent).getAlpha(), 0f);
        for (int c : CROSSES)
            assertEquals(0f, view(c).getAlpha(), 0f);
        // Wrong taps count again right after the new question, including a second one 300 ms
        // later.
        tap((right() + 1) % 3);
        pass(150);
        assertEquals(1, wrongSounds());
        pass(150);
        tap((right() + 1) % 3);
        AppHost.run(16);
        assertEquals(2, wrongSounds());
    }

    @Test
    public void everySeventhRightAnswerPlaysTheNextStarRewardOnTheLoop() throws Exception {
        openQuiz(1000);
        int[] rewards = {R.raw.sucess4_shortsound, R.raw.sucess2_shortsound, R.raw.sucess3_shortsound, R.raw.music_success2a};
        // Frame counts of the four rewards, in the same order as rewards.
        int[] frames = {9, 10, 9, 15};
        // 28 answers give four rewards, and n / 7 - 1 picks the reward. For example, n = 21 gives
        // index 2: sucess3_shortsound with 9 distinct frames.
        for (int n = 1; n <= 28; n++) {
            int before = players.size();
            Set<Bitmap> shown = answer();
            boolean reward = n % 7 == 0;
            assertEquals("answer " + n, reward, shown.size() > 0);
            if (reward) {
                // The reward's player must have been created during this answer, at an index no
                // lower than the count taken before it.
                assertTrue(heard(rewards[n / 7 - 1]) && players.indexOf(last(rewards[n / 7 - 1])) >= before);
                assertEquals(frames[n / 7 - 1], shown.size());
            }
        }
    }

    @Test
    public void pausingHoldsTheRewardAndResumingFinishesIt() throws Exception {
        openQuiz(1000);
        // Six answers, so the tap below is the seventh and starts a reward.
        for (int n = 1; n < 7; n++)
            answer();
        View top = view(R.id.rewardAnimationLayer2);
        tap(right());
        pass(2000);
        settle();
        assertEquals(1f, view(R.id.rewardAnimationLayout).getAlpha(), 0f);
        controller.pause();
        // While paused, the top layer keeps the same background object through 2 s of simulated
        // time.
        Object frame = top.getBackground();
        for (int t = 0; t < 10; t++) {
            pass(200);
            settle();
            assertTrue(frame == top.getBackground());
        }
        controller.resume();
        // After resume, 6 s is enough for the reward to end and the game layer to come back.
        pass(6000);
        settle();
        assertEquals(0f, view(R.id.rewardAnimationLayout).getAlpha(), 0f);
        assertEquals(1f, view(R.id.quiz_game_parent).getAlpha(), 0f);
    }

    @Test
    public void homeReturnsToTheMenuAndReleasesTheSoundThreadAndTheLoop() throws Exception {
        // A snapshot of existing threads, so that only threads started by the quiz are picked.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        openQuiz(1000);
        List<Thread> workers = new ArrayList<>();
        // Workers are SoundPlayerThread instances and threads whose class name matches the game
        // loop's thread.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!earlier.contains(t) && (t instanceof SoundPlayerThread
                    || t.getClass().getName().equals("app.gameengine.GameLoop$GameThread")))
                workers.add(t);
        tap(view(R.id.quiz_backbutton));
        pass(300);
        settle();
        assertTrue(AppHost.currentScreen(activity) instanceof GameSelectorFragment);
        // At least two such threads must have started, and each must end within 2 s after home.
        assertTrue(workers.size() >= 2);
        for (Thread t : workers) {
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }

    /** Taps the splash's play button and the menu's quiz button (its third), then waits. */
    private void openQuiz(long wait) throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = AppHost.start();
        activity = (ParentActivity) controller.get();
        AppHost.run(3000);
        tap(view(R.id.splash_play_button));
        AppHost.run(1000);
        // Child 2 of the game menu's content view is the quiz button.
        tap(((ViewGroup) ((BaseFragment) AppHost.currentScreen(activity)).getContentView()).getChildAt(2));
        AppHost.run(200);
        assertTrue(AppHost.currentScreen(activity) instanceof QuizFragment);
        pass(wait);
        settle();
    }

    /** Taps the right option, checks each next question, and returns the reward frames shown. */
    private Set<Bitmap> answer() throws Exception {
        int animal = asked();
        Set<Bitmap> frames = new HashSet<>();
        tap(right());
        // Up to 800 steps of 32 ms, stopping when a different question voice plays. At each step a
        // reward frame is collected whenever the reward layout is fully shown and its top layer
        // has a background.
        for (int t = 0; t < 800 && asked() == animal; t++) {
            AppHost.run(32);
            settle();
            View top = view(R.id.rewardAnimationLayer2);
            if (view(R.id.rewardAnimationLayout).getAlpha() == 1f && top.getBackground() != null)
                frames.add(((BitmapDrawable) top.getBackground()).getBitmap());
        }
        pass(800);
        settle();
        assertQuestion();
        return frames;
    }

    /** The asked voice belongs to the right option's picture, and the three pictures differ. */
    private void assertQuestion() throws Exception {
        int asked = asked();
        assertTrue(asked >= 0);
        Bitmap[] shown = new Bitmap[3];
        List<Set<Integer>> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            shown[i] = ((BitmapDrawable) view(OPTIONS[i]).getBackground()).getBitmap();
            Set<Integer> matches = new HashSet<>();
            // For each option, this collects every deck index whose image equals the shown bitmap;
            // if images repeat, a picture can match several indices.
            int[] images = deck.getSpriteSet().getImages();
            for (int k = 0; k < images.length; k++)
                if (BitmapFactory.decodeResource(activity.getResources(), images[k]).sameAs(shown[i]))
                    matches.add(k);
            seen.add(matches);
        }
        // The asked index must be among the right option's matches.
        assertTrue(seen.get(right()).contains(asked));
        // Fails when neighbouring options, checked as the pairs (0,1), (1,2) and (2,0), each match
        // exactly the same single image.
        for (int i = 0; i < 3; i++)
            assertFalse(seen.get(i).size() == 1 && seen.get(i).equals(seen.get((i + 1) % 3)));
    }

    /** Index in the category of the last question voice played, or -1. */
    private int asked() {
        int[] questions = deck.getSpriteSet().getQuestions();
        // Searched newest first, so the latest question voice wins.
        for (int i = players.size() - 1; i >= 0; i--)
            for (int k = 0; k < questions.length; k++)
                if (source(questions[k]).equals(players.get(i).getDataSource()))
                    return k;
        return -1;
    }

    private ShadowMediaPlayer last(int res) {
        for (int i = players.size() - 1; i >= 0; i--)
            if (source(res).equals(players.get(i).getDataSource()))
                return players.get(i);
        return null;
    }

    private boolean heard(int res) {
        return last(res) != null;
    }

    private static DataSource source(int res) {
        // The data-source URI that a MediaPlayer built from this resource id carries.
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + res);
    }

    private static int wrongSounds() {
        int n = 0;
        for (ShadowSoundPool pool : Pool.all)
            n += pool.getResourcePlaybacks(R.raw.wronganswer).size();
        return n;
    }

    /** Which option is right, read from the quiz only to know where to tap. */
    private int right() throws Exception {
        java.lang.reflect.Field f = QuizFragment.class.getDeclaredField("correctIndex");
        f.setAccessible(true);
        return f.getInt(AppHost.currentScreen(activity));
    }

    /** Lets the sound and render threads hand their results to the main thread. */
    private static void settle() throws InterruptedException {
        // Five real milliseconds, then one 16 ms frame on the main looper.
        Thread.sleep(5);
        AppHost.run(16);
    }

    /** Lets simulated time pass in short steps, with real time for the threads in between. */
    private static void pass(long millis) throws InterruptedException {
        // Steps of 32 ms round up: 300 ms runs ten steps, 320 ms in all.
        for (long t = 0; t < millis; t += 32) {
            AppHost.run(32);
            Thread.sleep(2);
        }
    }

    private void tap(int option) {
        tap(view(CLOUDS[option]));
    }

    private void tap(View v) {
        AppHost.tap(activity, v);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }
}
