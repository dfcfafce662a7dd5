/*
 * Tests the in-app purchase that unlocks pro from the settings screen.
 * BillingClient.answerNextFlow queues the response code and purchase state that the next purchase
 * flow reports, before the pro row is clicked. The tests then check the proVer preference, the
 * toast text, and which rows and ads are shown. One test follows the upsell path: a pro-only
 * option on the caller-info screen shows a confirm dialog that returns RESULT_OK, and settings
 * answers that result by starting the purchase.
 */
package com.syvovo.madcallerinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProTest extends AppTestBase {

    private Activity settings;

    private void openSettings() {
        settings = settings();
    }

    private void clickPro() {
        settings.findViewById(R.id.settingLayoutPro).performClick();
        idle();
    }

    @Test
    public void approvedPurchaseIsAcknowledgedAndUnlocksPro() {
        openSettings();
        // The next flow answers OK with a purchased item, which must set proVer and show the
        // unlocked toast.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        clickPro();
        assertTrue(prefs().getBoolean("proVer", false));
        assertEquals(settings.getString(R.string.proUnlocked), ShadowToast.getTextOfLatestToast());
        // Once pro, both the pro row and the ad view are hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settingLayoutPro).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.adView).getVisibility());

        Activity callerInfo = open(settings, R.id.settingLayoutCallerInfo);
        // A pro user can toggle showAfterCall directly, with no upsell dialog. A fresh launch also
        // keeps the pro row hidden, so proVer persists.
        callerInfo.findViewById(R.id.showAfterCallCheck).performClick();
        assertFalse(prefs().getBoolean("showAfterCall", true));
        assertEquals(View.GONE, launch().findViewById(R.id.settingLayoutPro).getVisibility());
    }

    @Test
    public void unpaidShowsAdsAndProRowAndACancelledFlowChangesNothing() {
        openSettings();
        // Settings writes proVer as false when it opens, so the key exists before any purchase.
        assertTrue(prefs().contains("proVer"));
        assertFalse(prefs().getBoolean("proVer", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingLayoutPro).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.adView).getVisibility());
        // With no answer queued, the flow counts as cancelled: no toast is shown and proVer stays
        // false.
        clickPro();
        assertFalse(prefs().getBoolean("proVer", true));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingLayoutPro).getVisibility());
    }

    @Test
    public void upsellConfirmReturnsOkAndSettingsLaunchTheBillingFlow() {
        openSettings();
        settings.findViewById(R.id.settingLayoutCallerInfo).performClick();
        idle();
        // peek leaves the request queued so next() can still open it. The intent is kept so the
        // result can be delivered back to settings.
        Intent callerInfoIntent = shadowOf(settings).peekNextStartedActivity();
        Activity callerInfo = next();
        callerInfo.findViewById(R.id.showAfterCallCheck).performClick();
        // For a non-pro user, the option opens a confirm dialog, and confirming it must set
        // RESULT_OK on the caller-info screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(callerInfo).getResultCode());

        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        // The result is handed to settings directly, as on returning from the caller-info screen;
        // settings must then run the purchase flow.
        shadowOf(settings).receiveResult(callerInfoIntent, Activity.RESULT_OK, null);
        idle();
        assertTrue(prefs().getBoolean("proVer", false));
    }

    @Test
    public void pendingPurchaseShowsPendingToast() {
        openSettings();
        // A pending purchase must not unlock pro; only a toast says it is pending.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        clickPro();
        assertEquals(settings.getString(R.string.purchasePending), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("proVer", true));
    }

    @Test
    public void failedFlowShowsErrorToast() {
        openSettings();
        // An error response must show the error toast and leave proVer false.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.ERROR, Purchase.PurchaseState.UNSPECIFIED_STATE);
        clickPro();
        assertEquals(settings.getString(R.string.purchaseError), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("proVer", true));
    }
}
