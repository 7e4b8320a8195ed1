/*
 * Countdown timer that flashes one transition drawable once. On the second tick it runs the
 * transition forward over 500 ms, and when the countdown finishes it reverses it over 500 ms.
 */
package com.zalvotor.restaurantapp.activity;

import android.graphics.drawable.TransitionDrawable;
import android.os.CountDownTimer;

class SingleBlinkTimer extends CountDownTimer {

    final AcceptRejectActivity activity;
    final TransitionDrawable drawable;

    private int tickCount = 0;

    SingleBlinkTimer(AcceptRejectActivity activity, long millisInFuture,
                     long countDownInterval, TransitionDrawable drawable) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.drawable = drawable;
    }

    @Override
    public void onFinish() {
        drawable.reverseTransition(500);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        tickCount++;
        // Every tick except the second does nothing, so the forward transition starts at most once
        // per timer.
        if (tickCount == 2) {
            drawable.startTransition(500);
        }
    }

}
