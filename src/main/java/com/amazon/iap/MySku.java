/*
 * Lists each purchasable item id with the marketplace it is limited to, and maps an id reported by
 * the store back to its constant.
 */
package com.amazon.iap;

public enum MySku {
    // Define the marketplace in which the item is sold.
    ALL_CATEGORIES_SKU("com.calnedor.funforkids.allpuzzles" , null );
	
    private final String sku;
    private final String availableMarkpetplace;

    private MySku(final String sku, final String availableMarkpetplace) {
        this.sku = sku;
        this.availableMarkpetplace = availableMarkpetplace;
    }

    public String getAvailableMarketplace() {
        return this.availableMarkpetplace;
    }

    public String getSku() {
        return this.sku;
    }

    public static MySku fromSku(final String sku, final String marketpetplace) {
        if (ALL_CATEGORIES_SKU.getSku().equals(sku)) {
            // A null marketplace on either side counts as a match; otherwise the names are
            // compared ignoring case. Any other id gives null.
            if (marketpetplace == null || ALL_CATEGORIES_SKU.getAvailableMarketplace() == null
                    || (ALL_CATEGORIES_SKU.getAvailableMarketplace().equalsIgnoreCase(marketpetplace))) {
                return ALL_CATEGORIES_SKU;
            }
        }

        return null;
    }
}
