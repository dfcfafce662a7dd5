/*
 * Runs the first-launch intro as a dimmed, untitled window that fills the display. currentStep is
 * shared with StepClickListener and FirstStepEndListener, which move it from intro1 to intro3 and
 * call back into startIntroAnimations, slideOutView and fadeOutView. showStep inflates the step
 * card, and startIntroAnimations reveals two panels that come from the activity layout. dragSlider
 * lets the permission panel be dragged within the screen. Finishing stores introDone and starts
 * Preferences.
 */
package com.syvovo.madcallerinfo;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Intro extends AppCompatActivity {
	
	/**
	 * Distance between the touch point and the view's margins at ACTION_DOWN, so that ACTION_MOVE
	 * keeps the same point of the view under the finger.
	 */
	private int dragOffsetX; 
	private int dragOffsetY; 
	private FrameLayout container;
	private int minX;
	/**
	 * -100000 marks the drag limits as not yet measured; the first ACTION_DOWN replaces it, and
	 * the four limits are then kept for later drags.
	 */
	private int minY = -100000;
	private int maxX; 
	private int maxY;
	/**
	 * Display size in pixels, filled in onCreate; StepClickListener also reads it to place and
	 * slide the step card.
	 */
	int screenWidth;
	int screenHeight;
	private View slideView;
	private View fadeView;
	/**
	 * Holds intro1, intro2 or intro3. It is read by showStep and must be set before showStep runs.
	 */
	String currentStep;
		
	//slideOutView: hides the current slide window after the button is pushed
	final void slideOutView() {

		// slideView stays null until startIntroAnimations has run, so a call before then does
		// nothing. The view is lifted by its own height with an anticipate motion and then removed
		// from the container in the end callback.
		if (slideView != null) {
			slideView.animate().translationY(-slideView.getHeight()).setDuration(500)
			.setInterpolator(new AnticipateInterpolator())
			.setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					container.removeView(slideView);
					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		}
	}

	//fadeOutView: hides the permission slide window after the button is pushed
	final void fadeOutView() {

		// Fades to alpha 0 over 500 ms and removes the view from the container once the fade ends.
		if (fadeView != null) {
			fadeView.animate().alpha(0.0F).setDuration(500)
			.setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					container.removeView(fadeView);
					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		}
	}

	//showStep: adds, (re)instantiates, and animates new slide windows
	private void showStep(String aTitle) {
		
		// Only intro1 has a layout here. The card is inflated against container to get its layout
		// params, but it is attached by the explicit addView below.
		View mIntroStep=null;
		if (currentStep.equals("intro1")) {
			mIntroStep = LayoutInflater.from(this).inflate(R.layout.intro_fragment, container, false);
		} 
		
	    container.addView(mIntroStep);
	    
	    if (currentStep.equals("intro1")) {

			final View fv = mIntroStep;
		
			// A zero-length animation first snaps the card to scale 0 and alpha 0. Its end
			// callback then grows the card to full size over 350 ms, which gives a pop-in.
			mIntroStep.animate().scaleX(0.0F).scaleY(0.0F).alpha(0.0F).setDuration(0)
			.setListener(new Animator.AnimatorListener() {		
				@Override
				public void onAnimationStart(Animator animation) {}		
				@Override
				public void onAnimationRepeat(Animator animation) {}		
				@Override
				public void onAnimationEnd(Animator animation) {
					
					fv.animate().scaleX(1.0F).scaleY(1.0F).alpha(1.0F).setDuration(350).setListener(null);
				}		
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		}

		TextView titleText = (TextView) mIntroStep.findViewById(R.id.inputTitle);
	    if (titleText != null) {
	    	titleText.setText(aTitle);
	    }

	    // If the layout has a take_to_ccp button, it skips the remaining steps and finishes the
	    // intro the same way FinishIntroListener does.
	    Button doneButton = (Button) mIntroStep.findViewById(R.id.take_to_ccp);
	    if (doneButton != null) {
	        doneButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	SharedPreferences prefs = getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);
	            	prefs.edit().putBoolean("introDone", true).commit();
	            	
	                Intent intent = new Intent(Intro.this, com.syvovo.madcallerinfo.Preferences.class);
	                startActivity(intent);
	                finish();
	            }
	        });
	    }
		Button nextButton = (Button) mIntroStep.findViewById(R.id.next_button);
	    if (nextButton != null) {
	    	// The listener keeps the card, title and button so that later clicks can move the card
	    	// and change its texts as the step advances.
	    	nextButton.setOnClickListener(new StepClickListener(this, mIntroStep, titleText, nextButton));
	    }

	}

	//dragSlider: lets the user drag the view around, kept within the screen bounds
	private class dragSlider implements View.OnTouchListener {
		
        @SuppressWarnings("deprecation")
		@Override
        public boolean onTouch(View view, MotionEvent event) {	    		
                // Raw coordinates are screen based, so they stay stable while the view itself
                // moves under the finger.
                final int currentX = (int) event.getRawX();
                final int currentY = (int) event.getRawY();
     
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
     
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: 		 
                      
                //GET LOCATION STUFF
                    if (minY == -100000)  {
                            
                        int[] viewLocation =  new int[2];            
                        view.getLocationOnScreen( viewLocation);
                                            
                            // The status bar height comes from the platform dimen resource; if it
                            // is not found, the top limit uses 0.
                            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                            int statusBarHeight = 0;
                            if (resourceId > 0) {
                                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                            }
      
                            // Limits are margin values relative to where the view sat at first
                            // touch. Example: a 1000x600 view at (40, 300) with a 60 px status bar
                            // on a 1080x1920 screen gives minX -40, maxX 40, minY -240 and maxY
                            // 1020.
                            minX = -viewLocation[0];
                            minY = -viewLocation[1] + statusBarHeight;
                            maxX = screenWidth - view.getWidth() - viewLocation[0];
                            maxY = screenHeight - view.getHeight() - viewLocation[1]; 
                    }

                        dragOffsetX = currentX - layoutParams.leftMargin;
                        dragOffsetY = currentY - layoutParams.topMargin;
                     
                        break;
                case MotionEvent.ACTION_MOVE:
                  
                    // New margins are the finger position minus the ACTION_DOWN offset, and they
                    // are then clamped to the limits.
                    int newX = currentX - dragOffsetX;
                    int newY = currentY - dragOffsetY;
      
                   // make sure the view will not go out of bounds
                    if (newX < minX )  newX = minX;  
                    if (newY < minY )  newY = minY;  
                    if (newX > maxX)   newX = maxX;   
                    if (newY > maxY)   newY = maxY;  
      
                    layoutParams.leftMargin = newX;
                    layoutParams.topMargin = newY;
       
                    view.setLayoutParams(layoutParams);
                    break;
    
                }         
                // Returning true consumes every event, which the view needs in order to keep
                // receiving the MOVE events of the gesture.
                return true;
        }
	} 

	//onCreate: get suitable window size for screen and assign handlers
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, and the order here keeps
		// that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_intro);
		 
		// Dim-behind is enabled here, and the dimAmount set below sets its strength to 0.4.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		screenHeight =  dm.heightPixels;
		screenWidth = dm.widthPixels;
	
		container = (FrameLayout)findViewById(R.id.fill_activity_frame);
		 
		// The frame is given the full display size in pixels, the same values the drag limits are
		// measured against.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
		params.width = screenWidth;
		params.height = screenHeight;
		
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount = 0.4f;
		getWindow().setAttributes(layoutParams);
			
		// currentStep has to be intro1 before showStep, because showStep only inflates a card for
		// that step.
		currentStep = "intro1";
		showStep(getResources().getString(R.string.complete_the_following_steps));

	    getSharedPreferences("com.syvovo.madcallerinfo", Context.MODE_PRIVATE);

	}

	//startIntroAnimations: slide the windows in after the first button is pushed
	final void startIntroAnimations() {
		
		// Both panels come from the activity layout, not from the step card; this method must run
		// before slideOutView or fadeOutView can act on them.
		slideView = findViewById(R.id.howtoSlide);
		fadeView = findViewById(R.id.permissionSlide);

		// The steps run as a chain. The slide panel first moves up 1000 px over 1 s, then is made
		// visible and drops back to 0 over 500 ms. Only after that does the permission panel snap
		// to scale 0 and pop in over 500 ms.
		slideView.animate().translationY(-1000.0F).setDuration(1000)
		.setInterpolator(new OvershootInterpolator())
		.setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				 slideView.setVisibility(View.VISIBLE);
				 slideView.animate().translationY(0.0F).setDuration(500)
				 .setInterpolator(new OvershootInterpolator())
				 .setListener(new Animator.AnimatorListener() {					
					@Override
					public void onAnimationStart(Animator animation) {}					
					@Override
					public void onAnimationRepeat(Animator animation) {}					
					@Override
					public void onAnimationEnd(Animator animation) {

						fadeView.animate().scaleX(0.0F).scaleY(0.0F).alpha(0.0F).setDuration(0)
						.setListener(new Animator.AnimatorListener() {						
							@Override
							public void onAnimationStart(Animator animation) {}							
							@Override
							public void onAnimationRepeat(Animator animation) {}							
							@Override
							public void onAnimationEnd(Animator animation) {
								
								fadeView.setVisibility(View.VISIBLE);
								fadeView.animate().scaleX(1.0F).scaleY(1.0F).alpha(1.0F).setDuration(500).setListener(null);
							}							
							@Override
							public void onAnimationCancel(Animator animation) {}
						});
					}					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		// Only the permission panel is draggable.
		fadeView.setOnTouchListener(new dragSlider());


	    // Dismiss and cancel both hide the two panels; go_permission_dialog hides only the
	    // permission panel and leaves the slide panel in place.
	    this.findViewById(R.id.dismiss_how_to_enable).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            fadeOutView();
	            slideOutView();
	        }
	    });
		
		this.findViewById(R.id.cancel_permission_dialog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
	            fadeOutView();
	            slideOutView();
			}
		});

		this.findViewById(R.id.go_permission_dialog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				fadeOutView();
	        }
		});
	}
 
}
