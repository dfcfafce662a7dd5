/*
 * Shows the caller info settings as a dimmed floating screen. onCreate loads stored values into
 * the two spinners and the two checks, and the spinners and toggles write back through one shared
 * editor with commit. The enable toggle greys out and disables every other row. The after-call
 * toggle works only with the proVer flag; without it, the toggle opens an upsell dialog instead.
 * Three rows open their own settings activities with a scale-up transition.
 */
package com.syvovo.madcallerinfo;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Caller info settings screen. Every change is committed at once to the
 * "com.syvovo.madcallerinfo" preferences.
 */
public class PrefCallerInfo extends AppCompatActivity {
	
	/**
	 * Both are taken before super.onCreate and reused by every handler, so one editor serves all
	 * writes.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	private CheckedTextView callerInfoCheck;
	private View positionRow;
	private Spinner positionSpinner;
	private View sizeRow;
	private Spinner sizeSpinner;
	private View contactInfosRow;
	private View sayNameRow;
	private View colorOptionsRow;
	private CheckedTextView showAfterCallCheck;
	/**
	 * Read once in onCreate and used to decide whether to pass a transition bundle.
	 */
	private int sdkVersion;
	
	// onClickClose: finish the activity, quit the floating window
	public void onClickClose(View v) {
		finish();
	}
	
	//onCreate: set the spinners' positions from settings
	@Override
	public void onCreate(Bundle savedInstanceState) {

		prefs = getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		sdkVersion = Build.VERSION.SDK_INT;
		
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		setContentView(R.layout.activity_pref_caller_info);
		
		dimWindow();
		// The result stays canceled unless the upsell's confirm button sets RESULT_OK.
		setResult(RESULT_CANCELED);
		
		callerInfoCheck = (CheckedTextView) this.findViewById(R.id.enableCheck); 		
	 	positionRow = findViewById(R.id.placementRow);
		positionSpinner = (Spinner) findViewById(R.id.position_spinner);
		sizeRow = findViewById(R.id.sizeRow);
		sizeSpinner = (Spinner) findViewById(R.id.size_spinner);
		contactInfosRow = findViewById(R.id.contactRow);
		sayNameRow = findViewById(R.id.saynameRow);
		colorOptionsRow = findViewById(R.id.colorsRow);
		showAfterCallCheck = (CheckedTextView) this.findViewById(R.id.showAfterCallCheck); 

		// Both toggles default to true when their key is unset.
		showAfterCallCheck.setChecked(prefs.getBoolean("showAfterCall", true));

		// Passing the stored value also writes it back, so on first launch callerInfoEnabled is
		// stored as true and the rows are set to match.
		setCallerInfoEnabled(prefs.getBoolean("callerInfoEnabled",true));
		
		//Select the item from the position spinners
		// Position index defaults to 1 when nothing is stored. Selected at once, before the listener
		// is set, so the first layout reports no change and a manual placement is kept.
		positionSpinner.setSelection(prefs.getInt("CallerInfoPos", 1), false);
		positionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

	    	@Override
	    	public void onItemSelected(AdapterView<?> parent, View view,
		    		int position, long id) {
		    		// A new position resets the saved xLoc and yLoc to 0 and clears vCInfoMoved
		    		// before the new index is stored.
		    		editor.putInt("xLoc", 0);
		    	    editor.putInt("yLoc", 0);
		    	    editor.putBoolean("vCInfoMoved", false);
		    		editor.putInt("CallerInfoPos", position);
		    		editor.commit();
		    	}
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parent) {}
	    });

		// The size index also defaults to 1, and each selection is committed as CallerInfoSize.
		sizeSpinner.setSelection(prefs.getInt("CallerInfoSize", 1));
		sizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	    	@Override
	    	public void onItemSelected(AdapterView<?> parent, View view,
	    			int position, long id) {
	    		editor.putInt("CallerInfoSize", position);
	    		editor.commit();
	    	}
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parent) {}
	    });
	
		// Without the proVer flag, a banner ad is requested and the ad view is made visible.
		if (!prefs.getBoolean("proVer", false)){
			((AdView)findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
			(findViewById(R.id.adView)).setVisibility(View.VISIBLE); 
		}
		
 	}
	
	//dimWindow: dim the background
	private void dimWindow() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
 
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);
	}
	
	//showDialog: assign layouts and handlers for upsells
	private void showDialog(String btnType, String bodyText) {	
		// Only get_pro_version has a layout. The dialog's dim of 0.7 is applied once it has been
		// shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		
		View myView = null;
		
		if (btnType.equals("get_pro_version")) {
			myView = LayoutInflater.from(this).inflate(R.layout.confirm_pro_get, null);
		} 
		
		builder.setView(myView);

		final AlertDialog upsellDialog = builder.create();
		upsellDialog.show();
		
		WindowManager.LayoutParams layoutParams = upsellDialog.getWindow().getAttributes();
		layoutParams.dimAmount = 0.7f;
        upsellDialog.getWindow().setAttributes(layoutParams);

		// The body text goes into the inputTitle view of the inflated layout.
		TextView bodyTextView = (TextView) myView.findViewById(R.id.inputTitle);
	    if (bodyTextView != null) {
	    	bodyTextView.setText(bodyText);
	    }
	    
	 	Button okButton = (Button)myView.findViewById(R.id.confirm_button);
	    if (okButton != null) { 
	    	okButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View view) {
	    	        // Confirming returns RESULT_OK and closes both the dialog and the activity;
	    	        // declining only closes the dialog.
	    	        setResult(RESULT_OK);
	    	        upsellDialog.dismiss();
	    	        finish();      	
	            }
	    	});
		}
	    
		Button cancelButton = (Button)myView.findViewById(R.id.decline_button);
	    if (cancelButton != null) {
	    	cancelButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	    				    
	            	upsellDialog.dismiss();

	            }
	    	});
	    }
    
	}
	
	//setCallerInfoEnabled: (dis)able when the enabled check is toggled
	private void setCallerInfoEnabled(Boolean enabled) {
		// Commits first, then syncs the check and the rows. Disabled rows show at 0.3 alpha and
		// enabled ones at 1.0.
		editor.putBoolean("callerInfoEnabled", enabled).commit();
		callerInfoCheck.setChecked(enabled);
		
		if (enabled){
			
			positionRow.setAlpha(1.0f);
			positionSpinner.setAlpha(1.0f);
			positionSpinner.setEnabled(true);

			sizeRow.setAlpha(1.0f);
			sizeSpinner.setAlpha(1.0f);
			sizeSpinner.setEnabled(true);

			contactInfosRow.setAlpha(1.0f);
			contactInfosRow.setEnabled(true);

			sayNameRow.setAlpha(1.0f);
			sayNameRow.setEnabled(true);

			colorOptionsRow.setAlpha(1.0f);
			colorOptionsRow.setEnabled(true);

			showAfterCallCheck.setAlpha(1.0f);
			showAfterCallCheck.setEnabled(true);
		} else {
			positionRow.setAlpha(0.3f);
			positionSpinner.setAlpha(0.3f);
			positionSpinner.setEnabled(false);

			sizeRow.setAlpha(0.3f);
			sizeSpinner.setAlpha(0.3f);
			sizeSpinner.setEnabled(false);				

			contactInfosRow.setAlpha(0.3f);
			contactInfosRow.setEnabled(false);

			sayNameRow.setAlpha(0.3f);
			sayNameRow.setEnabled(false);

			colorOptionsRow.setAlpha(0.3f);
			colorOptionsRow.setEnabled(false);

			showAfterCallCheck.setAlpha(0.3f);
			showAfterCallCheck.setEnabled(false);
		}
	}
	
	//onClickEnable: (dis)able the caller info
	public void onClickEnable(View view) {
		
		// The new state is taken from storage, not from the checkbox, with true when unset. For
		// example, a stored true gives false, and the rows are greyed out.
		Boolean callerInfoEnabled = prefs.getBoolean("callerInfoEnabled",true);
		setCallerInfoEnabled(!callerInfoEnabled);
	}
	
	//onClickShowAfterCall: show caller info window after call 
	public void onClickShowAfterCall(View view) {
		
		// Without proVer the toggle does not change; the upsell dialog opens instead.
		if (!prefs.getBoolean("proVer", false)) {

			showDialog("get_pro_version", getResources().getString(R.string.get_pro_for_this));
			
		} else {
			
			// Pro users flip the stored value, which defaults to true, and the checkbox together.
			Boolean showAfterCall = prefs.getBoolean("showAfterCall",true);

			showAfterCallCheck.setChecked(!showAfterCall);
			editor.putBoolean("showAfterCall", !showAfterCall).commit();

		}
	}

	//onClickContactInfos: opens the select contact infos preference screen
	public void onClickContactInfos(View v) {
		Intent intent = new Intent(getBaseContext(), PrefContactInfos.class);
		// From API 16 the new screen scales up from the clicked row's bounds; older versions start
		// it without options.
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		} else {
			startActivity(intent);
		}
	}

	//onClickSayName: opens the Say Name settings
	public void onClickSayName(View v) {
		Intent intent = new Intent(getBaseContext(), PrefSayName.class);
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		} else {
			startActivity(intent);
		}
	}

	//onClickColorOptions: click handler for the color options
	public void onClickColorOptions(View v) {
		Intent intent = new Intent(getBaseContext(), ColorOptions.class);
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		} else {
			startActivity(intent);
		}
	}	

}
