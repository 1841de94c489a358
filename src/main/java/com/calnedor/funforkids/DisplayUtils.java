/*
 * Holds process-wide static state shared by every screen: the container's pixel sides, the
 * per-axis scale factors derived from them, a bitmap cache keyed by resource id, and the chosen
 * locale and typeface. setScreenSize records the sides, and applyPortraitScale or
 * applyLandscapeScale maps them onto screenWidth, screenHeight, scaleX and scaleY. Every scale,
 * round and toDisplay helper reads those scales, so it returns 0 until one of the apply calls has
 * run. Bitmaps are either decoded fresh or shared through the cache. The recycle helpers always
 * detach a drawable from its view before recycling its bitmap. Music fades run as a chain of
 * main-thread steps, and the locale helpers put the stored locale back on an activity's resources.
 */
package com.calnedor.funforkids;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

import app.gameengine.Language;

/**
 * Screen metrics and design-unit scaling, bitmap loading and recycling, view, sound and locale
 * helpers shared by every screen.
 *
 * Layouts are written in design units on a 640x1136 canvas in portrait and 1136x640 in landscape.
 * Each axis scales on its own: scaleX = screenWidth / design width and scaleY = screenHeight /
 * design height.
 */
public class DisplayUtils {

    /**
     * Design canvas sides in design units. The short one is the portrait width and the landscape
     * height.
     */
    private static final int DESIGN_SHORT = 640;
    private static final int DESIGN_LONG = 1136;
    /**
     * Interval between the volume steps of a fade. A fade of fadeMs takes fadeMs / 50 steps.
     */
    private static final int FADE_STEP_MS = 50;

    /** Pixel size of the activity's container in the current orientation. */
    public static int screenWidth;
    public static int screenHeight;
    /** Base length for the settings panel: the screen's short side, the same in both orientations. */
    public static int baseSize;
    public static int requestedOrientation;
    public static int gameCounter;
    /** Set when the splash has just run, so the first menu music start waits longer. */
    public static boolean splashJustShown;

    /**
     * The container's sides regardless of orientation. shortSide stays 0 until setScreenSize or
     * ensureSides fills it, and ensureSides tests for exactly that 0.
     */
    private static int shortSide;
    private static int longSide;
    /**
     * Orientation applied last. setScreenSize reuses it, so a size taken after a rotation request
     * keeps that orientation.
     */
    private static boolean landscape;
    /**
     * Pixels per design unit on each axis. Both stay 0 until an apply*Scale call, so every scaling
     * helper returns 0 before then.
     */
    private static float scaleX;
    private static float scaleY;

    /**
     * Decoded bitmaps keyed by resource id, guarded by synchronizing on the array itself. Entries
     * are never removed; one is only replaced when it is found recycled or null.
     */
    private static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();
    private static final Random random = new Random();
    /**
     * Locale chosen by the user. While it is null, currentLanguage uses the default locale and
     * applyLocale returns at once.
     */
    private static Locale locale;
    private static Typeface typeface;

    /**
     * Stores the container's size, taken once at its first layout, and applies it to the
     * orientation requested last.
     */
    public static void setScreenSize(Context ctx, int width, int height) {
        // Sides are stored by length, not as width and height, so the same call works whichever
        // way the device is held. For example, 1920x1080 and 1080x1920 both give a short side of
        // 1080 and a long side of 1920.
        shortSide = Math.min(width, height);
        longSide = Math.max(width, height);
        baseSize = shortSide;
        // The orientation flag, not the order of the arguments, decides which side becomes
        // screenWidth.
        if (landscape) {
            applyLandscapeScale();
        } else {
            applyPortraitScale();
        }
    }

    /**
     * Sets the portrait metrics (640x1136 design): ParentActivity.setPortrait calls it.
     */
    public static void applyPortraitScale() {
        landscape = false;
        // ensureSides runs first so that a call made before setScreenSize still gets non-zero
        // scales from the display size.
        ensureSides();
        screenWidth = shortSide;
        screenHeight = longSide;
        // For example, a 1080x1920 container gives scaleX 1080 / 640 = 1.6875 and scaleY 1920 /
        // 1136 ≈ 1.690. Because the axes differ slightly, a design square is not exactly square on
        // screen.
        scaleX = screenWidth / (float) DESIGN_SHORT;
        scaleY = screenHeight / (float) DESIGN_LONG;
    }

    /**
     * Sets the landscape metrics (1136x640 design): ParentActivity.setLandscape calls it.
     */
    public static void applyLandscapeScale() {
        landscape = true;
        ensureSides();
        screenWidth = longSide;
        screenHeight = shortSide;
        // For example, the same 1080x1920 container gives screenWidth 1920, scaleX 1920 / 1136 ≈
        // 1.690 and scaleY 1080 / 640 = 1.6875.
        scaleX = screenWidth / (float) DESIGN_LONG;
        scaleY = screenHeight / (float) DESIGN_SHORT;
    }

    /** Before setScreenSize (a restored process skips the splash) the display's size stands in. */
    private static void ensureSides() {
        // Only the first fill counts: once shortSide is non-zero, the values from setScreenSize
        // are left alone. The system display metrics describe the whole display, which can differ
        // from the container's size.
        if (shortSide == 0) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            shortSide = Math.min(dm.widthPixels, dm.heightPixels);
            longSide = Math.max(dm.widthPixels, dm.heightPixels);
            baseSize = shortSide;
        }
    }

    /**
     * Truncates toward zero, so 100 design units at scale 1.6875 give 168. roundScaleX would give
     * 169 for the same input.
     */
    public static int scaleIntX(int v) {
        return (int) (v * scaleX);
    }

    public static int scaleIntY(int v) {
        return (int) (v * scaleY);
    }

    /**
     * Rounds to the nearest pixel, which scaleIntX can undershoot by one.
     */
    public static int roundScaleX(float v) {
        return Math.round(v * scaleX);
    }

    public static int roundScaleY(float v) {
        return Math.round(v * scaleY);
    }

    /**
     * Keeps the fraction for callers that position views with float coordinates such as setX.
     */
    public static float toDisplayX(float v) {
        return v * scaleX;
    }

    public static float toDisplayY(float v) {
        return v * scaleY;
    }

    /** The other side of a box whose sides are in the ratio from:to, e.g. (150, 100, 200) is 300. */
    public static int proportionalSize(int value, float from, float to) {
        // from must be non-zero. A zero from makes the float quotient infinite, and the cast
        // clamps it to Integer.MAX_VALUE.
        return (int) (value * to / from);
    }

    /**
     * Same ratio as proportionalSize but rounded. For example, (150, 100, 201) is 301.5, which
     * gives 302 here and 301 there.
     */
    public static int proportionalSizeRounded(int value, float from, float to) {
        return Math.round(value * to / from);
    }

    /** A freshly decoded bitmap, or null when the resource is missing or can't be decoded. */
    public static BitmapDrawable getBitmapDrawable(Resources res, int resId) {
        // Each call decodes anew, so the bitmap belongs to this one drawable and can be recycled
        // without touching other views.
        Bitmap bmp = BitmapFactory.decodeResource(res, resId);
        return bmp == null ? null : new BitmapDrawable(res, bmp);
    }

    /**
     * A new drawable over a bitmap shared by resource id. Callers may recycle that bitmap, so a
     * recycled entry is decoded again.
     */
    public static BitmapDrawable getCachedDrawable(Resources res, int resId) {
        Bitmap bmp;
        // The lock covers lookup, decode and store together, so concurrent requests for one id
        // decode it only once.
        synchronized (cache) {
            bmp = cache.get(resId);
            if (bmp == null || bmp.isRecycled()) {
                bmp = BitmapFactory.decodeResource(res, resId);
                // A failed decode stores null, so the next request tries to decode again.
                cache.put(resId, bmp);
            }
        }
        // Each caller gets its own wrapper, but all wrappers share one bitmap. Recycling it
        // through one view therefore affects every view still showing this id, until the next
        // lookup decodes it again.
        return bmp == null ? null : new BitmapDrawable(res, bmp);
    }

    /**
     * Decodes the image at exactly width x height pixels. Takes the height first: the flag
     * selector's callers hand the sizes over swapped twice, and this order puts them right.
     */
    public static BitmapDrawable loadScaledDrawable(Resources res, int height, int width, int resId) {
        Bitmap bmp = BitmapFactory.decodeResource(res, resId);
        if (bmp == null) {
            return null;
        }
        // Sizes are clamped to at least 1 pixel because createScaledBitmap rejects zero or
        // negative sizes.
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, width), Math.max(1, height), true);
        // createScaledBitmap can return the source itself when the size already matches, and
        // recycling it then would recycle the result.
        if (scaled != bmp) {
            bmp.recycle();
        }
        return new BitmapDrawable(res, scaled);
    }

    /**
     * Reads only the image bounds and scales the height by the image's aspect. For example, a
     * 300x200 image with height 100 gives 150. Returns 0 when the resource can't be measured.
     */
    public static int calcWidthFromGivenHeight(Resources res, int height, int resId) {
        BitmapFactory.Options o = bounds(res, resId);
        return o.outHeight <= 0 ? 0 : (int) (height * o.outWidth / (float) o.outHeight);
    }

    /**
     * The inverse of calcWidthFromGivenHeight. For example, a 300x200 image with width 150 gives
     * 100. Returns 0 when the resource can't be measured.
     */
    public static int calcHeightFromGivenWidth(Resources res, int width, int resId) {
        BitmapFactory.Options o = bounds(res, resId);
        return o.outWidth <= 0 ? 0 : (int) (width * o.outHeight / (float) o.outWidth);
    }

    /**
     * inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels. A missing or
     * undecodable resource leaves them non-positive, which is what callers test with <= 0.
     */
    private static BitmapFactory.Options bounds(Resources res, int resId) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        return o;
    }

    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    /**
     * The bitmap is shared with every other user of this id, so recycleBackground on this view
     * recycles it for them too, until getCachedDrawable decodes it again.
     */
    public static void setBackgroundCached(Resources res, View v, int resId) {
        setBackground(v, getCachedDrawable(res, resId));
    }

    /** Sets a freshly decoded background and leaves the layout params alone. */
    public static void setBackgroundImage(Resources res, View v, int resId) {
        setBackground(v, getBitmapDrawable(res, resId));
    }

    /**
     * Sets the background and sizes the view to the image taken as design units, in TOP|START
     * FrameLayout.LayoutParams that callers then position by margins.
     */
    public static void setBackgroundImageFitted(Resources res, View v, int resId) {
        setBackgroundImage(res, v, resId);
        setViewSizeToImage(res, v, resId);
    }

    /** The same as setBackgroundImageFitted: the menu buttons are design-sized like every image. */
    public static void setBackgroundImageSized(Resources res, View v, int resId) {
        setBackgroundImageFitted(res, v, resId);
    }

    /**
     * Sizes the view to the image taken as design units: the height scaled on Y and the width
     * following the image's aspect. Leaves TOP|START FrameLayout.LayoutParams, keeping margins
     * the view already had.
     */
    public static void setViewSizeToImage(Resources res, View v, int resId) {
        BitmapFactory.Options o = bounds(res, resId);
        int height = 0;
        int width = 0;
        // Both sizes stay 0 when the bounds are unreadable, which leaves a zero-sized view. For
        // example, a 200x100 image at scaleY 1.69 gives height 169 and width proportionalSize(169,
        // 100, 200) = 338. The width follows the image's aspect, not scaleX.
        if (o.outHeight > 0) {
            height = scaleIntY(o.outHeight);
            width = proportionalSize(height, o.outHeight, o.outWidth);
        }
        FrameLayout.LayoutParams params;
        // Existing FrameLayout params are changed in place so that margins set earlier survive.
        // Any other params type is replaced, along with its margins.
        if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) v.getLayoutParams();
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP | Gravity.START;
        } else {
            params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        }
        v.setLayoutParams(params);
    }

    /**
     * Detaches the view's background and recycles its bitmap. Safe to call twice and on a view
     * without a background.
     */
    public static void recycleBackground(View v) {
        if (v == null) {
            return;
        }
        Drawable d = v.getBackground();
        // The background is cleared before the bitmap is recycled, so the view never draws a
        // recycled bitmap. Only a BitmapDrawable has its bitmap recycled; other drawables are only
        // detached.
        setBackground(v, null);
        if (d instanceof BitmapDrawable) {
            recycleBitmap(((BitmapDrawable) d).getBitmap());
        }
    }

    /**
     * Same order as recycleBackground: the image is detached first, then its bitmap is recycled if
     * it is a BitmapDrawable.
     */
    public static void recycleImageView(ImageView iv) {
        if (iv == null) {
            return;
        }
        Drawable d = iv.getDrawable();
        iv.setImageDrawable(null);
        if (d instanceof BitmapDrawable) {
            recycleBitmap(((BitmapDrawable) d).getBitmap());
        }
    }

    /**
     * Skips null and already recycled bitmaps, so a bitmap shared by several views can pass
     * through more than once.
     */
    public static void recycleBitmap(Bitmap b) {
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
    }

    /** Centres child on target with setX/setY, using the sizes in their layout params. */
    public static void centerOnView(View child, View target) {
        // Both views must have explicit pixel sizes in their params, because WRAP_CONTENT and
        // MATCH_PARENT are negative constants and would be used as sizes. For example, a target at
        // x 100 with width 300 and a child of width 100 place the child at x 200.
        ViewGroup.LayoutParams c = child.getLayoutParams();
        ViewGroup.LayoutParams t = target.getLayoutParams();
        child.setX(target.getX() + (t.width - c.width) / 2f);
        child.setY(target.getY() + (t.height - c.height) / 2f);
    }

    /** Centres child on target by margins; both are TOP|START FrameLayout children. */
    public static void centerOnViewMargins(View child, View target) {
        FrameLayout.LayoutParams c = (FrameLayout.LayoutParams) child.getLayoutParams();
        FrameLayout.LayoutParams t = (FrameLayout.LayoutParams) target.getLayoutParams();
        // For example, a target leftMargin of 40 and width of 300, with a child of width 100, give
        // leftMargin 140. Each half difference is truncated. Both params must be
        // FrameLayout.LayoutParams or the casts throw.
        c.leftMargin = (int) (t.leftMargin + (t.width - c.width) / 2f);
        c.topMargin = (int) (t.topMargin + (t.height - c.height) / 2f);
        child.setLayoutParams(c);
    }

    /** Adds newView to parent right after anchor, or last if anchor is not in parent. */
    public static void addViewAfter(View newView, View anchor, ViewGroup parent) {
        // indexOfChild returns -1 for a view not in parent, and that selects the append position.
        int i = parent.indexOfChild(anchor);
        parent.addView(newView, i < 0 ? parent.getChildCount() : i + 1);
    }

    /** Undoes HighlightTouchListener's tint: on the background, or else on an ImageView's image. */
    public static void clearTint(View v) {
        if (v == null) {
            return;
        }
        // The background is checked first, so an ImageView that has both a background and an image
        // only has its background cleared.
        if (v.getBackground() != null) {
            v.getBackground().clearColorFilter();
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            ((ImageView) v).getDrawable().clearColorFilter();
        }
        // invalidate makes the cleared filter show on the next draw.
        v.invalidate();
    }

    public static void setLayerType(int layerType, View v) {
        if (v != null) {
            v.setLayerType(layerType, null);
        }
    }

    /** Immersive full screen; safe before setContentView. */
    public static void hideSystemUi(Window w) {
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The LAYOUT flags lay content out as if the bars were absent, so hiding them doesn't
        // shift the layout. IMMERSIVE_STICKY lets a swipe show the bars only briefly.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static SoundPool createSoundPool(int maxStreams) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setMaxStreams(Math.max(1, maxStreams))
                .setAudioAttributes(attributes)
                .build();
    }

    public static void playSound(SoundPool pool, int soundId) {
        if (pool != null) {
            // Full volume on both sides, priority 1, no loop and normal rate. A null pool is
            // skipped without a sound.
            pool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    /** Playback volume (0..1) of an effect or music resource; every sound plays at full volume. */
    public static float getSoundVolume(int rawResId) {
        return 1f;
    }

    /** Playback volume (0..1) of a spoken label; every sound plays at full volume. */
    public static float getLabelVolume(Context ctx, int rawResId) {
        return 1f;
    }

    /** Playback volume (0..1) of a question voice; every sound plays at full volume. */
    public static float getQuestionVolume(Context ctx, int rawResId) {
        return 1f;
    }

    /** Fades the player out from volumePercent over fadeMs, then stops and releases it. */
    public static void stopWithFade(int fadeMs, MediaPlayer mp, int volumePercent) {
        fade(fadeMs, mp, volumePercent, true);
    }

    /**
     * Fades the player out from volumePercent over fadeMs, then pauses it if it is playing. The
     * volume is left at 0 for the next start to set.
     */
    public static void pauseWithFade(int fadeMs, MediaPlayer mp, int volumePercent) {
        fade(fadeMs, mp, volumePercent, false);
    }

    private static void fade(int fadeMs, final MediaPlayer mp, int volumePercent, final boolean stop) {
        if (mp == null) {
            return;
        }
        // volumePercent runs from 0 to 100, so 41 starts the fade at 0.41.
        final float start = volumePercent / 100f;
        // At least one step, so a fadeMs under 50 drops straight to 0 and finishes on the first
        // run. For example, 500 ms gives 10 steps of 0.041 each from 41%.
        final int steps = Math.max(1, fadeMs / FADE_STEP_MS);
        // The steps run on the main looper whatever thread calls fade, so they are serialized with
        // other main-thread work on the same player.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // Counts the steps already run. It lives in the runnable, so each fade has its own
            // counter.
            private int step;

            @Override
            public void run() {
                step++;
                try {
                    // Volume falls linearly and reaches exactly 0 on the last step. For example,
                    // step 10 of 10 gives 0.
                    float volume = start * (steps - step) / steps;
                    mp.setVolume(volume, volume);
                    if (step < steps) {
                        // The runnable re-posts itself and keeps a reference to mp until the fade
                        // ends.
                        handler.postDelayed(this, FADE_STEP_MS);
                    } else if (stop) {
                        mp.stop();
                        mp.release();
                    } else if (mp.isPlaying()) {
                        mp.pause();
                    }
                } catch (IllegalStateException e) {
                    if (stop) {
                        mp.release();
                    }
                }
            }
        });
    }

    /**
     * Only stores the locale. applyLocale must run to put it on an activity's resources.
     */
    public static void setLocale(Locale l) {
        locale = l;
    }

    public static Language currentLanguage() {
        // Uses only the locale's language code, not its country or variant.
        return Language.fromCode((locale != null ? locale : Locale.getDefault()).getLanguage());
    }

    /**
     * Puts the stored locale back on the activity's resources, whose configuration can be reset,
     * before localized images or voices are loaded through them.
     */
    public static void applyLocale(Activity a) {
        if (a == null || locale == null) {
            return;
        }
        // Setting the JVM default as well makes later Locale.getDefault calls agree with the
        // stored locale.
        Locale.setDefault(locale);
        Resources res = a.getResources();
        Configuration config = res.getConfiguration();
        // The configuration is updated only when its locale differs, so an unchanged locale causes
        // no resource update.
        if (!locale.equals(config.locale)) {
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    public static void setTypeface(Typeface t) {
        typeface = t;
    }

    /** Starts the activity afresh in a new task, so the splash runs again, and ends this one. */
    public static void restartApp(Activity a) {
        // NEW_TASK together with CLEAR_TASK removes every activity in the task before the new
        // instance starts.
        a.startActivity(new Intent(a, a.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        a.finish();
    }

    public static void killApp() {
        // Ends the process at once, and no further lifecycle callbacks run.
        Process.killProcess(Process.myPid());
    }

    /** Nothing in the app reads a resource prefix, so there is nothing to prepare. */
    public static void initResourcePrefix(Context c) {
    }

    /** A random int in [0, n). */
    public static int randomInt(int n) {
        // n must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }
}
