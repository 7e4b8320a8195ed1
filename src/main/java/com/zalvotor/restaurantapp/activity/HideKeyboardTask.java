/*
 * Runnable that hides the soft keyboard for the window that holds the delivery-time field, then
 * pauses the thread running it for 200 ms.
 */
package com.zalvotor.restaurantapp.activity;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardTask implements Runnable {

    final AcceptActivity activity;

    HideKeyboardTask(AcceptActivity activity) {
        this.activity = activity;
    }

    public void run() {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.deliveryTimeField.getWindowToken(), 0);
        try {
            // An interrupt only prints the stack trace and ends the 200 ms pause early.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
