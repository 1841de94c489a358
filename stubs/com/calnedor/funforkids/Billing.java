package com.calnedor.funforkids;

/**
 * Stand-in for the app store's billing library: only the checked exception its callers catch.
 */
public final class Billing {

    public static class PurchaseException extends Exception {
        public PurchaseException(String message) {
            super(message);
        }
    }
}
