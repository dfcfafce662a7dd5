/*
 * Shows a floating card with the caller's contact details over other apps while a call comes in,
 * can speak the caller's name, and can open an after-call screen when the service is destroyed.
 * onStartCommand either takes the card down or stores the contact key and number and runs
 * startCallerInfo. startCallerInfo then calls initPrefs, loadContact, showForegroundNotification,
 * showCallerInfoWindow and, if enabled, speakCallerName, in that order. The card view, window
 * manager, preferences and speech state live in fields shared by these calls and their animation
 * callbacks. The card's position is kept in shared preferences: the drag listener and onDestroy
 * write it, and showCallerInfoWindow reads it.
 */
package com.syvovo.madcallerinfo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Used only as a started service, since onBind returns null. lookupKey and phoneNumber are static,
 * so every instance shares them and they keep their values until the next non-removal start
 * overwrites them.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class CallListenerService extends Service {

/**
 * Set by onStartCommand and read by loadContact and openAfterCallScreen. A removal-only start
 * leaves them alone, so the after-call screen receives the most recent caller's values.
 */
private static String lookupKey, phoneNumber;
/**
 * The same id is passed to startForeground on every start.
 */
private int notificationId = 10000;
/**
 * Stays 0 unless showCallerInfoWindow places a card that was moved before. The drag listener
 * subtracts it from screen y so that y matches the window coordinates used for that placement.
 */
private int statusBarHeight = 0;
/**
 * firstX and firstY hold the card's screen position at the first touch before any saved move, and
 * are persisted as firstXPos/firstYPos. Drags subtract them, so params.x/y become offsets from the
 * position that gravity gave the card.
 */
private int firstX = 0;
private int firstY = 0;
/**
 * Pixels per dp, set by initPrefs. Avatar size (40dp), corner radii and address-row margins are
 * all derived from it.
 */
private float density;
/**
 * Music-stream volume from before speech changed it. -1 means there is nothing to restore.
 */
private int savedVolume;

private SharedPreferences prefs;
private WindowManager windowManager;
private View callerInfoView, headerView;
private TextToSpeech tts;
private AudioManager audioManager;

/**
 * Must run before anything reads prefs or density. startCallerInfo and onDestroy call it, because
 * onStartCommand may reach onDestroy without a full start.
 */
private void initPrefs(){
	density = getResources().getDisplayMetrics().density;
	// init shared preferences
	prefs = getSharedPreferences("com.syvovo.madcallerinfo", MODE_PRIVATE);
}


/**
 * Shrinks the card to zero scale over 350 ms and takes its window down only when the animation
 * ends. Does nothing if no card is showing.
 */
private void removeCallerInfoView() {
	if (callerInfoView != null){
		callerInfoView.animate().scaleX(0).scaleY(0).setDuration(350).setListener(new AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				// The field is checked again because the X-mark handler or onDestroy may have
				// removed the card and cleared the field while the animation ran.
				if (callerInfoView != null){
					callerInfoView.setVisibility(View.INVISIBLE);
					windowManager.removeView(callerInfoView);
					callerInfoView = null;
				}
			}
		});
	}
}


/**
 * The engine starts asynchronously, so the body of onInit runs after this method returns. If the
 * default locale has no voice data, speech falls back to US English.
 */
private void speakCallerName(final CallerInfo cInfo) {
	// A speech engine left from an earlier start is shut down, and the volume it changed restored.
	releaseSpeech();
	tts = new TextToSpeech(getApplicationContext(), new OnInitListener() {
		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				int result = tts.setLanguage(Locale.getDefault());
				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					tts.setLanguage(Locale.US);
				}
				tts.setSpeechRate(.9f);
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Reset before the possible early return, so that releaseSpeech restores nothing
				// when the volume was never changed.
				savedVolume = -1;
				try {
					// When sayNameMute is on (it defaults to true) and the ringer is silent or on
					// vibrate, onInit returns without speaking at all.
					if (prefs.getBoolean("sayNameMute", true) && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
						return;
					}
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// The product is divided in integer arithmetic before Math.round, so the
					// result rounds down. For example, a maximum of 15 at 50 percent gives 750 /
					// 100 = 7, not 8.
					int setVol = Math.round(maxVol * prefs.getInt("volume", 75) / 100);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVol, 0);
				} catch (NullPointerException e) {
				}
				// With sayNameRepeat on, the phrase is queued five times, each followed by one
				// second of silence. QUEUE_ADD makes the utterances play one after another.
				int count = 1;
				if(prefs.getBoolean("sayNameRepeat", false))
					count = 5;
				for (int i = 0; i < count; i++) {
					tts.speak(getResources().getString(R.string.call_from) + " " +
							cInfo.firstAndLastName(),
							TextToSpeech.QUEUE_ADD, null);
					tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
				}
			}
		}
	});
}


/**
 * Works in two steps. A zero-length animation collapses the card to scale 0 and alpha 0, and its
 * end callback makes the card visible and grows it to full size over 350 ms.
 */
private void animateViewIn() {
	callerInfoView.animate().scaleX(0).scaleY(0).alpha(0).setDuration(0).setListener(new AnimatorListener() {
		@Override public void onAnimationStart(Animator animation) {}
		@Override public void onAnimationRepeat(Animator animation) {}
		@Override public void onAnimationCancel(Animator animation) {}
		@Override
		public void onAnimationEnd(Animator animation) {
			if (callerInfoView != null){
				callerInfoView.setVisibility(View.VISIBLE);
				// ViewPropertyAnimator keeps its listener for later animations. Clearing it stops
				// the end of the grow animation from running this callback again in a loop.
				callerInfoView.animate().scaleX(1).scaleY(1).alpha(1).setDuration(350).setListener(null);
			}
		}
	});
}


/**
 * Becomes true once a move has repositioned the card during the current touch. It tells a drag
 * apart from a tap when the finger lifts.
 */
private boolean dragging;
/**
 * The card's top-left position when the finger went down, in the same y space as the window
 * (status bar removed).
 */
private int touchDownX, touchDownY;
/**
 * Card origin minus finger position, so the card keeps the same offset from the finger while it
 * moves.
 */
private float offsetX, offsetY;

/**
 * Drags the overlay with the finger. Example before any saved move: the card is first shown at
 * screen x 100, so firstX = 100. The finger goes down at raw x 150, so offsetX = -50. When the
 * finger moves to 170, deltaX = 120 and params.x = 120 - 100 = 20, which is 20 px right of the
 * gravity position. Once the card has been moved and onDestroy has stored 0 for
 * firstXPos/firstYPos, params become absolute top-left coordinates.
 */
@SuppressLint("ClickableViewAccessibility")
private void setDragListener() {
	callerInfoView.setOnTouchListener(new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			try {
				float x = ev.getRawX();
				float y = ev.getRawY();
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					// reduce opacity of header
					headerView.setAlpha(.5f);
					dragging = false;
					// The reference point is recorded only while the card still sits at its
					// gravity-based position.
					if (!prefs.getBoolean("vCInfoMoved", false)) {
						int[] xy = new int[2];
						v.getLocationOnScreen(xy);
						// set firstX and firstY coords, so we have an absolute
						// position for it
						SharedPreferences.Editor editor = prefs.edit();
						firstX = xy[0];
						firstY = xy[1];
						editor.putInt("firstXPos", firstX);
						editor.putInt("firstYPos", firstY);
						editor.commit();
					}
					int[] xy = new int[2];
					v.getLocationOnScreen(xy);
					touchDownX = xy[0];
					// Subtracting statusBarHeight matches showCallerInfoWindow, which places a
					// moved card at its saved screen y minus the status bar.
					touchDownY = (xy[1] - statusBarHeight);
					offsetX = touchDownX - x;
					offsetY = touchDownY - y;
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					int deltaX = (int) (offsetX + x);
					int deltaY = (int) (offsetY + y);
					// Movement of less than one pixel before a drag has started is ignored, so a
					// tap does not shift the card or mark it as moved.
					if (Math.abs(deltaX - touchDownX) < 1 && Math.abs(deltaY - touchDownY) < 1
							&& !dragging) {
						return false;
					}
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) v
							.getLayoutParams();
					params.x = deltaX - firstX;
					params.y = deltaY - firstY;
					if (prefs.getInt("CallerInfoPos", 1) == 2){
						if (!prefs.getBoolean("vCInfoMoved", false)) {
							// With bottom gravity, y is measured upward from the bottom edge.
							params.y = -params.y;
						}
					}
					windowManager.updateViewLayout(v, params);
					dragging = true;
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					headerView.setAlpha(1);
					if (dragging) {
						int[] xy = new int[2];
						v.getLocationOnScreen(xy);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("vCInfoMoved", true);
						editor.putInt("xPos", xy[0]);
						editor.putInt("yPos", xy[1]);
						editor.commit();
						return true;
					}
				} else {
					headerView.setAlpha(1);
				}
			} catch (Exception e) {
				try {
					windowManager.removeView(v);
				} catch (Exception e2) {
				}
			}
			return false;
		}
	});
}


/**
 * Builds a new card and fills it, but does not add it to a window; showCallerInfoWindow does that.
 * CallerInfoSize must be 0, 1 or 2 to index layoutIds. Each optional section becomes visible only
 * when its show setting is on (each defaults to true) and its data is non-empty.
 */
private void populateCallerInfo(CallerInfo cInfo) {
	// color scheme
	int titleTextColor = prefs.getInt("titleTextColor", Color.WHITE);
	int bodyTextColor = prefs.getInt("bodyTextColor", 0xFF252525);
	int bodyBgndColor = prefs.getInt("bodyBgndColorWithTrans", ResourcesCompat.getColor(getResources(), R.color.body_bgnd, null));
	boolean bodyBgndIsDark = prefs.getBoolean("bodyBgndIsDark", false);

	// The body layout gets a row color derived from the body color, and each section row uses the
	// body color itself, so the rows stand out. HSV value goes up by 0.1 on dark backgrounds and
	// down by 0.1 on light ones, keeping the alpha. For example, value 0.9 on a light scheme
	// becomes 0.8.
	int alphaValue = Color.alpha(bodyBgndColor);
	int rowBgndColor;
	float[] hsv = new float[3];
	Color.colorToHSV(bodyBgndColor, hsv);
	if (bodyBgndIsDark) {
		hsv[2] += 0.1d; //Brighten
		rowBgndColor = Color.HSVToColor(alphaValue, hsv);
	} else {
		hsv[2] -= 0.1d; //Darken
		rowBgndColor = Color.HSVToColor(alphaValue, hsv);
	}

	int[] layoutIds = {R.layout.mad_caller_info_1, R.layout.mad_caller_info_2, R.layout.mad_caller_info_3};
	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// A card still shown from an earlier start is taken down first, or its window would stay.
	if (callerInfoView != null && callerInfoView.getParent() != null)
		windowManager.removeView(callerInfoView);
	// Inflated with no parent, so the root's layout params from the layout file are not applied.
	// The window params are set later in showCallerInfoWindow.
	callerInfoView = inflater.inflate(layoutIds[prefs.getInt("CallerInfoSize", 1)], null);
	headerView = callerInfoView.findViewById(R.id.idCIHeaderView);
	// header icon color
	if (!prefs.getBoolean("titleBgndIsDark", true))
		((ImageView) callerInfoView.findViewById(R.id.idXMarkImage)).setImageResource(R.drawable.x_mark_dark);

	// apply color scheme to main background
	callerInfoView.findViewById(R.id.idCIBodyLayout).setBackgroundColor(rowBgndColor);
	// apply color scheme to title background
	callerInfoView.findViewById(R.id.idCITitleBackground).setBackgroundColor(prefs.getInt("titleBgndColorWithTrans", ResourcesCompat.getColor(getResources(), R.color.title_bgnd, null)));
	// caller image view        
	RoundedImageView imgLogo = (RoundedImageView) callerInfoView.findViewById(R.id.idCIImageView);
	// 0 means square corners, 1 means corners rounded by 5dp (10 px at density 2), and 2 means an
	// oval. Other values leave the image view's defaults.
	int photoStylePos = prefs.getInt("photoStyle", 0);
	if (photoStylePos == 0){
		imgLogo.setOval(false);
	}else if (photoStylePos == 1){
		imgLogo.setOval(false);
		imgLogo.setCornerRadius(density * 5);
	}else if (photoStylePos == 2){
		imgLogo.setOval(true);
		imgLogo.setCornerRadius(density * 35);
	}

	// if no photo, then use the default avatar
	if (cInfo.photo == null) {
		// The fallback avatar is scaled to 40dp square, for example 120 px at density 3, the same
		// size loadContact gives contact photos.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
		bm = Bitmap.createScaledBitmap(bm, Math.round(40 * density), Math.round(40 * density), true);
		imgLogo.setImageBitmap(bm);
	} else {
		imgLogo.setImageBitmap(cInfo.photo);
	}

	// x mark to dismiss
	callerInfoView.findViewById(R.id.idXMarkImage).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A second tap after the card is gone does nothing.
			if (callerInfoView == null) return;
			callerInfoView.animate().scaleX(0).scaleY(0).setDuration(350).setListener(new AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override public void onAnimationCancel(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					try{
						// If the view is already out of the window, the IllegalArgumentException
						// is printed. The field is cleared either way.
						windowManager.removeView(callerInfoView);
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					callerInfoView = null;
				}
			});
		}
	});

	// set caller name
	TextView tv = (TextView) callerInfoView.findViewById(R.id.idNameValue);
	// Each present part is added with a leading space, so a name without a prefix starts with a
	// space. For example, first "A", last "B" and suffix "Jr" give " A B, Jr". A nickname goes on
	// its own line.
	String fullName = "";
	if (cInfo.prefix != null && !cInfo.prefix.isEmpty())
		fullName = cInfo.prefix;
	if (cInfo.firstName != null && !cInfo.firstName.isEmpty())
		fullName += " " + cInfo.firstName;
	if (cInfo.middleName != null && !cInfo.middleName.isEmpty())
		fullName += " " + cInfo.middleName;
	if (cInfo.lastName != null && !cInfo.lastName.isEmpty())
		fullName += " " + cInfo.lastName;
	if (cInfo.suffix != null && !cInfo.suffix.isEmpty())
		fullName += ", " + cInfo.suffix;
	if (cInfo.nickname != null && !cInfo.nickname.isEmpty())
		fullName += "\n" + cInfo.nickname;
	tv.setText(fullName);
	// set caller name color
	tv.setTextColor(titleTextColor);

	// set caller phonetic name
	boolean showPhonetic = prefs.getBoolean("showPhonetic", true);
	// The row appears only if at least one phonetic part is non-empty. The parts are joined the
	// same way as the name.
	if (showPhonetic && ((cInfo.phoneticFirstName != null && !cInfo.phoneticFirstName.isEmpty())
			|| (cInfo.phoneticMiddleName != null && !cInfo.phoneticMiddleName.isEmpty())
			|| (cInfo.phoneticLastName != null && !cInfo.phoneticLastName.isEmpty()))) {
		String phoneticName = "";
		if (cInfo.phoneticFirstName != null && !cInfo.phoneticFirstName.isEmpty())
			phoneticName = cInfo.phoneticFirstName;
		if (cInfo.phoneticMiddleName != null && !cInfo.phoneticMiddleName.isEmpty())
			phoneticName += " " + cInfo.phoneticMiddleName;
		if (cInfo.phoneticLastName != null && !cInfo.phoneticLastName.isEmpty())
			phoneticName += " " + cInfo.phoneticLastName;
		View ll = callerInfoView.findViewById(R.id.idPhoneticLayout);
		ll.setVisibility(View.VISIBLE);
		ll.setBackgroundColor(bodyBgndColor);
		tv = (TextView) callerInfoView.findViewById(R.id.idPhoneticValue);
		tv.setText(phoneticName);
		// set phonetic name color
		tv.setTextColor(bodyTextColor);
		if (bodyBgndIsDark) {
			((ImageView) callerInfoView.findViewById(R.id.idPhoneticImage))
					.setImageResource(R.drawable.phonetic_white);
		}
	}

	// set caller birthday
	if (prefs.getBoolean("showBirthday", true) && cInfo.birthday != null && !cInfo.birthday.isEmpty()) {
		View ll = callerInfoView.findViewById(R.id.idBirthdayLayout);
		ll.setVisibility(View.VISIBLE);
		ll.setBackgroundColor(bodyBgndColor);
		if (bodyBgndIsDark) {
			((ImageView) callerInfoView.findViewById(R.id.idBirthdayImage))
					.setImageResource(R.drawable.birthday_white);
		}
		// Try each known date pattern until one parses.
		Date date=null;
		Date dateToday = new Date();
		// Patterns are tried in order and the first one that parses wins. Patterns without a year
		// give a date in 1970, but only month and day are compared, so a yearless birthday still
		// matches today.
		SimpleDateFormat[] inputDateFmt = {new SimpleDateFormat("yyyy-MM-dd"),
				new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy.MM.dd"),
				new SimpleDateFormat("yy-MM-dd"), new SimpleDateFormat("MM.dd"),
				new SimpleDateFormat("yyMMdd"), new SimpleDateFormat("yy.MM.dd"),
				new SimpleDateFormat("yy/MM/dd"), new SimpleDateFormat("MM-dd"),
				new SimpleDateFormat("MMdd"), new SimpleDateFormat("MM/dd")};
		int cMonth=-1, cDay=-1, tMonth=-1, tDay=-1; // calendar month and day
		// Example: "1990-05-12" parses with the first pattern, giving cMonth 4 (Calendar months
		// start at 0) and cDay 12. On May 12, tMonth and tDay are also 4 and 12, so the greeting
		// is added.
		for (int i=0; i < inputDateFmt.length; i++) {
			try {
				date = inputDateFmt[i].parse(cInfo.birthday);
			} catch (Exception e) { }
			if (date == null) continue;
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cMonth = cal.get(Calendar.MONTH);
				cDay = cal.get(Calendar.DAY_OF_MONTH);
				cal.setTime(dateToday);
				tMonth = cal.get(Calendar.MONTH);
				tDay = cal.get(Calendar.DAY_OF_MONTH);
				break;
			} catch (Exception e) { }
		}
		// The greeting is appended to the stored string itself. The card shows the birthday as
		// stored, not reformatted.
		if (date != null && cDay == tDay && cMonth == tMonth) {
			cInfo.birthday = cInfo.birthday + " " + getResources().getString(R.string.happy_birthday);
		}
		tv = (TextView) callerInfoView.findViewById(R.id.idBirthdayValue);
		tv.setText(cInfo.birthday);
		// set birthday color
		tv.setTextColor(bodyTextColor);
	}

	// set company
	if (prefs.getBoolean("showCompany", true) &&
			cInfo.company != null && !cInfo.company.isEmpty()) {
		// Shows "<title> <at> <company>" when there is a job title, otherwise just the company. A
		// job title without a company is not shown, because the outer check requires a company.
		String cpText = "";
		if (cInfo.jobTitle != null && !cInfo.jobTitle.equals(""))
			cpText = cInfo.jobTitle;
		if (cpText.equals("")) {
			cpText += cInfo.company;
		} else {
			cpText += " " + getResources().getString(R.string.at) +
					" " + cInfo.company;
		}
		View ll = callerInfoView.findViewById(R.id.idCompanyLayout);
		ll.setVisibility(View.VISIBLE);
		ll.setBackgroundColor(bodyBgndColor);
		tv = (TextView) callerInfoView.findViewById(R.id.idCompanyValue);
		tv.setText(cpText);
		// set company name color
		tv.setTextColor(bodyTextColor);
		if (bodyBgndIsDark) {
			((ImageView) callerInfoView.findViewById(R.id.idCompanyImage))
				.setImageResource(R.drawable.company_white);
		}
	}

	// set relationship
	if (prefs.getBoolean("showRelationships", true) &&
			cInfo.relationships != null && !cInfo.relationships.isEmpty()) {
		View ll = callerInfoView.findViewById(R.id.idRelationshipLayout);
		ll.setVisibility(View.VISIBLE);
		ll.setBackgroundColor(bodyBgndColor);
		tv = (TextView) callerInfoView.findViewById(R.id.idRelationshipValue);
		// Relationships are joined with ", " and websites, below, with line breaks. Empty and null
		// values were already dropped by loadContact.
		int numRels = cInfo.relationships.size();
		String relationsStr = "";
		for (int i=0; i < numRels; i++) {
			if (relationsStr.equals("")) {
				relationsStr = (String) cInfo.relationships.get(i);
			} else {
				relationsStr += ", " + (String) cInfo.relationships.get(i);
			}
		}
		tv.setText(relationsStr);
		// set relationship color
		tv.setTextColor(bodyTextColor);
		if (bodyBgndIsDark) {
			((ImageView) callerInfoView.findViewById(R.id.idRelationshipImage))
			.setImageResource(R.drawable.relationship_white);
		}
	}

	// set websites
	if (prefs.getBoolean("showWebsites", true) &&
			cInfo.websites != null && !cInfo.websites.isEmpty()) {
		View ll = callerInfoView.findViewById(R.id.idWebsiteLayout);
		ll.setVisibility(View.VISIBLE);
		ll.setBackgroundColor(bodyBgndColor);
		tv = (TextView) callerInfoView.findViewById(R.id.idWebsiteValue);
		int numSites = cInfo.websites.size();
		String sitesStr = "";
		for (int i=0; i < numSites; i++) {
			if (sitesStr.equals("")) {
				sitesStr = (String) cInfo.websites.get(i);
			} else {
				sitesStr += "\n" + (String) cInfo.websites.get(i);
			}
		}
		tv.setText(sitesStr);
		// set website color
		tv.setTextColor(bodyTextColor);
		if (bodyBgndIsDark) {
			((ImageView) callerInfoView.findViewById(R.id.idWebsiteImage))
			.setImageResource(R.drawable.website_white);
		}
	}

	// set notes
	if (prefs.getBoolean("showNotes", true) && cInfo.notes != null && !cInfo.notes.isEmpty()) {
		View ll = callerInfoView.findViewById(R.id.idNotesLayout);
		ll.setVisibility(View.VISIBLE);
		ll.setBackgroundColor(bodyBgndColor);
		tv = (TextView) callerInfoView.findViewById(R.id.idNotesValue);
		tv.setText(cInfo.notes);
		// set notes name color
		tv.setTextColor(bodyTextColor);
		if (bodyBgndIsDark) {
			((ImageView) callerInfoView.findViewById(R.id.idNotesImage))
					.setImageResource(R.drawable.notes_white);
		}
	}

	// set addresses
	if (prefs.getBoolean("showAddresses", true) && cInfo.addresses != null && !cInfo.addresses.isEmpty()) {
		// One row is inflated per address, in the size variant matching the card, and appended to
		// the body layout after the fixed sections.
		int[] layRes = {R.layout.mad_cinfo_address_row_1,
				R.layout.mad_cinfo_address_row_2, R.layout.mad_cinfo_address_row_3};
		int rowRes = layRes[prefs.getInt("CallerInfoSize", 1)];
		int numAddresses = cInfo.addresses.size();
		//Custom address rows added here, so they must inherit margins explicitly.
		//Margin of 4dp converted to pixels.
		for (int i=0; i < numAddresses; i++) {
			View view = inflater.inflate(rowRes, null);
			view.setBackgroundColor(bodyBgndColor);
			if (bodyBgndIsDark) {
				((ImageView) view.findViewById(R.id.idAddressImage))
						.setImageResource(R.drawable.address_white);
			}
			tv = (TextView) view.findViewById(R.id.idAddressValue);
			tv.setText((CharSequence) cInfo.addresses.get(i));
			// set address color
			tv.setTextColor(bodyTextColor);
			LinearLayout ll = (LinearLayout) callerInfoView.findViewById(R.id.idCIBodyLayout);
			ll.addView(view);
			// addView gave the parentless row default LinearLayout params, which get 4dp margins
			// here. The card is not yet in a window, so its first layout uses these margins.
			MarginLayoutParams params = (LayoutParams) view.getLayoutParams();
			int dp = Math.round(4 * density);
			params.setMargins(dp, dp, dp, dp);
		}
	}
}


/**
 * Fills a new card, then adds it as an overlay window. The flags leave focus with the app
 * underneath, pass touches outside the card to the windows behind, allow display over the lock
 * screen, and report outside touches to the drag listener. TYPE_APPLICATION_OVERLAY is used from
 * Android O on, and TYPE_SYSTEM_ERROR before that.
 */
private void showCallerInfoWindow(CallerInfo cInfo) {
	populateCallerInfo(cInfo);
	// set layout params
	WindowManager.LayoutParams params;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
	} else {
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
	}

	// Reloaded on every show, so drags within this card measure from the stored reference point.
	firstX = prefs.getInt("firstXPos", 0);
	firstY = prefs.getInt("firstYPos", 0);

	// getLocationOnScreen includes the status bar, but the window's y does not, so the bar height
	// is subtracted. For example, a saved yPos of 300 with a 72 px bar gives params.y = 228. If
	// the dimension is not found, nothing is subtracted.
	if (prefs.getBoolean("vCInfoMoved", false)) {
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = prefs.getInt("xPos", 0);
		params.y = prefs.getInt("yPos", 0) - statusBarHeight;
	} else {
		// If position has not been adjusted by the user, then use setting.
		// 0 = top, 1 = center, 2 = bottom
		int infoPos = prefs.getInt("CallerInfoPos", 1);
		// Any other CallerInfoPos value leaves the gravity unset.
		if (infoPos == 0){
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}else if (infoPos == 1){
			params.gravity = Gravity.CENTER;
		}else if (infoPos == 2){
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
	}
	// Assigned only here. Other methods use windowManager only while callerInfoView is non-null,
	// which happens only during or after a show.
	windowManager = (WindowManager) getApplicationContext().getSystemService(
			Context.WINDOW_SERVICE);

	// The drag listener and the entrance animation are attached only after the window is added. If
	// adding fails, a removal is attempted and both errors are ignored.
	try {
		windowManager.addView(callerInfoView, params);
		setDragListener();
		animateViewIn();
	} catch (Exception e) {
		try {
			windowManager.removeView(callerInfoView);
		} catch (Exception ex) {
		}
	}
}

/**
 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, not from an
 * activity.
 */
private void openAfterCallScreen(){
	Intent afterIntent = new Intent(getBaseContext(), AfterCall.class);
	afterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	afterIntent.putExtra("contactKey", lookupKey);
	afterIntent.putExtra("phoneNumber", phoneNumber);
	startActivity(afterIntent);
}

/**
 * Does nothing below Android O. From O on, it makes the service a foreground service, with a
 * low-importance notification reading "<first> <last> <is calling>".
 */
@TargetApi(Build.VERSION_CODES.O)
private void showForegroundNotification(CallerInfo cInfo) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String NOTIFICATION_CHANNEL_ID = "default";
		NotificationChannel channel = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID, "Mad Caller Info", NotificationManager.IMPORTANCE_LOW);
		nm.createNotificationChannel(channel);

		@SuppressLint("InlinedApi") Notification notification =
				new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
						.setContentText(cInfo.firstAndLastName() + " " +
								getResources().getString(R.string.is_calling)).build();
		startForeground(notificationId, notification);
	}
}


/**
 * Stops and shuts down the speech engine and restores the music volume if speech had changed it.
 */
private void releaseSpeech(){
	if (tts != null) {
		tts.stop();
		tts.shutdown();
		if (audioManager != null && savedVolume != -1){
			try {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						savedVolume, 0);
			} catch (NullPointerException e) {
			}
		}
	}
}


/**
 * Resolves the lookup key to the contact's current row, then reads each kind of detail from the
 * data table by contact id. Any failure is printed, and the CallerInfo filled so far is returned,
 * so the result is never null. Missing fields stay null.
 */
private CallerInfo loadContact(){
	ContentResolver resolver = getContentResolver();
	CallerInfo cInfo = new CallerInfo();
	Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
	try {
		Uri resolvedUri = ContactsContract.Contacts.lookupContact(resolver, contactUri);
		Cursor contactCursor = null;
		try {
			contactCursor = resolver.query(resolvedUri, new String[]{"_id", "photo_uri"}, null, null, null);
			if ((contactCursor != null) && (contactCursor.moveToFirst())) {
				String contactId = contactCursor.getString(contactCursor.getColumnIndexOrThrow("_id"));
				// In the structured-name row, data4 is the prefix, data2 the given name, data5 the
				// middle name, data3 the family name, data6 the suffix, and data7 to data9 the
				// phonetic given, middle and family names.
				String[] nameProjection = { "data4", "data2", "data5", "data3", "data6", "data7", "data8", "data9" };
				String[] nameArgs = {"vnd.android.cursor.item/name", contactId};
				Cursor nameCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, nameProjection, "mimetype = ? AND contact_id = ?", nameArgs, null);
				if (nameCursor != null) {
					if (nameCursor.moveToFirst()) {
						cInfo.prefix = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data4"));
						cInfo.firstName = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data2"));
						cInfo.middleName = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data5"));
						cInfo.lastName = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data3"));
						cInfo.suffix = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data6"));
						cInfo.phoneticFirstName = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data7"));
						cInfo.phoneticMiddleName = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data8"));
						cInfo.phoneticLastName = nameCursor.getString(nameCursor.getColumnIndexOrThrow("data9"));
					}
					nameCursor.close();
				}
				String[] nicknameProjection = {"data1"};
				String[] nicknameArgs = {"vnd.android.cursor.item/nickname", contactId};
				Cursor nicknameCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, nicknameProjection, "mimetype = ? AND contact_id = ?", nicknameArgs, null);
				if ((nicknameCursor != null) && (nicknameCursor.moveToFirst())) {
					cInfo.nickname = nicknameCursor.getString(nicknameCursor.getColumnIndexOrThrow("data1"));
				}
				if (nicknameCursor != null)
					nicknameCursor.close();
				String[] eventProjection = {"data1"};
				String[] eventArgs = {"vnd.android.cursor.item/contact_event", contactId};
				// data2 = 3 keeps only birthday events. As with names, nicknames, organizations
				// and notes, only the first matching row is used.
				Cursor eventCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, eventProjection, "mimetype = ? AND data2 = 3 AND contact_id = ?", eventArgs, null);
				if ((eventCursor != null) && (eventCursor.moveToFirst())) {
					cInfo.birthday = eventCursor.getString(eventCursor.getColumnIndexOrThrow("data1"));
				}
				if (eventCursor != null)
					eventCursor.close();
				String[] orgProjection = {"data1", "data4"};
				String[] orgArgs = {"vnd.android.cursor.item/organization", contactId};
				Cursor orgCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, orgProjection, "mimetype = ? AND contact_id = ?", orgArgs, null);
				if ((orgCursor != null) && (orgCursor.moveToFirst())) {
					// In the organization row, data1 is the company and data4 the job title.
					cInfo.company = orgCursor.getString(orgCursor.getColumnIndexOrThrow("data1"));
					cInfo.jobTitle = orgCursor.getString(orgCursor.getColumnIndexOrThrow("data4"));
				}
				if (orgCursor != null)
					orgCursor.close();
				String[] relationProjection = {"data1"};
				String[] relationArgs = {"vnd.android.cursor.item/relation", contactId};
				Cursor relationCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, relationProjection, "mimetype = ? AND contact_id = ?", relationArgs, null);
				if (relationCursor != null) {
					// Relationships, websites and addresses collect every non-empty row. Each list
					// exists, possibly empty, whenever its query returned a cursor.
					cInfo.relationships = new ArrayList();
					while (relationCursor.moveToNext()) {
						String value = relationCursor.getString(relationCursor.getColumnIndexOrThrow("data1"));
						if (value != null && !value.equals("")) {
							cInfo.relationships.add(value);
						}
					}
					relationCursor.close();
				}
				String[] websiteProjection = {"data1"};
				String[] websiteArgs = {"vnd.android.cursor.item/website", contactId};
				Cursor websiteCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, websiteProjection, "mimetype = ? AND contact_id = ?", websiteArgs, null);
				if (websiteCursor != null) {
					cInfo.websites = new ArrayList();
					while (websiteCursor.moveToNext()) {
						String value = websiteCursor.getString(websiteCursor.getColumnIndexOrThrow("data1"));
						if (value != null && !value.equals("")) {
							cInfo.websites.add(value);
						}
					}
					websiteCursor.close();
				}
				String[] addressProjection = {"data1"};
				String[] addressArgs = {contactId};
				// This URI already selects postal addresses only, so only the contact id is bound.
				// data1 holds the formatted address.
				Cursor addressCursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, addressProjection, "contact_id = ?", addressArgs, null);
				if (addressCursor != null) {
					cInfo.addresses = new ArrayList();
					while (addressCursor.moveToNext()) {
						try {
							String address = addressCursor.getString(addressCursor.getColumnIndexOrThrow("data1"));
							if (address != null && !address.equals("")) {
								cInfo.addresses.add(address);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					addressCursor.close();
				}
				String[] noteProjection = {"data1"};
				String[] noteArgs = {"vnd.android.cursor.item/note", contactId};
				Cursor noteCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, noteProjection, "mimetype = ? AND contact_id = ?", noteArgs, null);
				if ((noteCursor != null) && (noteCursor.moveToFirst())) {
					cInfo.notes = noteCursor.getString(noteCursor.getColumnIndexOrThrow("data1"));
				}
				if (noteCursor != null)
					noteCursor.close();
				try {
					// The photo is decoded and scaled to 40dp square. If decoding returns null,
					// the scaling throws and the catch leaves photo null, so the card falls back
					// to the default avatar.
					String photoUri = contactCursor.getString(contactCursor.getColumnIndexOrThrow("photo_uri"));
					if (photoUri != null) {
						AssetFileDescriptor photoFd = resolver.openAssetFileDescriptor(Uri.parse(photoUri), "r");
						InputStream photoStream = null;
						try {
							photoStream = photoFd.createInputStream();
							cInfo.photo = BitmapFactory.decodeStream(photoStream);
							cInfo.photo = Bitmap.createScaledBitmap(cInfo.photo,
									Math.round(40 * density),
									Math.round(40 * density), true);
						} finally {
							if (photoStream != null)
								photoStream.close();
						}
					}else{
						// no photo for the contact
						cInfo.photo = null;
					}
				} catch (Exception e) {
					// photo could not be loaded
					cInfo.photo = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contactCursor != null)
				contactCursor.close();
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
	return cInfo;
}


/**
 * The order matters: prefs and density must be set before loadContact and the card read them.
 * Speech is optional and off by default.
 */
protected void startCallerInfo() {
	initPrefs();
	final CallerInfo cInfo = loadContact();
	showForegroundNotification(cInfo);
	showCallerInfoWindow(cInfo);
	if (prefs.getBoolean("sayNameEnable", false)) {
		speakCallerName(cInfo);
	}
}


@Override
public IBinder onBind(Intent intent) {
	return null;
}


/**
 * Saves the card's current screen position and stores 0 for firstXPos/firstYPos. The saved
 * xPos/yPos take effect on the next show only if vCInfoMoved is already true. The after-call
 * screen opens when the shrink animation ends, or at once if no card is showing, while speech is
 * released without waiting.
 */
@Override
public void onDestroy() {
	super.onDestroy();
	// A removal-only or null-intent start never ran startCallerInfo, which sets prefs.
	initPrefs();
	if (callerInfoView != null){
		// Update remembered position.
		int[] xy = new int[2];
		callerInfoView.getLocationOnScreen(xy);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("firstXPos", 0);
		editor.putInt("firstYPos", 0);
		editor.putInt("xPos", xy[0]);
		editor.putInt("yPos", xy[1]);
		editor.commit();
		callerInfoView.animate().scaleX(0).scaleY(0).alpha(0).setDuration(350).setListener(new AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				if (callerInfoView != null){
					windowManager.removeView(callerInfoView);
					callerInfoView = null;
				}
				if (prefs.getBoolean("showAfterCall", true))
					openAfterCallScreen();
			}
		});
	}else{
		if (prefs.getBoolean("showAfterCall", true)){
			openAfterCallScreen();
		}
	}
	releaseSpeech();
}


/**
 * A removal start only hides the card and silences speech; the service keeps running.
 * START_NOT_STICKY stops the system from restarting the service after it is killed.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		// Remove the caller info view if requested.
		final boolean removeVCInfo = intent.getBooleanExtra("removeVCInfo", false);
		if (removeVCInfo){
			removeCallerInfoView();
			releaseSpeech();
		}else{
			//Start the info screen for the incoming call.
			lookupKey = intent.getStringExtra("contactKey");
			phoneNumber = intent.getStringExtra("phoneNumber");
			startCallerInfo();
		}
	} else {
		// No intent, so shut down.
		stopSelf();
	}
	return START_NOT_STICKY;
}

/**
 * Holder filled by loadContact and read by the card, the speech and the notification. The raw
 * lists hold Strings and are cast when read, and a null field means the contact has no such data.
 */
private class CallerInfo{
	String firstName, lastName, middleName, prefix, suffix;
	String phoneticFirstName, phoneticMiddleName, phoneticLastName;
	String nickname, birthday, company, jobTitle, notes;
	ArrayList relationships, websites, addresses;
	Bitmap photo;

	/** "<first> <last>" for the speech and the notification; a missing part is left empty. */
	String firstAndLastName() {
		// With both parts null the result is a single space, and with only the last name "B" it is
		// " B".
		return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
	}
}
}
