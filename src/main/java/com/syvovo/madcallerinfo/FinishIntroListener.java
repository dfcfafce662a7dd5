/*
 * Completes the intro once its last animation ends. It holds the StepClickListener that created it
 * and, through that listener's intro reference, records completion and hands over to the
 * Preferences activity. Only onAnimationEnd does any work; the other callbacks are empty.
 */
package com.syvovo.madcallerinfo;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

//FinishIntroListener: ends the intro sequence and starts the next activity  
class FinishIntroListener implements Animator.AnimatorListener {

	final StepClickListener outer;
	FinishIntroListener(StepClickListener stepClickListener) {
		outer=stepClickListener;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		
	}
	@Override
	public void onAnimationRepeat(Animator animation) {
		
	}
	@Override
	public void onAnimationEnd(Animator animation) {
		SharedPreferences prefs = outer.intro.getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before this activity is replaced.
		prefs.edit().putBoolean("introDone", true).commit();
		
		Intent intent = new Intent(outer.intro, com.syvovo.madcallerinfo.Preferences.class);
		outer.intro.startActivity(intent);
		outer.intro.finish();	    	
	}
	@Override
	public void onAnimationCancel(Animator animation) {
		
	}
}
