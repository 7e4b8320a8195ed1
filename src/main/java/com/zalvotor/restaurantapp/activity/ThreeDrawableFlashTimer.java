/*
 * Countdown timer that flashes three transition drawables together. On the second tick each one
 * starts its forward transition over 500 ms, and when the countdown finishes each is reversed over
 * 500 ms.
 */
package com.zalvotor.restaurantapp.activity;

import android.graphics.drawable.TransitionDrawable;
import android.os.CountDownTimer;

class ThreeDrawableFlashTimer extends CountDownTimer {

    final AcceptRejectActivity activity;
    final TransitionDrawable firstDrawable;
    final TransitionDrawable secondDrawable;
    final TransitionDrawable thirdDrawable;

    /**
     * Counts onTick calls; only the value 2 starts the forward transitions, so they start at most
     * once per timer.
     */
    private int tickCount = 0;

    ThreeDrawableFlashTimer(AcceptRejectActivity activity, long millisInFuture,
                            long countDownInterval, TransitionDrawable firstDrawable,
                            TransitionDrawable secondDrawable, TransitionDrawable thirdDrawable) {

        super(millisInFuture, countDownInterval);

        this.activity = activity;
        this.firstDrawable = firstDrawable;
        this.secondDrawable = secondDrawable;
        this.thirdDrawable = thirdDrawable;
    }

    @Override
    public void onFinish() {
        firstDrawable.reverseTransition(500);
        secondDrawable.reverseTransition(500);
        thirdDrawable.reverseTransition(500);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        tickCount++;
        if (tickCount == 2) {
            // All three drawables start in the same tick, so their 500 ms transitions run side by
            // side.
            firstDrawable.startTransition(500);
            secondDrawable.startTransition(500);
            thirdDrawable.startTransition(500);
        }
    }
}
