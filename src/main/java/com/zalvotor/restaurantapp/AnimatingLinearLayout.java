/*
 * A LinearLayout that can show or hide itself, with an optional animation. Each constructor stores
 * the Context and then loads one entry and one exit animation. show and hide change visibility
 * only when it would actually change, and they play the matching animation only when the caller
 * asks for it.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.cake.order.merchant.R;

public class AnimatingLinearLayout extends LinearLayout {
    Context context;
    Animation inAnimation;
    Animation outAnimation;

    //region INIT
    public AnimatingLinearLayout(Context context) {
        super(context);

        // The Context is stored before loadAnimations runs, because loadAnimations reads this
        // field and not the constructor argument.
        this.context = context;

        loadAnimations();
    }

    public AnimatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context=context;

        loadAnimations();
    }

    public AnimatingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context=context;

        loadAnimations();
    }
    //endregion

    //region PRIVATE_STUFF
    private void loadAnimations(){
        // The animations are loaded once for each instance and then reused by every show and hide
        // call. Both resources must exist, or the view cannot be built.
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.in_animation);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.out_animation);
    }

    //endregion

    //region PUBLIC METHODS
    public void show(boolean animate){
        // Without this guard, a call on an already visible view would replay the entry animation.
        // Because INVISIBLE also counts as not visible, show works on a view in that state too.
        if (!isVisibleNow()){
            if (animate)
                this.startAnimation(inAnimation);

            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE make this return false.
     */
    public boolean isVisibleNow(){
       return this.getVisibility() == View.VISIBLE;
    }

    public void hide(boolean animate){
        if (isVisibleNow()){
            if (animate)
                this.startAnimation(outAnimation);

            // GONE takes the view out of the layout pass, not just out of sight. Calling show
            // later restores it to VISIBLE.
            this.setVisibility(View.GONE);
        }
    }

    //endregion
}
