/*
 * Confirms a restaurant login after the user presses Proceed in the operator-conflict dialog. It
 * reaches the list activity and the restaurant through its callback's owner task. It posts the
 * restaurant id, the user id and confirmed=true with the stored login token, then blocks for up to
 * 12 s waiting for the reply. On status 200 it stores the returned restaurant token and id, writes
 * log entries, registers the push token and switches to MainActivity, finishing the list activity.
 * Any other status, and any interruption, failure or timeout, shows the generic error dialog and
 * hides the progress circle.
 */
package com.zalvotor.restaurantapp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.HttpMethod;
import com.zalvotor.restaurantapp.LogStore;
import com.zalvotor.restaurantapp.RestClient;
import com.zalvotor.restaurantapp.RestResult;
import com.zalvotor.restaurantapp.RestTask;
import com.zalvotor.restaurantapp.notify.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class LoginConfirmTask implements Runnable {
    final OperatorConflictCallback owner;

    LoginConfirmTask(OperatorConflictCallback owner) {
        this.owner = owner;
    }

    public void run() {
        // 12000 ms (12 s) is the longest this thread waits for the REST reply before the call
        // counts as failed.
        int timeout = 12000;
        Boolean timedOut = false;
        String url = Utils.getBaseUrl(owner.owner.activity)
                + "restaurant_login/confirm";

        RestClient client = new RestClient();
        client.setUrl(url);
        client.addHeader("Authorization", Utils.getLoginToken(owner.owner.activity));
        client.addParam("restaurant_id",
                String.valueOf(owner.owner.restaurant.getRestaurantId()));
        client.addParam("user_id", String.valueOf(Utils.getUserId(owner.owner.activity)));
        client.addParam("confirmed", String.valueOf(true));

        // The client comes first and the method second; these become the RestTask's execution
        // parameters.
        Object[] params = new Object[]{client, HttpMethod.POST};

        RestTask restTask = new RestTask(owner.owner.activity,
                true);


        // The thread-pool executor lets this request run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        restTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                params);

        RestResult restResult = null;

        // get blocks the current thread, which is why OperatorConflictCallback starts this task on
        // its own Thread rather than the UI thread.
        try {
            restResult = (RestResult) restTask
                    .get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            timedOut = true;
        } catch (ExecutionException e) {
            timedOut = true;
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            timedOut = true;
        }

        // timedOut is set by all three exceptions, not only by a timeout, so every failure reaches
        // the same error dialog.
        if (!timedOut) {
            if (restResult.statusCode == 200) {

                String loginToken = "";
                JSONObject jObject;
                int restaurantId = -1;
                try {
                    jObject = new JSONObject(restResult.body);
                    loginToken = jObject.getString("token");
                    restaurantId = jObject.getInt("restaurant_id");
                } catch (JSONException e) {
                    Log.i(owner.owner.activity.screenName, Thread
                            .currentThread().getStackTrace()[1]
                            .getMethodName());
                    e.printStackTrace();
                }

                // If the reply could not be parsed, the defaults "" and -1 are stored here and the
                // flow still continues.
                Utils.setRestaurantLoginToken(owner.owner.activity, loginToken);
                Utils.setRestaurantId(owner.owner.activity, restaurantId);
                if (Utils.getUserId(owner.owner.activity) != Utils.getUserId(owner.owner.activity)) {
                    Toast.makeText(owner.owner.activity,
                            "USER ID NOT SAVED CORRECT IN SHARED",
                            Toast.LENGTH_LONG).show();
                }

                Log.i("RestaurantList_____________", "login token stored");

                LogStore.addLog(owner.owner.activity,
                        "------------------------");
                LogStore.addLog(owner.owner.activity, "RESTAURANT LOG IN");

                Utils.registerPushToken(owner.owner.activity);

                Intent intent = new Intent(
                        owner.owner.activity.getApplicationContext(),
                        MainActivity.class);
                owner.owner.activity.startActivity(intent);

                // Finishing the list activity keeps it from staying on the back stack beneath
                // MainActivity.
                owner.owner.activity.finish();

            } else {
                owner.owner.activity.showDialog(
                        owner.owner.activity.getString(R.string.error_generic_title),
                        owner.owner.activity.getString(R.string.error_generic_message),
                        owner.owner.activity.getString(R.string.login_dialog_ok));
                owner.owner.activity.hideProgressCircle();
            }
        } else {
            owner.owner.activity.showDialog(
                    owner.owner.activity.getString(R.string.error_generic_title),
                    owner.owner.activity.getString(R.string.error_generic_message),
                    owner.owner.activity.getString(R.string.login_dialog_ok));
            owner.owner.activity.hideProgressCircle();

        }
    }


}
