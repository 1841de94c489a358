/*
 * Hosts the app's screens as one BaseFragment at a time in R.id.main_fragment under the tag
 * "FragID", adding the first and replacing it after that. It wraps its base context in the
 * language stored in AppPreferences and re-hides the system UI every 5 seconds. Pause, resume and
 * focus events go to a FocusTracker, which calls back onAppResume. While the tracker reports
 * paused, showFragment only stores the fragment and transition. onAppResume shows it later, unless
 * the KillAppTimer started in onUserLeaveHint has timed out, in which case the app restarts. Touch
 * events skip normal dispatch and go straight to the current fragment's content view.
 */
package com.calnedor.funforkids;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.gameengine.KillAppTimer;
import app.gameengine.Language;
import app.gameengine.ScreenType;

public class ParentActivity extends FragmentActivity implements FocusTracker.LifecycleListener {


    /**
     * Created in startImmersiveTimer on the thread that runs onCreate, so the hide task it posts
     * runs there and not on the Timer thread.
     */
    private Handler uiHandler;
    private Timer immersiveTimer;
    private Runnable immersiveTask;
    private View container;
    private BaseFragment currentFragment;
    /**
     * Maps a pointer id to the fragmentChangeCounter value at its down event, so its up is
     * delivered only if the same fragment is still shown.
     */
    private SparseIntArray pointerFragments;
    private FragmentManager fragmentManager;
    /**
     * Counts committed fragment transactions. It is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private int fragmentChangeCounter;
    /**
     * True only until the first transaction of a fresh start, which adds instead of replacing.
     */
    private boolean addNextFragment;
    /**
     * While true, leaving the app resets the pause timer instead of starting it.
     */
    private AtomicBoolean purchasing;
    private FocusTracker focusTracker;
    /**
     * Set when showFragment runs while paused. It is saved across recreation and cleared when
     * resumePendingFragment shows the fragment.
     */
    private boolean pendingFragmentOnResume;
    private KillAppTimer pauseTimer;
    private int pendingTransition;
    /**
     * The context returned by the last locale update.
     */
    private Context localizedContext;

    public Context getLocalizedContext() {
        return localizedContext;
    }

    public void setPurchasing(boolean value) {
        purchasing.set(value);
    }

    /**
     * Updates the DisplayUtils scaling and its record of the requested orientation before asking
     * the system to rotate.
     */
    public void setLandscape() {
        Log.d("ROT", "will set normal landscape: ");
        DisplayUtils.applyLandscapeScale();
        DisplayUtils.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public Context applyLocale(Context base, Language language) {
        AppPreferences.setLanguage(base, language);
        return updateBaseContextLocale(base);
    }

    public void setPortrait() {
        DisplayUtils.applyPortraitScale();
        DisplayUtils.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Waits for the first layout so the container's real size is known, records that size in
     * DisplayUtils, then posts the splash screen. The listener removes itself after its first
     * call. Transition 2 has no case in applyTransitionAnim, so the splash shows without custom
     * animations.
     */
    private void showSplashOnLayout() {

        ViewTreeObserver viewTreeObserver = container.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        DisplayUtils.setScreenSize(ParentActivity.this, container.getWidth(), container.getHeight());
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                showScreen(ScreenType.SPLASH, 2);
                            }
                        });
                        if (container.getViewTreeObserver().isAlive()) {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

    }

    public void showScreen(ScreenType screen, int transitionAnim) {
        BaseFragment fragment = ScreenType.create(screen);
        showFragment(fragment, transitionAnim);
    }

    public void showScreenWithArg(ScreenType screen, PuzzleType arg, int transitionAnim) {
        BaseFragment fragment = ScreenType.create(screen);
        Bundle bundle = new Bundle();
        // The argument is stored by its enum name under PuzzleType.getBundleKey().
        bundle.putString(PuzzleType.getBundleKey(), arg.name());
        fragment.setArguments(bundle);
        showFragment(fragment, transitionAnim);
    }

    private void cancelImmersiveTimer() {
        if (immersiveTimer != null) {
            immersiveTimer.cancel();
            immersiveTimer = null;
            immersiveTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        // NOOP
    }

    /**
     * Code 0 uses the slide_*_right pair, 1 the slide_*_left pair and 3 the fade pair. Any other
     * code, such as the 2 used for the splash, leaves the transaction's default animations.
     */
    private void applyTransitionAnim(FragmentTransaction transaction, int transitionAnim) {
        int[] animIds = null;
        switch (transitionAnim) {
            case 0:
                animIds = new int[]{R.anim.slide_in_right, R.anim.slide_out_right};
                break;
            case 1:
                animIds = new int[]{R.anim.slide_in_left, R.anim.slide_out_left};
                break;
            case 3:
                animIds = new int[]{R.anim.fade_in, R.anim.fade_out};
                break;
        }
        if (animIds != null) {
            transaction.setCustomAnimations(animIds[0], animIds[1]);
        }

    }

    /**
     * Runs before super.onCreate, so the system UI is hidden and portrait is requested before the
     * content is created.
     */
    private void initWindow() {
        DisplayUtils.hideSystemUi(getWindow());
        setPortrait();
    }

    private void loadFont() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "mtbold.ttf");
        DisplayUtils.setTypeface(tf);
    }

    /**
     * The Timer thread fires first after 5000 ms and then every 5000 ms, and hands the work to
     * uiHandler so the window change runs on the handler's thread. Removing the callback before
     * posting keeps at most one hide task queued. onDestroy cancels the timer.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startImmersiveTimer() {
        if (uiHandler == null) {
            uiHandler = new Handler();
        }

        immersiveTask = new Runnable() {
            @Override
            public void run() {
                DisplayUtils.hideSystemUi(getWindow());
            }
        };

        immersiveTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.removeCallbacks(immersiveTask);
                uiHandler.postDelayed(immersiveTask, 0);
            }
        };
        int delay = 5000;
        immersiveTimer.scheduleAtFixedRate(timerTask, delay, delay);
    }


    /**
     * Called by FocusTracker when the app comes back. If the pause timer has timed out, the app
     * restarts in portrait. Otherwise the timer is reset and any fragment deferred while paused is
     * shown.
     */
    @Override
    public void onAppResume() {
        if (pauseTimer.isTimedOut()) {
            Log.d("splash", "parent doonresume restart");
            setPortrait();
            DisplayUtils.restartApp(this);
        } else {
            Log.d("splash", "parent doonresume");
            pauseTimer.reset();
            resumePendingFragment();
        }
    }

    /**
     * Replays showFragment with the stored fragment and transition. If the tracker is still
     * paused, the fragment is deferred again.
     */
    private void resumePendingFragment() {
        if (pendingFragmentOnResume) {
            Log.d("fcrash", "running doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingFragmentOnResume);
            pendingFragmentOnResume = false;
            showFragment(currentFragment, pendingTransition);
        } else {
            Log.d("fcrash", "WILL NOT run doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingFragmentOnResume);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWindow();
        super.onCreate(savedInstanceState);
        Log.d("ddd", "hit");
        try {
            setContentView(R.layout.parent_view);
            container = findViewById(R.id.container);
            Log.d("ddd", "hit 2");
        } catch (RuntimeException e) {
            Log.e("crash", "Probably started in pause mode ", e);
            DisplayUtils.killApp();
        }
        Log.d("ddd", "hit 3");
        pauseTimer = new KillAppTimer();
        DisplayUtils.initResourcePrefix(this);
        AppPreferences.resetPreferences(this, false);
        AppPreferences.incrementTimesStarted(this);
        loadFont();

        startImmersiveTimer();

        purchasing = new AtomicBoolean(false);
        // Created here so it exists before onResume, onPause and onWindowFocusChanged use it.
        focusTracker = new FocusTracker(this);
        pointerFragments = new SparseIntArray();
        fragmentManager = getSupportFragmentManager();
        // On a fresh start the first fragment is added. Every later one
        // replaces the current one.
        if (savedInstanceState == null) {
            fragmentChangeCounter = 0;
            addNextFragment = true;
            pendingFragmentOnResume = false;
            showSplashOnLayout();
        } else {
            // After recreation the FragmentManager has restored the fragment itself, so it is
            // looked up by its tag and given this activity again. The lookup is expected to find
            // it.
            fragmentChangeCounter = savedInstanceState.getInt("fragmentChangeCounter");
            addNextFragment = false;
            pendingFragmentOnResume = savedInstanceState.getBoolean("createAnimationOrRewardOnResume");
            currentFragment = (BaseFragment) fragmentManager.findFragmentByTag("FragID");
            currentFragment.setParentActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it no longer posts hide tasks for this activity.
        cancelImmersiveTimer();
        fragmentManager = null;

    }

    @Override
    protected void onPause() {
        super.onPause();
        focusTracker.handleEvent(FocusTracker.FocusEvent.pause);
    }

    /**
     * The fragment and transition are stored first so resumePendingFragment can replay them if
     * showing is deferred. executePendingTransactions runs the commit at once, so the fragment is
     * attached before this method returns.
     */
    private void showFragment(BaseFragment fragment, int transition) {
        this.currentFragment = fragment;
        pendingTransition = transition;
        if (!focusTracker.isPaused()) {
            Log.d("fcrash", "not paused");
            currentFragment.setParentActivity(this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            applyTransitionAnim(transaction, transition);
            if (addNextFragment) {
                addNextFragment = false;
                transaction.add(R.id.main_fragment, this.currentFragment, "FragID");
            } else {
                transaction.replace(R.id.main_fragment, this.currentFragment, "FragID");
            }
            // Raising the counter invalidates pointers that went down on the previous fragment,
            // and dispatchTouchEvent drops their up events.
            fragmentChangeCounter++;
            transaction.commit();
            fragmentManager.executePendingTransactions();
        } else {
            Log.d("fcrash", "is puase dont start fragment");
            pendingFragmentOnResume = true;
        }


    }


    @Override
    protected void onResume() {

        super.onResume();
        Log.d("splash", "parent onresume");
        focusTracker.handleEvent(FocusTracker.FocusEvent.onresume_running);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads these back under the same keys.
        outState.putInt("fragmentChangeCounter", fragmentChangeCounter);
        outState.putBoolean("createAnimationOrRewardOnResume", pendingFragmentOnResume);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FocusTracker.FocusEvent event;

        String logDetails;

        if (hasFocus) {
            logDetails = "focused";
            event = FocusTracker.FocusEvent.onWindowFocusChangedFocused;
        } else {
            logDetails = "not focused";
            event = FocusTracker.FocusEvent.onWindowFocusChangedNotFocused;

        }
        Log.d("parent", "parent onWindowFocusChanged " + logDetails);
        focusTracker.handleEvent(event);

        // Forwarded after the tracker has seen the event.
        if (currentFragment != null) {
            currentFragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * The locale is applied before super, so the activity's resources use the chosen language from
     * the start.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Log.d("", "attachBaseContext: ");
        Context context = updateBaseContextLocale(base);
        super.attachBaseContext(context);
    }

    /**
     * Also sets the JVM default locale and the DisplayUtils locale. From Android N the locale goes
     * into a new configuration context. Earlier versions update the existing resources and return
     * the same context.
     */
    private Context updateBaseContextLocale(Context base) {
        Log.d("dd", "updateBaseContextLocale: context " + (base == null));
        Language language = AppPreferences.getLanguage(base);

        Locale locale = new Locale(language.code);
        DisplayUtils.setLocale(locale);
        Locale.setDefault(locale);
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = updateResourcesLocale(base, locale);
        } else {
            context = updateResourcesLocaleLegacy(base, locale);
        }
        localizedContext = context;
        return localizedContext;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Log.d("dd", "updateResourcesLocale: new");
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Log.d("dd", "updateResourcesLocaleLegacy: ");
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }


    /**
     * Down and move events always go to the current fragment's content view. Actions not listed,
     * including cancel, are not forwarded, and returning false reports nothing as consumed.
     * Example: pointer 0 goes down while the counter is 3 and a screen change raises it to 4. The
     * up then reads 3, so it is dropped and its entry stays. A pointer with no entry reads 0 and
     * matches only before the first transaction.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        int index;
        int pointerId;
        int fragmentChangeNumber;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                index = event.getActionIndex();
                pointerId = event.getPointerId(index);
                pointerFragments.put(pointerId, fragmentChangeCounter);
                Log.d("dd", "dispatchTouchEvent: currentfr " + currentFragment);
                this.currentFragment.getContentView().dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                this.currentFragment.getContentView().dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                index = event.getActionIndex();
                pointerId = event.getPointerId(index);
                fragmentChangeNumber = pointerFragments.get(pointerId);
                if (fragmentChangeNumber == fragmentChangeCounter) {
                    pointerFragments.delete(pointerId);
                    this.currentFragment.getContentView().dispatchTouchEvent(event);
                }
                break;
        }
        return false;
    }

    /**
     * super is not called, so the result reaches a fragment only through the forwarding below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (currentFragment != null) {
            // Only the quiz, puzzle and game-type menu fragments receive activity results.
            if (currentFragment instanceof QuizFragment || currentFragment instanceof PuzzleScreen) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            } else if (currentFragment instanceof GameSelectorFragment) {
                Log.d("dd", "onActivityResult: in menu");
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The timer starts when the user leaves the app, so onAppResume can tell how long the app was
     * away. When finishing or purchasing, the timer is reset instead, so coming back from those
     * does not count as a timeout.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!isFinishing() && !purchasing.get()) {
            Log.d("powerdown", "root onUserLeaveHint start non foucused timer");
            pauseTimer.start();
        } else {
            Log.d("powerdown", "root onUserLeaveHint isfinishing() or purchasing");
            pauseTimer.reset();
        }
    }
}
