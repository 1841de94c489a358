/*
 * Builds and runs the start screen: an animated title and sprites chosen by language, a pulsing
 * play button, a rate prompt, a promotion icon and a settings panel for language and categories.
 * onCreateView assembles everything in a fixed order and registers every touch target with one
 * dispatcher, whose touchable flags are switched as panels open and close. Picking a language
 * re-runs setupSplashViews against a localized context. That swaps backgrounds and sprite models
 * in place and hides the views of the other language set by alpha. A FocusTracker turns pause,
 * resume and focus events into onAppResume, which restarts the music and sprites, and
 * onDestroyView detaches and recycles the bitmaps.
 */
package com.calnedor.funforkids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.gameengine.HoldTouchListener;
import app.gameengine.Language;
import app.gameengine.LifecycleEvent;
import app.gameengine.PlayerControl;
import app.gameengine.PlayerEventListener;
import app.gameengine.PlayerFactory;
import app.gameengine.ScreenType;

/**
 * Acts as its own FocusTracker listener, radio click handler and PlayerControl. The PlayerControl
 * callbacks are empty, and the fragment is passed to PlayerFactory.create as that control.
 */
public class SplashFragment extends BaseFragment implements FocusTracker.LifecycleListener, View.OnClickListener, PlayerControl {
	/**
	 * Vertical cursor in pixels, used only while createSettingsLayout and its helpers place the
	 * settings panel.
	 */
	private int yOffset;

	private TextView languageLabel;
	private TextView quizLabel;
	private TextView categoriesLabel;
	/**
	 * Left indent of the settings labels. createSettingsLayout sets it before the label helpers
	 * read it.
	 */
	private int leftMargin;

	private View rootView;
	private ImageView titleView;
	private ImageView playButtonBackground;
	private ImageView rateButton;
	private ImageView playButton;
	private GameImageViewInterpolated otherLanguageTitleView;

	/**
	 * Music level as a percentage. onCreateView sets it, and it feeds both musicVolume and the
	 * fade calls.
	 */
	private int volumePercent;

	private ImageView promotionView;
	/**
	 * The full promotions overlay. It stays null until the promotion icon is first tapped.
	 */
	private FrameLayoutWithRecycleMethod promotionsLayout;

	private MediaPlayer clickSound;
	private FocusTracker focusTracker;
	private PromotionViews.PromotionSet promotionSet;
	/**
	 * Set by the play button so that onPause chooses the longer fade when the screen is left for
	 * the game.
	 */
	private boolean gameStarting;
	/**
	 * Receives every sprite view through onReady, and lifecycle events from onPause, onAppResume
	 * and onDestroyView.
	 */
	private PlayerEventListener spriteAnimator;
	private GameImageViewInterpolated splashAnimationView;
	private GameImageViewInterpolated mouseAnimationView;
	/**
	 * The one dispatcher for all touch targets. Views are registered with addTouchView and gated
	 * with setTouchable rather than by their own clickable state.
	 */
	private GlobalTouchController.TouchDispatcher touchController;
	private GlobalTouchController touchContainer;

	private ArrayList<RadioButton> languageRadioButtons;
	private List<CheckBox> categoryCheckBoxes;
	private ImageButton closeSettingsButton;
	private MediaPlayer backgroundMusic;
	/**
	 * Radio of the language applied last. The radios are not grouped, so onClick unchecks this one
	 * before checking the tapped one.
	 */
	private RadioButton selectedLanguageButton;
	private FrameLayout settingsLayout;
	private ImageView otherLanguageAnimalsView;
	private ImageView settingsButton;
	/**
	 * Volume from 0 to 1 applied on each resume, equal to volumePercent / 100.
	 */
	private float musicVolume;

	private void updateSettingsTexts(Context activity) {
		// Labels and checkbox texts are all read from the one Resources object, so a single call
		// relabels the whole panel.
		final Resources rsc1 = activity.getResources();
		languageLabel.setText(rsc1.getString(R.string.language));
		quizLabel.setText(rsc1.getString(R.string.quiz));
		categoriesLabel.setText(rsc1.getString(R.string.categories));

		// Text is reloaded from the context passed in. After a language change that is the
		// localized context.
		final int checkBoxTextPerc = rsc1.getInteger(R.integer.settings_checkbox_text_multiplier_in_percent);
		// For example, a baseSize of 1000 and a 5 percent resource give 50 px checkbox text.
		final float checkBoxTextSizeFloat = DisplayUtils.baseSize * (checkBoxTextPerc / 100f);
		CheckBox check = (CheckBox) settingsLayout.findViewById(R.id.animal);
		check.setText(rsc1.getString(R.string.animals));
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		check = (CheckBox) settingsLayout.findViewById(R.id.vehicle);
		check.setText(rsc1.getString(R.string.vehicles));
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		check = (CheckBox) settingsLayout.findViewById(R.id.music);
		check.setText(rsc1.getString(R.string.music));
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		check = (CheckBox) settingsLayout.findViewById(R.id.home);
		check.setText(rsc1.getString(R.string.home));
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		check = (CheckBox) settingsLayout.findViewById(R.id.fruit);
		check.setText(rsc1.getString(R.string.fruit));
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
	}

	private void updateOtherLanguageAnimals(Language currentLanguage) {
		ImageView view;
		// Only ru, da and nb_nn take this branch. Views for the other set are hidden with alpha 0
		// and left in the layout, so switching back reuses them without looking them up again.
		if (!isStandardLanguage(currentLanguage)) {
			// Built once, on first need. The image sets the view's size, then margins center it on
			// design point (320, 620).
			if (otherLanguageAnimalsView == null) {
				view = (ImageView) rootView.findViewById(R.id.splash_other_language_animals);
				otherLanguageAnimalsView = view;
				final int resourceId = R.drawable.iphone_djurparken_logo_640x284;
				// setBackgroundImageFitted leaves FrameLayout.LayoutParams on the view, and the
				// cast below depends on that.
				DisplayUtils.setBackgroundImageFitted(getResources(), otherLanguageAnimalsView, resourceId);

				FrameLayout.LayoutParams prevLayout = (FrameLayout.LayoutParams) view.getLayoutParams();

				final float desiredCenterX = 320f;
				final float desiredCenterY = 620f;
				final float roundedZoomedInX = DisplayUtils.roundScaleX(desiredCenterX);
				final float roundedZoomedInY = DisplayUtils.roundScaleY(desiredCenterY);

				// The margin centers the view on the converted design point. For example, a
				// converted x of 540 and a width of 400 give a left margin of 340.
				final float margin1 = roundedZoomedInX - (prevLayout.width / 2f);
				final int leftMargin = (int) margin1;
				final float margin = roundedZoomedInY - (prevLayout.height / 2f);
				final int topMargin = (int) margin;
				prevLayout.setMargins(leftMargin, topMargin, 0, 0);
				view.setLayoutParams(prevLayout);
			} else {
				view = otherLanguageAnimalsView;
			}
			view.setAlpha(1f);
		} else if (otherLanguageAnimalsView != null) {
			otherLanguageAnimalsView.setAlpha(0f);
		}
	}

	private void updateSplashAnimation(Language currentLanguage) {
		View view;
		if (isStandardLanguage(currentLanguage)) {
			if (splashAnimationView == null) {
				final Resources resources = getResources();
				splashAnimationView = (GameImageViewInterpolated) rootView.findViewById(R.id.splash_animation_view);
				view = splashAnimationView;

				// set layout
				float designWidth = 640f;
				float designHeight = 500f;
				// For example, scaleY 1.69 gives a height of 845 and a width of
				// proportionalSize(845, 500, 640) = 1081.
				final int desiredHeight = DisplayUtils.scaleIntY(500);
				// The width follows the 640:500 design aspect from the scaled height.
				final int desiredWidth = DisplayUtils.proportionalSize(desiredHeight, designHeight, designWidth);
				final float desiredCenterX = 320f;
				final float desiredCenterY = 462f;
				final float roundedZoomedInX = DisplayUtils.roundScaleX(desiredCenterX);
				final float roundedZoomedInY = DisplayUtils.roundScaleY(desiredCenterY);
				// The margins put the view's center on design point (320, 462) in scaled pixels.
				final float margin1 = roundedZoomedInX - (desiredWidth / 2f);
				final int desiredLeftMargin = (int) margin1;
				final float margin3 = roundedZoomedInY - (desiredHeight / 2f);
				final int desiredTopMargin = (int) margin3;

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.TOP | Gravity.START);
				layoutParams.setMargins(desiredLeftMargin, desiredTopMargin, 0, 0);
				view.setLayoutParams(layoutParams);

				// images
				int[] images1 = {R.drawable.iphone_logo_0_320x250,
						R.drawable.iphone_logo_1_320x250,
						R.drawable.iphone_logo_2_320x250,
						R.drawable.iphone_logo_3_320x250,
						R.drawable.iphone_logo_4_320x250};
				AnimatedSprite animation = new AnimatedSprite();
				animation.setFrames(images1);
				animation.setReady(true);
				// The sequence goes forward and back without repeating frames 0 and 4, so the loop
				// has no stutter at either end.
				animation.setFrameOrder(new int[]{0, 1, 2, 3, 4, 3, 2, 1});
				animation.setFlipped(false);
				animation.setDurationMs(150);
				animation.setDelay(0);
				// Frames are loaded from the fragment's own resources, not the localized context.
				animation.ensureBitmapsLoaded(resources);
				splashAnimationView.setModels(animation);
				// The view is registered with the animator only when it is first built. Later
				// calls only change its alpha.
				spriteAnimator.onReady(splashAnimationView);
			} else {
				view = splashAnimationView;
			}
			view.setAlpha(1f);
		} else if (splashAnimationView != null) {
			splashAnimationView.setAlpha(0f);
		}
	}

	private void updateOtherLanguageTitle(Language currentLanguage) {
		// other language animation title text
		if (!isStandardLanguage(currentLanguage)) {
			// The title model is rebuilt on every call, so a language change picks up the
			// localized frames through replaceCurrentModel.
			ParentActivity activity = getParentActivity();
			final Context localizedContext = activity.getLocalizedContext();
			final Resources rsc = localizedContext.getResources();
			int[] images2 = {R.drawable.start_logotext_1_other_lang,
					R.drawable.start_logotext_2_other_lang,
					R.drawable.start_logotext_3_other_lang,
					R.drawable.start_logotext_4_other_lang,
					R.drawable.start_logotext_5_other_lang,
					R.drawable.start_logotext_6_other_lang};
			AnimatedSprite animation2 = new AnimatedSprite();
			animation2.setFrames(images2);
			// The order starts at index 1 and ends on 0, so the second image is the first one
			// shown.
			animation2.setFrameOrder(new int[]{1, 2, 3, 4, 5, 0});
			animation2.setFlipped(false);
			animation2.setReady(true);
			animation2.setDurationMs(200);
			animation2.setDelay(0);
			// The first call sets the models and registers the view with the animator. Later calls
			// swap the model, so the view keeps its registration.
			if (otherLanguageTitleView == null) {
				otherLanguageTitleView = (GameImageViewInterpolated) rootView.findViewById(R.id.splash_bg_title_text_other_lang);
				otherLanguageTitleView.setModels(animation2);
				spriteAnimator.onReady(otherLanguageTitleView);
				otherLanguageTitleView.reloadResourcesFor(getParentActivity().getLocalizedContext());
			} else {
				otherLanguageTitleView.replaceCurrentModel(animation2, getParentActivity().getLocalizedContext());
			}
			// The view is sized from the first frame in the localized resources. All frames are
			// assumed to share that size.
			DisplayUtils.setViewSizeToImage(rsc, otherLanguageTitleView, images2[0]);
			final FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) otherLanguageTitleView.getLayoutParams();

			final int realLogoLayoutCenterY = rsc.getInteger(R.integer.splash_bg_text_y);
			final float margin1 = DisplayUtils.roundScaleX(320f) - (layoutParams2.width / 2f);
			final int leftMargin = (int) margin1;
			// The integer resource is doubled before scaling. For example, 250 becomes a design y
			// of 500.
			final float desiredLogoLayoutY = realLogoLayoutCenterY * 2;
			float desiredLogoLayoutCenter = DisplayUtils.roundScaleY(desiredLogoLayoutY);
			final float margin2 = desiredLogoLayoutCenter - (layoutParams2.height / 2f);
			final int topMargin = (int) margin2;
			layoutParams2.setMargins(leftMargin, topMargin, 0, 0);
			otherLanguageTitleView.setLayoutParams(layoutParams2);
			otherLanguageTitleView.setAlpha(1f);
			AnimatedSprite currentModel = otherLanguageTitleView.getCurrentModel();
			currentModel.setFlipped(true);
		} else if (otherLanguageTitleView != null) {
			AnimatedSprite currentModel = otherLanguageTitleView.getCurrentModel();

			currentModel.setFlipped(false);
			otherLanguageTitleView.setAlpha(0f);
		}
	}

	private void updateTitleText(Context activity, final Language currentLanguage) {
		Resources rsc;
		View view;
		if (isStandardLanguage(currentLanguage)) {
			rsc = activity.getResources();
			if (titleView == null) {
				view = rootView.findViewById(R.id.splash_bg_title_text);
				titleView = (ImageView) view;
			} else {
				view = titleView;
			}
			// The scale comes from an integer percentage. For example, 80 gives a design size of
			// 512 x 400.8.
			final float scale = rsc.getInteger(R.integer.splash_bg_text_scale) / 100f;
			final float desiredWidthFloat = 640f * scale;
			final float desiredHeightFloat = 501f * scale;

			final int desiredWidth = DisplayUtils.roundScaleX(desiredWidthFloat);
			// The height follows the 640:501 aspect from the rounded width, so the title keeps its
			// proportions even when scaleX and scaleY differ. For example, scale 0.8 and scaleX
			// 1.6875 give a width of 864 and a height of round(864 × 400.8 / 512) = 676.
			final int desiredHeight = DisplayUtils.proportionalSizeRounded(desiredWidth, desiredWidthFloat, desiredHeightFloat);
			final int realLogoLayoutCenterY = rsc.getInteger(R.integer.splash_bg_text_y);
			final float desiredLogoLayoutY = realLogoLayoutCenterY * 2;
			final float desiredLogoLayoutCenter = DisplayUtils.roundScaleY(desiredLogoLayoutY);
			final int desiredTopMargin = (int) (desiredLogoLayoutCenter - (desiredHeight / 2f));
			final int centerX = DisplayUtils.scaleIntX(320);
			final int desiredLeftMargin = (int) (centerX - (desiredWidth / 2f));
			// The previous background is recycled before the next is set, because this runs again
			// on every language change.
			DisplayUtils.recycleBackground(titleView);
			int resourcesBackground = R.drawable.start_logotext_640x501;
			// Decoded fresh, so that recycleBackground on the next language change frees only this
			// view's bitmap.
			DisplayUtils.setBackgroundImage(rsc, titleView, resourcesBackground);
			// New params replace the old ones on every call, so nothing from the XML params
			// remains.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.TOP | Gravity.START);
			layoutParams.setMargins(desiredLeftMargin, desiredTopMargin, 0, 0);
			titleView.setLayoutParams(layoutParams);

			view.setAlpha(1f);
		} else if (titleView != null) {
			titleView.setAlpha(0f);
		}
	}

	private void updateRateButton() {
		final AnimationDrawable rateBackgroundAnimation;
		if (rateButton == null) {
			// needs to be initiated.
			rateButton = (ImageView) rootView.findViewById(R.id.splash_rate_button);
			// The button sits inside splash_rate_layout. The layout, not the button, gets the size
			// and is anchored bottom-left.
			final View ratelayout = rootView.findViewById(R.id.splash_rate_layout);
			final ParentActivity activity = getParentActivity();
			final Context localizedContext = activity.getLocalizedContext();

			final Resources res = localizedContext.getResources();

			// For example, a baseSize of 1000 gives a height of 370, and the width follows the
			// image's aspect ratio.
			final double desiredHeightDouble = DisplayUtils.baseSize * 0.37;
			final int desiredHeight = (int) desiredHeightDouble;
			// The width follows the localized image's aspect. For example, a height of 370 and a
			// 400x200 image give 740.
			final int desiredWidth = DisplayUtils.calcWidthFromGivenHeight(res, desiredHeight, R.drawable.rate_us_0);
			FrameLayout.LayoutParams newLayout = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.BOTTOM | Gravity.START);
			ratelayout.setLayoutParams(newLayout);
			// Registered untouchable. The end listener of startSplashAnimation enables it.
			touchController.addTouchView(rateButton, false);
			rateBackgroundAnimation = null;
		} else {
			// On later calls the background is the AnimationDrawable set by the previous call, and
			// the cast depends on nothing having replaced it.
			rateBackgroundAnimation = (AnimationDrawable) rateButton.getBackground();
		}
		final AnimationDrawable rateAnimation = createRateAnimation();
		DisplayUtils.setBackground(rateButton, rateAnimation);

		// The new background is attached before the old frames are recycled, so the button never
		// draws a recycled bitmap. On the first call there is no old animation, and the new one is
		// left for setupRateButton to start. On later calls, after a language change, it is
		// started here.
		recycleFrames(rateBackgroundAnimation);
		if (rateBackgroundAnimation != null) {
			rateAnimation.start();
		}
	}

	private void updateMouseAnimation(Language currentLanguage) {
		View view;
		if (!isStandardLanguage(currentLanguage)) {
			// other language animation
			if (mouseAnimationView == null) {
				mouseAnimationView = (GameImageViewInterpolated) rootView.findViewById(R.id.splash_animation_view_mouse);
				view = mouseAnimationView;

				float designWidth = 95f;
				float designHeight = 42f;
				final int desiredHeight = DisplayUtils.scaleIntY(42);
				// For example, scaleY 1.69 gives a height of 70 and a width of
				// proportionalSize(70, 42, 95) = 158.
				final int desiredWidth = DisplayUtils.proportionalSize(desiredHeight, designHeight, designWidth);

				final float centerX = 100f;
				final float roundedZoomedInX = DisplayUtils.roundScaleX(centerX);
				final float margin1 = roundedZoomedInX - (desiredWidth / 2f);
				final int leftMargin = (int) margin1;
				// Here 1004 is used as the top edge, not as a center.
				final int topMargin = DisplayUtils.roundScaleY(1004f);
				FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.TOP | Gravity.START);
				layoutParams2.setMargins(leftMargin, topMargin, 0, 0);
				view.setLayoutParams(layoutParams2);
				// images
				int[] images2 = {R.drawable.iphone_sork,
						R.drawable.iphone_sork_eyes_right};
				AnimatedSprite mouseAnimation = new AnimatedSprite();
				mouseAnimation.setFrames(images2);
				mouseAnimation.setReady(true);
				mouseAnimation.setFrameOrder(new int[]{0, 1});
				mouseAnimation.setFlipped(false);
				mouseAnimation.setDurationMs(850);
				mouseAnimation.setDelay(0);
				mouseAnimationView.setModels(mouseAnimation);
				mouseAnimationView.reloadResourcesFor(getParentActivity().getLocalizedContext());
				spriteAnimator.onReady(mouseAnimationView);
			} else {

				view = mouseAnimationView;
			}
			view.setAlpha(1f);
		} else if (mouseAnimationView != null) {
			mouseAnimationView.setAlpha(0f);
		}
	}

	private void setupPlayButton() {
		// Both play views use scaleX for both sides, so they stay square. For example, scaleX
		// 1.6875 gives 506 px.
		final int desiredPlayButtonSize = DisplayUtils.scaleIntX(300);

		// Gravity.CENTER centers these views in the container, where most other views here are
		// placed by margins.
		FrameLayout.LayoutParams defaultPlayLayout = new FrameLayout.LayoutParams(desiredPlayButtonSize, desiredPlayButtonSize, Gravity.CENTER);
		playButtonBackground = (ImageView) rootView.findViewById(R.id.splash_play_button_bg);
		playButtonBackground.setLayoutParams(defaultPlayLayout);

		final Resources resources = getResources();
		DisplayUtils.setBackgroundImage(resources, playButtonBackground, R.drawable.playicon_0_256x256);

		final int playButtonSize = DisplayUtils.scaleIntX(300);
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(playButtonSize, playButtonSize, Gravity.CENTER);
		// The icon is shifted right by 5% of its size. For example, 300 px gives a 15 px left
		// margin.
		final float playIconXOffset = playButtonSize * 0.05f;
		layoutParams.setMargins((int) (playIconXOffset), 0, 0, 0);

		final AnimationDrawable playAnimation = createPlayButtonAnimation();
		playButton = (ImageView) rootView.findViewById(R.id.splash_play_button);
		DisplayUtils.setBackground(playButton, playAnimation);
		playButton.setLayoutParams(layoutParams);

		clickSound = MediaPlayer.create(requireContext(), R.raw.buttonclick);
		clickSound.setVolume(0.98f, 0.98f);

		playButton.setOnTouchListener(new HighlightTouchListener() {
			@Override
			public void onReleased(View view) {
				// Calling start again after the sound has completed replays it from the beginning.
				clickSound.start();

				final ParentActivity activity = getParentActivity();
				if (activity != null) {
					// Setting gameStarting makes onPause use the 3000 ms music fade instead of
					// 1100 ms.
					gameStarting = true;
					Log.d("funka", "doClickAction: switch fragment i splahs");
					activity.showScreen(ScreenType.GAME_TYPE_SELECT, 1);
				}
			}
		});

		// Registered untouchable. onCreateView keeps it locked until the intro fade ends.
		touchController.addTouchView(playButton, false);
		// Starting is deferred until the view is attached, because AnimationDrawable.start does
		// not animate an unattached view.
		playButton.post(new Runnable() {
			@Override
			public void run() {
				playAnimation.start();
			}
		});
	}

	private void refreshLanguage(Context localizedContext) {
		// Texts are updated first, then the views. Both read the same localized context.
		updateSettingsTexts(localizedContext);
		setupSplashViews(localizedContext);
	}

	/**
	 * This method does nothing for null. It stops the animation before touching its bitmaps and
	 * clears callbacks so the drawables no longer refer to the view.
	 */
	private static void recycleFrames(AnimationDrawable backgroundAnimation) {
		if (backgroundAnimation != null) {
			backgroundAnimation.stop();
			final int frameCount = backgroundAnimation.getNumberOfFrames();
			for (int i = 0; i < frameCount; i++) {
				final Drawable frame = backgroundAnimation.getFrame(i);
				// Frames added more than once, as in createRateAnimation, are reached more than
				// once. The isRecycled check skips the repeats.
				if (frame instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) frame;
					final Bitmap bitmap = bd.getBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					bd.getBitmap().recycle();
				}
				frame.setCallback(null);
			}
			backgroundAnimation.setCallback(null);
		}
	}

	private List<CheckBox> createCategoryCheckBoxes(FrameLayout frameLayout) {
		List<CheckBox> checkBoxList = new ArrayList<CheckBox>();
		// For example, a baseSize of 1000 gives 50 px top margins and 20 px drawable padding.
		final int checkBoxMargin = (int) (DisplayUtils.baseSize * 0.05);
		final int checkBoxTextPerc = getResources().getInteger(R.integer.settings_checkbox_text_multiplier_in_percent);
		final float checkBoxTextSizeFloat = DisplayUtils.baseSize * (checkBoxTextPerc / 100f);
		final int checkBoxPadding = (int) (DisplayUtils.baseSize * 0.02);


		CheckBox check = (CheckBox) frameLayout.findViewById(R.id.animal);
		// syncSettingsCheckBoxes reads this ThemeCategory tag.
		check.setTag(ThemeCategory.ANIMALS);
		check.setCompoundDrawablePadding(checkBoxPadding);
		check.setText(R.string.animals);
		check.setTypeface(DisplayUtils.getTypeface());
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		checkBoxList.add(check);

		check = (CheckBox) frameLayout.findViewById(R.id.fruit);
		check.setTag(ThemeCategory.FRUITS);
		check.setText(R.string.fruit);
		check.setCompoundDrawablePadding(checkBoxPadding);
		check.setTypeface(DisplayUtils.getTypeface());
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		checkBoxList.add(check);

		// The music, home and vehicle boxes also get a top margin. The cast there requires each of
		// them to sit directly in a TableRow.
		check = (CheckBox) frameLayout.findViewById(R.id.music);
		check.setTag(ThemeCategory.MUSIC);
		check.setText(R.string.music);
		check.setCompoundDrawablePadding(checkBoxPadding);
		check.setTypeface(DisplayUtils.getTypeface());
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		((TableRow.LayoutParams) check.getLayoutParams()).topMargin = checkBoxMargin;
		checkBoxList.add(check);

		check = (CheckBox) frameLayout.findViewById(R.id.home);
		check.setTag(ThemeCategory.HOME);
		check.setText(R.string.home);
		check.setCompoundDrawablePadding(checkBoxPadding);
		check.setTypeface(DisplayUtils.getTypeface());
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		((TableRow.LayoutParams) check.getLayoutParams()).topMargin = checkBoxMargin;
		checkBoxList.add(check);

		check = (CheckBox) frameLayout.findViewById(R.id.vehicle);
		check.setTag(ThemeCategory.VEHICLES);
		check.setText(R.string.vehicles);
		check.setCompoundDrawablePadding(checkBoxPadding);
		check.setTypeface(DisplayUtils.getTypeface());
		check.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBoxTextSizeFloat);
		((TableRow.LayoutParams) check.getLayoutParams()).topMargin = checkBoxMargin;
		checkBoxList.add(check);

		for (final CheckBox box : checkBoxList) {
			box.setOnTouchListener(new HoldTouchListener() {
				@Override
				public void onClick(View view) {
					// performClick toggles the box and fires its OnCheckedChangeListener.
					box.performClick();
				}
			});
			// Registered untouchable. The settings button enables the boxes when the panel opens.
			touchController.addTouchView(box, false);
		}

		return checkBoxList;
	}

	private TextView createCategoriesLabel() {
		final float categoriesLabelHeightRatio = 0.07f;
		final int categoriesLabelHeight = (int) (DisplayUtils.baseSize * categoriesLabelHeightRatio);
		final float categoriesLabelSpaceYRatio = 0.031f;
		// For example, a baseSize of 1000 gives a 31 px gap, a 70 px label and 63 px text.
		yOffset += (int) (DisplayUtils.baseSize * categoriesLabelSpaceYRatio);
		TextView categoriesLabel = new TextView(requireContext());
		categoriesLabel.setText(R.string.categories);
		categoriesLabel.setTextColor(Color.WHITE);
		final Typeface custom_font = DisplayUtils.getTypeface();
		categoriesLabel.setTypeface(custom_font);
		final float categoriesLabelTextSize = categoriesLabelHeight * 0.90f;
		categoriesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, categoriesLabelTextSize);
		// The categories label is indented 1.25 times more than the other labels. For example, 40
		// becomes 50.
		final int categoriesLeftMargin = (int) (leftMargin * 1.25f);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, categoriesLabelHeight, Gravity.TOP | Gravity.START);
		layoutParams.setMargins(categoriesLeftMargin, yOffset, 0, 0);
		categoriesLabel.setLayoutParams(layoutParams);
		this.yOffset += categoriesLabelHeight;
		return categoriesLabel;
	}

	private List<RadioButton> createLanguageRadioButtons(FrameLayout frameLayout) {

		final Resources res = getResources();
		final int supportedLanguagesLen = Language.values().length;
		// Seven languages give ceil(7 / 2) = 4, so
		// flags 0 to 3 share a line and flag 4 starts a second one. The flags therefore always fit
		// in two lines.
		final int flagsPerRow = (int) Math.ceil(supportedLanguagesLen / 2d);

		final double languageRadioBetweenRadioSpaceYRatio = 0.0005;
		// For example, a baseSize of 1000 gives a 0 px row gap, since 0.5 is truncated, and a 5 px
		// column gap.
		final int languageRadioBetweenRadioSpaceY = (int) (DisplayUtils.baseSize * languageRadioBetweenRadioSpaceYRatio);

		yOffset += languageRadioBetweenRadioSpaceY;
		final double languageRadioBetweenRadioSpaceXRatio = 0.005;
		final int languageRadioBetweenRadioSpaceX = (int) (DisplayUtils.baseSize * languageRadioBetweenRadioSpaceXRatio);
		final float languageRadioWidthRatio = 0.2f;
		// Every flag is 20% of baseSize wide. The height follows the English flag's aspect and is
		// used for all flags.
		final int drawableW = (int) (DisplayUtils.baseSize * languageRadioWidthRatio);
		final int drawableH = DisplayUtils.calcHeightFromGivenWidth(getResources(), drawableW, R.drawable.flag_1_eng);

		// Horizontal step from one flag to the next: its width plus the column gap.
		final int rowSpaceX = drawableW + languageRadioBetweenRadioSpaceX;

		Language current = DisplayUtils.currentLanguage();
		int xOffset = languageRadioBetweenRadioSpaceX;
		int i = 0;
		this.languageRadioButtons = new ArrayList<RadioButton>();
		for (final Language locale : Language.values()) {

			final RadioButton radio = new RadioButton(requireContext());
			languageRadioButtons.add(radio);
			// The tag holds the Language that onClick applies.
			radio.setTag(locale);
			Drawable flag = Language.createFlagSelector(res, locale, drawableH, drawableW);
			radio.setButtonDrawable(flag);
			// The radios are not in a RadioGroup, so onClick keeps only one checked. Index 0
			// places each radio behind the views added later.
			frameLayout.addView(radio, 0);

			// The wrap is checked before i is incremented and before this radio's margins are set,
			// so the button that starts a new line is placed on that line.
			if (i > 0 && i % flagsPerRow == 0) {
				yOffset += drawableH + languageRadioBetweenRadioSpaceY;
				xOffset = languageRadioBetweenRadioSpaceX;
			}
			i += 1;

			if (locale == current) {

				radio.setChecked(true);
				selectedLanguageButton = radio;
			}

			radio.setOnTouchListener(new HoldTouchListener() {
				@Override
				public void onClick(View view) {
					SplashFragment.this.onClick(radio);
				}
			});
			touchController.addTouchView(radio, false);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(drawableW, drawableH, Gravity.TOP | Gravity.START);
			layoutParams.setMargins(xOffset, yOffset, 0, 0);
			radio.setLayoutParams(layoutParams);

			xOffset += rowSpaceX;
		}
		// Leaves the cursor just below the last line of flags.
		yOffset += drawableH;
		return languageRadioButtons;
	}

	private AnimationDrawable createPlayButtonAnimation() {
		final Resources rsc = getResources();
		AnimationDrawable playButtonBackgroundAnimation = new AnimationDrawable();

		// Decoded fresh rather than from the cache, so recycleFrames in onDestroyView frees
		// bitmaps that no other view holds.
		final BitmapDrawable bitmapDrawable1 = DisplayUtils.getBitmapDrawable(rsc, R.drawable.playicon_1_256x256_green2);
		BitmapDrawable bitmapDrawable2 = DisplayUtils.getBitmapDrawable(rsc, R.drawable.playicon_2_256x256_green2);
		// The two frames loop at 500 ms each, giving a 1 s cycle.
		playButtonBackgroundAnimation.addFrame(bitmapDrawable1, 500);
		playButtonBackgroundAnimation.addFrame(bitmapDrawable2, 500);
		playButtonBackgroundAnimation.setOneShot(false);
		return playButtonBackgroundAnimation;
	}

	private TextView createQuizLabel() {
		final float quizLabelHeightRatio = 0.12f;
		final int quizLabelHeight = (int) (DisplayUtils.baseSize * quizLabelHeightRatio);
		final float quizLabelSpaceYRatio = 0.15f;
		// For example, a baseSize of 1000 gives a 150 px gap, a 120 px label and 78 px text.
		yOffset += (int) (DisplayUtils.baseSize * quizLabelSpaceYRatio);
		TextView quizLabel = new TextView(requireContext());
		quizLabel.setText(R.string.quiz);
		quizLabel.setTextColor(Color.WHITE);
		final Typeface custom_font = DisplayUtils.getTypeface();
		quizLabel.setTypeface(custom_font);
		final float quizLabelTextSize = quizLabelHeight * 0.65f;
		quizLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, quizLabelTextSize);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, quizLabelHeight, Gravity.TOP | Gravity.START);
		layoutParams.setMargins(leftMargin, yOffset, 0, 0);
		quizLabel.setLayoutParams(layoutParams);
		this.yOffset += quizLabelHeight;
		return quizLabel;
	}

	private AnimationDrawable createRateAnimation() {
		ParentActivity activity = getParentActivity();
		final Context localizedContext = activity.getLocalizedContext();
		// Frames come from the localized resources. updateRateButton builds a whole new animation
		// on each language change.
		final Resources rsc = localizedContext.getResources();

		AnimationDrawable rateBackgroundAnimation = new AnimationDrawable();

		int rateId1 = R.drawable.rate_us_0;
		final BitmapDrawable rateBgDrawable1 = DisplayUtils.getBitmapDrawable(rsc, rateId1);

		int rateId2 = R.drawable.rate_us_1;
		final BitmapDrawable rateBgDrawable2 = DisplayUtils.getBitmapDrawable(rsc, rateId2);
		rateBackgroundAnimation.addFrame(rateBgDrawable1, 3000);
		rateBackgroundAnimation.addFrame(rateBgDrawable2, 1000);
		rateBackgroundAnimation.addFrame(rateBgDrawable1, 3000);
		rateBackgroundAnimation.addFrame(rateBgDrawable2, 1000);
		rateBackgroundAnimation.addFrame(rateBgDrawable1, 3000);
		rateBackgroundAnimation.addFrame(rateBgDrawable2, 1000);
		rateBackgroundAnimation.addFrame(rateBgDrawable1, 1000);
		// This runs once and stops on the last frame, which is rate_us_0. One pass is 3000 + 1000
		// + 3000 + 1000 + 3000 + 1000 + 1000 = 13000 ms. Both frames are the same two
		// BitmapDrawable objects added several times.
		rateBackgroundAnimation.setOneShot(true);
		return rateBackgroundAnimation;
	}

	private ImageView createSettingsButton() {
		ImageView button = new ImageView(requireContext());
		// 78 design units on the X scale for both sides. For example, scaleX 1.6875 gives 131 px.
		// The margin comes from baseSize instead.
		final int desiredButtonSize = DisplayUtils.scaleIntX(78);
		final int desiredMargin = (int) (DisplayUtils.baseSize * 0.02);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(desiredButtonSize, desiredButtonSize, Gravity.TOP | Gravity.END);
		layoutParams.setMargins(0, desiredMargin, desiredMargin, 0);
		button.setLayoutParams(layoutParams);

		final BitmapDrawable settingsSymbolImageDrawable = DisplayUtils.getBitmapDrawable(getResources(), R.drawable.settings_symbol);

		DisplayUtils.setBackground(button, settingsSymbolImageDrawable);
		button.setOnTouchListener(new HighlightTouchListener(true) {
			@Override
			public void onReleased(View view) {

				Log.d("ContentValues", "doClickAction: funkar settings");
				// The promotion is made invisible as well as untouchable. showPromotion adds it
				// after the settings panel, so it draws above the panel.
				if (promotionView != null) {
					touchController.setTouchable(promotionView, false);
					promotionView.setAlpha(0f);
				}
				if (rateButton != null) {
					touchController.setTouchable(rateButton, false);
				}
				// Opening settings disables the main screen targets and enables the settings
				// targets. The close button reverses every one of these changes.
				touchController.setTouchable(playButton, false);
				touchController.setTouchable(button, false);
				touchController.setTouchable(closeSettingsButton, true);
				for (final CheckBox box : categoryCheckBoxes) {
					touchController.setTouchable(box, true);
				}
				for (final RadioButton box : languageRadioButtons) {
					touchController.setTouchable(box, true);
				}

				// The boxes are synced just before the panel becomes visible, so they show the
				// latest stored state.
				syncSettingsCheckBoxes();
				settingsLayout.setVisibility(View.VISIBLE);
			}
		});
		return button;
	}

	private ImageButton createSettingsCloseButton() {
		// For example, a baseSize of 1000 gives a 130 px square button with a 36 px top margin and
		// a 20 px right margin.
		final int buttonWidth = (int) (DisplayUtils.baseSize * 0.13);
		final double buttonMarginTopRatio = 0.036;
		final double buttonMarginTop = DisplayUtils.baseSize * buttonMarginTopRatio;
		final double buttonMarginRightRatio = 0.02;
		final double buttonMarginRight = DisplayUtils.baseSize * buttonMarginRightRatio;
		final ImageButton closeSettingsButton = new ImageButton(requireContext());
		DisplayUtils.setBackground(closeSettingsButton, DisplayUtils.getBitmapDrawable(getResources(), R.drawable.settings_close_button_60x60));
		// Clearing the image leaves only the background bitmap visible.
		closeSettingsButton.setImageResource(0);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonWidth, Gravity.TOP | Gravity.END);
		layoutParams.setMargins(0, (int) buttonMarginTop, (int) buttonMarginRight, 0);
		closeSettingsButton.setLayoutParams(layoutParams);
		closeSettingsButton.setOnTouchListener(new HighlightTouchListener(true) {
			@Override
			public void onReleased(View view) {
				if (splashAnimationView != null) {
					// may not have loaded yet.
					splashAnimationView.getCurrentModel().setFlipped(true);
				}
				if (mouseAnimationView != null) {
					// may not have loaded yet.
					mouseAnimationView.getCurrentModel().setFlipped(true);
				}

				if (promotionView != null) {
					promotionView.setAlpha(1f);
					touchController.setTouchable(promotionView, true);
				}
				if (rateButton != null) {
					touchController.setTouchable(rateButton, true);
				}
				playButton.setClickable(true);
				touchController.setTouchable(playButton, true);
				touchController.setTouchable(settingsButton, true);
				touchController.setTouchable(closeSettingsButton, false);
				for (final CheckBox box : categoryCheckBoxes) {
					touchController.setTouchable(box, false);
				}
				for (final RadioButton box : languageRadioButtons) {
					touchController.setTouchable(box, false);
				}
				// GONE removes the panel from layout, so it no longer covers the splash.
				settingsLayout.setVisibility(View.GONE);
			}


		});
		touchController.addTouchView(closeSettingsButton, false);
		return closeSettingsButton;
	}

	private FrameLayout createSettingsLayout() {
		// Settings Layout
		settingsLayout = (FrameLayout) LayoutInflater.from(getParentActivity()).inflate(R.layout.settings, touchContainer, false);
		settingsLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		int bgId = R.drawable.iphone5_background_9_00_2;

		final Resources resources = getResources();
		DisplayUtils.setBackground(settingsLayout, DisplayUtils.getBitmapDrawable(resources, bgId));
		settingsLayout.setVisibility(View.GONE);
		// For example, a baseSize of 1000 gives a 200 px start, a 40 px left margin, 30 px gaps
		// and a 120 px language label.
		final int spaceY = (int) (DisplayUtils.baseSize * 0.03f);
		// yOffset is one vertical cursor shared by the create* helpers. Each helper adds its gap
		// and its own height, so the calls below must keep their order.
		yOffset = (int) (DisplayUtils.baseSize * 0.2f);
		leftMargin = (int) (DisplayUtils.baseSize * 0.04f);

		// language
		final int languageLabelHeight = (int) (DisplayUtils.baseSize * 0.12);
		// Label
		languageLabel = new TextView(requireContext());
		languageLabel.setText(R.string.language);
		languageLabel.setTextColor(Color.WHITE);
		languageLabel.setTypeface(DisplayUtils.getTypeface());
		languageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, languageLabelHeight * 0.65f);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, languageLabelHeight, Gravity.TOP | Gravity.START);
		layoutParams.setMargins(leftMargin, yOffset, 0, 0);
		languageLabel.setLayoutParams(layoutParams);
		// The cursor moves past the label before the flags are placed, so the flags start below
		// it.
		yOffset += languageLabelHeight + spaceY;
		// radios
		createLanguageRadioButtons(settingsLayout);
		// add all
		settingsLayout.addView(languageLabel);
		// The quiz label's top is the cursor left below the last line of flags.
		quizLabel = createQuizLabel();
		settingsLayout.addView(quizLabel);
		// category label
		categoriesLabel = createCategoriesLabel();
		settingsLayout.addView(categoriesLabel);
		// category checkboxes
		categoryCheckBoxes = createCategoryCheckBoxes(settingsLayout);

		// margin for the beginning of the checkboxes
		yOffset += spaceY;
		// The category table is placed below the categories label, with an extra spaceY gap.
		final TableLayout table = (TableLayout) settingsLayout.findViewById(R.id.settingsCatCheckBoxes);
		FrameLayout.LayoutParams checkBoxParams = (FrameLayout.LayoutParams) table.getLayoutParams();
		checkBoxParams.gravity = Gravity.TOP | Gravity.START;
		// Only the table's position is set here. The checkboxes inside keep their table layout.
		checkBoxParams.topMargin = yOffset;
		checkBoxParams.leftMargin = leftMargin;

		closeSettingsButton = createSettingsCloseButton();
		settingsLayout.addView(closeSettingsButton);
		return settingsLayout;
	}

	private void startSplashAnimation() {
		playButton.setAlpha(0f);
		// This needs rateButton, so it must run after updateRateButton.
		rateButton.setAlpha(0f);
		playButtonBackground.setAlpha(0f);
		settingsButton.setAlpha(0f);

		AnimatorSet animatorSet1 = new AnimatorSet();
		AnimatorSet.Builder animSetBuilder = animatorSet1.play(ObjectAnimator.ofFloat(playButton, "alpha", 0.0f, 0f, 1f));
		// The play background fades only to half opacity, while the other controls reach full
		// opacity.
		animSetBuilder.with(ObjectAnimator.ofFloat(playButtonBackground, "alpha", 0.0f, 0f, 0.5f));
		animSetBuilder.with(ObjectAnimator.ofFloat(rateButton, "alpha", 0.0f, 0f, 1f));
		animSetBuilder.with(ObjectAnimator.ofFloat(settingsButton, "alpha", 0.0f, 0f, 1f));

		if (promotionView != null) {
			promotionView.setAlpha(0f);
			// Started with its own play call, so it runs alongside the other fades with the same
			// delay. At the default 300 ms duration, the controls begin to show about 2650 ms
			// after the start and are fully shown at 2800 ms.
			animatorSet1.play(ObjectAnimator.ofFloat(promotionView, "alpha", 0f, 0f, 1f));
		}

		// The controls stay hidden for 2500 ms. The keyframes 0, 0, 1 then keep them invisible for
		// the first half of the fade as well. Touch is enabled only in onAnimationEnd, so nothing
		// can be pressed while it is still invisible.
		animatorSet1.setStartDelay(2500);
		animatorSet1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (promotionView != null) {
					touchController.setTouchable(promotionView, true);
				}
				// rateButton is enabled here whether or not setupRateButton decided to prompt.
				touchController.setTouchable(rateButton, true);
				touchController.setTouchable(playButton, true);
				touchController.setTouchable(settingsButton, true);
			}
		});
		animatorSet1.start();
	}

	private void showPromotion(boolean isFirstTime) {
		// When shouldShowPromotions is false, nothing changes and any earlier promotion stays in
		// place.
		if (PromotionViews.shouldShowPromotions(requireContext())) {
			Context baseContext = requireContext();
			promotionSet = PromotionViews.PromotionSet.create();

			final Context localizedContext = getParentActivity().getLocalizedContext();
			final Resources rsc = localizedContext.getResources();
			final ImageView promotionButton = PromotionViews.createAppIcon(baseContext, rsc, promotionSet);
			final ImageView oldPromotionView = promotionView;
			// Any previous promotion view is unregistered from touch, removed and recycled before
			// it is replaced. promotionSet is recreated on every call.
			if (oldPromotionView != null) {
				touchController.removeTouchView(oldPromotionView);
				promotionView = null;
				touchContainer.removeView(oldPromotionView);
				DisplayUtils.recycleBackground(oldPromotionView);
			}

			promotionView = promotionButton;
			// When isFirstTime is true, alpha 1 is set here, but startSplashAnimation resets it to
			// 0 and fades it in.
			promotionButton.setAlpha(isFirstTime ? 1f : 0f);

			// Added last, so the icon draws above the settings panel and the other splash views.
			touchContainer.addView(promotionView);
			setupPromotionTouch(promotionView);
			// Touch reaches the promotion through touchController rather than through the view's
			// own click handling.
			promotionView.setClickable(false);
		}
	}


	private static boolean isStandardLanguage(final Language currentLanguage) {

		return currentLanguage != Language.ru && currentLanguage != Language.da && currentLanguage != Language.nb_nn;
	}

	private void setupRateButton() {
		RatingPrompter ratingPrompter;
		try {
			// A missing store app only disables the prompt. The exception is logged and the setup
			// of the rest of the screen continues.
			Context activity = requireContext();
			ratingPrompter = RatingPrompter.create(activity);
		} catch (Billing.PurchaseException e) {
			e.printStackTrace();
			ratingPrompter = null;
		}
		if (ratingPrompter != null && ratingPrompter.shouldPrompt()) {
			// increment review show count
			Context activity = requireContext();
			// Each time the prompt is shown, the review count is increased, before any tap.
			AppPreferences.incrementReviewShowCount(activity);
			final View rateLayout = rootView.findViewById(R.id.splash_rate_layout);

			final String storeUrl = ratingPrompter.getStoreUrl();
			// Kept untouchable here. The end listener of the intro fade enables it.
			touchController.setTouchable(rateButton, false);

			rateButton.setOnTouchListener(new HighlightTouchListener() {
				@Override
				public void onReleased(View view) {
					rateLayout.setVisibility(View.GONE);
					// Removing the button from the dispatcher stops further taps on it for this
					// screen.
					touchController.removeTouchView(rateButton);
					AppPreferences.setHasReviewed(requireContext(), true);
					ParentActivity parentActivity = getParentActivity();
					if (parentActivity != null) {
						// The purchasing flag is set before leaving for the store. onAppResume
						// clears it again.
						parentActivity.setPurchasing(true);
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
				}
			});
			final AnimationDrawable rateAnimation = (AnimationDrawable) rateButton.getBackground();
			// start rate button animation
			rateButton.post(new Runnable() {
				@Override
				public void run() {
					final Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom);
					// The slide-in starts 6 s after the animation is attached, while the frame
					// animation starts at once.
					anim.setStartOffset(6000L);
					rateLayout.setVisibility(View.VISIBLE);
					rateLayout.setAnimation(anim);
					rateAnimation.start();
				}
			});
			touchController.addTouchView(rateButton, false);
		}
	}

	private void hidePromotions() {
		// Undoes the gating set by the promotion tap and re-enables the play, promotion and rate
		// targets.
		touchController.setTouchable(playButton, true);

		// promotionsLayout is non-null here, because hidePromotions is reached only from a CLOSE
		// view inside it. The link views become untouchable but stay registered until the next
		// open removes them.
		if (promotionView != null) {
			touchController.setTouchable(promotionView, true);
			for (final View link : promotionsLayout.getViewsWithImagesToRecycle()) {
				touchController.setTouchable(link, false);
			}
		}

		if (rateButton != null) {
			touchController.setTouchable(rateButton, true);
		}
		// Hides the overlay but keeps it attached. The next promotion tap removes and recycles it.
		promotionsLayout.setVisibility(View.GONE);
	}

	private void releaseClickSound() {
		if (clickSound != null) {
			clickSound.stop();
			clickSound.reset();
			clickSound.release();
		}
	}

	private void setBackground() {

		// The old bitmap is recycled before the new one is decoded, so both never exist at once.
		// The container briefly has no background.
		DisplayUtils.recycleBackground(touchContainer);

		final Resources rsc = getParentActivity().getLocalizedContext().getResources();
		// The background drawable is looked up by a name from the localized strings, so each
		// locale can choose its own. getIdentifier returns 0 when no drawable has that name.
		int splashBgId = rsc.getIdentifier(rsc.getString(R.string.splash_bg_image), "drawable", getParentActivity().getLocalizedContext().getApplicationContext().getPackageName());
		DisplayUtils.setBackgroundImage(rsc, touchContainer, splashBgId);
	}

	private void setupSplashViews(Context localizedContext) {

		final Language currentLanguage = DisplayUtils.currentLanguage();

		// setBackground recycles the old container background before setting the new one.
		setBackground();
		updateTitleText(localizedContext, currentLanguage);

		// updateRateButton runs again here but setupRateButton does not, so the tap listener and
		// show count from creation remain as they were.
		updateRateButton();
		updateOtherLanguageTitle(currentLanguage);
		updateSplashAnimation(currentLanguage);
		updateMouseAnimation(currentLanguage);
		updateOtherLanguageAnimals(currentLanguage);
		showPromotion(false);


	}

	private void setupPromotionTouch(final ImageView promotionView) {
		// R.id.container is the same view as touchContainer, and the overlay is added to it.
		final FrameLayout splashContainer = (FrameLayout) rootView.findViewById(R.id.container);
		promotionView.setOnTouchListener(new HighlightTouchListener(true) {
			@Override
			public void onReleased(View view) {
				if (promotionView != null) {
					touchController.setTouchable(promotionView, false);
				}
				if (rateButton != null) {
					touchController.setTouchable(rateButton, false);
				}
				touchController.setTouchable(playButton, false);

				// A previous promotions layout is unregistered, recycled and removed before a new
				// one is built, so repeated taps do not keep old bitmaps, views or touch targets.
				if (promotionsLayout != null) {
					for (final View linkView : promotionsLayout.getViewsWithImagesToRecycle()) {
						touchController.removeTouchView(linkView);
					}
					promotionsLayout.recycleViews();
					splashContainer.removeView(promotionsLayout);
				}
				ParentActivity activity = getParentActivity();
				Context localizedContext = activity.getLocalizedContext();
				Resources rsc = localizedContext.getResources();
				// The promotionSet from the latest showPromotion call supplies the overlay's
				// content.
				promotionsLayout = PromotionViews.createPromotionView(requireContext(), rsc, promotionSet);
				for (final View linkView : promotionsLayout.getViewsWithImagesToRecycle()) {
					if (linkView != null) {
						final Object tag = linkView.getTag(R.string.PROMOTION_CHECK_TYPE_KEY);
						// Only String tags are handled. "PROMOTION" views open their URL, "CLOSE"
						// views hide the layout, and any other view gets no touch handling.
						if (tag != null && (tag instanceof String)) {
							String type = (String) tag;
							if (type.equals("PROMOTION")) {
								final HighlightTouchListener highlightTouchListener = new HighlightTouchListener(true) {
									@Override
									public void onReleased(View view) {
										openPromotionUrl(linkView);
									}
								};
								highlightTouchListener.setDelayedHighlight(false);
								linkView.setOnTouchListener(highlightTouchListener);
								// Registered as touchable at once, because the overlay is shown
								// immediately.
								touchController.addTouchView(linkView, true);
							} else if (type.equals("CLOSE")) {
								HighlightTouchListener closeTouchListener = new HighlightTouchListener(true) {
									@Override
									public void onReleased(View view) {
										hidePromotions();
									}
								};
								closeTouchListener.setDelayedHighlight(false);
								linkView.setOnTouchListener(closeTouchListener);
								touchController.addTouchView(linkView, true);

								// The close view is raised so it draws above the other promotion
								// views.
								linkView.bringToFront();
								linkView.invalidate();
							}
						}
					}
				}
				// Added last, so the overlay draws above the splash views, the settings panel and
				// the icon.
				splashContainer.addView(promotionsLayout);
				promotionsLayout.setVisibility(View.VISIBLE);
			}
		});
		touchController.addTouchView(promotionView, false);
	}

	protected void syncSettingsCheckBoxes() {
		final Context activity = requireContext();
		final Set<ThemeCategory> products = AppPreferences.getPurchasedProducts(activity);
		final Set<ThemeCategory> unlockedProducts = AppPreferences.getUnlockedProducts(activity);
		boolean purchased = AppPreferences.isPurchased(activity);
		for (final CheckBox box : categoryCheckBoxes) {
			final ThemeCategory category = (ThemeCategory) box.getTag();
			// A box is editable only when its category is unlocked and the purchase flag is set.
			// The checked state always comes from the purchased set.
			final boolean enabled = unlockedProducts.contains(category) && purchased;
			boolean checked = products.contains(category);
			box.setEnabled(enabled);
			box.setChecked(checked);
			if (enabled) {
				if (checked) {
					AppPreferences.setProductUnlocked(activity, category, checked);
				}
				// Only enabled boxes get a listener that stores each change as the unlocked state.
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton b, boolean isChecked) {
						AppPreferences.setProductUnlocked(activity, category, isChecked);

					}
				});
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The tracker is told first, so isPaused is already true when the fades begin.
		focusTracker.handleEvent(FocusTracker.FocusEvent.pause);
		// When the fragment is being removed, the music fades out and the reference is dropped.
		// Otherwise the music is only paused with a 200 ms fade and the sprite animations restart.
		if (isRemoving()) {
			Log.d("Splash", "onPause: is removing");
			int delayMs = 1100;
			if (gameStarting) {
				delayMs = 3000;
			}
			DisplayUtils.stopWithFade(delayMs, backgroundMusic, volumePercent);
			// The field is cleared at once. The fade keeps its own reference and releases the
			// player when it ends, so onDestroyView does not release it again.
			backgroundMusic = null;

		} else {
			Log.d("Splash", "onPause: not removing");
			spriteAnimator.onEvent(LifecycleEvent.PAUSE, focusTracker);
			if (splashAnimationView != null) {
				splashAnimationView.restartAnimation();
			}
			if (mouseAnimationView != null) {
				mouseAnimationView.restartAnimation();
			}
			// The player stays in backgroundMusic at volume 0. onAppResume rewinds it and restores
			// musicVolume.
			DisplayUtils.pauseWithFade(200, backgroundMusic, volumePercent);

		}
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("splash", "splash onresume");
		// Resume alone restarts nothing. onAppResume fires only when window focus is also held.
		focusTracker.handleEvent(FocusTracker.FocusEvent.onresume_running);
	}

	@Override
	public void onAppResume() {
		Log.d("splash", "splash doonresume");
		ParentActivity activity = getParentActivity();
		if (activity != null) {
			// Clears the flag that is set before opening the store or a promotion link.
			activity.setPurchasing(false);
		}
		spriteAnimator.onEvent(LifecycleEvent.START, focusTracker);
		// Every resume restarts the loop from the start and sets the volume back to musicVolume.
		backgroundMusic.seekTo(0);
		backgroundMusic.setVolume(musicVolume, musicVolume);
		backgroundMusic.start();

		if (splashAnimationView != null) {
			// may not have loaded yet.
			splashAnimationView.getCurrentModel().setFlipped(true);
		}
		if (mouseAnimationView != null) {
			// may not have loaded yet.
			mouseAnimationView.getCurrentModel().setFlipped(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState){
		{
			this.rootView = inflater.inflate(R.layout.splash_view, container, false);

			// The dispatcher and the tracker must exist before any helper registers views or
			// passes events.
			touchController = new GlobalTouchController.TouchDispatcher();
			focusTracker = new FocusTracker(this);

			touchContainer = (GlobalTouchController) rootView.findViewById(R.id.container);
			// Language here comes from AppPreferences, while setupSplashViews later reads
			// DisplayUtils.currentLanguage.
			final Language currentLanguage = AppPreferences.getLanguage(requireContext());
			Log.d("ContentValues", "onCreateView: current lang " + currentLanguage);
			setBackground();
			// musicVolume becomes 0.41 and the fade calls receive 41.
			volumePercent = 41;
			gameStarting = false;
			// The title is built before the animator exists, which updateTitleText does not need.
			updateTitleText(requireContext(), currentLanguage);

			setupPlayButton();

			// Also fills the radio and checkbox lists that the settings and close buttons later
			// walk.
			final FrameLayout settingsLayout = createSettingsLayout();

			settingsButton = createSettingsButton();

			touchContainer.addView(settingsButton);
			touchContainer.addView(settingsLayout);
			// Runs after the settings panel is added, so the icon draws above it.
			showPromotion(true);
			touchContainer.setTouchController(touchController);
			// updateRateButton must run before setupRateButton and before the lines below. It
			// creates rateButton and gives it an AnimationDrawable background. setupRateButton
			// casts that background, and setClickable and startSplashAnimation use rateButton
			// directly.
			updateRateButton();
			setupRateButton();

			// lock initially
			rateButton.setClickable(false);
			playButton.setClickable(false);

			touchController.setTouchable(playButton, false);

			settingsButton.setClickable(false);
			touchController.addTouchView(settingsButton, false);

			// The fade needs rateButton, settingsButton and any promotionView, all of which are
			// created above.
			startSplashAnimation();

			{
				musicVolume = volumePercent / 100.0f;
				// Prepared but not started. onAppResume starts it once the screen is both resumed
				// and focused.
				backgroundMusic = MediaPlayer.create(requireContext(), R.raw.a8_bit_retromania_loop02_1);
				backgroundMusic.setLooping(true);

			}

			// The sprite animator has to exist before the update calls below, because each of them
			// passes a newly found view to spriteAnimator.onReady. updateTitleText runs earlier
			// and does not touch the animator.
			spriteAnimator = PlayerFactory.create(SplashFragment.this, requireContext());
			updateSplashAnimation(currentLanguage);
			updateMouseAnimation(currentLanguage);

			updateOtherLanguageAnimals(currentLanguage);
			updateOtherLanguageTitle(currentLanguage);

			DisplayUtils.splashJustShown = true;
		}
		return rootView;
	}

	/**
	 * The PlayerControl callbacks are empty, so the splash drives no playback through them.
	 */
	@Override
	public void onUpdate(double fraction) {

	}

	@Override
	public void addListener(PlayerEventListener listener) {

	}

	@Override
	public void onTick() {

	}

	@Override
	public void removeListener(PlayerEventListener listener) {

	}

	@Override
	public void onClick(View v) {
		if (v instanceof RadioButton) {
			RadioButton radioButton = (RadioButton) v;

			// selectedLanguageButton is set during creation to the radio of the current language,
			// so this branch normally runs. Tapping the already selected flag still reapplies its
			// locale and rebuilds every splash view.
			if (selectedLanguageButton != null) {
				selectedLanguageButton.setChecked(false);

				Language locale = (Language) radioButton.getTag();
				Context localizedContext = getParentActivity().applyLocale(requireContext(), locale);
				// refreshLanguage runs while settings is open. showPromotion(false) leaves the new
				// promotion at alpha 0 until the close button sets it back to 1.
				refreshLanguage(localizedContext);
			}
			radioButton.setChecked(true);
			selectedLanguageButton = radioButton;

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("splash", "splash onWindowFocusChanged focused");
		if (hasFocus) {
			focusTracker.handleEvent(FocusTracker.FocusEvent.onWindowFocusChangedFocused);
		} else {
			focusTracker.handleEvent(FocusTracker.FocusEvent.onWindowFocusChangedNotFocused);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The sprite animator is fully released first. Each view's bitmaps are recycled and the
		// field is cleared.
		spriteAnimator.onEvent(LifecycleEvent.STOP_AND_FULL_RELEASE, focusTracker);
		// Music that a pause without removal only paused is released with the view.
		if (backgroundMusic != null) {
			backgroundMusic.release();
			backgroundMusic = null;
		}
		// Each view below is recycled and its field cleared, so a second call finds nothing to
		// free.
		if (touchContainer != null) {
			DisplayUtils.recycleBackground(touchContainer);
			touchContainer = null;
		}
		if (titleView != null) {
			DisplayUtils.recycleBackground(titleView);
			titleView = null;
		}

		if (playButtonBackground != null) {
			DisplayUtils.recycleBackground(playButtonBackground);
			playButtonBackground = null;
		}
		// rateButton and playButton keep their fields, and only their animation frames are freed.
		if (rateButton != null) {
			Drawable backgroundAnimation = rateButton.getBackground();
			// The background is detached before its frames are recycled, so the view cannot draw
			// them.
			DisplayUtils.setBackground(rateButton, null);
			if (backgroundAnimation != null) {
				if (backgroundAnimation instanceof AnimationDrawable) {
					recycleFrames((AnimationDrawable) backgroundAnimation);
				}
			}
		}
		if (playButton != null) {
			Drawable backgroundAnimation = playButton.getBackground();
			DisplayUtils.setBackground(playButton, null);
			if (backgroundAnimation != null) {
				if (backgroundAnimation instanceof AnimationDrawable) {
					recycleFrames((AnimationDrawable) backgroundAnimation);
				}
			}
		}
		if (promotionView != null) {
			DisplayUtils.recycleBackground(promotionView);
			promotionView = null;
		}
		// recycleViews frees the overlay's images, and the layout is not removed from the
		// container here.
		if (promotionsLayout != null) {
			promotionsLayout.recycleViews();
			promotionsLayout = null;
		}
		if (settingsLayout != null) {
			DisplayUtils.recycleBackground(settingsLayout);
			settingsLayout = null;
		}
		if (settingsButton != null) {
			DisplayUtils.recycleBackground(settingsButton);
			settingsButton = null;
		}
		if (closeSettingsButton != null) {
			DisplayUtils.recycleBackground(closeSettingsButton);
			closeSettingsButton = null;
		}
		// Stopping a MediaPlayer in the wrong state throws IllegalStateException, and this keeps
		// that from escaping onDestroyView.
		try {
			releaseClickSound();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openPromotionUrl(final View promotionView) {
		Object urlObject = promotionView.getTag(R.string.PROMOTION_URL_KEY);
		// A view without a String URL tag is ignored: no flag is set and no activity is started.
		if (urlObject != null && (urlObject instanceof String)) {
			ParentActivity parentActivity = getParentActivity();
			if (parentActivity != null) {
				parentActivity.setPurchasing(true);
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) urlObject)));

		}
	}

}
