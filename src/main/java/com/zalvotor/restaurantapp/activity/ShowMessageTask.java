/*
 * Built by RestaurantListActivity.showDialog and run on the UI thread, it fills a
 * ConfirmRetryDialog with the given title and message and shows it.
 */
package com.zalvotor.restaurantapp.activity;

import com.zalvotor.restaurantapp.ConfirmRetryDialog;

/**
 * Shows a message dialog with a title, a text and an optional button label.
 */
class ShowMessageTask implements Runnable {

    final RestaurantListActivity activity;
    final String title;
    final String message;
    final String buttonText;

    ShowMessageTask(RestaurantListActivity activity, String title, String message, String buttonText) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    public void run() {
        ConfirmRetryDialog confirmRetryDialog = new ConfirmRetryDialog(
                activity, false, false);

        confirmRetryDialog.setTitleText(title);
        confirmRetryDialog.setContentText(message);
        // buttonText must not be null. An empty label keeps the dialog's default button text.
        if (!buttonText.contentEquals("")) {
            confirmRetryDialog.setRetryText(buttonText);
        }

        // A new dialog is built on every call, so two messages in a row show two dialogs.
        confirmRetryDialog.show();
    }

}
