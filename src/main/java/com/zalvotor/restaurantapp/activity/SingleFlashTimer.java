/*
 * Countdown timer for a single flash on one transition drawable. The forward transition starts on
 * the second tick and is reversed when the countdown ends, each over 500 ms.
 */
package com.zalvotor.restaurantapp.activity;

import android.graphics.drawable.TransitionDrawable;
import android.os.CountDownTimer;

class SingleFlashTimer extends CountDownTimer {

    final AcceptRejectActivity activity;
    final TransitionDrawable drawable;

    private int tickCount = 0;

    SingleFlashTimer(AcceptRejectActivity activity,
                     long millisInFuture, long countDownInterval, TransitionDrawable drawable) {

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
        // Only the tick count of 2 triggers anything; a countdown with fewer ticks runs only the
        // reverse.
        if (tickCount == 2) {
            drawable.startTransition(500);
        }
    }

}
