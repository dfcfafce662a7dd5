// Stand-in for Google Play Billing's Purchase: one product, its state, token and acknowledgement.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    /**
     * Built from separate fields, where the library's Purchase is built from the purchase JSON and
     * its signature.
     */
    Purchase(String sku, int purchaseState, String purchaseToken, boolean acknowledged) {
        skus.add(sku);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
