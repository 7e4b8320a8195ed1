package com.zalvotor.restaurantapp.activity;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cake.order.merchant.R;

class TutorialAnimationListener implements Animation.AnimationListener {
	
	final MainActivity activity;
	final TextView firstText;
	final TextView secondText;
	final ImageView welcomeImage;
	final ImageView tutorialThreeImage;
	
	TutorialAnimationListener(MainActivity activity, TextView firstText,
			TextView secondText, ImageView welcomeImage,
			ImageView tutorialThreeImage) {
		this.activity = activity;
		this.firstText = firstText;
		this.secondText = secondText;
		this.welcomeImage = welcomeImage;
		this.tutorialThreeImage = tutorialThreeImage;
	}
	
	/**
	 * Only text views that are visible get the next tutorial text and slide in again. Hidden ones
	 * keep their old text.
	 */
	public void onAnimationEnd(Animation animation) {
		if (this.firstText.getVisibility() == View.VISIBLE) {
			
			this.firstText.setText(activity.tutorialHeader);				
			this.firstText.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		}
		if (this.secondText.getVisibility() == View.VISIBLE) {
			this.secondText.setText(activity.tutorialText);
			this.secondText.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		}
		// The image choice reads the header back from firstText. It follows the text just set, or
		// the old text if firstText is hidden.
		Resources res = activity.getResources();			
		String firstText = this.firstText.getText().toString();

		// The welcome image wins. The tutorial_3 image shows only when the welcome string is
		// absent. Neither image is hidden here.
		if (firstText.contains(res.getString(R.string.tutorial_welcome))) {
			this.welcomeImage.setVisibility(View.VISIBLE);						
			this.welcomeImage.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		} else if (firstText.contains(res.getString(R.string.tutorial_3))) {
			this.tutorialThreeImage.setVisibility(View.VISIBLE);
			this.tutorialThreeImage.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		}		
	}
	
	public void onAnimationRepeat(Animation animation) {			
	}
	
	public void onAnimationStart(Animation animation) {			
	}
	
}
