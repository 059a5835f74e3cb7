/*
 * Tests `KiamaWidgetProvider` on widgets placed through Robolectric's widget manager shadow.
 * `actualizarWidget` fills the reading and next-reminder views from the page's JSON. An empty
 * object shows fallback texts. An `APPWIDGET_UPDATE` broadcast refills the views from the texts
 * saved in `PREFS`. Tapping the widget root starts `MainActivity`.
 */
package com.pelnezo.glucemiacontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
    ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    int placeWidget() {
        return widgets().createWidget(KiamaWidgetProvider.class, R.layout.widget_glucemia);
    }

    String text(int widget, int view) {
        // Reads a view's text from the widget's inflated remote views.
        return ((TextView) widgets().getViewFor(widget).findViewById(view)).getText().toString();
    }

    @Test
    public void actualizarWidgetShowsReadingAndNextReminder() {
        int widget = placeWidget();
        page().actualizarWidget("{\"ultimaGlucosa\":{\"valor\":110,\"horaStr\":\"07:45\"},"
                + "\"proximoRecordatorio\":{\"hora\":\"08:00\",\"mensaje\":\"Insulina\"}}");
        // The numeric `valor` is shown with `mg/dL` appended, so 110 becomes `"110 mg/dL"`.
        assertEquals("110 mg/dL", text(widget, R.id.widget_glucosa_valor));
        assertEquals("07:45", text(widget, R.id.widget_glucosa_hora));
        assertEquals("08:00 · Insulina", text(widget, R.id.widget_proximo_recordatorio));

        // With no data, the widget shows `"Sin datos"`, an empty hour and the no-reminders text
        // rather than keeping the old values.
        page().actualizarWidget("{}");
        assertEquals("Sin datos", text(widget, R.id.widget_glucosa_valor));
        assertEquals("", text(widget, R.id.widget_glucosa_hora));
        assertEquals("Sin próximos recordatorios", text(widget, R.id.widget_proximo_recordatorio));
    }

    @Test
    public void androidUpdateFillsSavedDataAndTapOpensApp() {
        int widget = placeWidget();
        // Saves ready-made texts under the keys the provider reads on a system update.
        app.getSharedPreferences(KiamaWidgetProvider.PREFS, 0).edit()
                .putString("glucosa_valor", "95 mg/dL").putString("glucosa_hora", "06:10")
                .putString("proximo_recordatorio", "12:00 · Agua").apply();
        // An explicit component plus the widget ids mimics Android asking this provider to redraw
        // that widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, KiamaWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        idle();
        assertEquals("95 mg/dL", text(widget, R.id.widget_glucosa_valor));
        assertEquals("06:10", text(widget, R.id.widget_glucosa_hora));
        assertEquals("12:00 · Agua", text(widget, R.id.widget_proximo_recordatorio));

        // The tap goes through the widget's click intent, which must start `MainActivity`.
        widgets().getViewFor(widget).findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
