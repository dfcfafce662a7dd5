/*
 * Moves the intro forward one step per click, branching on the Intro's shared currentStep.
 * FirstStepEndListener and FinishIntroListener reach the activity and the views through its
 * fields.
 */
package com.syvovo.madcallerinfo;

import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.Button;
import android.widget.TextView;

//StepClickListener: code to be executed on each push of the next button 
class StepClickListener implements View.OnClickListener {
	
    final Intro intro;
    final View stepView;
    final TextView titleView;
    final Button actionButton;
    
	StepClickListener(Intro aIntro, View aStepView, TextView aTitleView, Button aActionButton) {
		intro = aIntro;
		stepView = aStepView;
		titleView = aTitleView;
		actionButton=aActionButton;
	}

	//advances the intro to its next step
	public void onClick(View v) {
     
		if (intro.currentStep.equals("intro1")) {
			// The card is lowered to the vertical center less 25 dp. For example, a 1920 px
			// screen, a 600 px card and density 3 give 960 - 300 - 75 = 585.
			float margin = intro.getResources().getDisplayMetrics().density * 25.0F;
			stepView.animate().translationY(intro.screenHeight / 2 - stepView.getHeight() / 2 - margin).setDuration(500)
			.setListener(new FirstStepEndListener(this));
		} else if (intro.currentStep.equals("intro2")) {
			intro.currentStep = "intro3";
			titleView.setText(intro.getResources().getString(R.string.press_dismiss));
			actionButton.setText(intro.getResources().getString(R.string.dismiss));
		} else if (intro.currentStep.equals("intro3")) {
			// The last step hides both panels, slides the card off to the right and then finishes
			// the intro.
			intro.slideOutView();
			intro.fadeOutView();
			stepView.animate().translationX(intro.screenWidth).setDuration(500)
			.setInterpolator(new AnticipateInterpolator())
			.setListener(new FinishIntroListener(this));
		}
	}
}
