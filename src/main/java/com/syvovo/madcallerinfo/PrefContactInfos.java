/*
 * Lets the user pick which contact details are shown, using seven checks over a dimmed window.
 * onCreate fills each check from its show key, true when unset, and shows a banner ad unless
 * proVer is set. Each click handler reads its key from storage, stores the inverse with commit and
 * sets the check to match. The stored value, not the widget, decides the new state.
 */
package com.syvovo.madcallerinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrefContactInfos extends AppCompatActivity {

	/**
	 * Taken before super.onCreate; the single editor is reused for every toggle.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	private CheckedTextView phoneticCheck;
	private CheckedTextView companyCheck;
	private CheckedTextView relationshipsCheck;
	private CheckedTextView birthdayCheck;
	private CheckedTextView websitesCheck;
	private CheckedTextView notesCheck;
	private CheckedTextView addressesCheck;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		prefs = getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		// The layout must contain all seven check ids, since each cast result is used without a
		// null check.
		setContentView(R.layout.activity_pref_contact_infos);
		
		dimWindow();
		
		phoneticCheck = (CheckedTextView) this.findViewById(R.id.show_phonetic_check); 
		companyCheck = (CheckedTextView) this.findViewById(R.id.show_company_check);
		relationshipsCheck = (CheckedTextView) this.findViewById(R.id.show_relationships_check);
		birthdayCheck = (CheckedTextView) this.findViewById(R.id.show_birthday_check);
		websitesCheck = (CheckedTextView) this.findViewById(R.id.show_websites_check);
		notesCheck = (CheckedTextView) this.findViewById(R.id.show_notes_check);
		addressesCheck = (CheckedTextView) this.findViewById(R.id.show_addresses_check); 
		
		// Each check starts from its stored key, and all seven default to true.
		phoneticCheck.setChecked(prefs.getBoolean("showPhonetic", true));
		companyCheck.setChecked(prefs.getBoolean("showCompany", true));
		relationshipsCheck.setChecked(prefs.getBoolean("showRelationships", true));
		birthdayCheck.setChecked(prefs.getBoolean("showBirthday", true));
		websitesCheck.setChecked(prefs.getBoolean("showWebsites", true));
		notesCheck.setChecked(prefs.getBoolean("showNotes", true));			
		addressesCheck.setChecked(prefs.getBoolean("showAddresses", true));
		
		if (!prefs.getBoolean("proVer", false)){
			((AdView)findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
			(findViewById(R.id.adView)).setVisibility(View.VISIBLE); 
		}
 	}
	
		
	//dimWindow: dim the background
	private void dimWindow() {
		// Same dimming as the caller info screen: dim behind at 0.4.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Ends only this activity.
	 */
	public void onClickClose(View v) {
		finish();
	}

	public void onClickShowPhonetic(View view) {
		// Example: with showPhonetic unset, the read gives true, so false is stored and the box is
		// cleared; a second click stores true again.
		Boolean isChecked = prefs.getBoolean("showPhonetic",true);
		
		phoneticCheck.setChecked(!isChecked);
		editor.putBoolean("showPhonetic", !isChecked).commit();
	}

	/**
	 * The remaining handlers follow the same read, invert and commit pattern, each on its own key
	 * and check.
	 */
	public void onClickShowCompany(View view) {
		Boolean isChecked = prefs.getBoolean("showCompany",true);
		
		companyCheck.setChecked(!isChecked);
		editor.putBoolean("showCompany", !isChecked).commit();
	}

	public void onClickShowRelationships(View view) {

		Boolean isChecked = prefs.getBoolean("showRelationships",true);
		
		relationshipsCheck.setChecked(!isChecked);
		editor.putBoolean("showRelationships", !isChecked).commit();
	}

	public void onClickShowBirthday(View view) {

		Boolean isChecked = prefs.getBoolean("showBirthday",true);
		
		birthdayCheck.setChecked(!isChecked);
		editor.putBoolean("showBirthday", !isChecked).commit();
	}

	public void onClickShowWebsites(View view) {

		Boolean isChecked = prefs.getBoolean("showWebsites",true);
		
		websitesCheck.setChecked(!isChecked);
		editor.putBoolean("showWebsites", !isChecked).commit();
	}

	public void onClickShowNotes(View view) {

		Boolean isChecked = prefs.getBoolean("showNotes",true);
		
		notesCheck.setChecked(!isChecked);
		editor.putBoolean("showNotes", !isChecked).commit();

	}

	public void onClickShowAddresses(View view) {

		Boolean isChecked = prefs.getBoolean("showAddresses",true);
		
		addressesCheck.setChecked(!isChecked);
		editor.putBoolean("showAddresses", !isChecked).commit();
	}
}
