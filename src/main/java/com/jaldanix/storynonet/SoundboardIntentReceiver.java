/*
 * Forwards each broadcast it receives to SoundboardService by retargeting the same intent, so its
 * action and extras reach onStartCommand.
 */
package com.jaldanix.storynonet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(intent.setClass(context, SoundboardService.class));
    }
}
