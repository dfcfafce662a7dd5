// Stand-in for Google Play Billing's BillingClient: a small store on this device. It echoes the
// product ids asked for and owns nothing, so a billing flow ends cancelled: unpaid. Only a test's
// own call to answerNextFlow changes how the next flow ends; an approved purchase is delivered
// unacknowledged, and once acknowledged it is owned and queryPurchasesAsync returns it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build never checks it ran; the library's build throws without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static int nextFlowResponse = BillingResponseCode.USER_CANCELED;
    private static int nextFlowPurchaseState;

    /**
     * For tests only: the next billing flow ends with this response code and, when it is OK,
     * delivers a purchase in this Purchase.PurchaseState. Flows after it end cancelled again.
     */
    public static void answerNextFlow(int responseCode, int purchaseState) {
        nextFlowResponse = responseCode;
        nextFlowPurchaseState = purchaseState;
    }

    /** For each application, the products it owns: product id to purchase token. */
    private static final Map<Context, Map<String, String>> OWNED = new WeakHashMap<>();

    private final Map<String, String> owned;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> delivered = new HashMap<>();
    private int tokens;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        owned = OWNED.computeIfAbsent(context.getApplicationContext(), app -> new HashMap<>());
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always reports OK on the main looper, never disconnects; the library connects to Google Play
     * and can fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Returns details for every id asked for, carrying only the id; the library returns only
     * products the store knows.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Shows no purchase screen: the outcome is whatever answerNextFlow set, otherwise
     * USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int response = nextFlowResponse;
        List<Purchase> purchases = null;
        if (response == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), nextFlowPurchaseState,
                    "token-" + (++tokens), false);
            delivered.put(purchase.getPurchaseToken(), purchase);
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        nextFlowResponse = BillingResponseCode.USER_CANCELED;
        List<Purchase> result = purchases;
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(response), result));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = delivered.get(params.getPurchaseToken());
        int response = BillingResponseCode.ERROR;
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            delivered.remove(params.getPurchaseToken());
            owned.put(purchase.getSkus().get(0), purchase.getPurchaseToken());
            response = BillingResponseCode.OK;
        }
        int code = response;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    /**
     * Ignores skuType.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            purchases.add(new Purchase(entry.getKey(), Purchase.PurchaseState.PURCHASED, entry.getValue(), true));
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }
}
