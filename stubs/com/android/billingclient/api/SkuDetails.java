// Stand-in for Google Play Billing's SkuDetails: the product id it was asked for.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Takes only the id, where the library's SkuDetails is built from product JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
