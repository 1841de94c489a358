/*
 * Tests the splash screen's settings panel, rate prompt, promotions popup and play button. Views
 * are found by their layout gravity, type or tag wherever they have no id. start records each
 * MediaPlayer created, so the music test can pick the looping one, and tap always runs 32 ms after
 * a tap so its effect shows. After each test, restore puts the default locale back in Locale and
 * DisplayUtils, stops the music and runs 600 ms.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.gameengine.Language;

/** The splash's jobs, each run by taps sent to ParentActivity as a user's finger would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashJobsTest {

    /**
     * Captured when the test object is built, so restore can undo a language change.
     */
    private final Locale locale = Locale.getDefault();
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void restore() {
        Locale.setDefault(locale);
        DisplayUtils.setLocale(locale);
        MusicPlayer.stopDelayed(0);
        AppHost.run(600);
    }

    @Test
    public void aFlagReappliesItsLanguageAndCloseRestoresTheMainButtons() throws Exception {
        ParentActivity activity = start(3000);
        ViewGroup splash = (ViewGroup) AppHost.currentScreen(activity).getView();
        Drawable background = splash.getBackground();
        // The settings button is the splash child with gravity top and end.
        tap(activity, child(splash, Gravity.TOP | Gravity.END));
        // The panel is taken as the parent of the category checkboxes.
        ViewGroup settings = (ViewGroup) activity.findViewById(R.id.settingsCatCheckBoxes).getParent();
        assertEquals(View.VISIBLE, settings.getVisibility());
        List<RadioButton> flags = all(settings, RadioButton.class);
        RadioButton ru = null;
        for (RadioButton flag : flags) {
            // English is checked at first; ru keeps the Russian flag.
            assertEquals(flag.getTag() == Language.en, flag.isChecked());
            ru = flag.getTag() == Language.ru ? flag : ru;
        }

        // Choosing Russian stores the language and leaves that flag as the only one checked.
        tap(activity, ru);
        assertEquals(Language.ru, AppPreferences.getLanguage(activity));
        for (RadioButton flag : flags) {
            assertEquals(flag == ru, flag.isChecked());
        }
        List<CharSequence> labels = new ArrayList<>();
        for (TextView text : all(settings, TextView.class)) {
            // The exact-class check skips TextView subclasses such as CheckBox and RadioButton,
            // leaving the plain labels in layout order.
            if (text.getClass() == TextView.class) {
                labels.add(text.getText());
            }
        }
        Context localized = activity.getLocalizedContext();
        // Expected texts come from the activity's localized context, so they follow whatever
        // language it now uses.
        assertEquals(List.of(localized.getString(R.string.language), localized.getString(R.string.quiz),
                localized.getString(R.string.categories)), labels);
        // The background is replaced, and the other-language title takes over from the default
        // one.
        assertNotSame(background, splash.getBackground());
        assertEquals(0f, activity.findViewById(R.id.splash_bg_title_text).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.splash_bg_title_text_other_lang).getAlpha(), 0f);

        // The first ImageButton in the panel closes it.
        tap(activity, all(settings, ImageButton.class).get(0));
        assertEquals(View.GONE, settings.getVisibility());
        // The bottom-and-end child is fully visible again once the panel is closed.
        assertEquals(1f, child(splash, Gravity.BOTTOM | Gravity.END).getAlpha(), 0f);
        tap(activity, activity.findViewById(R.id.splash_play_button));
        assertTrue(AppHost.currentScreen(activity) instanceof GameSelectorFragment);
    }

    @Test
    public void quizCategoriesAreLockedUnpaidAndStoreEachChangeOncePaid() throws Exception {
        ParentActivity activity = start(3000);
        ViewGroup splash = (ViewGroup) AppHost.currentScreen(activity).getView();
        View settingsButton = child(splash, Gravity.TOP | Gravity.END);
        tap(activity, settingsButton);
        ViewGroup settings = (ViewGroup) activity.findViewById(R.id.settingsCatCheckBoxes).getParent();
        CheckBox animals = activity.findViewById(R.id.animal);
        CheckBox vehicles = activity.findViewById(R.id.vehicle);
        for (CheckBox box : all(settings, CheckBox.class)) {
            // Unpaid, every box is disabled and only animals is checked.
            assertFalse(box.isEnabled());
            assertEquals(box == animals, box.isChecked());
        }
        tap(activity, vehicles);
        // A tap on a disabled box changes nothing, and the stored set stays ANIMALS only.
        assertFalse(vehicles.isChecked());
        assertEquals(EnumSet.of(ThemeCategory.ANIMALS), AppPreferences.getPurchasedProducts(activity));

        // What a purchase stores (GameFragment), then the panel is opened again.
        AppPreferences.setPurchased(activity, true, new Date());
        AppPreferences.unlockAll(activity);
        // The panel is closed and reopened so it reads the unlocked state again.
        tap(activity, all(settings, ImageButton.class).get(0));
        tap(activity, settingsButton);
        for (CheckBox box : all(settings, CheckBox.class)) {
            assertTrue(box.isEnabled() && box.isChecked());
        }
        // Unticking two boxes removes both from the stored set and leaves every other category.
        tap(activity, vehicles);
        tap(activity, animals);
        assertEquals(EnumSet.complementOf(EnumSet.of(ThemeCategory.ANIMALS, ThemeCategory.VEHICLES)),
                AppPreferences.getPurchasedProducts(activity));
    }

    @Test
    public void aDueRatePromptSlidesInAndOpensTheStoreWhenAnAppCanOpenIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.resetPreferences(app, false);
        AppPreferences.incrementTimesStarted(app);
        AppPreferences.incrementTimesStarted(app);
        ParentActivity activity = start(3000);
        // With two starts recorded and no app able to handle the store link, the prompt stays
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.splash_rate_layout).getVisibility());

        String url = "market://details?id=" + app.getPackageName();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Once an activity resolves the market intent, the next start shows the prompt.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), store);
        activity = start(1000);
        View layout = activity.findViewById(R.id.splash_rate_layout);
        View rate = activity.findViewById(R.id.splash_rate_button);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // A tap while the prompt is still sliding in starts nothing.
        tap(activity, rate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppHost.run(2000);
        // Still animating after 2 s; the animation is cleared by 6 s.
        assertFalse(layout.getAnimation().hasEnded());
        AppHost.run(4000);
        assertNull(layout.getAnimation());

        // After the slide, a tap hides the prompt, marks it reviewed, sets the private purchasing
        // flag read by reflection, and starts a VIEW intent for the store link.
        tap(activity, rate);
        assertEquals(View.GONE, layout.getVisibility());
        assertTrue(AppPreferences.hasReviewed(activity));
        assertTrue(((AtomicBoolean) field(activity, "purchasing")).get());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void promotionsShowUpToTheTenthStartAndOpenTheirStorePages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.resetPreferences(app, false);
        // With nine starts recorded, the promotion icon appears on this start; the next start
        // below no longer has it.
        for (int i = 0; i < 9; i++) {
            AppPreferences.incrementTimesStarted(app);
        }
        ParentActivity activity = start(3000);
        ViewGroup splash = (ViewGroup) AppHost.currentScreen(activity).getView();
        View icon = child(splash, Gravity.BOTTOM | Gravity.END);
        assertEquals(1f, icon.getAlpha(), 0f);
        tap(activity, icon);
        // The popup is the first FrameLayoutWithRecycleMethod in the splash.
        FrameLayoutWithRecycleMethod popup = all(splash, FrameLayoutWithRecycleMethod.class).get(0);
        assertEquals(View.VISIBLE, popup.getVisibility());
        View promotion = tagged(popup, "PROMOTION");
        tap(activity, promotion);
        // The started intent carries the URL stored on the promotion view's tag.
        assertEquals(promotion.getTag(R.string.PROMOTION_URL_KEY), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, tagged(popup, "CLOSE"));
        assertEquals(View.GONE, popup.getVisibility());

        activity = start(3000);
        assertNull(child((ViewGroup) AppHost.currentScreen(activity).getView(), Gravity.BOTTOM | Gravity.END));
    }

    @Test
    public void playOpensTheMenuAfterTheFadeInAndFadesTheMusicOut() throws Exception {
        ParentActivity activity = start(3000);
        MediaPlayer music = null;
        for (MediaPlayer player : players) {
            // The last looping player is taken as the music.
            music = player.isLooping() ? player : music;
        }
        assertTrue(music.isPlaying());
        tap(activity, activity.findViewById(R.id.splash_play_button));
        assertTrue(AppHost.currentScreen(activity) instanceof GameSelectorFragment);
        AppHost.run(1500);
        // The music fades below 0.3 volume within 1.5 s and is released (END) by 3.1 s.
        assertTrue(shadowOf(music).getLeftVolume() < 0.3f);
        AppHost.run(1600);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    /** Starts the app, keeping its players, and lets it run. */
    private ParentActivity start(long millis) throws Exception {
        // The listener is replaced on each start, but players keeps growing across starts within
        // one test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ParentActivity activity = (ParentActivity) AppHost.start().get();
        AppHost.run(millis);
        return activity;
    }

    private static void tap(ParentActivity activity, View view) {
        AppHost.tap(activity, view);
        AppHost.run(32);
    }

    private static View child(ViewGroup parent, int gravity) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // Returns the first child whose FrameLayout gravity equals the given value exactly, or
            // null.
            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams
                    && ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity == gravity) {
                return view;
            }
        }
        return null;
    }

    private static View tagged(ViewGroup parent, String type) {
        for (View view : all(parent, View.class)) {
            if (type.equals(view.getTag(R.string.PROMOTION_CHECK_TYPE_KEY))) {
                return view;
            }
        }
        return null;
    }

    /**
     * Depth-first, each parent before its children, and the root itself counts when it matches.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not on its
        // superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
