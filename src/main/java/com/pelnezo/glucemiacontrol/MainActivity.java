/*
 * Hosts the Capacitor web app and connects it to native Android features in both directions.
 * Native events such as the back button, an edge fling, resume, and intents flagged to open
 * glucose entry are passed to the page by running small scripts that call optional window.Kiama*
 * functions only if the page defined them. The page in turn calls the inner bridge object, exposed
 * as window.KiamaAndroid, to schedule or cancel reminders, drain queued notification actions,
 * refresh the home-screen widget, save a backup to Downloads, print a report, and check or request
 * exact-alarm permission. Glucose-intent actions are first queued in KiamaReminderStore, and the
 * page is then asked to process the queue, which it reads back through consumeNotificationActions.
 */
package com.pelnezo.glucemiacontrol;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Each PDF export replaces this with a new off-screen view that loads the report HTML.
     */
    private WebView reportWebView;
    /**
     * Stays null until onCreate assigns it, which is why dispatchTouchEvent checks for null.
     */
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Registering the bridge as KiamaAndroid makes its annotated methods callable from
            // page scripts. Any failure is swallowed, which leaves the page without the bridge.
            WebView wv = this.getBridge().getWebView();
            if (wv != null) {
                wv.addJavascriptInterface(new KiamaAndroidBridge(), "KiamaAndroid");
            }
        } catch (Exception ignored) {}
        // The launch intent reaches manejarIntentGlucosa through onNewIntent, which BridgeActivity calls.

        // Detector nativo del gesto "deslizar desde un borde lateral para volver".
        // onFling solo se dispara al levantar el dedo.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without both events no distance can be measured, so the fling is left unhandled.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = Math.abs(e2.getY() - e1.getY());
                // Example: dx=200, dy=100, velocityX=400 passes all three tests (200>120, 200>140,
                // 400>350). A mostly vertical drag with dy=160 fails the ratio test because 200 is
                // not greater than 224.
                boolean horizontal = Math.abs(dx) > 120 && Math.abs(dx) > dy * 1.4f && Math.abs(velocityX) > 350;
                // The fling must start within 90 px of either side. On a 1080 px wide screen, that
                // means x<90 or x>990.
                boolean desdeBorde = e1.getX() < 90 || e1.getX() > getResources().getDisplayMetrics().widthPixels - 90;
                if (horizontal && desdeBorde) {
                    ejecutarSwipeBackWeb();
                    // Reports the fling as handled. dispatchTouchEvent ignores this result and
                    // still passes the touch on.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Deja que WebView/Capacitor procesen el touch normalmente; además evaluamos
        // el gesto de volver (fling) usando el detector nativo.
        if (gestureDetector != null) {
            // The detector only observes the event. The call below always runs, so the WebView
            // receives every touch, including those that form the back fling.
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent rather than the one that launched
        // the activity.
        setIntent(intent);
        manejarIntentGlucosa(intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back action never runs here. The page decides what
        // back means, and the activity is only sent to the background when the WebView is
        // unavailable.
        ejecutarVolverWeb();
    }

    @Override
    public void onResume() {
        super.onResume();
        notificarResumeAlWeb();
    }

    private void manejarIntentGlucosa(Intent intent) {
        if (intent == null) return;

        // Only intents that carry this flag set to true are handled. All others return with no
        // effect.
        boolean abrirGlucosa = intent.getBooleanExtra("kiama_abrir_glucosa", false);
        if (!abrirGlucosa) return;

        try {
            // A value of -1 means no notification id was sent, so nothing is dismissed.
            int notificationId = intent.getIntExtra("kiama_notification_id", -1);

            if (notificationId != -1) {
                NotificationManagerCompat.from(this).cancel(notificationId);
            }

            String jsonRaw = intent.getStringExtra("json");
            // When the json extra is missing, an empty object is used, so every field below falls
            // back to its default.
            JSONObject data = jsonRaw != null
                    ? new JSONObject(jsonRaw)
                    : new JSONObject();

            JSONObject accion = new JSONObject();
            accion.put("actionId", "abrir_glucosa");
            // Uses recordatorioId first, then id, then an empty string. For example, {"id":"r7"}
            // produces "r7".
            accion.put("recordatorioId", data.optString("recordatorioId", data.optString("id", "")));
            accion.put("notificationId", notificationId);
            accion.put("tipo", "glucosa");
            accion.put("hora", data.optString("hora", ""));
            accion.put("mensaje", data.optString("mensaje", ""));
            accion.put("timestamp", System.currentTimeMillis());

            // The action is queued before the page is called, so the page can read it through
            // consumeNotificationActions even if KiamaProcesarPendientesAhora is not defined yet.
            KiamaReminderStore.addPendingAction(this, accion);

            // Pide a la web que procese la cola de acciones pendientes al momento.
            final android.webkit.WebView wv = this.getBridge().getWebView();
            if (wv != null) {
                // post runs the script on the WebView's thread. The guard inside the script makes
                // it do nothing when the page lacks the function.
                wv.post(() -> wv.evaluateJavascript(
                    "(function(){ if(window.KiamaProcesarPendientesAhora){ window.KiamaProcesarPendientesAhora(); } })();",
                    null));
            }

        } catch (Exception ignored) {}
    }
    private void notificarResumeAlWeb() {
        try {
            final android.webkit.WebView wv = this.getBridge().getWebView();
            if (wv != null) {
                // On every resume, the page is asked to re-check exact alarms, for example after
                // the user returns from the exact-alarm settings screen.
                wv.post(() -> wv.evaluateJavascript(
                    "(function(){ if(window.KiamaVerificarAlarmasExactas){ window.KiamaVerificarAlarmasExactas(); } })();",
                    null));
            }
        } catch (Exception ignored) {}
    }

    private void ejecutarSwipeBackWeb() {
        try {
            final android.webkit.WebView wv = this.getBridge().getWebView();
            if (wv != null) {
                // The callback is null, so whatever KiamaNativeSwipeBack returns is discarded.
                wv.post(() -> wv.evaluateJavascript(
                    "(function(){ if(window.KiamaNativeSwipeBack){ return window.KiamaNativeSwipeBack(); } return false; })();",
                    null));
            }
        } catch (Exception ignored) {}
    }

    private void ejecutarVolverWeb() {
        try {
            final android.webkit.WebView wv = this.getBridge().getWebView();
            if (wv != null) {
                // Tries KiamaNativeBack first, then volverPantalla, and finally falls back to
                // browser history.back. Here too the result is discarded.
                wv.post(() -> wv.evaluateJavascript(
                    "(function(){ if(window.KiamaNativeBack){ return window.KiamaNativeBack(); } if(window.volverPantalla){ return window.volverPantalla(); } history.back(); return true; })();",
                    null));
            } else {
                // With no WebView to handle back, the task moves to the background instead of
                // finishing.
                moveTaskToBack(true);
            }
        } catch (Exception e) {
            moveTaskToBack(true);
        }
    }

    /**
     * The page calls these methods on a WebView background thread, not the UI thread. For that
     * reason, the methods that touch views or start activities wrap their work in runOnUiThread.
     */
    public class KiamaAndroidBridge {

        @android.webkit.JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> {
                try {
                    // Removes the task from recents as well as finishing. If that throws, the app
                    // is only moved to the background.
                    MainActivity.this.finishAndRemoveTask();
                } catch (Exception ex) {
                    MainActivity.this.moveTaskToBack(true);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public String scheduleReminder(String reminderJson) {
            try {
                JSONObject reminder = new JSONObject(reminderJson);
                // Returns the scheduler's own string result. Malformed JSON or any exception
                // yields "error".
                return KiamaReminderScheduler.scheduleDaily(MainActivity.this, reminder);
            } catch (Exception e) {
                return "error";
            }
        }

        @android.webkit.JavascriptInterface
        public void cancelReminder(String reminderId) {
            try {
                KiamaReminderScheduler.cancel(MainActivity.this, reminderId);
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public void scheduleSnoozedReminder(String reminderJson, int delayMinutes) {
            try {
                JSONObject reminder = new JSONObject(reminderJson);
                // Malformed JSON or a scheduler failure is swallowed, and the page receives no
                // signal.
                KiamaReminderScheduler.scheduleSnoozed(MainActivity.this, reminder, delayMinutes);
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public void actualizarWidget(String datosJson) {
            try {
                JSONObject datos = new JSONObject(datosJson);
                JSONObject ultima = datos.optJSONObject("ultimaGlucosa");
                JSONObject proximo = datos.optJSONObject("proximoRecordatorio");

                // For example, ultimaGlucosa {"valor":"110"} becomes "110 mg/dL". A missing
                // ultimaGlucosa shows "Sin datos" and leaves the time empty.
                String valor  = ultima  != null ? ultima.optString("valor", "")  + " mg/dL" : "Sin datos";
                String hora   = ultima  != null ? ultima.optString("horaStr", "") : "";
                // For example, {"hora":"08:00","mensaje":"Medir"} becomes "08:00 · Medir".
                String sig    = proximo != null ? proximo.optString("hora", "") + " · " + proximo.optString("mensaje", "") : "Sin próximos recordatorios";

                // The three strings are written to kiama_widget_data before updateAllWidgets is
                // called.
                SharedPreferences p = MainActivity.this.getSharedPreferences("kiama_widget_data", MODE_PRIVATE);
                p.edit()
                    .putString("glucosa_valor", valor)
                    .putString("glucosa_hora",  hora)
                    .putString("proximo_recordatorio", sig)
                    .apply();

                KiamaWidgetProvider.updateAllWidgets(MainActivity.this);
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public String consumeNotificationActions() {
            try {
                // On failure, an empty JSON array is returned so the page can always parse the
                // result.
                return KiamaReminderStore.consumePendingActions(MainActivity.this);
            } catch (Exception e) {
                return "[]";
            }
        }

        @android.webkit.JavascriptInterface
        public String guardarRespaldoArchivo(String nombreArchivo, String contenido) {
            // MediaStore.Downloads is only available from Android 10 (API 29), so older versions
            // get "no_soportado".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "no_soportado";

            try {
                ContentValues valores = new ContentValues();
                valores.put(MediaStore.Downloads.DISPLAY_NAME, nombreArchivo);
                valores.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                // IS_PENDING=1 keeps the new Downloads entry hidden from other apps until it is
                // cleared after the write.
                valores.put(MediaStore.Downloads.IS_PENDING, 1);

                android.net.Uri uri = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        valores
                );

                // A null uri means the insert failed and no file was created.
                if (uri == null) return "error";

                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out == null) return "error";
                    // The content is written as UTF-8 to match the declared JSON type.
                    out.write(contenido.getBytes("UTF-8"));
                }

                valores.clear();
                valores.put(MediaStore.Downloads.IS_PENDING, 0);
                // Clearing the pending flag publishes the finished file. If the write threw
                // earlier, this step is skipped and the entry stays pending.
                getContentResolver().update(uri, valores, null, null);

                return "ok";
            } catch (Exception e) {
                return "error";
            }
        }

        @android.webkit.JavascriptInterface
        public void exportarReportePDF(String htmlBody) {
            runOnUiThread(() -> {
                try {
                    // A fresh view is created for every export, replacing the previous reference.
                    reportWebView = new WebView(MainActivity.this);
                    reportWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            try {
                                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                                if (pm == null) return;
                                pm.print(
                                    "ReporteGlucemiaControl",
                                    view.createPrintDocumentAdapter("ReporteGlucemiaControl"),
                                    new PrintAttributes.Builder().build()
                                );
                            } catch (Exception ignored) {}
                        }
                    });
                    // A null base URL loads the HTML with no origin, so any relative links in it
                    // do not resolve.
                    reportWebView.loadDataWithBaseURL(
                        null,
                        htmlBody,
                        "text/html",
                        "UTF-8",
                        null
                    );
                } catch (Exception ignored) {}
            });
        }

        // ─────────── Verificación/deep-link de alarmas exactas ───────────
        // Android 12+ requiere el permiso especial SCHEDULE_EXACT_ALARM, que el
        // usuario concede en Ajustes. En versiones previas siempre se devuelve true.

        @android.webkit.JavascriptInterface
        public boolean canScheduleExactAlarms() {
            try {
                // Before Android 12 no permission is needed. A missing AlarmManager or any
                // exception also reports true.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                return am == null || am.canScheduleExactAlarms();
            } catch (Exception e) {
                return true;
            }
        }

        @android.webkit.JavascriptInterface
        public void openExactAlarmSettings() {
            runOnUiThread(() -> {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // Throwing here routes older versions to the app-details fallback below.
                        throw new IllegalStateException("no aplica antes de Android 12");
                    }
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    try {
                        // Used when the exact-alarm screen cannot be opened. It shows the app's
                        // general settings page instead.
                        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        fallback.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                        MainActivity.this.startActivity(fallback);
                    } catch (Exception ignored) {}
                }
            });
        }
    }
}
