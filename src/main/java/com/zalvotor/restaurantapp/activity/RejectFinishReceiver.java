/*
 * On the broadcast, closes the reject screen with a right slide transition and dismisses its
 * progress dialog if one exists.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cake.order.merchant.R;

// Finish this activity on receiver notification
class RejectFinishReceiver extends BroadcastReceiver {
	final RejectActivity activity;
	
	RejectFinishReceiver(RejectActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// When the reject screen is the task's root, nothing lies beneath it. The accept/reject
		// screen is therefore started first, so finishing does not end the task.
		if(activity.isTaskRoot()){
			Intent acceptIntent = new Intent(activity,
					AcceptRejectActivity.class);
			activity.startActivity(acceptIntent);
			activity.overridePendingTransition(R.anim.screen_next_to_right,
					R.anim.screen_current_to_right);
		}
		if (activity.progressDialog!=null) {
			activity.progressDialog.dismiss();
		}
		activity.finish();
		activity.overridePendingTransition(
				R.anim.screen_next_to_right,
				R.anim.screen_current_to_right);
	}
	
}
