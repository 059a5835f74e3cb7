/*
 * Keeps reminder data and queued notification-button actions in one private SharedPreferences
 * file. Each reminder is stored as JSON under "reminder_" plus its id. Button taps are appended to
 * a JSON array under "pending_actions" until consumePendingActions reads and empties it.
 */
package com.pelnezo.glucemiacontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiamaReminderStore {
    static final String PREFS = "kiama_native_reminders";
    static final String ACTIONS = "pending_actions";
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    static void saveReminder(Context context, JSONObject data) {
        // A null reminder or one with an empty id is ignored, so every stored key has a non-empty
        // id after the prefix.
        if (data == null) return; String id = data.optString("id", ""); if (id.length() == 0) return;
        prefs(context).edit().putString("reminder_" + id, data.toString()).apply();
    }

    static JSONObject getReminder(Context context, String id) {
        try { String raw = prefs(context).getString("reminder_" + id, null); return raw != null ? new JSONObject(raw) : null; } catch (Exception e) { return null; }
    }

    static void removeReminder(Context context, String id) {
        prefs(context).edit().remove("reminder_" + id).apply();
    }

    static List<JSONObject> getAllReminders(Context context) {
        List<JSONObject> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (!entry.getKey().startsWith("reminder_")) continue;
            try { result.add(new JSONObject(String.valueOf(entry.getValue()))); } catch (Exception e) {}
        }
        return result;
    }

    static void addPendingAction(Context context, JSONObject action) {
        try {
            SharedPreferences prefs = prefs(context);
            // Read, append and write are separate steps, and apply() saves asynchronously. A
            // stored value that fails to parse makes the catch drop the new action.
            JSONArray actions = new JSONArray(prefs.getString(ACTIONS, "[]"));
            actions.put(action);
            prefs.edit().putString(ACTIONS, actions.toString()).apply();
        } catch (Exception e) {}
    }

    /**
     * Returns the queued actions as a JSON array string and resets the queue to "[]", so each
     * action is handed out once.
     */
    static String consumePendingActions(Context context) {
        SharedPreferences prefs = prefs(context);
        String out = prefs.getString(ACTIONS, "[]");
        prefs.edit().putString(ACTIONS, "[]").apply();
        return out;
    }
}
