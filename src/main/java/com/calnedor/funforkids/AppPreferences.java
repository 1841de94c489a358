/*
 * Reads and writes the app's settings in one private SharedPreferences file whose name starts with
 * the store code: purchase state, per-category unlock flags, chosen language, launch count and
 * review counters. Purchase state controls content. Once the "purchase" flag is set, every
 * ThemeCategory and PuzzleType counts as unlocked; otherwise only categories flagged featured and
 * puzzle types flagged isFree do. Every write goes through commit, so it is on storage when the
 * method returns.
 */
package com.calnedor.funforkids;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.gameengine.Language;

public class AppPreferences {
    /**
     * Fixed at GOOGLE_PLAY. Its code goes into the preferences file name, and PromotionSet.create
     * picks its subclass from this value.
     */
    private static  final StoreType store = StoreType.GOOGLE_PLAY;

    public static Date getPurchaseDate(Context context) {
        SharedPreferences prefs = getPreferences(context);
        long date = prefs.getLong("purchaseDate", 0L);

        // 0 is the default when no date was ever stored. In that case the current time is
        // returned, so callers can't tell a missing date from a purchase made just now.
        if(date > 0) {
            return new Date(date);
        }

        return new Date();
    }

    //unlock all if purchased, or free ones if not purchased
    public static Set<ThemeCategory> getUnlockedProducts(Context context) {
        Set<ThemeCategory> result;

        // When purchased, every category is returned, hidden ones included, and the per-category
        // key flags are not read.
        if(isPurchased(context)) {
            result = new HashSet<>();
            ThemeCategory[] items = ThemeCategory.values();

            for(ThemeCategory item : items) {
                result.add(item);
            }
        }
        else {
            result = getFreeProducts();
        }

        return result;
    }

    /**
     * Gives the non-hidden categories whose own key flag is true, but only while the purchase flag
     * is set. If it isn't set, or no flag matched, the featured set is returned instead, so the
     * result is empty only when no category is featured.
     */
    public static Set<ThemeCategory> getPurchasedProducts(Context context) {
        boolean found = false;
        Set<ThemeCategory> items = new HashSet<>();

        if(isPurchased(context)) {
            found = true;
            SharedPreferences prefs = getPreferences(context);
            ThemeCategory[] values = ThemeCategory.values();

            for(ThemeCategory product :  values) {
                if(prefs.getBoolean(product.key, false)) {
                    if(!product.hidden) {
                        items.add(product);
                    }
                }
            }
        }

        if (!found || items.isEmpty()) {
            items = getFreeProducts();
        }

        return items;
    }

    public static Set<PuzzleType> getUnlockedItems(Context context) {
        Set<PuzzleType> result;

        if(isPurchased(context)) {
            PuzzleType[] items = PuzzleType.values();
            result = new HashSet<>(Arrays.asList(items));
        }
        else {
            result = getFreeItems();
        }

        return result;
    }

    private static Set<ThemeCategory> getFreeProducts() {
        Set<ThemeCategory> result = new HashSet<>();

        for (ThemeCategory product : ThemeCategory.values()) {
            if (product.featured) result.add(product);
        }

        return result;
    }

    private static Set<PuzzleType> getFreeItems() {
        Set<PuzzleType> result = new HashSet<>();

        for (PuzzleType item : PuzzleType.values()) {
            if (item.isFree) result.add(item);
        }

        return result;
    }

    public static Language getLanguage(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The empty string is the default and means no choice was saved.
        final String prefsLangCode = prefs.getString("language", "");
        final String systemLangCode = Locale.getDefault().getLanguage();

        //if preferences language is set and different than the deviceLanguage then we will select the language from preferences
        if ((prefsLangCode.length() > 0) && !systemLangCode.equals(prefsLangCode)) {
            return Language.fromCode(prefsLangCode);
        }

        // Reached when nothing is stored or the stored code equals the device's. For example,
        // nothing stored on an "en" device gives Language.fromCode("en"), while a stored "de" on
        // that device would have returned at the branch above.
        return Language.fromCode(systemLangCode);
    }

    public static int getReviewShowCount(Context context) {
        return getPreferences(context).getInt("nrOfReviewShowed", 0);
    }

    public static SharedPreferences getPreferences(Context context) {
        Log.d("", "getSharedPreferences: conext null " + (context == null));

        // The file name joins the store code with a string resource, so each StoreType keeps
        // separate settings. MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(store.code + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static StoreType getStore() {
        return store;
    }

    public static boolean hasReviewed(Context context) {
        return getPreferences(context).getBoolean("hasreviewed", false);
    }

    public static void incrementTimesStarted(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // Read, add one, write back. A stored 4 becomes 5, and commit puts it on storage before
        // returning.
        int value = prefs.getInt("nrOfTimesStarted", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("nrOfTimesStarted", ++value);
        editor.commit();
    }

    public static void incrementReviewShowCount(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt("nrOfReviewShowed", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("nrOfReviewShowed", ++value);
        editor.commit();

    }

    public static boolean isPurchased(Context context) {
        return getPreferences(context).getBoolean("purchase", false);
    }

    public static int getTimesStarted(Context context) {
        return getPreferences(context).getInt("nrOfTimesStarted", 0);
    }

    /**
     * Sets every category's key flag to true but leaves the purchase flag alone.
     * getPurchasedProducts ignores these flags until that flag is set.
     */
    public static void unlockAll(Context context) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();

        for (ThemeCategory product : ThemeCategory.values()) {
            editor.putBoolean(product.key, true);
        }

        editor.commit();
    }

    public static void resetPreferences(Context context, boolean alwaysReset) {
        final SharedPreferences prefs = getPreferences(context);

        // Runs once on a fresh file, or on every call with alwaysReset true. The marker written
        // below makes later calls with alwaysReset false do nothing.
        if (!prefs.getBoolean("defaultValuesSet", false) || alwaysReset) {
            final SharedPreferences.Editor editor = prefs.edit();

            // This also wipes purchase state, unlock flags, language and counters.
            // SharedPreferences applies clear before the puts of the same editor, so the marker
            // survives.
            editor.clear();
            editor.putBoolean("defaultValuesSet", true);
            System.out.println("going in reset prefss");
            editor.commit();
        }
    }

    public static void setHasReviewed(Context context, boolean hasReviewed) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putBoolean("hasreviewed", hasReviewed);
        editor.commit();
    }

    public static void setLanguage(Context context, Language language) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putString("language", language.code);
        editor.commit();
    }

    public static void setPurchased(Context context, boolean purchased, Date purchaseDate) {
        final SharedPreferences prefs = getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        if (purchased) {
            editor.putBoolean("purchase", true);
            // Keeps the first purchase date: a later call with purchased true leaves a stored date
            // untouched. purchaseDate must be non-null when none is stored yet.
            if (!prefs.contains("purchaseDate")) {
                editor.putLong("purchaseDate", purchaseDate.getTime());
            }
        } else {
            // Removing both keys makes isPurchased false and makes getPurchaseDate fall back to
            // the current time.
            editor.remove("purchase");
            editor.remove("purchaseDate");
        }

        editor.commit();
    }

    public static void setProductUnlocked(Context context, ThemeCategory product, boolean unlocked) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putBoolean(product.key, unlocked);
        editor.commit();
    }

    public enum StoreType {
        GOOGLE_PLAY("google"),
        AMAZON("amazon");

        public final String code;

        StoreType(String code) {
            this.code = code;
        }
    }
}
