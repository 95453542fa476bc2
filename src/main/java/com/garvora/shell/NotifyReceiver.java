/*
 * Receives the alarms that scheduleAlarm sets and shows the scheduled notification.
 */
package com.garvora.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.WebUtilsKt;

public final class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WebUtilsKt.fireAlarm(context, intent.getIntExtra("id", 0));
    }
}
