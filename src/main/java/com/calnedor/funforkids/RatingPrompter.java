/*
 * Built only through create, which resolves the store URL and checks that some activity can open
 * it before returning an instance. Callers then test shouldPrompt and open getStoreUrl. Every
 * counter is read from AppPreferences, so the decision carries over between starts.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Decides when the splash asks for a review, and where the review is written: the app's page in
 * the store that AppPreferences.getStore names.
 */
public class RatingPrompter {

    /** The prompt waits for the third start and is shown at most three times. */
    private static final int MIN_TIMES_STARTED = 3;
    private static final int MAX_TIMES_SHOWN = 3;

    private final Context context;
    private final String storeUrl;

    private RatingPrompter(Context context, String storeUrl) {
        this.context = context;
        this.storeUrl = storeUrl;
    }

    /**
     * Throws when no app on the device can open the store page.
     */
    public static RatingPrompter create(Context context) throws Billing.PurchaseException {
        String url = PromotionViews.PromotionSet.create().buildUrl(context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no installed app handles the view intent, so the
        // failure is raised here rather than when the link is tapped.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new Billing.PurchaseException("no store app opens " + url);
        }
        return new RatingPrompter(context, url);
    }

    public boolean shouldPrompt() {
        // For example, on a third start, not yet reviewed and shown twice before, the prompt
        // appears. Once the show count reaches 3, it never appears again.
        return !AppPreferences.hasReviewed(context)
                && AppPreferences.getTimesStarted(context) >= MIN_TIMES_STARTED
                && AppPreferences.getReviewShowCount(context) < MAX_TIMES_SHOWN;
    }

    public String getStoreUrl() {
        return storeUrl;
    }
}
