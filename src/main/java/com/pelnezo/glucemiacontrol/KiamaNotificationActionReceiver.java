/*
 * Handles taps on a reminder notification's buttons. It dismisses the notification and queues a
 * JSON record of the tap in KiamaReminderStore for the app to collect later. For "posponer" it
 * also arms a ten-minute snooze copy, then refreshes the widget's next-reminder text, leaving out
 * this reminder's id.
 */
package com.pelnezo.glucemiacontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

public class KiamaNotificationActionReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject data = new JSONObject(intent.getStringExtra(KiamaReminderScheduler.EXTRA_JSON));
            String actionId = intent.getStringExtra(KiamaReminderScheduler.EXTRA_ACTION);
            String id = data.optString("id", "");
            int notificationId = KiamaReminderScheduler.safeId(id);
            // Needed because showNotification posts with auto-cancel off, so a button tap would
            // not dismiss it; safeId on the same id gives the number the notification was posted
            // under.
            NotificationManagerCompat.from(context).cancel(notificationId);

            JSONObject action = new JSONObject();
            action.put("actionId", actionId);
            // A snooze copy carries the first reminder's id in recordatorioId, so the queued
            // action points at the original reminder; a plain reminder falls back to its own id.
            action.put("recordatorioId", data.optString("recordatorioId", data.optString("id", "")));
            action.put("notificationId", notificationId);
            action.put("tipo", data.optString("tipo", "personalizado"));
            action.put("hora", data.optString("hora", ""));
            action.put("mensaje", data.optString("mensaje", ""));
            action.put("timestamp", System.currentTimeMillis());
            KiamaReminderStore.addPendingAction(context, action);

            if ("posponer".equals(actionId)) KiamaReminderScheduler.scheduleSnoozed(context, data, 10);
            KiamaWidgetProvider.refreshProximoRecordatorioNativo(context, data.optString("id", ""));
        } catch (Exception e) {}
    }
}
