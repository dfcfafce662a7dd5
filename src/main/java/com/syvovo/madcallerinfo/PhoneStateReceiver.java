/*
 * Turns phone-state broadcasts into commands for CallListenerService. One static flag is kept
 * across receiver instances, so answering and hanging up touch the service only when a ringing
 * call started it. On ringing, the incoming number is looked up in contacts and the service is
 * started with the lookup key and number, unless callerInfoEnabled is false (it defaults to true).
 * Off-hook sends a second start carrying removeVCInfo, and idle clears the flag and stops the
 * service.
 */
package com.syvovo.madcallerinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

/**
 * Receives android.intent.action.PHONE_STATE: a ringing call from a contact's number starts
 * CallListenerService, answering it removes the card, and the end of the call stops the service.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	/**
	 * Static, since each broadcast reaches a new receiver: set while the service runs for a call.
	 */
	private static boolean serviceStarted;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// One intent serves all three states: it addresses the service by class, so stopService
		// with it reaches the same service the starts did.
		Intent service = new Intent(context, CallListenerService.class);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// A null number or the caller-info switch turned off leaves serviceStarted as it was,
			// so a later off-hook or idle acts only if an earlier ring set it.
			if (number == null || !context.getSharedPreferences("com.syvovo.madcallerinfo",
					Context.MODE_PRIVATE).getBoolean("callerInfoEnabled", true)) {
				return;
			}
			String lookupKey = findLookupKey(context, number);
			// Numbers with no matching contact start nothing and leave the flag unset.
			if (lookupKey != null) {
				service.putExtra("contactKey", lookupKey);
				service.putExtra("phoneNumber", number);
				startService(context, service);
				serviceStarted = true;
			}
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			// This is sent as another start, not a stop, so the service stays up during the call;
			// the flag stays set so that idle can stop it.
			if (serviceStarted) {
				service.putExtra("removeVCInfo", true);
				startService(context, service);
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			if (serviceStarted) {
				// The flag is cleared first, so a repeated IDLE broadcast stops nothing.
				serviceStarted = false;
				context.stopService(service);
			}
		}
	}

	/**
	 * The lookup key of the contact that has this phone number, or null when none has it.
	 */
	private static String findLookupKey(Context context, String number) {
		// The number goes in as an encoded path segment, so characters such as '+', spaces or
		// parentheses don't break the URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// When several contacts share the number, only the first row's key is used. The
			// finally block closes the cursor on both paths.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	// The service calls startForeground, so from Android O on it is started as a foreground
	// service.
	private static void startService(Context context, Intent service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}
}
