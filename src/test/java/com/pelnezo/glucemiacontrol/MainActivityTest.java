package com.pelnezo.glucemiacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
    @Test
    public void launcherStartsBridgeWithKiamaInterface() {
        launch();
        assertNotNull(webView());
        assertNotNull(page());
        assertEquals("https://localhost", shadowOf(webView()).getLastLoadedUrl());
    }

    /** Stand-in for Android's MediaStore provider, which Robolectric lacks: rows in memory, files in the cache folder. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Copies of each inserted row; a row's id is its position counted from 1, so the first
         * insert gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<ContentValues> updates = new ArrayList<>();
        /**
         * When set, `insert` returns null, which drives the bridge's `"error"` result.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            rows.add(new ContentValues(values));
            // For example, the first row becomes `EXTERNAL_CONTENT_URI/1`, the uri the test
            // rebuilds later to find the written file.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Records each update so the test can see the pending flag cleared after writing.
            updates.add(new ContentValues(values));
            return 1;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        File file(Uri uri) {
            // Maps a uri to a cache file by its last segment, so `.../1` becomes `media-1`;
            // `openFile` and the test both use this, so they read the same bytes.
            return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
        }
    }

    @Test
    public void guardarRespaldoArchivoWritesToDownloads() throws Exception {
        // Registering under `MediaStore.AUTHORITY` makes the activity's resolver calls for
        // Downloads land here.
        MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        assertEquals("ok", page().guardarRespaldoArchivo("respaldo.json", "{\"registros\":[]}"));
        ContentValues row = media.rows.get(0);
        assertEquals("respaldo.json", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/json", row.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The row is inserted pending (1) and later updated to 0, so the entry is marked pending
        // while its bytes are written.
        assertEquals(1, (int) row.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals(0, (int) media.updates.get(0).getAsInteger(MediaStore.Downloads.IS_PENDING));
        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        assertEquals("{\"registros\":[]}", new String(Files.readAllBytes(media.file(uri).toPath()), StandardCharsets.UTF_8));

        // With inserts refused, no uri comes back and the bridge answers `"error"` rather than
        // throwing.
        media.refuse = true;
        assertEquals("error", page().guardarRespaldoArchivo("otro.json", "{}"));
    }

    /** Stand-in for the system print service, which Robolectric lacks: records the jobs it is handed. */
    @Implements(PrintManager.class)
    public static class PrintStandIn {
        /**
         * Static so the test can read the jobs through the class without reaching the shadow
         * instance.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    @Test
    @Config(shadows = PrintStandIn.class)
    public void exportarReportePDFPrintsLoadedReport() {
        page().exportarReportePDF("<h1>Reporte</h1>");
        // `reportWebView` is a private field, read by reflection to reach the WebView holding the
        // report.
        WebView report = ReflectionHelpers.getField(controller.get(), "reportWebView");
        assertEquals("<h1>Reporte</h1>", shadowOf(report).getLastLoadDataWithBaseURL().data);
        // Loading the HTML alone must not print: the job waits for the page to finish.
        assertTrue(PrintStandIn.jobs.isEmpty());
        // The WebView engine, the host's part, tells the client that the page has finished.
        shadowOf(report).getWebViewClient().onPageFinished(report, "about:blank");
        // One job, named `ReporteGlucemiaControl`, once `onPageFinished` has run.
        assertEquals(List.of("ReporteGlucemiaControl"), PrintStandIn.jobs);
    }

    @Test
    public void exactAlarmPermissionIsReadAndRequested() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Both flag values are checked, so the bridge reads the current permission state on each
        // call.
        assertFalse(page().canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(page().canScheduleExactAlarms());

        page().openExactAlarmSettings();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings intent targets this app through a `package:` uri built from its id.
        assertEquals("package:com.pelnezo.glucemiacontrol", settings.getDataString());
    }

    String lastScript() {
        idle();
        // Idling first lets posted `evaluateJavascript` calls land before the last script is read.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three points, start, midpoint and end; for example, `fling(150, 300)` touches 150, 225
        // and 300 at a fixed y of 200.
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Events are 20 ms apart, from down through move to up.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 200, 0);
            controller.get().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void backSwipeAndResumeReachThePage() {
        MainActivity activity = launch();
        // Launching already runs the exact-alarm check on the page.
        assertTrue(lastScript().contains("KiamaVerificarAlarmasExactas"));

        // Back is handed to the page as a script, and the activity keeps running.
        activity.onBackPressed();
        assertTrue(lastScript().contains("KiamaNativeBack"));
        assertFalse(activity.isFinishing());

        // A drag from x=150 leaves the earlier back script as the last one, so no swipe-back runs;
        // starting at x=5, at the left edge, does.
        fling(150, 300);
        assertTrue(lastScript().contains("KiamaNativeBack"));
        fling(5, 250);
        assertTrue(lastScript().contains("KiamaNativeSwipeBack"));

        // Coming back from pause repeats the exact-alarm check.
        controller.pause().resume();
        assertTrue(lastScript().contains("KiamaVerificarAlarmasExactas"));
    }

    @Test
    public void exitAppFinishesAndRemovesTask() {
        page().exitApp();
        assertTrue(controller.get().isFinishing());
        // Finishing without moving the task to the back shows that exit removes the app instead of
        // hiding it.
        assertFalse(shadowOf(controller.get()).isTaskMovedToBack());
    }
}
