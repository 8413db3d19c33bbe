/*
 * Opens ConferenceActivity when a notification click broadcast arrives.
 */
package com.alvoria.phone.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvoria.phone.activity.ConferenceActivity;

public class NotificationClickReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = new Intent(context, ConferenceActivity.class);
        // A receiver's context is not an activity, so starting one needs a new task.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
    }
}
