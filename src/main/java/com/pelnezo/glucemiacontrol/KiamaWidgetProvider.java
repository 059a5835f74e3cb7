/*
 * Drives the home-screen widget. It shows the last glucose value and time, plus a line for the
 * next reminder. refreshProximoRecordatorioNativo picks the saved reminder whose next occurrence
 * comes soonest and writes "hora · mensaje" to the widget's preferences. updateAllWidgets then
 * redraws every placed widget through onUpdate, which reads those preferences and makes a tap open
 * MainActivity.
 */
package com.pelnezo.glucemiacontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.List;

import org.json.JSONObject;

public class KiamaWidgetProvider extends AppWidgetProvider {
    static final String PREFS = "kiama_widget_data";
    /**
     * omitirId leaves out the reminder just handled. Entries with an empty id are skipped as well.
     */
    static void refreshProximoRecordatorioNativo(Context context, String omitirId) {
        try {
            List<JSONObject> reminders = KiamaReminderStore.getAllReminders(context);
            long nearest = Long.MAX_VALUE; JSONObject siguiente = null;
            for (JSONObject reminder : reminders) {
                String id = reminder.optString("id", ""); if (id.length() == 0 || id.equals(omitirId)) continue;
                long when;
                // The next time is computed only from dias and hora with the scheduler's own
                // helpers; a one-shot cuando is not considered.
                if (reminder.has("dias") && reminder.optJSONArray("dias") != null && reminder.optJSONArray("dias").length() > 0) when = KiamaReminderScheduler.nextWeekdayMillis(reminder.optString("hora", "08:00"), reminder.optJSONArray("dias"));
                else when = KiamaReminderScheduler.nextDailyMillis(reminder.optString("hora", "08:00"));
                // The strict < keeps the first reminder found when two share the same next time.
                if (when < nearest) { nearest = when; siguiente = reminder; }
            }
            // With no remaining reminders, the text matches the default onUpdate uses when nothing
            // is stored.
            String texto = siguiente != null ? (siguiente.optString("hora", "") + " · " + siguiente.optString("mensaje", "")) : "Sin próximos recordatorios";
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("proximo_recordatorio", texto).apply();
            updateAllWidgets(context);
        } catch (Exception e) {}
    }

    static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, KiamaWidgetProvider.class));
        // onUpdate is called on a new instance to redraw widgets outside the usual broadcast; when
        // no widget is placed, nothing happens.
        if (ids != null && ids.length > 0) new KiamaWidgetProvider().onUpdate(context, manager, ids);
    }

    @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String glucosa = prefs.getString("glucosa_valor", "Sin datos"); String hora = prefs.getString("glucosa_hora", ""); String proximo = prefs.getString("proximo_recordatorio", "Sin próximos recordatorios");
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_glucemia);
            views.setTextViewText(R.id.widget_glucosa_valor, glucosa); views.setTextViewText(R.id.widget_glucosa_hora, hora); views.setTextViewText(R.id.widget_proximo_recordatorio, proximo);
            // Every widget shares request code 0 and the same plain intent, so all of them map to
            // one PendingIntent that opens MainActivity.
            Intent intent = new Intent(context, MainActivity.class); PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_root, pi); appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
