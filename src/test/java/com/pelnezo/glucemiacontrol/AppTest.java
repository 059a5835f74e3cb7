/*
 * Base for the Robolectric tests of the app. Before each test it registers a current WebView
 * package. `launch` builds `MainActivity` through `setup()` and then drains the main looper.
 * `page` returns the object the page sees as `KiamaAndroid`, first launching with the launcher
 * intent if no activity exists yet. Subclasses share `app` and `controller`, so `webView` needs
 * `launch` or `page` to have run first.
 */
package com.pelnezo.glucemiacontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and reaches the page's KiamaAndroid object on the bridge's WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;

    @Before
    public void deviceHasWebView() {
        // Gives code that asks for the current WebView provider a package to read instead of none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    MainActivity launch(Intent intent) {
        // `setup()` drives create, start, postCreate, resume and visible, so the bridge is
        // attached before `idle` runs the work posted meanwhile.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    MainActivity.KiamaAndroidBridge page() {
        // Launching lazily lets tests call `page()` without calling `launch()` first.
        if (controller == null) launch();
        return (MainActivity.KiamaAndroidBridge) shadowOf(webView()).getJavascriptInterface("KiamaAndroid");
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, so posted work has finished before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
