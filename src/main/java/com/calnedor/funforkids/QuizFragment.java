/*
 * Runs a three-choice picture quiz. Each round deals one answer and two other cards from a
 * shuffled deck, shows them on three clouds in random order, and plays the answer's question sound
 * before taps are allowed. A wrong tap plays the wrong-answer sound and shows a red cross on that
 * cloud. A right tap turns touch off, flies a copy of the picture to the screen centre, grows it
 * and plays its sound. Then comes either the spoken label or, on every seventh correct answer, one
 * of four star rewards taken in turn; after that the copy slides back, the side pictures slide
 * off, the next question is placed and they slide back in. The steps are chained through animator
 * end listeners, sound completion listeners and posts to one Handler, and the delayed steps check
 * getActivity() before touching views.
 */
package com.calnedor.funforkids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Resources;
import android.graphics.PointF;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.gameengine.Bounds;
import app.gameengine.GameVisitor;
import app.gameengine.LifecycleEvent;
import app.gameengine.PlayerControl;
import app.gameengine.PlayerEventListener;
import app.gameengine.PlayerFactory;
import app.gameengine.ScreenType;
import app.gameengine.TapListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Passed as `this` both to FocusTracker and to PlayerFactory.create, so those objects can call
 * back into this fragment; the PlayerControl callbacks further down have empty bodies.
 */
public class QuizFragment extends BaseFragment implements FocusTracker.LifecycleListener, PlayerControl
{
	/**
	 * Number of clouds per question. It sizes incorrectViews and must agree with the three entries
	 * of optionViews and with the three options OptionDeck.pickOptions returns.
	 */
	private final int answerCount = 3;
    /**
     * Chooses the layout and the slide-out direction; onCreateView sets it to true before
     * layoutAll runs.
     */
    private boolean landscape = false;
    private FocusTracker eventTracker;
    ImageView backButton;
    private GameImageViewInterpolated rewardLayerTop, rewardLayerMiddle, rewardLayerBottom;
    /**
     * Counts correct answers modulo 7, so it stays between 0 and 6. advanceCycle runs before the
     * flight starts, so isFirstCycle is true again on the 7th, 14th and later correct answers, and
     * those get the star reward instead of the spoken label.
     */
    private int cycleIndex;
    /**
     * Red cross markers indexed like optionViews: 0, 1 and 2 in layout order. Alpha 0 hides a
     * cross and alpha 1 shows it.
     */
    private ImageView[] incorrectViews;
    private ImageView leftImage, centerImage, rightImage, incorrectLeftImage, incorrectCenterImage, incorrectRightImage, cloudLeftImage, cloudCenterImage,
            cloudRightImage;
    /**
     * Overlay that stands in for the chosen picture while it flies to the centre, grows and
     * returns; sizeExpandedImage gives it the option pictures' size.
     */
    ImageView expandedImage;
    private View[] optionViews;
    /**
     * Rest positions of the left and right pictures, captured right after they are centred on
     * their clouds. resetSideImages animates back to them and the off-screen points keep one
     * coordinate from them; the centre picture is only faded, so it needs no point.
     */
    private PointF leftStartPoint, rightStartPoint;
    private View rootView;
    /**
     * Dispatcher that cloud and back-button taps are registered with. Its enabled flag is off from
     * creation until the first question sound and during the correct-answer sequence;
     * scheduleQuestionSound turns it back on.
     */
    private GlobalTouchController.TouchDispatcher touchState;
    private GlobalTouchController container;
    /**
     * Created in onCreateView with the no-argument constructor, so it posts to the thread that ran
     * onCreateView; the posted steps of the sequence go through it and onDestroyView empties it.
     */
    Handler handler;
    private SoundPool soundPool;
    /**
     * Id returned by soundPool.load for the wrong-answer sound, replayed on every wrong tap.
     */
    private int wrongSoundId;
    private OptionDeck quizDeck;
    /**
     * Position, 0 to 2, of currentAnswer after shuffling, compared with the cloud index passed to
     * onOptionTouched.
     */
    private int correctIndex;
    /**
     * Set once the base image and the blinking middle layer are set up, so later rewards only
     * restart the blink instead of building it again.
     */
    private boolean starsInitialized = false;
    /**
     * True until the first question's sound is scheduled. That question enables touch together
     * with its sound; later ones do it through enableTouchRunnable.
     */
    private boolean firstQuestion = true;
    private PlayerEventListener playerEvents;
    private FrameLayout rewardLayout, gameParentLayout;
    /**
     * Sound thread started at the end of onCreateView and shut down in onDestroyView; question,
     * answer, label and reward sounds all go through it.
     */
    SoundPlayerThread soundPlayer;

    /**
     * Picks the next reward variant. playRewardAnimation reduces it modulo 4 before use and
     * increments it after, so the variants go jumping, dancing, clapping, rotating and then
     * repeat.
     */
    private int rewardCount;


    /**
     * Leaves the quiz for the game-type selection screen; nothing happens if there is no
     * ParentActivity at that moment.
     */
    private void openGameTypeSelect()
    {
        ParentActivity a = getParentActivity();
        if (a != null)
            a.showScreen(ScreenType.GAME_TYPE_SELECT, 2);
    }

    /**
     * True when cycleIndex has wrapped to 0. It is read after advanceCycle, so the very first
     * correct answer, which leaves cycleIndex at 1, does not count.
     */
    final boolean isFirstCycle()
    {
        return cycleIndex == 0;
    }

    /**
     * Example: six correct answers leave cycleIndex at 6; the seventh makes it (6 + 1) % 7 = 0,
     * which triggers a reward.
     */
    private void advanceCycle()
    {
        cycleIndex = (cycleIndex + 1) % 7;
    }

    /**
     * Looks the overlay up and gives it the option size with TOP|START gravity, like the other
     * views here, before flyChosenToCenter positions it with setX and setY.
     */
    private void sizeExpandedImage(int w, int h)
    {
        expandedImage = (ImageView) container.findViewById(R.id.quiz_expanded_image);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) expandedImage.getLayoutParams();
        params.width = w;
        params.height = h;
        params.gravity = Gravity.TOP | Gravity.START;

        expandedImage.setLayoutParams(params);
    }

    /**
     * Stacks the three clouds in one horizontally centred column and centres a square picture and
     * a hidden red cross on each. It also wires each cloud's tap to its option index and fills
     * optionViews and incorrectViews. layoutLandscape does the same work with the clouds in a row.
     */
    private void layoutPortrait()
    {
        Resources res = getResources();

        gameParentLayout = (FrameLayout) container.findViewById(R.id.quiz_game_parent);
        cloudLeftImage = (ImageView) container.findViewById(R.id.quiz_bg_cloud_left);
        cloudCenterImage = (ImageView) container.findViewById(R.id.quiz_bg_cloud_center);
        cloudRightImage = (ImageView) container.findViewById(R.id.quiz_bg_cloud_right);
        leftImage = (ImageView) container.findViewById(R.id.quiz_image_left);
        centerImage = (ImageView) container.findViewById(R.id.quiz_image_center);
        rightImage = (ImageView) container.findViewById(R.id.quiz_image_right);

        //height and top margin
        float topMargin = DisplayUtils.screenHeight * 0.04f;
        // Example for screenHeight 1000: top margin 40, total 952, used 856.8, cloud height 285,
        // gap 47.6, picture 276. The clouds start at y = 40, 363 and 686, because each step is the
        // picture height plus the gap, cast to int.
        float totalHeight = DisplayUtils.screenHeight - topMargin * 1.2f;
        float usedHeight = totalHeight * .9f;

        //item height and margin
        int cloudItemHeight = (int) (usedHeight / 3f);
        float itemMarginBottom = (totalHeight - usedHeight) / 2f;

        //resources
        int cloudWidth = DisplayUtils.calcWidthFromGivenHeight(res, cloudItemHeight, R.drawable.iphone_animalbox2);
        // Pictures are square at 97% of the cloud height. That picture height, not the cloud
        // height, plus the gap sets the distance from one cloud to the next.
        int imageHeight = (int) (cloudItemHeight * 0.97f);

        //position images
        int left = (int) ((float) DisplayUtils.screenWidth / 2f - ((float) cloudWidth / 2f));
        // All clouds share the x computed above, the screen centre minus half the cloud width; for
        // a width of 1200 and a 400 px cloud that is 400. top is cast to int to keep coordinates
        // whole, and each later step casts again after adding the fractional gap.
        float top = (int) topMargin;    //round coordinate

        //cloud left
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cloudLeftImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = cloudItemHeight;
        params.width = cloudWidth;
        cloudLeftImage.setX(left);
        cloudLeftImage.setY(top);
        cloudLeftImage.setLayoutParams(params);
        DisplayUtils.setBackgroundCached(res, cloudLeftImage, R.drawable.iphone_animalbox2);

        //cloud center
        top = (int) (top + (imageHeight + itemMarginBottom));
        params = (FrameLayout.LayoutParams) cloudCenterImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = cloudItemHeight;
        params.width = cloudWidth;
        cloudCenterImage.setX(left);
        cloudCenterImage.setY(top);
        cloudCenterImage.setLayoutParams(params);
        DisplayUtils.setBackgroundCached(res, cloudCenterImage, R.drawable.iphone_animalbox2);

        //cloud right
        top = (int) (top + (imageHeight + itemMarginBottom));
        params = (FrameLayout.LayoutParams) cloudRightImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = cloudItemHeight;
        params.width = cloudWidth;
        cloudRightImage.setX(left);
        cloudRightImage.setY(top);
        cloudRightImage.setLayoutParams(params);
        DisplayUtils.setBackgroundCached(res, cloudRightImage, R.drawable.iphone_animalbox2);

        //left image
        params = (FrameLayout.LayoutParams) leftImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        leftImage.setLayoutParams(params);
        DisplayUtils.centerOnView(leftImage, cloudLeftImage);
        // Captured after centerOnView has moved the picture, so it records where the picture rests
        // on its cloud; the slide-out and reset animations use it.
        leftStartPoint = new PointF(leftImage.getX(), leftImage.getY());

        //center image
        params = (FrameLayout.LayoutParams) centerImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        centerImage.setLayoutParams(params);
        DisplayUtils.centerOnView(centerImage, cloudCenterImage);

        //right image
        params = (FrameLayout.LayoutParams) rightImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        rightImage.setLayoutParams(params);
        DisplayUtils.centerOnView(rightImage, cloudRightImage);
        rightStartPoint = new PointF(rightImage.getX(), rightImage.getY());

        //incorrect image markers - left image
        incorrectLeftImage = (ImageView) container.findViewById(R.id.quiz_image_incorrect_left);
        params = (FrameLayout.LayoutParams) incorrectLeftImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        incorrectLeftImage.setLayoutParams(params);
        DisplayUtils.centerOnView(incorrectLeftImage, cloudLeftImage);
        DisplayUtils.setBackgroundCached(res, incorrectLeftImage, R.drawable.quiz_cross_red);

        //incorrect image markers - center image
        incorrectCenterImage = (ImageView) container.findViewById(R.id.quiz_image_incorrect_center);
        params = (FrameLayout.LayoutParams) incorrectCenterImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        incorrectCenterImage.setLayoutParams(params);
        DisplayUtils.centerOnView(incorrectCenterImage, cloudCenterImage);
        DisplayUtils.setBackgroundCached(res, incorrectCenterImage, R.drawable.quiz_cross_red);

        //incorrect image markers - right image
        incorrectRightImage = (ImageView) container.findViewById(R.id.quiz_image_incorrect_right);
        params = (FrameLayout.LayoutParams) rightImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        incorrectRightImage.setLayoutParams(params);
        DisplayUtils.centerOnView(incorrectRightImage, cloudRightImage);
        DisplayUtils.setBackgroundCached(res, incorrectRightImage, R.drawable.quiz_cross_red);

        //create listeners
        cloudLeftImage.setOnTouchListener(new TapListener()
        {
            @Override
            public void onTap(View v, float x, float y)
            {
                // The clouds, not the pictures, receive taps. Each cloud passes its position, 0, 1
                // or 2 in layout order, which must match the order of optionViews and
                // incorrectViews below.
                onOptionTouched(0);
            }
        });

        cloudCenterImage.setOnTouchListener(new TapListener()
        {
            @Override
            public void onTap(View v, float x, float y)
            {
                onOptionTouched(1);
            }
        });

        cloudRightImage.setOnTouchListener(new TapListener()
        {
            @Override
            public void onTap(View v, float x, float y)
            {
                onOptionTouched(2);
            }
        });

        touchState.addTouchView(cloudLeftImage, true);
        touchState.addTouchView(cloudCenterImage, true);
        touchState.addTouchView(cloudRightImage, true);

        // The crosses are hidden with alpha rather than visibility, matching onOptionTouched and
        // hideIncorrectMarks, which switch alpha between 0 and 1.
        incorrectViews = new ImageView[answerCount];
        //incorrect markers start hidden
        incorrectViews[0] = incorrectLeftImage;
        incorrectViews[1] = incorrectCenterImage;
        incorrectViews[2] = incorrectRightImage;
        for (ImageView incorrectView : incorrectViews)
            incorrectView.setAlpha(0f);

        // This order defines which view placeOptions fills with item i and which picture
        // onOptionTouched's index refers to.
        optionViews = new View[]{leftImage, centerImage, rightImage};
    }

    /**
     * Row version of layoutPortrait: the clouds sit side by side, vertically centred, starting at
     * a 7% left margin. The pictures, crosses, taps and arrays are set up as in the portrait
     * layout.
     */
    private void layoutLandscape()
    {
        Resources res = getResources();

        gameParentLayout = (FrameLayout) container.findViewById(R.id.quiz_game_parent);
        cloudLeftImage = (ImageView) container.findViewById(R.id.quiz_bg_cloud_left);
        cloudCenterImage = (ImageView) container.findViewById(R.id.quiz_bg_cloud_center);
        cloudRightImage = (ImageView) container.findViewById(R.id.quiz_bg_cloud_right);
        leftImage = (ImageView) container.findViewById(R.id.quiz_image_left);
        centerImage = (ImageView) container.findViewById(R.id.quiz_image_center);
        rightImage = (ImageView) container.findViewById(R.id.quiz_image_right);

        //width and left margin
        float leftMargin = DisplayUtils.screenWidth * 0.07f;
        // Example for screenWidth 2000: left margin 140, total 1790, used 1342.5. Cloud height 447,
        // gap 223.75, image 433. Clouds start at x = 140, 796, 1452.
        float totalWidth = DisplayUtils.screenWidth - leftMargin * 1.5f;
        float usedWidth = totalWidth * .75f;

        //item height and margin
        int cloudItemHeight = (int) (usedWidth / 3f);
        float itemMarginRight = (totalWidth - usedWidth) / 2f;

        //resources
        int cloudWidth = DisplayUtils.calcWidthFromGivenHeight(res, cloudItemHeight, R.drawable.iphone_animalbox2);
        int imageHeight = (int) (cloudItemHeight * 0.97f);

        //position images
        int top = (int) ((float) DisplayUtils.screenHeight / 2f - ((float) cloudItemHeight / 2f));
        // All clouds share the top computed above, the vertical centre minus half the cloud
        // height; with screenHeight 1000 and the 447 px cloud from the example, (int) (500 -
        // 223.5) gives 276.
        float left = (int) leftMargin;    //round coordinate

        //cloud left
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cloudLeftImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = cloudItemHeight;
        params.width = cloudWidth;
        cloudLeftImage.setX(left);
        cloudLeftImage.setY(top);
        cloudLeftImage.setLayoutParams(params);
        DisplayUtils.setBackgroundCached(res, cloudLeftImage, R.drawable.iphone_animalbox2);

        //cloud center
        left = (int) (left + (imageHeight + itemMarginRight));
        params = (FrameLayout.LayoutParams) cloudCenterImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = cloudItemHeight;
        params.width = cloudWidth;
        cloudCenterImage.setX(left);
        cloudCenterImage.setY(top);
        cloudCenterImage.setLayoutParams(params);
        DisplayUtils.setBackgroundCached(res, cloudCenterImage, R.drawable.iphone_animalbox2);

        //cloud right
        left = (int) (left + (imageHeight + itemMarginRight));
        params = (FrameLayout.LayoutParams) cloudRightImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = cloudItemHeight;
        params.width = cloudWidth;
        cloudRightImage.setX(left);
        cloudRightImage.setY(top);
        cloudRightImage.setLayoutParams(params);
        DisplayUtils.setBackgroundCached(res, cloudRightImage, R.drawable.iphone_animalbox2);

        //left image
        params = (FrameLayout.LayoutParams) leftImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        leftImage.setLayoutParams(params);
        DisplayUtils.centerOnView(leftImage, cloudLeftImage);
        leftStartPoint = new PointF(leftImage.getX(), leftImage.getY());

        //center image
        params = (FrameLayout.LayoutParams) centerImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        centerImage.setLayoutParams(params);
        DisplayUtils.centerOnView(centerImage, cloudCenterImage);

        //right image
        params = (FrameLayout.LayoutParams) rightImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        rightImage.setLayoutParams(params);
        DisplayUtils.centerOnView(rightImage, cloudRightImage);
        rightStartPoint = new PointF(rightImage.getX(), rightImage.getY());

        //incorrect image markers - left image
        incorrectLeftImage = (ImageView) container.findViewById(R.id.quiz_image_incorrect_left);
        params = (FrameLayout.LayoutParams) incorrectLeftImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        incorrectLeftImage.setLayoutParams(params);
        DisplayUtils.centerOnView(incorrectLeftImage, cloudLeftImage);
        DisplayUtils.setBackgroundCached(res, incorrectLeftImage, R.drawable.quiz_cross_red);

        //incorrect image markers - center image
        incorrectCenterImage = (ImageView) container.findViewById(R.id.quiz_image_incorrect_center);
        params = (FrameLayout.LayoutParams) incorrectCenterImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        incorrectCenterImage.setLayoutParams(params);
        DisplayUtils.centerOnView(incorrectCenterImage, cloudCenterImage);
        DisplayUtils.setBackgroundCached(res, incorrectCenterImage, R.drawable.quiz_cross_red);

        //incorrect image markers - right image
        incorrectRightImage = (ImageView) container.findViewById(R.id.quiz_image_incorrect_right);
        params = (FrameLayout.LayoutParams) rightImage.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = imageHeight;
        params.width = imageHeight;
        incorrectRightImage.setLayoutParams(params);
        DisplayUtils.centerOnView(incorrectRightImage, cloudRightImage);
        DisplayUtils.setBackgroundCached(res, incorrectRightImage, R.drawable.quiz_cross_red);

        //create listeners
        cloudLeftImage.setOnTouchListener(new TapListener()
        {
            @Override
            public void onTap(View v, float x, float y)
            {
                onOptionTouched(0);
            }
        });

        cloudCenterImage.setOnTouchListener(new TapListener()
        {
            @Override
            public void onTap(View v, float x, float y)
            {
                onOptionTouched(1);
            }
        });

        cloudRightImage.setOnTouchListener(new TapListener()
        {
            @Override
            public void onTap(View v, float x, float y)
            {
                onOptionTouched(2);
            }
        });

        touchState.addTouchView(cloudLeftImage, true);
        touchState.addTouchView(cloudCenterImage, true);
        touchState.addTouchView(cloudRightImage, true);

        incorrectViews = new ImageView[answerCount];
        //incorrect markers start hidden
        incorrectViews[0] = incorrectLeftImage;
        incorrectViews[1] = incorrectCenterImage;
        incorrectViews[2] = incorrectRightImage;
        for (ImageView incorrectView : incorrectViews)
            incorrectView.setAlpha(0f);

        optionViews = new View[]{leftImage, centerImage, rightImage};
    }

    /**
     * Order matters here. The chosen layout sets leftImage's size and fills optionViews before
     * nextQuestion places pictures and sizeExpandedImage copies that size, and the back button is
     * laid out last.
     */
    private void layoutAll()
    {
        if (landscape)
            layoutLandscape();
        else
            layoutPortrait();

        nextQuestion();
        sizeExpandedImage(leftImage.getLayoutParams().width, leftImage.getLayoutParams().height);
        layoutBackButton();
    }

    /**
     * Called from a cloud tap with that cloud's index. A wrong tap leaves touch on, so another
     * cloud can be tried; its cross stays until hideIncorrectMarks runs during the next
     * correct-answer sequence.
     */
    private void onOptionTouched(int which)
    {
        if (which == correctIndex)
        {
            // Touch goes off before anything else, so a second tap during the 600 ms flight cannot
            // advance the cycle again or start a second animation. scheduleQuestionSound turns it back
            // on once the next question is in place.
            touchState.setDispatchEnabled(false);
            advanceCycle();
            flyChosenToCenter(which);
        }
        else
        {
            // Tapping the same wrong cloud again only replays the sound, since its cross is
            // already showing. Invalidating the container asks for a redraw so the cross appears
            // right away.
            DisplayUtils.playSound(soundPool, wrongSoundId);
            incorrectViews[which].setAlpha(1f);
            container.invalidate();
        }
    }

    /**
     * Plays the question sound, option.getBottom(), with the localized context and its volume, 700
     * ms after the first question and 500 ms after later ones. For later questions touch comes
     * back at 800 ms, 300 ms after the sound starts and after the 400 ms resetSideImages slide has
     * had time to end.
     */
    private void scheduleQuestionSound(final Bounds option)
    {
        if (firstQuestion)
        {
            //first question: touch is enabled together with the sound
            firstQuestion = false;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        DisplayUtils.applyLocale(getParentActivity());
                        float volume = DisplayUtils.getQuestionVolume(requireContext(), option.getBottom());
                        soundPlayer.playAtVolume(getParentActivity().getLocalizedContext(), option.getBottom(), volume);
                        touchState.setDispatchEnabled(true);
                    }
                }
            }, 700);
        }
        else
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        DisplayUtils.applyLocale(getParentActivity());
                        float volume = DisplayUtils.getQuestionVolume(requireContext(), option.getBottom());
                        soundPlayer.playAtVolume(getParentActivity().getLocalizedContext(), option.getBottom(), volume);
                    }
                }
            }, 500);

            // The one enableTouchRunnable field is posted each time instead of a new Runnable.
            handler.postDelayed(enableTouchRunnable, 800);
        }
    }

    /**
     * Re-enables tap dispatch for every question after the first. It is skipped when the fragment
     * has no activity, and onDestroyView removes it along with all other pending posts.
     */
    private Runnable enableTouchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //enable touch state again
            if (getActivity() != null)
            {
                touchState.setDispatchEnabled(true);
            }
        }
    };

    /**
     * The null check lets onDestroyView call this even when container was never assigned.
     */
    private void recycleContainerBackground()
    {
        if (container != null)
            DisplayUtils.recycleBackground(container);
    }

    private void releaseSoundPool()
    {
        if (soundPool != null)
            soundPool.release();
    }

    /**
     * Hides every cross. It runs just before the answer overlay slides back, so the next question
     * starts with none showing.
     */
    final void hideIncorrectMarks()
    {
        //reset all incorrect marks
        for (ImageView incorrectView : incorrectViews)
        {
            incorrectView.setAlpha(0f);
        }
    }

    /**
     * Answer of the current question: element 0 of drawOptions before shuffling. Its getRight() is
     * the picture drawable, getLeft() the sound played when it is chosen, getTop() the voice
     * resource and getBottom() the sound played in scheduleQuestionSound.
     */
    Bounds currentAnswer;

    /**
     * Old backgrounds are cleared first, then item i's getRight() drawable goes on optionViews[i].
     * items must hold at most three entries; drawOptions always gives exactly three.
     */
    private void placeOptions(List<Bounds> items)
    {
        //reset image views
        for (View v : optionViews)
        {
            DisplayUtils.recycleBackground(v);
        }

        //place sprites
        for (int i = 0; i < items.size(); i++)
        {
            int resId = items.get(i).getRight();

            View v = optionViews[i];
            DisplayUtils.setBackgroundImage(getResources(), v, resId);
        }
    }

    /**
     * Starts the correct-answer sequence: the chosen picture is copied onto the overlay, which
     * then moves to the screen centre in 600 ms while the game layer and the back button fade out.
     * index is the cloud position and is carried through the chain so that picture can be shown
     * again later.
     */
    private void flyChosenToCenter(final int index)
    {
        if (getActivity() != null)
        {
            final View chosenImage = optionViews[index];

            DisplayUtils.applyLocale(getParentActivity());

            //set initial position
            final float startX = chosenImage.getX();
            final float startY = chosenImage.getY();
            expandedImage.setX(startX);
            expandedImage.setY(startY);
            // Clears the previous question's picture from the overlay before the new one is set.
            DisplayUtils.recycleBackground(expandedImage);  //reset current image

            // currentAnswer is used rather than the chosen view's background; both are the same
            // picture, because only the correct index reaches this method.
            DisplayUtils.setBackgroundImage(getResources(), expandedImage, currentAnswer.getRight());

            //gather animations
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(gameParentLayout, "alpha", 0f);
            // Each target translation is half the screen minus half the option size; for
            // screenWidth 2000 and a 433 px picture, x ends at 783.5.
            ObjectAnimator chosenImageX = ObjectAnimator.ofFloat(expandedImage, "translationX", (float) DisplayUtils.screenWidth / 2f - ((float) chosenImage.getLayoutParams().width / 2f));
            ObjectAnimator chosenImageY = ObjectAnimator.ofFloat(expandedImage, "translationY", (float) DisplayUtils.screenHeight / 2f - ((float) chosenImage.getLayoutParams().height / 2f));

            //fade out back button
            ObjectAnimator backButtonAlpha = ObjectAnimator.ofFloat(backButton, "alpha", 0f);

            // Each play() call adds an animation with no ordering link to the others, so all four
            // run together for the set's 600 ms.
            AnimatorSet set = new AnimatorSet();
            set.play(chosenImageX);
            set.play(chosenImageY);
            set.play(alphaAnimation);
            set.play(backButtonAlpha);

            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    super.onAnimationEnd(animator);
                    if (getActivity() != null)
                    {
                        // The next step is posted to the handler instead of running inside the
                        // animator callback, and it checks the activity again when it runs.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                {
                                    DisplayUtils.clearTint(backButton);
                                    scaleUpImage(expandedImage, startX, startY, index);
                                }
                            }
                        });
                    }
                }
            });

            // The swap happens at the start: the overlay becomes visible and the real picture
            // invisible, so only one copy is seen moving.
            expandedImage.setAlpha(1f);
            chosenImage.setAlpha(0f);

            set.setDuration(600L);
            set.start();
        }
    }

    /**
     * Brings the side pictures back to their recorded start points and fades the centre picture
     * in, all within 400 ms. It runs right after nextQuestion has put new drawables on the
     * pictures while they were off screen.
     */
    private void resetSideImages()
    {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator leftX = ObjectAnimator.ofFloat(leftImage, "translationX", leftStartPoint.x);
        ObjectAnimator leftY = ObjectAnimator.ofFloat(leftImage, "translationY", leftStartPoint.y);

        ObjectAnimator rightX = ObjectAnimator.ofFloat(rightImage, "translationX", rightStartPoint.x);
        ObjectAnimator rightY = ObjectAnimator.ofFloat(rightImage, "translationY", rightStartPoint.y);

        ObjectAnimator centerAlpha = ObjectAnimator.ofFloat(centerImage, "alpha", 1f);

        set.play(leftX);
        set.play(leftY);
        set.play(rightX);
        set.play(rightY);
        set.play(centerAlpha);

        set.setDuration(400L);
        set.start();
    }

    /**
     * Moves the left and right pictures off screen and fades the centre picture out in 400 ms. On
     * end, nextQuestion and resetSideImages are posted in that order, and Handler runs posts
     * queued for the same time in order, so the new pictures are set while hidden and then slide
     * back in.
     */
    private void slideOutSideImages()
    {
        AnimatorSet set = new AnimatorSet();

        PointF leftEnd = offscreenPoint(leftImage);
        PointF rightEnd = offscreenPoint(rightImage);

        ObjectAnimator leftX = ObjectAnimator.ofFloat(leftImage, "translationX", leftEnd.x);
        ObjectAnimator leftY = ObjectAnimator.ofFloat(leftImage, "translationY", leftEnd.y);

        ObjectAnimator rightX = ObjectAnimator.ofFloat(rightImage, "translationX", rightEnd.x);
        ObjectAnimator rightY = ObjectAnimator.ofFloat(rightImage, "translationY", rightEnd.y);
        ObjectAnimator centerAlpha = ObjectAnimator.ofFloat(centerImage, "alpha", 0f);

        set.play(centerAlpha);

        set.play(rightX);
        set.play(rightY);
        set.play(leftX);
        set.play(leftY);

        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (getActivity() != null)
                {
                    super.onAnimationEnd(animation);

                    //make sure sprites aren't visible by invalidating drawing now
                    container.invalidate();

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() != null)
                            {
                                nextQuestion();
                            }
                        }
                    });

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() != null)
                            {
                                resetSideImages();
                            }
                        }
                    });
                }
            }
        });

        set.setDuration(400L);
        set.start();
    }

    /**
     * Returns the overlay to (x, y) at normal scale while the game layer and back button fade back
     * in over 400 ms; x and y are the getX/getY values read in flyChosenToCenter. Afterwards the
     * real picture at index is shown, the overlay is hidden and the side pictures are sent off
     * screen.
     */
    final void slideInOption(final View expandedView, final float x, final float y, final int index)
    {
        if (getActivity() != null)
        {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator spriteX = ObjectAnimator.ofFloat(expandedView, "translationX", x);
            ObjectAnimator spriteY = ObjectAnimator.ofFloat(expandedView, "translationY", y);

            //scale back to normal size
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(expandedView, "scaleX", 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(expandedView, "scaleY", 1f);

            ObjectAnimator parentAlpha = ObjectAnimator.ofFloat(gameParentLayout, "alpha", 1f);
            ObjectAnimator backButtonAlpha = ObjectAnimator.ofFloat(backButton, "alpha", 1f);

            set.play(spriteX);
            set.play(spriteY);
            set.play(scaleX);
            set.play(scaleY);
            set.play(parentAlpha);
            set.play(backButtonAlpha);

            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (getActivity() != null)
                    {
                        super.onAnimationEnd(animation);

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                {
                                    optionViews[index].setAlpha(1f);
                                    expandedView.setAlpha(0f);

                                    slideOutSideImages();
                                }
                            }
                        });
                    }
                }
            });

            set.setDuration(400L);
            set.start();
        }
    }

    /**
     * Landscape exit points: the left picture leaves upward to y = -height and keeps its start x,
     * and any other view leaves below the screen and keeps rightStartPoint.x. For a height of 433
     * and screenHeight 1000 that gives y = -433 and 1433.
     */
    private PointF offscreenVertical(View v)
    {
        if (v == leftImage)
        {
            return new PointF(leftStartPoint.x, -v.getHeight());
        }
        return new PointF(rightStartPoint.x, DisplayUtils.screenHeight + v.getHeight());
    }

    /**
     * Clouds in a row (landscape) leave vertically; clouds in a column leave sideways.
     */
    private PointF offscreenPoint(View v)
    {
        return landscape ? offscreenVertical(v) : offscreenHorizontal(v);
    }

    /**
     * Portrait exit points: the left picture goes past the right edge and any other view past the
     * left edge, each keeping its start y. For screenWidth 1200 and width 276 that gives x = 1476
     * and -276.
     */
    private PointF offscreenHorizontal(View v)
    {
        if (v == leftImage)
        {
            return new PointF(DisplayUtils.screenWidth + v.getWidth(), leftStartPoint.y);
        }
        return new PointF(-v.getWidth(), rightStartPoint.y);
    }

    /**
     * Puts the home button in the bottom-left corner. Its height is 10% of screenWidth and its
     * width comes from the drawable for that height, with margins of 5% of the width and 17% of
     * the height; screenWidth 2000 gives a height of 200 and a bottom margin of 34. Releasing it
     * opens game-type selection.
     */
    private void layoutBackButton()
    {
        backButton = (ImageView) container.findViewById(R.id.quiz_backbutton);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backButton.getLayoutParams();
        DisplayUtils.setBackgroundImage(getResources(), backButton, R.drawable.button_home);

        int backButtonHeight = (int) (DisplayUtils.screenWidth * 0.1f);
        int backButtonWidth = DisplayUtils.calcWidthFromGivenHeight(getResources(), backButtonHeight, R.drawable.button_home);

        //position the back button
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.leftMargin = (int) (backButtonWidth * 0.05f);
        params.bottomMargin = (int) (backButtonHeight * 0.17f);
        params.width = backButtonWidth;
        params.height = backButtonHeight;

        backButton.setLayoutParams(params);
        backButton.setOnTouchListener(new HighlightTouchListener()
        {
            @Override
            public void onReleased(View v)
            {
                openGameTypeSelect();
            }
        });

        touchState.addTouchView(backButton, true);
    }
    
    /**
     * The answer is element 0 of the draw, and shuffling moves it to a random position: [A, B, C]
     * shuffled to [C, A, B] gives correctIndex 1, the centre cloud. indexOf finds one match
     * because pickOptions keeps the three cards distinct. Scheduling the question sound also
     * re-enables touch.
     */
    private void nextQuestion()
    {
        //shuffle items for placing out
        List<Bounds> generated = quizDeck.drawOptions();
        currentAnswer = generated.get(0);
        Collections.shuffle(generated);
        correctIndex = generated.indexOf(currentAnswer);
        placeOptions(generated);

        //schedule the sound for the new question
        scheduleQuestionSound(currentAnswer);
    }

    /**
     * Reward built from three stacked layers: a static base image on rewardLayerBottom and
     * blinking stars on rewardLayerMiddle, both set up once, plus a per-variant frame sequence on
     * rewardLayerTop. The constructor prepares the layers and startRewardAnimation shows and
     * starts them. Subclass methods are called from this constructor, so they must not rely on
     * subclass fields.
     */
    private abstract class StarRewardAnimation implements GameStateListener
    {
        StarRewardAnimation(SoundPlayerThread.CompletionListener l)
        {
            listener = l;

            //show base first
            showBaseLayer();
            startBlinkLayer();
            configureModel();
        }

        /**
         * frameSequence holds indexes into frameResources, so every entry must be below that
         * array's length. This object is added as the top layer's listener so onStepFinished can
         * end the reward.
         */
        private void configureModel()
        {
            AnimatedSprite animation = new AnimatedSprite();

            animation.setFrames(frameResources());
            animation.setFrameOrder(frameSequence());
            animation.setFlipped(true);
            animation.setDurationMs(frameDuration());
            animation.setDelay(0);

            rewardLayerTop.setModels(animation);
            rewardLayerTop.addListener(this);
            rewardLayerTop.reloadResources();
        }

        private void showBaseLayer()
        {
            if (!starsInitialized)
            {
                DisplayUtils.setBackgroundCached(getResources(), rewardLayerBottom, R.drawable.star_jumping_0_1_960x640);
            }
        }

        public abstract int soundResource();

        public abstract int[] frameResources();

        public abstract int[] frameSequence();

        public abstract int frameDuration();


        SoundPlayerThread.CompletionListener listener;

        @Override
        public void onUpdated(GameVisitor layer)
        {
        }

        @Override
        public void onGameEnd(GameVisitor layer)
        {
        }

        /**
         * Only a finished step on the top layer ends the reward; finishReward is posted and is
         * skipped when there is no activity or no listener.
         */
        @Override
        public void onStepFinished(GameVisitor layer, int slot, GameImageViewInterpolated.AnimationType type)
        {
            //final layer indicates finished reward
            if (getActivity() != null && layer == rewardLayerTop)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null && listener != null)
                        {
                            finishReward(listener);
                        }
                    }
                });
            }
        }

        @Override
        public void onTicked(GameVisitor layer)
        {

        }

        @Override
        public void onPaused(GameVisitor layer)
        {

        }

        @Override
        public void onRestarted(GameVisitor layer)
        {

        }

        @Override
        public void onResumed(GameVisitor layer)
        {

        }

        /**
         * Plays the variant's sound, makes the reward layout visible (it rests at alpha 0) and
         * reports the top layer as ready. Both animated layers get the flipped flag, and
         * finishReward later clears it on the middle layer.
         */
        public void startRewardAnimation()
        {
            //play the reward sound and show the reward layers
            soundPlayer.play(requireContext(), soundResource());
            rewardLayout.setAlpha(1f);

            playerEvents.onReady(rewardLayerTop);
            rewardLayerTop.getCurrentModel().setFlipped(true);
            rewardLayerMiddle.getCurrentModel().setFlipped(true);
        }

        /**
         * On the first reward only, builds a three-frame blink with a 233 duration setting and
         * reports it ready; every reward, including that first one, restarts it.
         */
        void startBlinkLayer()
        {
            if (!starsInitialized)
            {
                AnimatedSprite mid = new AnimatedSprite();
                mid.setReady(true);
                mid.setFrames(R.drawable.star_blink_1_960x640, R.drawable.star_blink_2_960x640, R.drawable.star_blink_3_960x640);
                mid.setFrameOrder(0, 1, 2);
                mid.setFlipped(false);
                mid.setDurationMs(233);
                mid.setDelay(0);

                rewardLayerMiddle.setModels(mid);
                rewardLayerMiddle.reloadResources();
                playerEvents.onReady(rewardLayerMiddle);
                starsInitialized = true;
            }
            rewardLayerMiddle.restartAnimation();
        }
    }

    /**
     * Reducing before use keeps the switch between 0 and 3. After four rewards rewardCount is 4,
     * becomes 0 here, and the jumping stars play again. The default label shares case 0, so
     * animation is always assigned.
     */
    final void playRewardAnimation(SoundPlayerThread.CompletionListener l)
    {

        rewardCount = rewardCount % 4;

        //cycle through the reward animations
        StarRewardAnimation animation;
        switch (rewardCount)
        {
            default:
            case 0:
                animation = new JumpingStarsReward(l);
                break;

            case 1:
                animation = new DancingStarsReward(l);
                break;

            case 2:
                animation = new ClappingStarsReward(l);
                break;

            case 3:
                animation = new RotatingStarsReward(l);
                break;
        }

        animation.startRewardAnimation();
        rewardCount++;
    }

    /**
     * Fades the reward layout out over 500 ms, then clears the middle layer's flipped flag, tells
     * the player the top layer is finished and calls l, which in scaleUpImage's flow slides the
     * answer back.
     */
    private void finishReward(final SoundPlayerThread.CompletionListener l)
    {
        //fade out and finish - make sure blinking layer is static again
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rewardLayout, "alpha", 0f);
        fadeOut.setDuration(500);
        fadeOut.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (getActivity() != null)
                {
                    super.onAnimationEnd(animation);

                    //cleanup
                    rewardLayerMiddle.getCurrentModel().setFlipped(false);    //return middle layer to non-animated frame
                    playerEvents.onFinished(rewardLayerTop);

                    if (l != null)
                        l.onComplete();
                }
            }
        });

        fadeOut.start();
    }

    /**
     * Grows the overlay to twice its size over 400 ms. Sounds and the optional reward follow, then
     * it slides back to (x, y), and option index is restored there.
     */
    final void scaleUpImage(final View expandedView, final float x, final float y, final int index)
    {
        //first scale it up before sliding
        ObjectAnimator grow = ObjectAnimator.ofPropertyValuesHolder(expandedView, PropertyValuesHolder.ofFloat("scaleX", 2f), PropertyValuesHolder.ofFloat("scaleY", 2f));
        grow.setDuration(400L);
        grow.start();

        //continue once the sound has completed
        SoundPlayerThread.CompletionListener completion = new SoundPlayerThread.CompletionListener()
        {
            @Override
            public void onComplete()
            {
                if (getActivity() != null)
                {
                    // Both branches below end by calling l. It does not touch views itself; it
                    // posts the cross reset and the slide back to the handler.
                    final SoundPlayerThread.CompletionListener l = new SoundPlayerThread.CompletionListener()
                    {
                        @Override
                        public void onComplete()
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() != null)
                                    {
                                        hideIncorrectMarks();
                                        slideInOption(expandedView, x, y, index);
                                    }
                                }
                            });
                        }
                    };

                    // cycleIndex was advanced before the flight, so this is true on every seventh
                    // correct answer. The reward then replaces the spoken label and calls l once
                    // it has faded out.
                    if (isFirstCycle())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                    playRewardAnimation(l);
                            }
                        });
                    }
                    else
                    {
                        DisplayUtils.applyLocale(getParentActivity());
                        int voiceResId = currentAnswer.getTop();

                        float volume = DisplayUtils.getLabelVolume(requireContext(), voiceResId);
                        // The spoken label starts after a 200 ms delay and calls l when it
                        // completes.
                        soundPlayer.playDelayed(getParentActivity().getLocalizedContext(), voiceResId, 200, l, volume);
                    }
                }
            }
        };

        // The answer's getLeft() sound plays while the overlay grows, and its completion chooses
        // the next step.
        int soundResId = currentAnswer.getLeft();

        float volume = DisplayUtils.getSoundVolume(soundResId);
        soundPlayer.playWithListenerAndVolume(requireContext(), soundResId, completion, volume);
    }

    /**
     * 15 frames, indexes 0 to 14, played as a 36-step sequence with a 170 duration setting; the
     * trailing five zeros repeat the first frame at the end.
     */
    private class RotatingStarsReward extends StarRewardAnimation
    {
        RotatingStarsReward(SoundPlayerThread.CompletionListener l)
        {
            super(l);
        }

        @Override
        public int soundResource()
        {
            return R.raw.music_success2a;
        }

        @Override
        public int[] frameResources()
        {
            return new int[]{R.drawable.star_rotating_1_960x640, R.drawable.star_rotating_2_960x640, R.drawable.star_rotating_3_960x640, R.drawable.star_rotating_4_960x640, R.drawable.star_rotating_5_960x640, R.drawable.star_rotating_6_960x640, R.drawable.star_rotating_7_960x640, R.drawable.star_rotating_8_960x640, R.drawable.star_rotating_9_960x640, R.drawable.star_rotating_10_960x640, R.drawable.star_rotating_11_960x640, R.drawable.star_rotating_12_960x640, R.drawable.star_rotating_13_960x640, R.drawable.star_rotating_14_960x640, R.drawable.star_rotating_15_960x640};
        }

        @Override
        public int[] frameSequence()
        {
            return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 14, 14, 0, 0, 0, 0, 0};
        }

        @Override
        public int frameDuration()
        {
            return 170;
        }
    }

    /**
     * 9 frames, indexes 0 to 8, in a 29-step sequence with a 200 duration setting, ending on four
     * repeats of frame 0.
     */
    private class ClappingStarsReward extends StarRewardAnimation
    {
        ClappingStarsReward(SoundPlayerThread.CompletionListener l)
        {
            super(l);
        }

        @Override
        public int soundResource()
        {
            return R.raw.sucess3_shortsound;
        }

        @Override
        public int[] frameResources()
        {
            return new int[]{R.drawable.star_clapping_1_960x640, R.drawable.star_clapping_2_960x640, R.drawable.star_clapping_3_960x640, R.drawable.star_clapping_4_960x640, R.drawable.star_clapping_5_960x640, R.drawable.star_clapping_6_960x640, R.drawable.star_clapping_7_960x640, R.drawable.star_clapping_8_960x640, R.drawable.star_clapping_9_960x640};
        }

        @Override
        public int[] frameSequence()
        {
            return new int[]{0, 1, 1, 2, 3, 2, 3, 4, 5, 4, 3, 2, 6, 2, 3, 7, 3, 2, 3, 2, 1, 8, 8, 1, 1, 0, 0, 0, 0};
        }

        @Override
        public int frameDuration()
        {
            return 200;
        }
    }

    /**
     * 9 frames, indexes 0 to 8, in a 21-step sequence with a 195 duration setting, ending on four
     * repeats of frame 6.
     */
    private class JumpingStarsReward extends StarRewardAnimation
    {
        JumpingStarsReward(SoundPlayerThread.CompletionListener l)
        {
            super(l);
        }

        @Override
        public int soundResource()
        {
            return R.raw.sucess4_shortsound;
        }

        @Override
        public int[] frameResources()
        {
            return new int[]{R.drawable.star_jumping_1_960x640, R.drawable.star_jumping_2_960x640, R.drawable.star_jumping_3_960x640, R.drawable.star_jumping_4_960x640, R.drawable.star_jumping_5_960x640, R.drawable.star_jumping_6_960x640, R.drawable.star_jumping_7_960x640, R.drawable.star_jumping_8_960x640, R.drawable.star_jumping_9_960x640};
        }

        @Override
        public int[] frameSequence()
        {
            return new int[]{0, 0, 1, 2, 3, 4, 1, 5, 1, 6, 4, 1, 7, 1, 8, 4, 4, 6, 6, 6, 6};
        }

        @Override
        public int frameDuration()
        {
            return 195;
        }
    }

    /**
     * 10 frames, indexes 0 to 9, each shown for two steps and the last for three, giving 20 steps
     * with a 200 duration setting.
     */
    private class DancingStarsReward extends StarRewardAnimation
    {
        DancingStarsReward(SoundPlayerThread.CompletionListener l)
        {
            super(l);
        }

        @Override
        public int soundResource()
        {
            return R.raw.sucess2_shortsound;
        }

        @Override
        public int[] frameResources()
        {
            return new int[]{R.drawable.star_dancing_1_960x640, R.drawable.star_dancing_2_960x640, R.drawable.star_dancing_3_960x640, R.drawable.star_dancing_4_960x640, R.drawable.star_dancing_5_960x640, R.drawable.star_dancing_6_960x640, R.drawable.star_dancing_7_960x640, R.drawable.star_dancing_8_960x640, R.drawable.star_dancing_9_960x640, R.drawable.star_dancing_10_960x640};
        }

        @Override
        public int[] frameSequence()
        {
            return new int[]{0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9};
        }

        @Override
        public int frameDuration()
        {
            return 200;
        }
    }

    /**
     * Pauses the focus tracker first, then picks a soft stop or a plain pause from isRemoving().
     */
    @Override
    public void onPause()
    {
        super.onPause();

        eventTracker.handleEvent(FocusTracker.FocusEvent.pause);
        // isRemoving() is true when the fragment itself is being removed, which calls for the soft
        // release; otherwise, for example when the activity goes to the background, the player is
        // only paused.
        if (isRemoving())
        {
            playerEvents.onEvent(LifecycleEvent.STOP_AND_SOFT_RELEASE, eventTracker);
        }
        else
        {
            playerEvents.onEvent(LifecycleEvent.PAUSE, eventTracker);
        }
    }

    /**
     * Returns the inflated layout, which is null before onCreateView.
     */
    @Override
    public View getContentView()
    {
        return rootView;
    }

    /**
     * PlayerControl callbacks that this screen leaves empty; listeners passed to addListener or
     * removeListener are not kept.
     */
    @Override
    public void onUpdate(double fraction)
    {
    }

    @Override
    public void addListener(PlayerEventListener listener)
    {
    }

    @Override
    public void onTick()
    {
    }

    /**
     * Only forwards the resume to the focus tracker; the START event to the player is sent from
     * onAppResume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        eventTracker.handleEvent(FocusTracker.FocusEvent.onresume_running);
    }

    @Override
    public void removeListener(PlayerEventListener mgr)
    {
    }

    /**
     * Focus changes reach the tracker as separate focused and unfocused events.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            eventTracker.handleEvent(FocusTracker.FocusEvent.onWindowFocusChangedFocused);
        }
        else
        {
            eventTracker.handleEvent(FocusTracker.FocusEvent.onWindowFocusChangedNotFocused);
        }
    }

    /**
     * Nothing of the quiz is written to the bundle. A recreated view starts over, because
     * onCreateView resets cycleIndex and rewardCount and asks a new first question.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sends START to the player together with the focus tracker.
     */
    @Override
    public void onAppResume()
    {
        playerEvents.onEvent(LifecycleEvent.START, eventTracker);
    }

    /**
     * Builds the whole screen in a fixed order: landscape is forced on, the layout is inflated,
     * touch dispatch stays off until the first question sound, and the deck is built from the
     * purchased categories. Then the layout and first question are set up, followed by the player
     * and the reward layers, and the sound thread starts last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        landscape = true;
        getParentActivity().setLandscape();
        rootView = inflater.inflate(R.layout.quiz, group, false);
        touchState = new GlobalTouchController.TouchDispatcher();
        touchState.setDispatchEnabled(false);
        eventTracker = new FocusTracker(this);
        container = (GlobalTouchController) rootView.findViewById(R.id.container);
        cycleIndex = 0;

        //fall back to animals when no category is selected
        Set<ThemeCategory> categories = AppPreferences.getPurchasedProducts(requireContext());
        if (categories == null || categories.isEmpty())
        {
            categories = new HashSet<>();
            categories.add(ThemeCategory.ANIMALS);
        }

        Resources res = getResources();
        DisplayUtils.setBackgroundImage(res, container, R.drawable.iphone_animalsbg2);
        container.setTouchController(touchState);
        handler = new Handler();
        soundPool = DisplayUtils.createSoundPool(2);
        wrongSoundId = soundPool.load(requireContext(), R.raw.wronganswer, 1);
        // The category set is copied into an array in its iteration order; OptionDeck shuffles the
        // cards anyway.
        quizDeck = new OptionDeck(categories.toArray(new ThemeCategory[categories.size()]), res);
        // layoutAll needs container, touchState, handler, soundPool and quizDeck, because it
        // already asks the first question. soundPlayer is created below, but the posted
        // feedback only reads it 700 ms later.
        layoutAll();

        playerEvents = PlayerFactory.create(this, requireContext());
        rewardCount = 0;

        //reward layers
        rewardLayout = (FrameLayout) container.findViewById(R.id.rewardAnimationLayout);
        rewardLayerBottom = (GameImageViewInterpolated) container.findViewById(R.id.rewardAnimationLayer0);
        rewardLayerMiddle = (GameImageViewInterpolated) container.findViewById(R.id.rewardAnimationLayer1);
        rewardLayerTop = (GameImageViewInterpolated) container.findViewById(R.id.rewardAnimationLayer2);

        // The reward layers fill the screen height, take a width derived from that height and a
        // star drawable, and are centred. All three get the same size so they stack exactly.
        int rewardHeight = DisplayUtils.screenHeight;
        int rewardWidth = DisplayUtils.calcWidthFromGivenHeight(getResources(), rewardHeight, R.drawable.star_clapping_1_960x640);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rewardLayerTop.getLayoutParams();
        params.width = rewardWidth;
        params.height = rewardHeight;
        params.gravity = Gravity.CENTER;
        rewardLayerTop.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) rewardLayerMiddle.getLayoutParams();
        params.width = rewardWidth;
        params.height = rewardHeight;
        params.gravity = Gravity.CENTER;
        rewardLayerMiddle.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) rewardLayerBottom.getLayoutParams();
        params.width = rewardWidth;
        params.height = rewardHeight;
        params.gravity = Gravity.CENTER;
        rewardLayerBottom.setLayoutParams(params);

        // The reward layout starts invisible; startRewardAnimation shows it and finishReward fades
        // it out.
        rewardLayout.setAlpha(0f);

        soundPlayer = new SoundPlayerThread();
        soundPlayer.start();
        return rootView;
    }

    /**
     * Pending posts are removed first, so queued question sounds, touch re-enabling and sequence
     * steps do not run after the sound pool, player and sound thread are released below.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        handler.removeCallbacksAndMessages(null);
        playerEvents.onEvent(LifecycleEvent.STOP_AND_FULL_RELEASE, eventTracker);
        recycleContainerBackground();
        releaseSoundPool();

        if (backButton != null)
            DisplayUtils.recycleBackground(backButton);

        // Stops the sound thread started in onCreateView.
        soundPlayer.shutDown();

        // Every view given a background during layout is recycled here. incorrectViews and
        // optionViews are assumed set, because onCreateView always runs layoutAll.
        for (ImageView incorrectView : incorrectViews)
            DisplayUtils.recycleBackground(incorrectView);

        DisplayUtils.recycleBackground(cloudLeftImage);
        DisplayUtils.recycleBackground(cloudCenterImage);
        DisplayUtils.recycleBackground(cloudRightImage);

        for (View v : optionViews)
            DisplayUtils.recycleBackground(v);

        if (rewardLayerBottom != null)
            DisplayUtils.recycleBackground(rewardLayerBottom);

        if (expandedImage != null)
            DisplayUtils.recycleBackground(expandedImage);
    }

    /**
     * Shuffled deck of every item from the chosen categories. Answers are dealt in deck order and
     * wrap at the end, so each card is asked once per pass through the deck, while the two other
     * options are drawn at random.
     */
    private static class OptionDeck
    {
        private final int optionCount = 3;
        private final List<Bounds> cards;
        private final int cardCount;
        private final Resources resources;
        /**
         * Next deck position. nextCardIndex keeps it between 1 and cardCount, so it never grows
         * without bound.
         */
        int cursor;

        OptionDeck(ThemeCategory[] categories, Resources r)
        {
            resources = r;
            cursor = 0;
            cards = buildDeck(categories);
            cardCount = cards.size();
        }

        /**
         * Adds the sprite sets in category order and shuffles once; that order then stays fixed
         * for the deck's life.
         */
        private List<Bounds> buildDeck(ThemeCategory[] categories)
        {
            List<Bounds> deck = new ArrayList<>();
            for (ThemeCategory category : categories)
            {
                SpriteSet set = category.getSpriteSet();
                int size = set.count();
                for (int i = 0; i < size; i++)
                    deck.add(set.getItem(i));
            }

            Collections.shuffle(deck);
            return deck;
        }

        /**
         * Example with 5 cards: cursor 4 returns 4 and sets cursor to 5, and the next call returns
         * 5 % 5 = 0 and sets it to 1. cardCount must be above 0, or the % operation throws
         * ArithmeticException.
         */
        int nextCardIndex()
        {
            int index = cursor % cardCount;
            cursor = index + 1;
            return index;
        }

        /**
         * Passes no exclusions; the varargs parameter then receives an empty array, not null.
         */
        List<Bounds> drawOptions()
        {
            return pickOptions();
        }

        /**
         * The first option is the next card in deck order. The loop then draws random cards and
         * keeps one only if it is not already chosen (by equals), shares no getRight() with an
         * exclusion, and passes SpriteSet.canCoexist against every chosen card. It ends only after
         * two cards are kept, so the deck must hold at least three cards that can coexist.
         */
        List<Bounds> pickOptions(Bounds... exclusions)
        {
            // An explicit null from a caller is treated as no exclusions.
            if (exclusions == null)
                exclusions = new Bounds[0];
            List<Bounds> result = new ArrayList<>(optionCount);
            result.add(cards.get(nextCardIndex()));

            int added = 1;
            while (added < optionCount)
            {
                final int index = DisplayUtils.randomInt(cardCount);
                final Bounds candidate = cards.get(index);

                boolean valid = !result.contains(candidate);
                if (valid)
                {
                    for (Bounds excluded : exclusions)
                    {
                        if (candidate.getRight() == excluded.getRight())
                        {
                            valid = false;
                            break;
                        }
                    }
                }

                if (valid)
                {
                    for (Bounds picked : result)
                    {
                        if (!SpriteSet.canCoexist(candidate.getRight(), resources, picked.getRight()))
                        {
                            valid = false;
                            break;
                        }
                    }
                }

                if (valid)
                {
                    result.add(candidate);
                    added++;
                }
            }
            return result;
        }
    }
}
