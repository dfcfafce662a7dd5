/*
 * Runs once the first intro card has finished moving down. It switches the shared step to intro2,
 * retitles the card and starts the slide and permission panel animations in Intro.
 */
package com.syvovo.madcallerinfo;

import android.animation.Animator;
import android.os.Build;

class FirstStepEndListener implements Animator.AnimatorListener {

	final StepClickListener outer;
	FirstStepEndListener(StepClickListener stepClickListener) {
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
		
		outer.intro.currentStep = "intro2";
		outer.titleView.setText(outer.intro.getResources().getString(R.string.turn_on_your_caller_id));
    	outer.intro.startIntroAnimations();
	    	
		// Below API 23 the step jumps straight to intro3 with the dismiss label, so the next click
		// ends the intro instead of passing through intro2.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			outer.intro.currentStep = "intro3";
			outer.actionButton.setText(outer.intro.getResources().getString(R.string.dismiss));
	    }	    	
	}
	@Override
	public void onAnimationCancel(Animator animation) {
		
	}
}
