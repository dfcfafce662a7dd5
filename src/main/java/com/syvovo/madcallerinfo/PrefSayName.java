/*
 * Shows a dimmed settings screen for the say-name feature. It has three check toggles and a volume
 * bar, all stored in the "com.syvovo.madcallerinfo" shared preferences. onCreate loads the stored
 * values into the views. Each click handler flips the stored boolean, mirrors it on its box and
 * commits it at once. While the feature is off, the mute, repeat and options views are disabled
 * and faded to 0.3 alpha.
 */
package com.syvovo.madcallerinfo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

public class PrefSayName extends AppCompatActivity {

	/**
	 * Editor built once in onCreate from prefs and reused by every handler, so the handlers work
	 * only after onCreate has run.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	private CheckedTextView enableBox;
	private CheckedTextView muteBox;
	private CheckedTextView repeatBox;
	private RelativeLayout optionsLayout;

	/**
	 * Method: applyDimming <br>
	 * Activity will be dimmed after applying the method.
	 */
	private void applyDimming() {
		// Dims whatever lies behind this window to 0.4 so the screen reads as an overlay.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.4f;
		getWindow().setAttributes(params);
	}

	/**
	 * Method: onClickClose <br>
	 * Closes this activity when the Close button is clicked.
	 * 
	 * @param v
	 *            General parameter required for onClick events
	 */
	public void onClickClose(View v) {
		finish();
	}

	public void onClickEnable(View v) {
		// Flips the stored value rather than the box state; with the false default, the first
		// click stores true.
		Boolean status = !prefs
				.getBoolean("sayNameEnable", false);
		enableBox.setChecked(status);
		editor.putBoolean("sayNameEnable", status)
				.commit();

		// Enabling restores full opacity and input on the dependent views, and disabling fades
		// them, the same styling onCreate applies at start.
		if(status){
			muteBox.setEnabled(true);
			muteBox.setAlpha(1.0f);
			repeatBox.setEnabled(true);
			repeatBox.setAlpha(1.0f);
			optionsLayout.setEnabled(true);
			optionsLayout.setAlpha(1.0f);
		}
		else{
			muteBox.setEnabled(false);
			muteBox.setAlpha(0.3f);
			repeatBox.setEnabled(false);
			repeatBox.setAlpha(0.3f);
			optionsLayout.setEnabled(false);
			optionsLayout.setAlpha(0.3f);
		}
	}

	public void onClickMute(View v) {
		// The default here is true, unlike the other keys, so the first click stores false.
		Boolean status = !prefs.getBoolean("sayNameMute",
				true);
		muteBox.setChecked(status);
		editor.putBoolean("sayNameMute", status).commit();
	}

	public void onClickRepeat(View v) {
		Boolean status = !prefs.getBoolean("sayNameRepeat",
				false);
		repeatBox.setChecked(status);
		editor.putBoolean("sayNameRepeat", status).commit();
	}

	/**
	 * OnCreate method automatically creates all the objects required. We apply
	 * dimming here and sets the objects to the screen. This is the first method
	 * that is called while invoking this activity.
	 * 
	 * @param savedInstanceState
	 *            data from savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Prefs and editor are ready before any view or click handler can use them.
		prefs = getSharedPreferences("com.syvovo.madcallerinfo",
				MODE_PRIVATE);
		editor = prefs.edit();

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_saysomething);
		applyDimming();

		enableBox = (CheckedTextView) findViewById(R.id.sayName_checkboxEnable);
		muteBox = (CheckedTextView) findViewById(R.id.sayName_checkboxMute);
		repeatBox = (CheckedTextView) findViewById(R.id.sayName_checkboxRepeat);
		optionsLayout = (RelativeLayout) findViewById(R.id.sayName_layoutOptions);

		// These defaults match the ones in the click handlers, so the shown state is the value
		// each flip starts from.
		enableBox.setChecked(prefs.getBoolean(
				"sayNameEnable", false));
		muteBox.setChecked(prefs.getBoolean("sayNameMute",
				true));
		repeatBox.setChecked(prefs.getBoolean("sayNameRepeat",
				false));

		// Only the disabled look is set here; when the feature is on, the views keep their layout
		// state.
		if(!enableBox.isChecked()){
			muteBox.setEnabled(false);
			muteBox.setAlpha(0.3f);
			repeatBox.setEnabled(false);
			repeatBox.setAlpha(0.3f);
			optionsLayout.setEnabled(false);
			optionsLayout.setAlpha(0.3f);
		}

		SeekBar volBar = (SeekBar) findViewById(R.id.sayName_volumeBar);
		// Volume defaults to 75 and is written only when the user lifts the finger, not on every
		// progress step.
		volBar.setProgress(prefs.getInt("volume",75));
		volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				editor.putInt("volume", seekBar.getProgress()).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
}
