/*
 * Drives whole incoming calls. Contacts are written through the contacts provider, and PHONE_STATE
 * broadcasts go through the app's receiver. The service starts and stops that the receiver
 * requests are then applied to a single CallListenerService controller. Assertions read the
 * overlay card from the window manager's added views, the foreground notification, text-to-speech
 * and audio state, and the activity started at call end. service and lastStart carry state from
 * one phoneState call to the next, so a ring followed by off-hook or idle acts on the same service
 * instance.
 */
package com.syvovo.madcallerinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CallTest extends AppTestBase {

    /**
     * This serves both as the contact's stored number and as the broadcast's incoming number in
     * most tests.
     */
    private static final String NUMBER = "+15550101";
    /**
     * Null while no service runs. It is created on the first start request and destroyed on a stop
     * request, mirroring one service lifetime.
     */
    private ServiceController<CallListenerService> service;
    /**
     * Holds the last start intent the receiver sent. It stays null when no start was ever
     * requested, which the no-start test asserts.
     */
    private Intent lastStart;

    /** Adds a contact with a name and phone number, as a contacts app would; returns its id. */
    private long addContact(String key, String first, String last, String number) {
        return addContact(key, first, last, number, null);
    }

    /**
     * The contact row carries the lookup key, display name and photo URI; name and phone go in as
     * data rows so the lookup can find them. For example, ("annKey", "Ann", "Lee", NUMBER) gives
     * the display name "Ann Lee", given name data2 "Ann", family name data3 "Lee" and phone data1
     * NUMBER.
     */
    private long addContact(String key, String first, String last, String number, String photoUri) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.LOOKUP_KEY, key);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, first + " " + last);
        contact.put(ContactsContract.Contacts.PHOTO_URI, photoUri);
        // parseId reads the new row's id from the last segment of the URI that insert returns.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        addData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", first, "data3", last);
        addData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", number);
        return id;
    }

    /**
     * Arguments come in column and value pairs, so their count must be even.
     */
    private void addData(long contactId, String mimetype, String... columnsAndValues) {
        ContentValues data = new ContentValues();
        data.put("contact_id", contactId);
        data.put("mimetype", mimetype);
        // Each pass consumes one column and its value, e.g. "data1", "Acme", "data4", "Manager"
        // makes two puts.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            data.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }

    /** Sends the PHONE_STATE broadcast and hands the service starts and stops it asks for on to the service. */
    private void phoneState(String state, String number) {
        // The number extra is set even for off-hook and idle, where the tests pass null.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // The broadcast reaches the receiver only once the main looper runs, so the start or stop
        // it requests is queued only after this.
        idle();
        // Only one pending start is read per broadcast, since the receiver sends at most one per
        // state.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            lastStart = started;
            // A second ring reuses the running service and delivers only a new command, as happens
            // with a service that is already started.
            if (service == null) {
                service = Robolectric.buildService(CallListenerService.class, started).create();
            }
            // The intent is replaced on every delivery, so the service sees this call's extras
            // rather than those of the first ring.
            service.withIntent(started).startCommand(0, 1);
            idle();
        }
        // A stop request destroys the controller and clears it, so the next ring creates a fresh
        // service.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
            idle();
        }
    }

    private List<View> windows() {
        // The shadow window manager lists the views added with addView in order; removed views
        // drop out of the list.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View card() {
        List<View> views = windows();
        // The newest added window is taken as the card, and null means no overlay is showing.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String monthDay(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Formats today plus the offset as a two-digit month and day, which the tests either
        // append to a year or use alone as a birthday.
        return new SimpleDateFormat("MM-dd").format(day.getTime());
    }

    @Test
    public void ringingCallFromContactShowsCardWithDetails() {
        // With photoStyle 2, the test expects the photo to be drawn oval.
        prefs().edit().putInt("photoStyle", 2).commit();
        long id = addContact("annKey", "Ann", "Lee", NUMBER);
        // For an organization row, data1 is the company and data4 the title, which the card is
        // expected to join as "Manager at Acme".
        addData(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "Acme", "data4", "Manager");
        addData(id, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1", "Met at the fair");
        addData(id, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data1", "1 Main Street");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);

        assertEquals("annKey", lastStart.getStringExtra("contactKey"));
        assertEquals(NUMBER, lastStart.getStringExtra("phoneNumber"));
        View card = card();
        assertNotNull(card);
        // The expected name has a leading space, exactly as the card is expected to set it.
        assertEquals(" Ann Lee", text(card, R.id.idNameValue));
        assertEquals("Manager at Acme", text(card, R.id.idCompanyValue));
        assertEquals(View.VISIBLE, card.findViewById(R.id.idCompanyLayout).getVisibility());
        assertEquals("Met at the fair", text(card, R.id.idNotesValue));
        assertEquals("1 Main Street", text(card, R.id.idAddressValue));
        // No website row was added, so its layout must be gone rather than shown empty.
        assertEquals(View.GONE, card.findViewById(R.id.idWebsiteLayout).getVisibility());
        assertTrue(((RoundedImageView) card.findViewById(R.id.idCIImageView)).isOval());
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) card.getLayoutParams()).gravity);
        // The service is expected to run in the foreground with a notification that names the
        // caller.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Ann Lee is calling", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void contactPhotoShowsOnTheCardInsteadOfTheDefaultAvatar() throws Exception {
        // A 64x48 red image is saved as a PNG file and given to the contact as a file URI.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The stored number is formatted while the broadcast number is digits only, so the lookup
        // has to match them anyway.
        addContact("bobKey", "Bob", "Ray", "(020) 7946-0958", Uri.fromFile(photo).toString());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "02079460958");

        RoundedImageView image = card().findViewById(R.id.idCIImageView);
        Bitmap shown = ((RoundedDrawable) image.getDrawable()).getSourceBitmap();
        // The photo is expected to be scaled to a 40 dp square, e.g. 40 pixels at density 1 and 80
        // at density 2. The centre pixel must still be red.
        int side = Math.round(40 * app.getResources().getDisplayMetrics().density);
        assertEquals(side, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(side / 2, side / 2));
    }

    private ShadowTextToSpeech speechStarted() {
        // Fires the registered init listener with SUCCESS, as a ready engine would, and then
        // returns the shadow whose spoken list the tests read.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return speech;
    }

    @Test
    public void sayNameSpeaksCallerOnceAtSetVolumeAndRestoresIt() {
        // volume is a percentage of the music stream's maximum; with a maximum of 15, 15 * 40 /
        // 100 = 6. The starting volume of 3 is what must be restored.
        prefs().edit().putBoolean("sayNameEnable", true).putInt("volume", 40).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        addContact("annKey", "Ann", "Lee", NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);

        ShadowTextToSpeech speech = speechStarted();
        assertEquals(List.of("Call from Ann Lee"), speech.getSpokenTextList());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Answering must stop the speech and put the music volume back to 3.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(speech.isStopped());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sayNameRepeatsFiveTimesAndStaysSilentWhenMutedInSilentMode() {
        // With repeat on, five utterances must be queued. In silent ringer mode none are, though
        // an engine instance is still created.
        prefs().edit().putBoolean("sayNameEnable", true).putBoolean("sayNameRepeat", true).commit();
        addContact("annKey", "Ann", "Lee", NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertEquals(5, speechStarted().getSpokenTextList().size());
        // Idle ends the first call, so the second ring starts a fresh service and a new
        // TextToSpeech instance.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertTrue(speechStarted().getSpokenTextList().isEmpty());
    }

    @Test
    public void answeringRemovesTheCard() {
        addContact("annKey", "Ann", "Lee", NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertNotNull(card());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Answering reaches the service as a start carrying removeVCInfo, not as a stop.
        assertTrue(lastStart.getBooleanExtra("removeVCInfo", false));
        assertNull(card());
    }

    @Test
    public void secondRingReplacesTheCard() {
        addContact("annKey", "Ann", "Lee", NUMBER);
        addContact("bobKey", "Bob", "Ray", "+15550202");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550202");
        assertEquals(1, windows().size());
        assertEquals(" Bob Ray", text(card(), R.id.idNameValue));
    }

    @Test
    public void serviceStartedOnlyToRemoveTheCardStopsCleanly() {
        // A service that never showed a card gets only the removal command and is destroyed at
        // once. It must not fail, and it must still open AfterCall.
        Robolectric.buildService(CallListenerService.class, new Intent().putExtra("removeVCInfo", true))
                .create().startCommand(0, 1).destroy();
        idle();
        assertTrue(next() instanceof AfterCall);
    }

    @Test
    public void callEndOpensAfterCallWithNameAndNumber() {
        addContact("annKey", "Ann", "Lee", NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Idle must remove the card and start AfterCall with the contact's name and number.
        assertNull(card());
        Activity afterCall = next();
        assertTrue(afterCall instanceof AfterCall);
        assertEquals("Ann Lee", text(afterCall.getWindow().getDecorView(), R.id.afterCallName));
        assertEquals(NUMBER, text(afterCall.getWindow().getDecorView(), R.id.afterCallNumber));
        afterCall.findViewById(R.id.afterCallClose).performClick();
        assertTrue(afterCall.isFinishing());
    }

    @Test
    public void callEndWithoutShowAfterCallOpensNothing() {
        prefs().edit().putBoolean("showAfterCall", false).commit();
        addContact("annKey", "Ann", "Lee", NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With showAfterCall false, no activity is requested at call end.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownNumberOrCallerInfoOffStartsNothing() {
        addContact("annKey", "Ann", "Lee", NUMBER);
        // An unknown number gives no lookup key, so the receiver starts nothing and lastStart
        // stays null.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15559999");
        assertNull(lastStart);
        // The known number is then ignored too, while callerInfoEnabled is false.
        prefs().edit().putBoolean("callerInfoEnabled", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertNull(lastStart);
    }

    @Test
    public void showSettingOffHidesItsRow() {
        // Only the notes row is switched off; the website row, which also has data, must still
        // show.
        prefs().edit().putBoolean("showNotes", false).commit();
        long id = addContact("annKey", "Ann", "Lee", NUMBER);
        addData(id, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1", "Met at the fair");
        addData(id, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1", "example.org");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertEquals(View.GONE, card().findViewById(R.id.idNotesLayout).getVisibility());
        assertEquals("example.org", text(card(), R.id.idWebsiteValue));
    }

    @Test
    public void birthdayGreetingOnlyOnTheDay() {
        long id = addContact("annKey", "Ann", "Lee", NUMBER);
        // data1 holds the event date and data2 3 marks it as a birthday type. A yyyy-MM-dd date
        // whose month and day are today gets the greeting appended.
        addData(id, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1", "1990-" + monthDay(0), "data2", "3");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertEquals("1990-" + monthDay(0) + " Happy birthday!", text(card(), R.id.idBirthdayValue));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        long other = addContact("bobKey", "Bob", "Ray", "+15550202");
        // A year-less date for tomorrow must be shown as stored, with no greeting.
        addData(other, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1", monthDay(1), "data2", "3");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550202");
        assertEquals(monthDay(1), text(card(), R.id.idBirthdayValue));
    }

    @Test
    public void xMarkDismissesAndDraggingRemembersTheSpot() {
        // With CallerInfoPos 0, the card is expected at top centre until it is dragged.
        prefs().edit().putInt("CallerInfoPos", 0).commit();
        addContact("annKey", "Ann", "Lee", NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        View card = card();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) card.getLayoutParams()).gravity);
        // Down at (10,10), a move to (60,90), then up: this 50 by 80 pixel drag must mark the card
        // as moved and store xPos, while keeping the same window.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 90, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 90, 0));
        assertTrue(prefs().getBoolean("vCInfoMoved", false));
        assertTrue(prefs().contains("xPos"));
        assertEquals(card, card());

        // The X mark removes the card without any stop request.
        card.findViewById(R.id.idXMarkImage).performClick();
        idle();
        assertNull(card());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // After the drag, a new card must use top-left gravity and the stored xPos instead of
        // CallerInfoPos.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) card().getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(prefs().getInt("xPos", -1), params.x);
    }
}
