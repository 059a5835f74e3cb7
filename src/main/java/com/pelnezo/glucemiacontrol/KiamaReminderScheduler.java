/*
 * Schedules health reminders as exact AlarmManager alarms and builds their notifications.
 * scheduleDaily works out the next fire time from a one-shot "cuando", a weekday list "dias" or a
 * daily "hora", saves the reminder and arms a broadcast to KiamaReminderAlarmReceiver. That
 * receiver calls showNotification, whose buttons lead either to KiamaNotificationActionReceiver
 * or, for glucose reminders, to MainActivity. safeId turns a reminder id into one number that
 * serves as the alarm's request code and as the notification id, so cancel and the action receiver
 * can find both again.
 */
package com.pelnezo.glucemiacontrol;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiamaReminderScheduler {
    static final String CHANNEL_ID = "glucemia_recordatorios";
    static final String EXTRA_JSON = "json";
    static final String EXTRA_ACTION = "kiama_action";
    static final String EXTRA_ABRIR_GLUCOSA = "kiama_abrir_glucosa";
    static final String EXTRA_NOTIFICATION_ID = "kiama_notification_id";
    static final String TIPO_GLUCOSA = "glucosa";

    /**
     * A numeric id maps to the hash of its Long value, e.g. "42" gives 42. Any other text maps to
     * the low 31 bits of its string hash, so the same id always gives the same number; only empty
     * or null falls back to the low 31 bits of the clock.
     */
    static int safeId(String id) {
        try { return Math.abs(Long.valueOf(id).hashCode()); }
        catch (Exception e) { return id == null || id.isEmpty() ? (int) (System.currentTimeMillis() & 0x7FFFFFFF) : id.hashCode() & 0x7FFFFFFF; }
    }

    static void createChannel(Context context) {
        // Notification channels exist only from Android 8.0; on older versions the builder's
        // channel id is ignored and setPriority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Recordatorios de salud", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Glucosa, presión, hidratación y medicación");
            channel.enableVibration(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the next time today or tomorrow at "HH:mm". For example, "07:30" gives 07:30
     * tomorrow if 07:30 today has already passed.
     */
    static long nextDailyMillis(String hora) {
        int hh = 8, mm = 0;
        // Parsing stops at the first failure: hh is set before mm is parsed, so "9" gives 09:00,
        // and null or "abc" keeps the 08:00 default.
        try { String[] p = hora.split(":"); hh = Integer.parseInt(p[0]); mm = Integer.parseInt(p[1]); } catch (Exception e) {}
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hh); cal.set(Calendar.MINUTE, mm); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // The comparison uses <=, so a time equal to the current millisecond counts as past and
        // moves to the next day.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Like nextDailyMillis, but it moves forward a day at a time until the day of the week is in
     * dias. For example, with dias [1,3] and a candidate on Tuesday, Wednesday is returned.
     */
    static long nextWeekdayMillis(String hora, JSONArray dias) {
        int hh = 8, mm = 0;
        try { String[] p = hora.split(":"); hh = Integer.parseInt(p[0]); mm = Integer.parseInt(p[1]); } catch (Exception e) {}
        Set<Integer> valid = new HashSet<>();
        // Non-numeric entries become -1 + 1 = 0, which matches no Calendar day.
        for (int i = 0; i < dias.length(); i++) valid.add(dias.optInt(i, -1) + 1); // dias: sunday=0, Calendar: sunday=1
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hh); cal.set(Calendar.MINUTE, mm); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
        // Seven steps cover every weekday once. If no entry matches, the loop ends and the time
        // seven days after the first candidate is returned.
        for (int safety = 0; safety < 7; safety++) { if (valid.contains(cal.get(Calendar.DAY_OF_WEEK))) return cal.getTimeInMillis(); cal.add(Calendar.DAY_OF_YEAR, 1); }
        return cal.getTimeInMillis();
    }

    /**
     * Returns "ok" once the alarm is armed, "hora_pasada" when a one-shot cuando is not in the
     * future, and "error" when AlarmManager is missing or anything throws. Calling it again with
     * the same id replaces the earlier alarm, since the PendingIntent has the same request code
     * and component.
     */
    static String scheduleDaily(Context context, JSONObject data) {
        try {
            int id = safeId(data.optString("id"));
            Intent intent = new Intent(context, KiamaReminderAlarmReceiver.class); intent.putExtra(EXTRA_JSON, data.toString());
            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return "error"; long when;
            long cuando = data.optLong("cuando", 0);
            // A positive cuando wins over dias and hora. A past cuando returns before the reminder
            // is saved, so it is never stored.
            if (cuando > 0) { when = cuando; if (when <= System.currentTimeMillis()) return "hora_pasada"; }
            else if (data.has("dias") && data.optJSONArray("dias") != null && data.optJSONArray("dias").length() > 0) when = nextWeekdayMillis(data.optString("hora", "08:00"), data.optJSONArray("dias"));
            else when = nextDailyMillis(data.optString("hora", "08:00"));
            // The reminder is saved before the alarm is armed; KiamaWidgetProvider later reads
            // these saved entries to find the next reminder.
            KiamaReminderStore.saveReminder(context, data);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); return "ok";
        } catch (Exception e) { return "error"; }
    }

    /**
     * Arms a one-off alarm for a copy of the reminder a few minutes from now. The copy gets its
     * own id, so its alarm and notification do not replace the original's, and it is not written
     * to KiamaReminderStore.
     */
    static void scheduleSnoozed(Context context, JSONObject original, int minutes) {
        try {
            JSONObject copy = new JSONObject(original.toString());
            // The fallback to the clock covers data without an id.
            String originalId = original.optString("id", String.valueOf(System.currentTimeMillis()));
            copy.put("id", originalId + "_snooze_" + System.currentTimeMillis());
            // pospuesto stops the alarm receiver from re-arming this copy as a daily reminder. A
            // copy snoozed again keeps the first reminder's id in recordatorioId.
            copy.put("recordatorioId", original.optString("recordatorioId", originalId)); copy.put("pospuesto", true);
            int id = safeId(copy.optString("id")); Intent intent = new Intent(context, KiamaReminderAlarmReceiver.class); intent.putExtra(EXTRA_JSON, copy.toString());
            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // minutes is clamped to at least 1; with 10 the alarm fires 10 × 60 × 1000 = 600000 ms
            // after now.
            long when = System.currentTimeMillis() + Math.max(1, minutes) * 60L * 1000L;
            if (am != null) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (Exception e) {}
    }

    /**
     * Stops a reminder's alarm, dismisses its notification and removes its saved data.
     */
    static void cancel(Context context, String id) {
        try {
            int notificationId = safeId(id);
            // Platform PendingIntent matching ignores extras, so an intent with no JSON still
            // matches the alarm armed under the same request code and receiver.
            PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, new Intent(context, KiamaReminderAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi); NotificationManagerCompat.from(context).cancel(notificationId);
            KiamaReminderStore.removeReminder(context, id);
        } catch (Exception e) {}
    }

    /**
     * Builds the broadcast fired by a notification button, carrying the reminder JSON and the
     * action name.
     */
    static PendingIntent actionIntent(Context context, JSONObject data, String action) {
        String id = data.optString("id", String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent(context, KiamaNotificationActionReceiver.class);
        intent.putExtra(EXTRA_JSON, data.toString()); intent.putExtra(EXTRA_ACTION, action);
        // The request code hashes id plus action (for example "42posponer"). If the buttons shared
        // one code, they would match a single PendingIntent, and FLAG_UPDATE_CURRENT would leave
        // all of them with the last action's extras.
        return PendingIntent.getBroadcast(context, safeId(id + action), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the glucose button's intent, which opens MainActivity with the reminder JSON, a flag
     * asking for glucose entry, and the notification id.
     */
    static PendingIntent glucosaOpenIntent(Context context, JSONObject data, int notificationId) {
        String id = data.optString("id", String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent(context, MainActivity.class);
        // A per-id action keeps intents for different reminders from matching one another, since
        // matching ignores extras.
        intent.setAction("kiama_abrir_glucosa_" + id);
        // NEW_TASK lets the activity start from outside an activity; SINGLE_TOP hands the intent
        // to an existing top instance instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_JSON, data.toString());
        intent.putExtra(EXTRA_ABRIR_GLUCOSA, true);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        return PendingIntent.getActivity(context, safeId(id + "glucosa_open"), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void showNotification(Context context, JSONObject data) {
        try {
            createChannel(context);
            // On Android 13 and later, without POST_NOTIFICATIONS the method returns and nothing
            // is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return; }
            // The notification id equals the alarm request code for the same id, so cancel and the
            // action receiver dismiss the right notification.
            String id = data.optString("id", String.valueOf(System.currentTimeMillis())); String tipo = data.optString("tipo", "personalizado"); int notificationId = safeId(id);
            String title = tipo.contains("agua")?"💧 Hidratación":"Glucemia Control"; String text = data.optString("mensaje", "Recordatorio de salud");
            // A group key per notification keeps each reminder apart rather than bundling them
            // together.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle(title).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(false).setOngoing(false).setOnlyAlertOnce(false).setGroup("kiama_reminder_" + notificationId);
            // The first button depends on tipo: any tipo containing "agua" gets "+1 vaso", exactly
            // "glucosa" opens the app, and every other tipo gets "Hecho".
            if (tipo.contains("agua")) builder.addAction(0, "💧 +1 vaso", actionIntent(context, data, "mas_agua"));
            else if (TIPO_GLUCOSA.equals(tipo)) builder.addAction(0, "✅ Cargar glucemia", glucosaOpenIntent(context, data, notificationId));
            else builder.addAction(0, "✅ Hecho", actionIntent(context, data, "marcar_hecho"));
            // Every notification also gets snooze and skip buttons, so each notification ends up
            // with three actions.
            builder.addAction(0, "⏰ +10 min", actionIntent(context, data, "posponer")).addAction(0, "\u21aa\ufe0f Omitir", actionIntent(context, data, "omitir"));
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (Exception e) {}
    }
}
