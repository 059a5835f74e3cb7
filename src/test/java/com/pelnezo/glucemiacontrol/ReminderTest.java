/*
 * Exercises reminders end to end through the page bridge. `scheduleReminder` takes JSON with
 * `hora` and, optionally, `dias`, or with `cuando`. It arms an `RTC_WAKEUP` alarm whose
 * PendingIntent carries the reminder as a `"json"` extra, and `KiamaReminderStore` keeps the
 * reminder. `fire` sends the next scheduled alarm's PendingIntent and drains the looper, so the
 * notification appears and daily reminders are rearmed. Notification buttons are sent the same
 * way: they queue actions that `consumeNotificationActions` hands back once, may snooze, and
 * refresh the widget.
 */
package com.pelnezo.glucemiacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReminderTest extends AppTest {
    AlarmManager alarms;
    NotificationManager notifications;

    @Before
    public void exactAlarmsAllowed() {
        // Exact alarms are allowed before each test; without this setting the scheduling paths
        // here would not be exercised as written.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    static JSONObject armedJson(ScheduledAlarm alarm) throws Exception {
        // The armed copy of the reminder travels in the alarm intent's `"json"` extra, which can
        // differ from the stored one, as in snoozes.
        return new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra("json"));
    }

    static Calendar at(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** Fires the earliest armed alarm as AlarmManager does, through its PendingIntent. */
    void fire() throws Exception {
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Sending the PendingIntent mimics the alarm going off; `idle` then delivers it to its
        // receiver.
        alarm.operation.send();
        idle();
    }

    Notification shown() {
        // Asserts exactly one notification is active before returning it.
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void scheduleReminderArmsDailyWeekdayAndOneShotAlarms() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("ok", page().scheduleReminder("{\"id\":\"1\",\"hora\":\"07:30\",\"mensaje\":\"Medir\"}"));
        ScheduledAlarm daily = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, daily.type);
        Calendar when = at(daily.triggerAtTime);
        // A daily time is armed within the next 24 hours, at today's or tomorrow's 07:30.
        assertTrue(daily.triggerAtTime > now && daily.triggerAtTime <= now + 24 * 3600_000L);
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        // The reminder is also stored, retrievable by its id.
        assertEquals("Medir", KiamaReminderStore.getReminder(app, "1").getString("mensaje"));

        // `DAY_OF_WEEK` runs from 1 (Sunday) to 7, so subtracting 1 gives the 0-based day used in
        // `dias`; for example, Wednesday (4) gives 3.
        int inThreeDays = at(now + 3 * 24 * 3600_000L).get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals("ok", page().scheduleReminder("{\"id\":\"2\",\"hora\":\"08:00\",\"dias\":[" + inThreeDays + "]}"));
        long weekday = armedAt("2");
        assertEquals(inThreeDays + 1, at(weekday).get(Calendar.DAY_OF_WEEK));
        // Three days ahead at 08:00 must fall between one and four days from now.
        assertTrue(weekday > now + 24 * 3600_000L && weekday < now + 4 * 24 * 3600_000L);

        long cuando = now + 3600_000L;
        assertEquals("ok", page().scheduleReminder("{\"id\":\"3\",\"cuando\":" + cuando + "}"));
        // `cuando` is absolute epoch millis and is armed unchanged.
        assertEquals(cuando, armedAt("3"));
        // One alarm per reminder id, three in all.
        assertEquals(3, scheduled().size());
    }

    long armedAt(String id) throws Exception {
        // Finds the alarm by the `id` inside its armed JSON, and fails the test if none matches.
        for (ScheduledAlarm alarm : scheduled()) if (armedJson(alarm).getString("id").equals(id)) return alarm.triggerAtTime;
        throw new AssertionError("no alarm for " + id);
    }

    @Test
    public void scheduleReminderRefusesPastTimeAndBadJson() {
        // A `cuando` already in the past answers `"hora_pasada"`, while input that is not JSON
        // answers `"error"`.
        assertEquals("hora_pasada", page().scheduleReminder("{\"id\":\"4\",\"cuando\":" + (System.currentTimeMillis() - 1000) + "}"));
        assertEquals("error", page().scheduleReminder("no es json"));
        assertTrue(scheduled().isEmpty());
        // A refused reminder is not stored either.
        assertNull(KiamaReminderStore.getReminder(app, "4"));
    }

    @Test
    public void cancelReminderRemovesAlarmNotificationAndStoredReminder() throws Exception {
        // Notification permission is granted so that `fire` can post a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page().scheduleReminder("{\"id\":\"5\",\"hora\":\"09:00\"}");
        fire();
        shown();
        // Cancelling clears all three: the armed alarm, the posted notification and the stored
        // reminder.
        page().cancelReminder("5");
        assertTrue(scheduled().isEmpty());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertNull(KiamaReminderStore.getReminder(app, "5"));
    }

    @Test
    public void snoozedReminderFiresOnceMinutesAhead() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        page().scheduleSnoozedReminder("{\"id\":\"6\",\"hora\":\"09:00\",\"mensaje\":\"Insulina\"}", 15);
        ScheduledAlarm alarm = scheduled().get(0);
        // Armed about 15 minutes ahead, allowing 5 s for the time spent scheduling.
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 15 * 60_000L)) < 5_000);
        JSONObject copy = armedJson(alarm);
        assertTrue(copy.getBoolean("pospuesto"));
        assertEquals("6", copy.getString("recordatorioId"));
        // The snoozed copy is flagged `pospuesto`, points back through `recordatorioId` and
        // carries an id of its own.
        assertFalse("6".equals(copy.getString("id")));

        fire();
        Notification notification = shown();
        assertEquals("Insulina", notification.extras.getString(Notification.EXTRA_TEXT));
        // Once fired, a snooze leaves nothing armed: it is one-shot.
        assertTrue(scheduled().isEmpty());
        // The second button (`+10 min`) clears the notification and arms a new snooze for the same
        // reminder.
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("6", armedJson(scheduled().get(0)).getString("recordatorioId"));
    }

    @Test
    public void alarmShowsButtonsOfItsTipoAndRearmsDaily() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Each row holds a `tipo`, its expected first button and its expected notification title.
        String[][] cases = {
            {"agua", "💧 +1 vaso", "💧 Hidratación"},
            {"glucosa", "✅ Cargar glucemia", "Glucemia Control"},
            {"medicacion", "✅ Hecho", "Glucemia Control"},
        };
        for (String[] c : cases) {
            page().scheduleReminder("{\"id\":\"7\",\"tipo\":\"" + c[0] + "\",\"hora\":\"10:00\",\"mensaje\":\"Ahora\"}");
            fire();
            Notification notification = shown();
            assertEquals(c[2], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Ahora", notification.extras.getString(Notification.EXTRA_TEXT));
            // Only the first button depends on `tipo`; snooze and skip follow it in every case.
            assertEquals(List.of(c[1], "⏰ +10 min", "↪️ Omitir"), buttons(notification));
            // After firing, exactly one alarm is armed again: the daily rearm.
            assertEquals(1, scheduled().size());
            // Cancelling resets alarms and notifications, so the next case can reuse id 7.
            page().cancelReminder("7");
        }
    }

    @Test
    public void alarmShowsNothingWithoutNotificationPermission() throws Exception {
        page().scheduleReminder("{\"id\":\"8\",\"hora\":\"10:00\"}");
        fire();
        // Without `POST_NOTIFICATIONS` granted, the alarm fires but nothing is posted.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    static String hora(long millis) {
        // Local `HH:mm` with leading zeros; for example, 9:05 becomes `"09:05"`.
        return String.format("%02d:%02d", at(millis).get(Calendar.HOUR_OF_DAY), at(millis).get(Calendar.MINUTE));
    }

    @Test
    public void notificationButtonsQueueTheirOwnActionAndSnooze() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        // The widget is placed first, so the refresh triggered by the button is visible on it.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(KiamaWidgetProvider.class, R.layout.widget_glucemia);
        page().scheduleReminder("{\"id\":\"9\",\"tipo\":\"medicacion\",\"hora\":\"" + hora(now + 3600_000L) + "\",\"mensaje\":\"Pastilla\"}");
        fire();
        Notification notification = shown();
        String siguiente = hora(now + 7200_000L);
        // A second reminder two hours ahead, every day, is the one the widget is expected to name.
        page().scheduleReminder("{\"id\":\"10\",\"hora\":\"" + siguiente + "\",\"dias\":[0,1,2,3,4,5,6],\"mensaje\":\"Caminar\"}");

        notification.actions[1].actionIntent.send();
        idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        JSONObject queued = new JSONArray(page().consumeNotificationActions()).getJSONObject(0);
        // The snooze button queues its own action, `posponer`, tagged with the reminder it came
        // from.
        assertEquals("posponer", queued.getString("actionId"));
        assertEquals("9", queued.getString("recordatorioId"));
        boolean snoozed = false;
        // Any armed alarm flagged `pospuesto` is proof that the button also snoozed.
        for (ScheduledAlarm alarm : scheduled()) snoozed |= armedJson(alarm).optBoolean("pospuesto");
        assertTrue(snoozed);
        TextView proximo = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_proximo_recordatorio);
        // The widget line is the hour, then ` · `, then the message.
        assertEquals(siguiente + " · Caminar", proximo.getText().toString());

        notification.actions[2].actionIntent.send();
        idle();
        // The third button queues `omitir`.
        assertEquals("omitir", new JSONArray(page().consumeNotificationActions()).getJSONObject(0).getString("actionId"));
    }

    @Test
    public void consumeNotificationActionsHandsQueueOnce() throws Exception {
        // Queued straight into the store, so the test checks the queue without any notification.
        KiamaReminderStore.addPendingAction(app, new JSONObject().put("actionId", "mas_agua"));
        assertEquals("mas_agua", new JSONArray(page().consumeNotificationActions()).getJSONObject(0).getString("actionId"));
        // A second read returns an empty array, since the first read emptied the queue.
        assertEquals("[]", page().consumeNotificationActions());
    }

    @Test
    public void cargarGlucemiaOpensAppAndQueuesOneAction() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page().scheduleReminder("{\"id\":\"11\",\"tipo\":\"glucosa\",\"hora\":\"12:00\"}");
        fire();
        // For `glucosa`, the first button opens the app; its saved intent is what the launcher
        // would deliver.
        PendingIntent open = shown().actions[0].actionIntent;
        Intent intent = shadowOf(open).getSavedIntent();
        // Empties the queue so that `assertOpened` counts only what opening the activity queues.
        page().consumeNotificationActions();

        // Attached before onResume, so that the nudge is the last script the WebView ran.
        controller = Robolectric.buildActivity(MainActivity.class, intent).create().visible();
        assertOpened();
        // The same intent arrives again through `onNewIntent` on a running activity, and queues
        // one fresh action; `assertOpened` consumed the earlier one.
        controller.start().resume().newIntent(intent);
        assertOpened();
    }

    void assertOpened() throws Exception {
        idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        // Exactly one `abrir_glucosa` action per delivery, tagged with reminder `"11"`.
        JSONArray queued = new JSONArray(page().consumeNotificationActions());
        assertEquals(1, queued.length());
        assertEquals("abrir_glucosa", queued.getJSONObject(0).getString("actionId"));
        assertEquals("11", queued.getJSONObject(0).getString("recordatorioId"));
        // The page is also told to process the pending actions at once.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("KiamaProcesarPendientesAhora"));
    }
}
