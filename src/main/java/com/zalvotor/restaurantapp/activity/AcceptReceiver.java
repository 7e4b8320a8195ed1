/*
 * Closes an accept screen when a broadcast arrives. It dismisses the screen's loading dialog and
 * finishes it with a slide-right transition. If the accept screen is the root of its task, it
 * first opens the order details screen.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cake.order.merchant.R;

// Finish this activity when its order is missed
class AcceptReceiver extends BroadcastReceiver {
	final AcceptActivity activity;

	AcceptReceiver(AcceptActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without this step, finishing the root would leave the task with no screen.
		if (activity.isTaskRoot()) {
			activity.startActivity(new Intent(activity, AcceptRejectActivity.class));
			activity.overridePendingTransition(R.anim.screen_next_to_right,
					R.anim.screen_current_to_right);
		}
		if (activity.loadingDialog != null) {
			activity.loadingDialog.dismiss();
		}
		activity.finish();
		activity.overridePendingTransition(R.anim.screen_next_to_right,
				R.anim.screen_current_to_right);
	}
}
