/*
 * Shows the caller's name and number once a call is over, taking both from the launching intent.
 * The contact lookup key is resolved to a display name through the contacts provider, while the
 * number is shown as passed. onClickClose takes a View so the layout can bind it as a click
 * handler, and it finishes the activity.
 */
package com.syvovo.madcallerinfo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen opened by CallListenerService when a call ends: shows the caller's name, found by
 * "contactKey", and the "phoneNumber".
 */
public class AfterCall extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows over the lock screen and whatever app is in front when the call ends.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.after_call);

		// When the key is absent, the contacts query is skipped and the name view keeps its layout
		// text. The number below is still set.
		String lookupKey = getIntent().getStringExtra("contactKey");
		if (lookupKey != null) {
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			Cursor cursor = getContentResolver().query(uri,
					new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
			// The query can return null. With no matching row, moveToFirst is false and the name
			// is left unset.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					((TextView) findViewById(R.id.afterCallName)).setText(cursor.getString(0));
				}
				// The cursor is closed whether or not a row was found.
				cursor.close();
			}
		}
		((TextView) findViewById(R.id.afterCallNumber)).setText(getIntent().getStringExtra("phoneNumber"));
	}

	public void onClickClose(View v) {
		finish();
	}
}
