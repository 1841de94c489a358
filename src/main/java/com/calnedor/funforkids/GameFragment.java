package com.calnedor.funforkids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.gameengine.ScreenType;
import app.gameengine.TapListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class GameFragment extends BaseFragment implements FocusTracker.LifecycleListener {
    private static class GameCallback extends PurchaseManager.PurchaseCallback {
        private WeakReference<GameFragment> gameRef;

        GameCallback(GameFragment gameFragment) {
            gameRef = new WeakReference<GameFragment>(gameFragment);
        }
        @Override
        public void onReady() {
            GameFragment gameFragment = gameRef.get();
            if (gameFragment == null) return;
            gameFragment.onFirstLoad();
        }

        @Override
        public void onFailed() {
            GameFragment gameFragment = gameRef.get();
            if (gameFragment == null) return;
            gameFragment.onLoadFinished();
        }
    }

    private GlobalTouchController.TouchDispatcher touchController;
    Handler handler;
    // purchase dialog
    private FrameLayout purchaseLayout;
    private LinearLayout purchaseBox;
    private View purchaseHeader;
    private ImageButton noButton;
    private ImageButton yesButton;
    ImageView backButton, forwardButton, homeButton;
    ImageView animationImage;
    List<Integer> voiceIds;
    SoundPlayerThread soundPlayer;
    private int currentIndex;
    private ArrayList<ImageView> boxImages;
    private ArrayList<FrameLayout> boxLayouts;
    private List<FrameLayout> pageLayouts;
    private List<Integer> levelIds, soundIds;
    private List<View> lockViews;

    private FrameLayout navigationParent;
    private LinearLayout buttonsParent;
    private HorizontalScrollView buttonsScroll;
    private FocusTracker focusTracker;
    private GlobalTouchController container;
    private AnimatorSet unlockAnimator;
    private Animator zoomAnimator;
    private AnimatorSet backAnimator;
    private View rootView;

    private Set<ThemeCategory> unlockedLevels;
    private ArrayList<ThemeCategory> levelTypes;

    private void setBoxesEnabled(boolean enable) {
        for (final View boxView : boxLayouts) {
            touchController.setTouchable(boxView, enable);
        }
    }

    private boolean isPageStart(int index) {
        return index % 6 == 0;
    }

    private boolean isMultipleOf(int divisor, int index) {
        return index % divisor == 0;
    }

    private void recycleBoxImages() {
        if (boxImages != null) {
            for (final ImageView image : boxImages) {
                DisplayUtils.recycleBackground(image);
            }
        }
    }

    private void recycleBoxes() {
        if (boxLayouts != null) {
            for (final FrameLayout box : boxLayouts) {
                DisplayUtils.recycleBackground(box);
            }
        }
    }

    private void recycleLockViews() {
        for (final View lockView : lockViews) {
            DisplayUtils.recycleBackground(lockView);
        }
    }

    private void recycleContainer() {
        if (container != null) {
            DisplayUtils.recycleBackground(container);
            container = null;
        }
    }


    private void recycleDialog() {
        // recycle dialog
        if (purchaseLayout != null) {
            if (purchaseBox != null) {
                DisplayUtils.recycleBackground(purchaseBox);
            }
            if (noButton != null) {
                DisplayUtils.recycleBackground(noButton);
            }
            if (yesButton != null) {
                DisplayUtils.recycleBackground(yesButton);
            }
            if (purchaseHeader != null) {
                DisplayUtils.recycleBackground(purchaseHeader);
            }
        }
    }

    private void hideLockViews() {
        for (final View lockView : lockViews) {
            lockView.setAlpha(0);
        }
    }

    private void resetScroll() {
        buttonsScroll.post(new Runnable() {
            @Override
            public void run() {
                buttonsScroll.scrollTo(0, 0);
            }
        });
    }

    private void setLoading(boolean purchasing) {
        ParentActivity parent = getParentActivity();
        if (parent != null) {
            parent.setPurchasing(purchasing);
        }
    }

    private void buildLevels() {
        levelIds = new ArrayList<Integer>();
        soundIds = new ArrayList<Integer>();
        voiceIds = new ArrayList<Integer>();

        levelTypes = new ArrayList<ThemeCategory>();

        for (final ThemeCategory category : ThemeCategory.values()) {
            final CategoryAssets categoryAssets = category.getAssets();
            final int[] images = categoryAssets.getImages();
            final int[] sounds = categoryAssets.getSounds();
            final int[] voices = categoryAssets.getVoices();
            final int count = images.length;
            for (int i = 0; i < count; i++) {
                levelIds.add(images[i]);
                soundIds.add(sounds[i]);
                voiceIds.add(voices[i]);
                levelTypes.add(category);
            }
        }
    }

    private void addLockOverlay(FrameLayout box) {
        // add locks
        final float lockHeightMultiplier = 0.45f;
        final float lockLeftMultiplier = 0.72f;
        final float lockTopMultiplier = 0.4f;

        box.setClipChildren(false);

        final int lockHeight = (int) (box.getLayoutParams().height * lockHeightMultiplier);
        final int lockWidth = DisplayUtils.calcWidthFromGivenHeight(getResources(), lockHeight, R.drawable.lock_orange_89x111);
        final int leftMargin = (int) (box.getLayoutParams().width * lockLeftMultiplier);
        final int topMargin = (int) (box.getLayoutParams().height * lockTopMultiplier);

        final ImageView lockOverlay = new ImageView(requireContext());
        DisplayUtils.setBackgroundCached(getResources(), lockOverlay, R.drawable.lock_orange_89x111);
        final FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(lockWidth, lockHeight, Gravity.TOP | Gravity.START);
        lockParams.setMargins(leftMargin, topMargin, 0, 0);
        lockOverlay.setLayoutParams(lockParams);
        box.addView(lockOverlay);
        lockViews.add(lockOverlay);
    }

    private void lockLockedBoxes(List<FrameLayout> boxes) {
        final int size = boxes.size();
        for (int i = 0; i < size; i++) {
            final FrameLayout box = boxes.get(i);
            final ThemeCategory category = levelTypes.get(i);
            final boolean isLocked = !unlockedLevels.contains(category);
            if (isLocked) {
                addLockOverlay(box);
            }
        }
    }

    private void initPurchaseDialog() {
        if (purchaseLayout == null) {
            Context context = getParentActivity().getLocalizedContext();
            Resources resources = context.getResources();

            DisplayUtils.applyLocale(getParentActivity());

            purchaseLayout = (FrameLayout) rootView.findViewById(R.id.purchase_layout);
            int width = DisplayUtils.scaleIntX(620);
            final int height = DisplayUtils.proportionalSizeRounded(width, 620.0f, 511.0f);

            final int headerMarginTop = (int) (0.095 * height);

            final int headerMarginBottom = (int) (0.03 * height);

            final int priceHeight = (int) (0.12 * height);
            final int buttonMarginTop = (int) (0.02f * height);

            final int horizontalButtonMargin = (int) (0.014f * width + 0.5f);

            FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            dialogLayoutParams.setMargins((int) (width * 0.015f + 0.5f), 0, 0, 0);

            purchaseBox = (LinearLayout) rootView.findViewById(R.id.purchase_main_box);
            purchaseBox.setLayoutParams(dialogLayoutParams);
            DisplayUtils.setBackgroundImage(resources, purchaseBox, R.drawable.popup_new_background_577x767);


            final float headerHeightRatio = resources.getInteger(R.integer.purchase_text_header_height_multiplier) / 100.0f;
            final int headerHeight = (int) (height * headerHeightRatio);
            final int headerWidth = DisplayUtils.calcWidthFromGivenHeight(resources, headerHeight, R.drawable.unlock_headline_839x154);

            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(headerWidth, headerHeight);
            headerParams.gravity = Gravity.CENTER_HORIZONTAL;
            headerParams.setMargins(0, headerMarginTop, (int) (headerWidth * 0.015f), headerMarginBottom);

            purchaseHeader = rootView.findViewById(R.id.purchase_text_header);
            DisplayUtils.setBackgroundImage(resources, purchaseHeader, R.drawable.unlock_headline_839x154);
            purchaseHeader.setLayoutParams(headerParams);

            final TextView priceText = (TextView) rootView.findViewById(R.id.purchase_price_text);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceHeight * 0.7f);
            priceText.setTypeface(DisplayUtils.getTypeface());
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, priceHeight);
            priceParams.setMargins(0, 0, horizontalButtonMargin, 0);
            priceParams.gravity = Gravity.CENTER_HORIZONTAL;
            priceText.setLayoutParams(priceParams);


            final View parent = rootView.findViewById(R.id.purchase_button_parent);
            LinearLayout.LayoutParams buttonsParentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonsParentParams.gravity = Gravity.CENTER_HORIZONTAL;
            buttonsParentParams.setMargins(0, buttonMarginTop, horizontalButtonMargin, 0);
            parent.setLayoutParams(buttonsParentParams);

            final int buttonHeight = (int) (0.39 * height);
            final int buttonWidth = DisplayUtils.calcWidthFromGivenHeight(resources, buttonHeight, R.drawable.unlock_no_175x224);
            noButton = (ImageButton) rootView.findViewById(R.id.purchase_no_button);
            noButton.setOnTouchListener(new HighlightTouchListener(true) {
                @Override
                public void onReleased(View v) {
                    onPurchaseCancelled();
                }
            });

            LinearLayout.LayoutParams noButtonLayout = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
            noButtonLayout.setMargins(0, 0, (int) (height * 0.2), 0);
            noButton.setLayoutParams(noButtonLayout);
            DisplayUtils.setBackgroundImage(resources, noButton, R.drawable.unlock_no_175x224);


            yesButton = (ImageButton) rootView.findViewById(R.id.purchase_yes_button);
            LinearLayout.LayoutParams yesButtonLayout = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);

            yesButton.setLayoutParams(yesButtonLayout);
            DisplayUtils.setBackgroundImage(resources, yesButton, R.drawable.unlock_yes_175x224);
            yesButton.setOnTouchListener(new HighlightTouchListener(true) {
                @Override
                public void onReleased(View v) {
                    onPurchaseConfirmed();
                }
            });


            touchController.addTouchView(noButton, true);
            touchController.addTouchView(yesButton, true);
        }
    }

    private void showPurchaseDialog() {
        if (!PurchaseManager.isInitialized()) {
            Log.d("purchase", "showPurchaseDialog: Not initiated. Will return");
            return;
        }

        initPurchaseDialog();

        String price = PurchaseManager.getPrice();
        if (price != null && price.length() > 0) {
            final TextView t = (TextView) rootView.findViewById(R.id.purchase_price_text);
            t.setText(price);
        }

        purchaseLayout.setVisibility(View.VISIBLE);
        setPurchaseEnabled(true);
        setBoxesEnabled(false);
        setHomeEnabled(false);
        setNavEnabled(false);
    }

    private void playUnlockAnimation(View view, int index) {
        if (getActivity() == null) return;
        setNavEnabled(false);
        setHomeEnabled(false);
        setBoxesEnabled(false);

        DisplayUtils.applyLocale(getParentActivity());

        final float initialX = view.getX();
        final float initialY = view.getY();
        animationImage.setX(initialX);
        animationImage.setY(initialY);

        DisplayUtils.setBackgroundImage(getResources(), animationImage, levelIds.get(index));

        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(animationImage, "translationY", DisplayUtils.screenHeight / 2.0f - view.getLayoutParams().height / 2.0f);
        ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(animationImage, "translationX", DisplayUtils.screenWidth / 2.0f - view.getLayoutParams().width / 2.0f);
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(navigationParent, "alpha", 0f);
        ObjectAnimator scrollAnimator = ObjectAnimator.ofFloat(pageLayouts.get(currentIndex), "alpha", 0f);

        unlockAnimator = new AnimatorSet();
        unlockAnimator.play(translateXAnimator);
        unlockAnimator.play(translateYAnimator);
        unlockAnimator.play(scrollAnimator);
        unlockAnimator.play(buttonAnimator);

        unlockAnimator.addListener(new UnlockAnimationListener(this, initialX, initialY, index));

        animationImage.setAlpha(1.0f);
        view.setAlpha(0.0f);

        unlockAnimator.setDuration(600);
        unlockAnimator.start();
    }


    private synchronized void loadUnlockedLevels() {
        // check which are unlocked
        unlockedLevels = AppPreferences.getUnlockedProducts(requireContext());
    }

    final void animateBackToBox(final View view, final float initialX, final float initialY, final int index) {
        if (getActivity() == null) return;

        backAnimator = new AnimatorSet();

        ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(view, "translationX", initialX);
        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(view, "translationY", initialY);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1);
        ObjectAnimator scrollAnimator = ObjectAnimator.ofFloat(pageLayouts.get(currentIndex), "alpha", 1.0f);
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(navigationParent, "alpha", 1f);

        backAnimator.play(scaleXAnimator);
        backAnimator.play(scaleYAnimator);
        backAnimator.play(translateXAnimator);
        backAnimator.play(translateYAnimator);
        backAnimator.play(scrollAnimator);
        backAnimator.play(buttonAnimator);

        backAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() == null) return;

                super.onAnimationEnd(animation);
                boxLayouts.get(index).setAlpha(1.0f);
                view.setAlpha(0.0f);
                setNavEnabled(true);
                setBoxesEnabled(true);
                setHomeEnabled(true);
            }
        });
        backAnimator.setDuration(400);
        backAnimator.start();
    }

    private synchronized void onBoxTouched(View view, int index) {
        if (unlockedLevels.contains(levelTypes.get(index))) {
            playUnlockAnimation(view, index);
            return;
        }
        showPurchaseDialog();
    }

    private void clearTints() {
        DisplayUtils.clearTint(homeButton);
        DisplayUtils.clearTint(backButton);
        DisplayUtils.clearTint(forwardButton);
        for (final View v : boxImages) {
            HighlightTouchListener.tintViewSafely(v, Color.TRANSPARENT);
        }
    }

    /**
     * Build boxes for the levels
     */
    private void buildBoxes() {
        final Resources res = getResources();

        boxLayouts = new ArrayList<FrameLayout>();
        boxImages = new ArrayList<ImageView>();

        final float screenHeight = DisplayUtils.screenHeight * 0.95f;
        final float topOffset = 0.15f * screenHeight; // top bar offset
        final float contentHeight = screenHeight - topOffset;
        final float boxesHeight = 0.85f * contentHeight;
        final float yDistance = (contentHeight - boxesHeight) / 2.0f;
        final int size = (int) (boxesHeight / 3.0f);
        final int xDistance = (int) ((DisplayUtils.screenWidth - size * 2) / 3.0f);


        int yIcon = (int) (topOffset);
        int xIcon = xDistance;

        final int boxSize = (int) (0.97f * size);

        // animation image
        animationImage = (ImageView) container.findViewById(R.id.game_animation);
        FrameLayout.LayoutParams animLayoutParams =
                new FrameLayout.LayoutParams(boxSize, boxSize, Gravity.TOP | Gravity.START);
        animationImage.setLayoutParams(animLayoutParams);

        FrameLayout pageLayout = null;
        pageLayouts = new ArrayList<FrameLayout>();
        int count = 0;
        for (final int levelId : levelIds) {
            if (isPageStart(count)) {
                final FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(DisplayUtils.screenWidth, DisplayUtils.screenHeight, Gravity.TOP | Gravity.START);
                pageLayout = new FrameLayout(requireContext());
                pageLayout.setLayoutParams(layoutParams);
                pageLayout.setClipChildren(false);
                pageLayouts.add(pageLayout);
                buttonsParent.addView(pageLayout);

                yIcon = (int) (topOffset);
                xIcon = xDistance;
            } else if (isMultipleOf(2, count)) {
                xIcon = xDistance;
                yIcon = (int) (yIcon + (size + yDistance));
            }

            final ImageView box = new ImageView(requireContext());
            FrameLayout.LayoutParams boxParams =
                    new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
            boxParams.setMargins(xIcon, yIcon, 0, 0);
            box.setLayoutParams(boxParams);
            DisplayUtils.setBackgroundCached(res, box, R.drawable.box1);

            final FrameLayout buttonOverlayView = new FrameLayout(requireContext());
            final FrameLayout.LayoutParams buttonOverlayParams =
                    new FrameLayout.LayoutParams(boxSize, boxSize, Gravity.TOP | Gravity.START);


            buttonOverlayView.setLayoutParams(buttonOverlayParams);
            DisplayUtils.setBackground(buttonOverlayView, DisplayUtils.getBitmapDrawable(res, levelId));
            DisplayUtils.centerOnViewMargins(buttonOverlayView, box);

            buttonOverlayView.setOnTouchListener(createTouchListener(count));
            touchController.addTouchView(buttonOverlayView, true);
            boxImages.add(box);
            boxLayouts.add(buttonOverlayView);
            pageLayout.addView(box);
            pageLayout.addView(buttonOverlayView);

            xIcon += xDistance + size;
            count++;
            touchController.addTouchView(buttonOverlayView, true);
        }
        loadUnlockedLevels();
        lockLockedBoxes(boxLayouts);
    }


    private void setupNavigation() {
        final Resources res = getResources();

        // back button
        final int buttonHeight = DisplayUtils.roundScaleY(152);
        final int buttonWidth = DisplayUtils.proportionalSize(buttonHeight, 152, 180);

        final int navigationTopOffset = DisplayUtils.scaleIntY(-6);
        final int navigationHomeTopOffset = DisplayUtils.scaleIntY(-10);
        final int navigationBackOffset = -(int) (DisplayUtils.screenWidth * 0.025f + 0.5f);
        final int navigationHomeOffset = (int) ((DisplayUtils.screenWidth - buttonWidth) / 2.0f + 0.5f);


        navigationParent = (FrameLayout) container.findViewById(R.id.navigation_parent);

        final FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        backLayoutParams.setMargins(navigationBackOffset, navigationTopOffset, 0, 0);
        backButton = (ImageView) container.findViewById(R.id.game_back_button);
        backButton.setLayoutParams(backLayoutParams);
        DisplayUtils.setBackground(backButton, DisplayUtils.getBitmapDrawable(res, R.drawable.button_back));
        backButton.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onReleased(View v) {
                if (currentIndex > 0) {
                    touchController.setDispatchEnabled(false);
                    final View view = pageLayouts.get(currentIndex);
                    final int startPos = view.getLeft();
                    final int width = view.getWidth();
                    currentIndex--;

                    final ObjectAnimator animator = ObjectAnimator.ofInt(buttonsScroll, "scrollX", startPos, startPos - width);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            touchController.setDispatchEnabled(true);
                        }
                    });
                    animator.setDuration(200);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                    if (currentIndex == 0) {
                        backButton.setVisibility(View.GONE);
                        touchController.setTouchable(backButton, false);
                    }
                    forwardButton.setVisibility(View.VISIBLE);
                    touchController.setTouchable(forwardButton, true);

                    // clear tint
                    clearTints();
                }
            }
        });


        // home
        final FrameLayout.LayoutParams homeLayoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        homeLayoutParams.setMargins(navigationHomeOffset, navigationHomeTopOffset, 0, 0);
        homeButton = (ImageView) container.findViewById(R.id.game_home_button);
        homeButton.setLayoutParams(homeLayoutParams);
        DisplayUtils.setBackground(homeButton, DisplayUtils.getBitmapDrawable(res, R.drawable.button_home));
        backButton.setVisibility(View.GONE);

        homeButton.setOnTouchListener(new HighlightTouchListener(false) {
            @Override
            public void onReleased(View v) {
                touchController.setDispatchEnabled(false);
                ParentActivity parent = getParentActivity();
                if (parent != null) {
                    parent.showScreen(ScreenType.GAME_TYPE_SELECT, 0);
                }
            }
        });

        // forward
        final int navigationRightOffset = -(int) (DisplayUtils.screenWidth * 0.025f + 0.5f);
        final FrameLayout.LayoutParams forwardLayoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.END);
        forwardLayoutParams.setMargins(0, navigationTopOffset, navigationRightOffset, 0);
        forwardButton = (ImageView) container.findViewById(R.id.game_forward_button);
        forwardButton.setLayoutParams(forwardLayoutParams);
        DisplayUtils.setBackground(forwardButton, DisplayUtils.getBitmapDrawable(res, R.drawable.button_forward));

        final HighlightTouchListener listener = new HighlightTouchListener(true) {
            @Override
            public void onReleased(View v) {
                if (currentIndex < (pageLayouts.size() - 1)) {
                    touchController.setDispatchEnabled(false);
                    final View view = pageLayouts.get(currentIndex);
                    final int startPos = view.getLeft();
                    currentIndex++;
                    final int width = view.getWidth();
                    final ObjectAnimator animator = ObjectAnimator.ofInt(buttonsScroll, "scrollX", startPos, startPos + width);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            touchController.setDispatchEnabled(true);
                        }
                    });
                    animator.setDuration(200);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                    if (currentIndex == pageLayouts.size() - 1) {
                        forwardButton.setVisibility(View.GONE);
                        touchController.setTouchable(forwardButton, false);
                    }
                    backButton.setVisibility(View.VISIBLE);
                    touchController.setTouchable(backButton, true);

                    // clear tint
                    clearTints();
                }
            }
        };

        forwardButton.setOnTouchListener(listener);
        final boolean multiple = pageLayouts.size() > 1;

        // only for multiple pages
        if (!multiple) {
            forwardButton.setVisibility(View.GONE);
        }
        touchController.addTouchView(backButton, false);
        touchController.addTouchView(homeButton, true);
        touchController.addTouchView(forwardButton, multiple);
    }

    private View.OnTouchListener createTouchListener(final int index) {
        return new TapListener() {
            @Override
            public void onTap(View v, float x, float y) {
                onBoxTouched(v, index);
            }
        };
    }

    final void zoomBox(View view, float initialX, float initialY, int index) {
        // zoom
        zoomAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 2.0f),
                PropertyValuesHolder.ofFloat("scaleY", 2.0f));
        zoomAnimator.setDuration(400);
        zoomAnimator.start();

        final BoxAnimationCallback callback = new BoxAnimationCallback(this, view, initialX, initialY, index);
        final int soundId = this.soundIds.get(index);
        this.soundPlayer.playWithListenerAndVolume(requireContext(), soundId, callback,
                DisplayUtils.getSoundVolume(soundId)
        );
    }

    private void onFirstLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                if (!AppPreferences.isPurchased(requireContext())) {
                    AppPreferences.setPurchased(requireContext(), true, new Date());
                    AppPreferences.unlockAll(requireContext());
                    loadUnlockedLevels();
                    hideLockViews();
                }
            }
        });
    }

    private void setHomeEnabled(boolean enable) {
        this.touchController.setTouchable(this.homeButton, enable);
    }

    private void setNavEnabled(boolean enable) {
        this.touchController.setTouchable(this.backButton, enable);
        this.touchController.setTouchable(this.forwardButton, enable);
    }

    private void setPurchaseEnabled(boolean enable) {
        this.touchController.setTouchable(this.noButton, enable);
        this.touchController.setTouchable(this.yesButton, enable);
    }

    public void onPurchaseCancelled() {
        purchaseLayout.setVisibility(View.GONE);
        setBoxesEnabled(true);
        setHomeEnabled(true);
        setNavEnabled(true);
        setPurchaseEnabled(false);
    }

    public void onPurchaseConfirmed() {
        setBoxesEnabled(false);
        setHomeEnabled(false);
        setNavEnabled(false);

        if (PurchaseManager.isInitialized()) {
            try {
                Log.d("purchase", "is initated");
                setLoading(true);
                ParentActivity parent = getParentActivity();
                if (parent != null) {
                    PurchaseManager.purchase(parent);
                } else {
                    setLoading(false);
                    Log.e("pmanager error", "Quizview mangager is null 2");
                }
            } catch (Exception e) {
                setLoading(false);
                e.printStackTrace();
            }
            purchaseLayout.setVisibility(View.GONE);
        }
        setBoxesEnabled(true);
        setHomeEnabled(true);
        setNavEnabled(true);
        setPurchaseEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        focusTracker.handleEvent(FocusTracker.FocusEvent.pause);
        if (isRemoving()) {
            if (unlockAnimator != null) {
                unlockAnimator.end();
            }
            if (zoomAnimator != null) {
                zoomAnimator.end();
            }
            if (backAnimator != null) {
                backAnimator.end();
            }
            recycleDialog();
            PurchaseManager.release();
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        focusTracker.handleEvent(FocusTracker.FocusEvent.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onAppResume() {
        setLoading(false);
        final GameCallback callback = new GameCallback(this);
        PurchaseManager.init(requireContext(), callback);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            this.focusTracker.handleEvent(FocusTracker.FocusEvent.onWindowFocusChangedFocused);
            return;
        }
        this.focusTracker.handleEvent(FocusTracker.FocusEvent.onWindowFocusChangedNotFocused);
    }

    protected void onLoadFinished() {
        handler.post(new Runnable() {
            public void run() {
                setLoading(false);
            }
        });
    }

    /**
     * Inflates the game view and sets up the level boxes and the navigation.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the {@link android.view.View} for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.game_view, container, false);

        this.touchController = new GlobalTouchController.TouchDispatcher();

        focusTracker = new FocusTracker(this);
        this.container = (GlobalTouchController) this.rootView.findViewById(R.id.container);


        this.buttonsParent = (LinearLayout) this.container.findViewById(R.id.game_buttons_parent);
        this.buttonsScroll = (HorizontalScrollView) this.container.findViewById(R.id.game_buttons_parent_scroll);
        this.lockViews = new ArrayList<View>();

        final Resources res = getResources();
        DisplayUtils.setBackground(this.container, DisplayUtils.getBitmapDrawable(res, R.drawable.iphone_game_1_background_640x960));

        this.container.setTouchController(this.touchController);

        this.handler = new Handler();

        buildLevels();

        this.currentIndex = 0;
        buildBoxes();
        setupNavigation();

        resetScroll();
        this.soundPlayer = new SoundPlayerThread();
        this.soundPlayer.start();

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recycleContainer();
        recycleBoxes();
        recycleBoxImages();
        recycleLockViews();
        this.soundPlayer.shutDown();
    }

}
