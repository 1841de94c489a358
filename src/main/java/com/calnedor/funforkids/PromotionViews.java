/*
 * Builds the "more games" promotion views: a small corner icon, and a full-screen popup that
 * starts hidden. The popup holds a title banner, a close button and two or three promotion images
 * stacked in the middle. A PromotionSet supplies parallel arrays of images and store links, chosen
 * by device language and, through create, by the StoreType in AppPreferences. Every view put in
 * the popup is also passed to addViewToRecycle. The close button and the promotions carry tags
 * under PROMOTION_CHECK_TYPE_KEY, and promotions also carry their link under PROMOTION_URL_KEY.
 * Sizes are fractions of DisplayUtils.screenWidth and screenHeight, with heights taken from each
 * drawable's aspect ratio.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

class PromotionViews {
    static ImageView createAppIcon(Context context, Resources resources, PromotionSet p) {
        // The icon is 15% of screen height, 288 on a 1920-pixel screen, with width from the aspect
        // ratio of the set's randomly chosen selectedIcon. Gravity places it bottom-end in a
        // FrameLayout parent.
        int appIconMaxHeight = (int) (DisplayUtils.screenHeight * 0.15);
        int appIconMaxWidth = DisplayUtils.calcWidthFromGivenHeight(resources, appIconMaxHeight, p.selectedIcon);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(appIconMaxWidth, appIconMaxHeight, Gravity.BOTTOM | Gravity.END);
        ImageView appIcon = new ImageView(context);

        appIcon.setLayoutParams(params);
        DisplayUtils.setBackground(appIcon, DisplayUtils.getBitmapDrawable(resources, p.selectedIcon));

        return appIcon;
    }

    static FrameLayoutWithRecycleMethod createPromotionView(final Context context, final Resources resources, PromotionSet p) {
        // The title spans 75% of screen width, rounded by adding 0.5 before truncating. A
        // 1080-wide screen gives 810, and a left margin of 540 - 405 + 0.5 = 135.5, truncated to
        // 135, centres it.
        final int titleWidth = (int) (DisplayUtils.screenWidth * 0.75f + 0.5f);
        final int titleHeight = DisplayUtils.calcHeightFromGivenWidth(resources, titleWidth, R.drawable.promotion_view_title);
        final int titleLeftMargin = (int) ((float) DisplayUtils.screenWidth / 2 - (float) titleWidth / 2 + 0.5f);

        FrameLayoutWithRecycleMethod moreGames = new FrameLayoutWithRecycleMethod(context);
        final FrameLayout.LayoutParams moreGamesParams = new FrameLayout.LayoutParams(DisplayUtils.screenWidth, DisplayUtils.screenHeight, Gravity.START | Gravity.TOP);

        moreGames.setLayoutParams(moreGamesParams);
        // Starts GONE, so adding the popup to a layout shows nothing until its visibility is
        // changed.
        moreGames.setVisibility(View.GONE);
        DisplayUtils.setBackgroundImage(resources, moreGames, R.drawable.iphone_popup_moreapps_background_640x960);
        // The popup registers itself as well as its children, so its own background is on the
        // recycle list too.
        moreGames.addViewToRecycle(moreGames);

        //add title banner to the popup
        final ViewGroup.MarginLayoutParams titleParams = new FrameLayout.LayoutParams(titleWidth, titleHeight, Gravity.START | Gravity.TOP);

        titleParams.setMargins(titleLeftMargin, 0, 0, 0);

        ImageView titleBanner = new ImageView(context);

        titleBanner.setLayoutParams(titleParams);
        DisplayUtils.setBackgroundImage(resources, titleBanner, R.drawable.promotion_view_title);
        moreGames.addView(titleBanner);
        moreGames.addViewToRecycle(titleBanner);

        //add small close button to the view
        int closeButtonMaxHeight = (int) (DisplayUtils.screenWidth * 0.13);
        // Close button height is 13% of screen width, not height: 140 on a 1080-wide screen. Its
        // top and right margins, 16 and 14 there, also come from width.
        int closeButtonMaxWidth = DisplayUtils.calcWidthFromGivenHeight(resources, closeButtonMaxHeight, R.drawable.settings_close_button_60x60);
        ViewGroup.MarginLayoutParams closeParams = new FrameLayout.LayoutParams(closeButtonMaxWidth, closeButtonMaxHeight, Gravity.END | Gravity.TOP);

        closeParams.setMargins(0, (int) (DisplayUtils.screenWidth * 0.015), (int) (DisplayUtils.screenWidth * 0.013), 0);

        ImageView closeButton = new ImageView(context);

        closeButton.setLayoutParams(closeParams);
        // "CLOSE" marks this view under the same key that promotion images mark with "PROMOTION".
        closeButton.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "CLOSE");
        DisplayUtils.setBackground(closeButton, DisplayUtils.getBitmapDrawable(resources, R.drawable.settings_close_button_60x60));
        moreGames.addView(closeButton);
        moreGames.addViewToRecycle(closeButton);

        // Only lengths 2 and 3 add promotion images; any other length leaves just the title and
        // close button. Both branches of loadByLanguage fill three entries, so the three-image
        // layout is the one that runs.
        if (p.selectedIcons.length == 2) {
            addTwoPromotions(context, moreGames, resources, p, titleHeight);
        }
        else {
            if (p.selectedIcons.length == 3) {
                addThreePromotions(context, moreGames, resources, p, titleHeight);
            }
        }
        return moreGames;
    }

    /**
     * Returns a value from 0 to b - 1. b must be positive, or Random.nextInt throws
     * IllegalArgumentException.
     */
    private static int randomIndex(int b) {
        return new Random().nextInt(b);
    }

    private static void addThreePromotions(Context context, FrameLayoutWithRecycleMethod promotions, Resources resources, PromotionSet p, int yOffset) {
        int nextPromotionTopMargin;
        // Every image is 41% of screen width and centred. On a 1080-wide screen that is 442, with
        // a left margin of 540 - 221 + 0.5 = 319.5, truncated to 319.
        int maxPromotionWidth = (int) (DisplayUtils.screenWidth * 0.41f);
        // The first image sits directly below the title banner, whose height arrives as yOffset.
        int firstPromotionTopMargin = yOffset;

        int homeAdImageLeftMargin = (int) ((float) DisplayUtils.screenWidth / 2 - (float) maxPromotionWidth / 2 + 0.5f);
        // The gap is 3% of screen height, rounded: 1920 gives 58.
        int verticalSpace = (int) (DisplayUtils.screenHeight * 0.03f + 0.5f);

        // Height follows each popup image's aspect ratio, so the three images can differ in
        // height.
        int maxPromotionHeight = DisplayUtils.calcHeightFromGivenWidth(resources, maxPromotionWidth, p.popupIcons[0]);
        FrameLayout.LayoutParams homeMarketAdParams = new FrameLayout.LayoutParams(maxPromotionWidth, maxPromotionHeight, Gravity.START | Gravity.TOP);

        homeMarketAdParams.setMargins(homeAdImageLeftMargin, firstPromotionTopMargin, 0, 0);

        ImageView firstPromotion = new ImageView(context);

        // FIT_START scales the image into the view's box aligned to its top-left.
        firstPromotion.setScaleType(ImageView.ScaleType.FIT_START);
        firstPromotion.setImageDrawable(DisplayUtils.getBitmapDrawable(resources, p.popupIcons[0]));
        //empty bg
        firstPromotion.setBackgroundResource(0);
        firstPromotion.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        // The link at the same index as the popup image, so urls and popupIcons must stay
        // parallel.
        firstPromotion.setTag(R.string.PROMOTION_URL_KEY, p.urls[0]);
        firstPromotion.setVisibility(View.VISIBLE);
        firstPromotion.setLayoutParams(homeMarketAdParams);
        promotions.addView(firstPromotion);
        promotions.addViewToRecycle(firstPromotion);

        // Next top = previous top + previous height + gap. A 200-high title and a 300-high first
        // image put the second at 200 + 300 + 58 = 558.
        nextPromotionTopMargin = firstPromotionTopMargin + maxPromotionHeight + verticalSpace;
        maxPromotionHeight = DisplayUtils.calcHeightFromGivenWidth(resources, maxPromotionWidth, p.popupIcons[1]);
        FrameLayout.LayoutParams puzzleAdParams = new FrameLayout.LayoutParams(maxPromotionWidth, maxPromotionHeight, Gravity.START | Gravity.TOP);

        puzzleAdParams.setMargins(homeAdImageLeftMargin, nextPromotionTopMargin, 0, 0);

        ImageView secondPromotion = new ImageView(context);

        secondPromotion.setScaleType(ImageView.ScaleType.FIT_START);
        secondPromotion.setImageDrawable(DisplayUtils.getBitmapDrawable(resources, p.popupIcons[1]));
        secondPromotion.setBackgroundResource(0);
        secondPromotion.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        secondPromotion.setTag(R.string.PROMOTION_URL_KEY, p.urls[1]);
        secondPromotion.setVisibility(View.VISIBLE);
        secondPromotion.setLayoutParams(puzzleAdParams);
        promotions.addView(secondPromotion);
        promotions.addViewToRecycle(secondPromotion);

        // Same step from the second image: if it is 280 high, the third starts at 558 + 280 + 58 =
        // 896.
        nextPromotionTopMargin = nextPromotionTopMargin + maxPromotionHeight + verticalSpace;
        maxPromotionHeight = DisplayUtils.calcHeightFromGivenWidth(resources, maxPromotionWidth, p.popupIcons[2]);

        FrameLayout.LayoutParams parentAcademyMarketAdParams = new FrameLayout.LayoutParams(maxPromotionWidth, maxPromotionHeight, Gravity.START | Gravity.TOP);

        parentAcademyMarketAdParams.setMargins(homeAdImageLeftMargin, nextPromotionTopMargin, 0, 0);

        ImageView thirdPromotion = new ImageView(context);

        thirdPromotion.setScaleType(ImageView.ScaleType.FIT_START);
        thirdPromotion.setImageDrawable(DisplayUtils.getBitmapDrawable(resources, p.popupIcons[2]));
        thirdPromotion.setBackgroundResource(0);
        thirdPromotion.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        thirdPromotion.setTag(R.string.PROMOTION_URL_KEY, p.urls[2]);
        thirdPromotion.setVisibility(View.VISIBLE);
        thirdPromotion.setLayoutParams(parentAcademyMarketAdParams);
        promotions.addView(thirdPromotion);
        promotions.addViewToRecycle(thirdPromotion);
    }

    private static void addTwoPromotions(Context context, FrameLayoutWithRecycleMethod promotions, Resources resources, PromotionSet p, int yOffset) {
        int maxPromotionWidth = (int) (DisplayUtils.screenWidth * 0.41f);
        // The two-image layout starts lower, at the title height plus 15% of screen width: 162
        // more on a 1080-wide screen.
        int promotionTopMargin = yOffset + (int) (DisplayUtils.screenWidth * 0.15f);

        int firstPromotionLeftMargin = (int) ((float) DisplayUtils.screenWidth / 2 - (float) (maxPromotionWidth) / 2 + 0.5f);
        // The gap here is a quarter of the image width, not a share of screen height: 442 gives
        // 110.
        int verticalMarginBetweenImages = (int) (maxPromotionWidth * 0.25f);

        int maxPromotionHeight = DisplayUtils.calcHeightFromGivenWidth(resources, maxPromotionWidth, p.popupIcons[0]);
        FrameLayout.LayoutParams homePromotionParams = new FrameLayout.LayoutParams(maxPromotionWidth, maxPromotionHeight, Gravity.START | Gravity.TOP);

        homePromotionParams.setMargins(firstPromotionLeftMargin, promotionTopMargin, 0, 0);

        ImageView firstPromotion = new ImageView(context);

        firstPromotion.setScaleType(ImageView.ScaleType.FIT_START);
        //empty bg
        firstPromotion.setBackgroundResource(0);
        firstPromotion.setImageDrawable(DisplayUtils.getBitmapDrawable(resources, p.popupIcons[0]));
        firstPromotion.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        firstPromotion.setTag(R.string.PROMOTION_URL_KEY, p.urls[0]);
        firstPromotion.setVisibility(View.VISIBLE);
        firstPromotion.setLayoutParams(homePromotionParams);
        promotions.addViewToRecycle(firstPromotion);
        promotions.addView(firstPromotion);

        // Starting at 362 with a 300-high first image, the second starts at 362 + 300 + 110 = 772.
        promotionTopMargin = promotionTopMargin + maxPromotionHeight + verticalMarginBetweenImages;
        maxPromotionHeight = DisplayUtils.calcHeightFromGivenWidth(resources, maxPromotionWidth, p.popupIcons[1]);

        FrameLayout.LayoutParams puzzlePromotionParams = new FrameLayout.LayoutParams(maxPromotionWidth, maxPromotionHeight, Gravity.START | Gravity.TOP);

        puzzlePromotionParams.setMargins(firstPromotionLeftMargin, promotionTopMargin, 0, 0);

        ImageView secondPromotion = new ImageView(context);

        secondPromotion.setScaleType(ImageView.ScaleType.FIT_START);
        secondPromotion.setImageResource(p.popupIcons[1]);
        secondPromotion.setBackgroundResource(0);
        secondPromotion.setImageDrawable(DisplayUtils.getBitmapDrawable(resources, p.popupIcons[1]));
        secondPromotion.setVisibility(View.VISIBLE);
        secondPromotion.setTag(R.string.PROMOTION_CHECK_TYPE_KEY, "PROMOTION");
        secondPromotion.setTag(R.string.PROMOTION_URL_KEY, p.urls[1]);
        secondPromotion.setLayoutParams(puzzlePromotionParams);
        promotions.addView(secondPromotion);
        promotions.addViewToRecycle(secondPromotion);
    }

    static boolean shouldShowPromotions(Context context) {
        // True while the launch counter kept by AppPreferences.incrementTimesStarted is at most
        // 10. Counts 0 through 10 give true; 11 gives false.
        return AppPreferences.getTimesStarted(context) <= 10;
    }

    private static class AmazonPromotionSet extends PromotionSet {
        @Override
        int getIconRes(int originalRes) {
            // Keeps each app's own icon, so the corner icon depends on the random pick.
            return originalRes;
        }

        @Override
        protected String buildUrl(String packageName) {
            return "amzn://apps/android?p=" + packageName;
        }
    }

    private static class GooglePlayPromotionSet extends PromotionSet {
        @Override
        int getIconRes(int originalRes) {
            // Every entry maps to the same moregames drawable, so the corner icon is the same
            // whichever index is picked. popupIcons don't pass through here and stay per app.
            return R.drawable.moregames;
        }

        @Override
        protected String buildUrl(String packageName) {
            return "market://details?id=" + packageName;
        }
    }

    abstract static class PromotionSet {
        /**
         * Icons for the corner view. Index i in selectedIcons, popupIcons and urls always refers
         * to the same app.
         */
        private int[] selectedIcons;
        int[] popupIcons;
        final int selectedIcon;
        private final int selectedIndex;
        String[] urls;

        PromotionSet() {
            // loadByLanguage runs inside this constructor and calls the abstract getIconRes and
            // buildUrl. Subclass overrides therefore run before subclass fields are set and must
            // not rely on them.
            loadByLanguage();
            // Random pick among the loaded icons; with three entries the index is 0, 1 or 2.
            selectedIndex = randomIndex(selectedIcons.length);

            selectedIcon = selectedIcons[selectedIndex];
        }

        private void loadByLanguage() {
            // Uses the device's default locale, not the language saved through
            // AppPreferences.setLanguage.
            String currentLocale = Locale.getDefault().getLanguage();
            Log.d("Locale lang", Locale.getDefault().getLanguage() + " and the locale " + Locale.getDefault());

            // The listed languages get a different second app; the first and third apps are the
            // same in both branches.
            switch (currentLocale) {
                case "fi":
                case "ja":
                case "pt":
                case "zh":
                case "tr":
                    selectedIcons = new int[]{
                            getIconRes(R.drawable.app_icon_5),
                            getIconRes(R.drawable.app_icon_2),
                            getIconRes(R.drawable.app_icon_3)
                    };

                    //shown in the popup
                    popupIcons = new int[]{
                            R.drawable.app_icon_in_popup_5,
                            R.drawable.app_icon_in_popup_2,
                            R.drawable.app_icon_in_popup_3
                    };

                    urls = new String[]{
                            buildUrl("com.example.appforchildren"),
                            buildUrl("com.example.puzzlefortoddlersfree"),
                            buildUrl("com.example.puzzleforchildren")
                    };

                    break;
                default:
                    selectedIcons = new int[]{
                            getIconRes(R.drawable.app_icon_5),
                            getIconRes(R.drawable.app_icon_1),
                            getIconRes(R.drawable.app_icon_3)
                    };

                    //shown in the popup
                    popupIcons = new int[]{
                            R.drawable.app_icon_in_popup_5,
                            R.drawable.app_icon_in_popup_1,
                            R.drawable.app_icon_in_popup_3
                    };

                    urls = new String[]{
                            buildUrl("com.example.appforchildren"),
                            buildUrl("com.example.peekaboo"),
                            buildUrl("com.example.puzzleforchildren")
                    };

                    break;
            }
        }

        static PromotionSet create() {
            if (AppPreferences.getStore() == AppPreferences.StoreType.AMAZON) {
                return new AmazonPromotionSet();
            }

            return new GooglePlayPromotionSet();
        }

        abstract int getIconRes(int originalRes);

        protected abstract String buildUrl(String packageName);
    }
}
