/*
 * Shows the pref_info layout as a screen with no title bar, and finishes when onClickClose is
 * invoked.
 */
package com.syvovo.madcallerinfo;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Info screen opened from the main settings' info button.
 */
public class PrefInfo extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because the framework throws once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_info);
	}

	public void onClickClose(View v) {
		finish();
	}
}
