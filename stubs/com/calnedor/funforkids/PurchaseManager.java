package com.calnedor.funforkids;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;


/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: init
 * makes it initialized and reports onFailed, a purchase reports onFailed, and there is no price.
 * onReady, the only road to the purchase, means the store confirms that the item
 * (MySku.ALL_CATEGORIES_SKU) is owned; only a test's own call to setOwnedForTest says so.
 */
public class PurchaseManager {

    public abstract static class PurchaseCallback {
        public abstract void onReady();

        public abstract void onFailed();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static PurchaseCallback callback;
    private static boolean initialized;
    private static boolean owned;

    /** Tests only: makes the stand-in store answer that the item is owned. */
    static void setOwnedForTest(boolean isOwned) {
        owned = isOwned;
    }

    public static void init(Context context, PurchaseCallback purchaseCallback) {
        callback = purchaseCallback;
        initialized = true;
        answer();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getPrice() {
        return null;
    }

    public static void purchase(Activity activity) {
        answer();
    }

    public static void release() {
        callback = null;
        initialized = false;
    }

    private static void answer() {
        final PurchaseCallback c = callback;
        if (c == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (owned) {
                    c.onReady();
                } else {
                    c.onFailed();
                }
            }
        });
    }
}
