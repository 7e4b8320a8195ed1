/*
 * When an animation ends, sets the tutorial header and body views to the activity's current
 * tutorialHeader and tutorialText and slides them in from the right. Hidden text views are neither
 * updated nor animated. The welcome or step-three image is then shown depending on which tutorial
 * string the header contains. The start and repeat callbacks do nothing.
 */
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
	final TextView headerText;
	final TextView bodyText;
	final ImageView welcomeImage;
	final ImageView tutorialThreeImage;
	
	TutorialAnimationListener(MainActivity activity, TextView headerText,
			TextView bodyText, ImageView welcomeImage,
			ImageView tutorialThreeImage) {
		this.activity = activity;
		this.headerText = headerText;
		this.bodyText = bodyText;
		this.welcomeImage = welcomeImage;
		this.tutorialThreeImage = tutorialThreeImage;
	}
	
	public void onAnimationEnd(Animation animation) {
		if (this.headerText.getVisibility() == View.VISIBLE) {
			
			this.headerText.setText(activity.tutorialHeader);				
			this.headerText.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		}
		if (this.bodyText.getVisibility() == View.VISIBLE) {
			this.bodyText.setText(activity.tutorialText);
			this.bodyText.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		}
		// The image choice reads the header back from headerText. It follows the text just set, or
		// the old text if headerText is hidden.
		Resources res = activity.getResources();			
		String header = this.headerText.getText().toString();

		// The welcome check runs first, so a header containing both strings shows only the welcome
		// image. A header with neither string leaves both images as they are.
		if (header.contains(res.getString(R.string.tutorial_welcome))) {
			// Neither image is hidden here, so one shown earlier stays visible.
			this.welcomeImage.setVisibility(View.VISIBLE);						
			this.welcomeImage.startAnimation(AnimationUtils.loadAnimation(
					activity, R.anim.go_from_right_animation));
		} else if (header.contains(res.getString(R.string.tutorial_3))) {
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
