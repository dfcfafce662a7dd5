/*
 * Drives the settings screens under Robolectric as a user and the system would: each test opens
 * the settings activity, answers its permission request, clicks through the dialogs and rows it
 * shows, and then checks stored preferences, view states and which activity opened or finished.
 * The three private helpers supply the input the framework would otherwise get from outside:
 * clickInDialog acts on the most recent dialog, answerPermissions returns a result for the pending
 * permission request, and release ends a drag on a seek bar. Calls must follow the screen's own
 * order, since a helper only finds a dialog or a request after the step that creates it.
 */
package com.syvovo.madcallerinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTestBase {

    /**
     * Order matters: the request check compares the arrays element by element, and
     * answerPermissions pairs its results with these names by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};

    /**
     * Clicks the view with this id in whichever dialog was shown last and returns that same
     * dialog, so the caller can use isShowing to tell whether the click closed it or left it open.
     */
    private static Dialog clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
        return dialog;
    }

    /** Answers the screen's pending permission request as the system does, with these results. */
    private static void answerPermissions(Activity activity, int... results) {
        // Results line up with PERMISSIONS by position; 0 is PackageManager.PERMISSION_GRANTED, so
        // answering (denied, 0, 0) refuses only READ_CONTACTS.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The permission request is recorded as an activity started for result; taking that record
        // and feeding its intent back delivers the answer, so each call consumes one pending
        // request and needs one to be there.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * setProgress alone never calls onStopTrackingTouch, so the listener the screen registered is
     * called by hand, as when a finger lifts; a value saved on release is stored only then.
     */
    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Expects request code 102 for the three permissions, and refusing any one of them shows the
     * permissionsNeeded dialog. Later and Negative only close it, Positive asks again, which the
     * next answerPermissions then answers, and Exit finishes the screen.
     */
    @Test
    public void settingsAskForPermissionsAndARefusalShowsTheDialog() {
        Activity settings = settings();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        answerPermissions(settings, denied, 0, 0);
        assertEquals(settings.getString(R.string.permissionsNeeded), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText());
        assertFalse(clickInDialog(R.id.dialogLater).isShowing());
        clickInDialog(R.id.dialogPositive);
        answerPermissions(settings, 0, denied, 0);
        assertFalse(clickInDialog(R.id.dialogNegative).isShowing());
        clickInDialog(R.id.dialogPositive);
        answerPermissions(settings, 0, 0, denied);
        clickInDialog(R.id.dialogExit);
        assertTrue(settings.isFinishing());
    }

    /**
     * With every permission granted but overlays forbidden, the first dialog's positive button
     * must start the overlay settings with code 101, and coming back, even cancelled, must show a
     * fresh dialog because overlays are still forbidden.
     */
    @Test
    public void withoutOverlayRightTheDialogLeadsToItsSettingsAndRechecksOnReturn() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(false);
        Activity settings = settings();
        clickInDialog(R.id.dialogPositive);
        ShadowActivity.IntentForResult overlay = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(101, overlay.requestCode);

        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(settings).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        // Runs main-looper work due within the next second as well as what is due now, and the
        // dialog checks below are made only after it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Compares identity: the old dialog may still be open, so only a different object shows
        // that the screen checked again.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The settings rows open PrefInfo and PrefCallerInfo; infoClose finishes the info screen and
     * closeButton finishes settings.
     */
    @Test
    public void settingsButtonsOpenInfoAndCallerInfoAndClose() {
        Activity settings = settings();
        Activity info = open(settings, R.id.settingLayoutInfo);
        assertTrue(info instanceof PrefInfo);
        info.findViewById(R.id.infoClose).performClick();
        assertTrue(info.isFinishing());
        assertTrue(open(settings, R.id.settingLayoutCallerInfo) instanceof PrefCallerInfo);
        settings.findViewById(R.id.closeButton).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void callerInfoScreenStoresItsSettingsAndOpensItsRows() {
        // Set before the screen opens so the next assert shows that opening leaves it true; only
        // choosing a position, below, clears it.
        prefs().edit().putBoolean("vCInfoMoved", true).commit();
        Activity callerInfo = open(settings(), R.id.settingLayoutCallerInfo);
        assertTrue(prefs().getBoolean("vCInfoMoved", false));
        callerInfo.findViewById(R.id.enableCheck).performClick();
        // The default passed to getBoolean is the opposite of the expected value throughout this
        // class, so an absent key fails the assert instead of passing by default.
        assertFalse(prefs().getBoolean("callerInfoEnabled", true));
        // Unchecking dims the colours row to exactly 0.3 alpha (delta 0) and disables the size
        // spinner; checking again enables it.
        assertEquals(0.3f, callerInfo.findViewById(R.id.colorsRow).getAlpha(), 0);
        assertFalse(callerInfo.findViewById(R.id.size_spinner).isEnabled());
        callerInfo.findViewById(R.id.enableCheck).performClick();
        assertTrue(prefs().getBoolean("callerInfoEnabled", false));
        assertTrue(callerInfo.findViewById(R.id.size_spinner).isEnabled());

        ((Spinner) callerInfo.findViewById(R.id.position_spinner)).setSelection(2);
        ((Spinner) callerInfo.findViewById(R.id.size_spinner)).setSelection(0);
        idle();
        // Position index 2 is stored as it is, and changing the position sets vCInfoMoved back to
        // false.
        assertEquals(2, prefs().getInt("CallerInfoPos", -1));
        assertFalse(prefs().getBoolean("vCInfoMoved", true));
        assertEquals(0, prefs().getInt("CallerInfoSize", -1));

        // Each row, opened from the caller-info screen, must start its own settings activity.
        assertTrue(open(callerInfo, R.id.contactRow) instanceof PrefContactInfos);
        assertTrue(open(callerInfo, R.id.saynameRow) instanceof PrefSayName);
        assertTrue(open(callerInfo, R.id.colorsRow) instanceof ColorOptions);
    }

    /**
     * Without proVer the first click stores showAfterCall as true and shows an upsell; decline
     * closes only the dialog, while confirm after a second click ends the screen with RESULT_OK.
     */
    @Test
    public void showAfterCallTogglesForProAndOtherwiseShowsTheUpsell() {
        Activity callerInfo = open(settings(), R.id.settingLayoutCallerInfo);
        callerInfo.findViewById(R.id.showAfterCallCheck).performClick();
        assertTrue(prefs().getBoolean("showAfterCall", true));
        assertFalse(clickInDialog(R.id.decline_button).isShowing());
        assertFalse(callerInfo.isFinishing());
        callerInfo.findViewById(R.id.showAfterCallCheck).performClick();
        clickInDialog(R.id.confirm_button);
        assertEquals(Activity.RESULT_OK, shadowOf(callerInfo).getResultCode());
        assertTrue(callerInfo.isFinishing());

        Activity settings = settings();
        // Written after settings() but before the caller-info screen opens, which is when the test
        // expects the screen to read it.
        prefs().edit().putBoolean("proVer", true).commit();
        callerInfo = open(settings, R.id.settingLayoutCallerInfo);
        callerInfo.findViewById(R.id.showAfterCallCheck).performClick();
        // As pro, the click turns the setting off and unchecks the box instead of showing the
        // upsell.
        assertFalse(prefs().getBoolean("showAfterCall", true));
        assertFalse(((CheckedTextView) callerInfo.findViewById(R.id.showAfterCallCheck)).isChecked());
    }

    @Test
    public void contactDetailChecksFlipTheirSettings() {
        Activity callerInfo = open(settings(), R.id.settingLayoutCallerInfo);
        Activity details = open(callerInfo, R.id.contactRow);
        // Checks and keys pair by index; each check must start ticked, and one click must clear
        // both the box and its stored key.
        int[] checks = {R.id.show_phonetic_check, R.id.show_company_check, R.id.show_relationships_check,
                R.id.show_birthday_check, R.id.show_websites_check, R.id.show_notes_check, R.id.show_addresses_check};
        String[] keys = {"showPhonetic", "showCompany", "showRelationships", "showBirthday", "showWebsites",
                "showNotes", "showAddresses"};
        for (int i = 0; i < checks.length; i++) {
            CheckedTextView check = details.findViewById(checks[i]);
            assertTrue(check.isChecked());
            check.performClick();
            // The key is the failure message, so a failing row names itself.
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
            assertFalse(check.isChecked());
        }
    }

    @Test
    public void sayNameScreenStoresItsSettings() {
        Activity sayName = open(open(settings(), R.id.settingLayoutCallerInfo), R.id.saynameRow);
        View options = sayName.findViewById(R.id.sayName_layoutOptions);
        // The options stay disabled until sayNameEnable is checked.
        assertFalse(options.isEnabled());
        sayName.findViewById(R.id.sayName_checkboxEnable).performClick();
        assertTrue(prefs().getBoolean("sayNameEnable", false));
        assertTrue(options.isEnabled());
        assertEquals(1f, sayName.findViewById(R.id.sayName_checkboxMute).getAlpha(), 0);
        sayName.findViewById(R.id.sayName_checkboxMute).performClick();
        // One click on mute must store false, and one on repeat must store true.
        assertFalse(prefs().getBoolean("sayNameMute", true));
        sayName.findViewById(R.id.sayName_checkboxRepeat).performClick();
        assertTrue(prefs().getBoolean("sayNameRepeat", false));
        SeekBar volume = sayName.findViewById(R.id.sayName_volumeBar);
        // The bar starts at 75, and releasing it at 30 stores 30 under volume.
        assertEquals(75, volume.getProgress());
        release(volume, 30);
        assertEquals(30, prefs().getInt("volume", 0));
    }
}
