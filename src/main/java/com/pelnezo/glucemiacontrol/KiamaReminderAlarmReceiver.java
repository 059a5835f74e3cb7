/*
 * Runs when a reminder alarm fires: it shows the notification and, unless the data is a snooze
 * copy marked pospuesto, passes it back to scheduleDaily, so a repeating reminder re-arms itself
 * one firing at a time.
 */
package com.pelnezo.glucemiacontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class KiamaReminderAlarmReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject data = new JSONObject(intent.getStringExtra(KiamaReminderScheduler.EXTRA_JSON));
            KiamaReminderScheduler.showNotification(context, data);
            if (!data.optBoolean("pospuesto", false)) KiamaReminderScheduler.scheduleDaily(context, data);
        } catch (Exception e) {}
    }
}
