/*
 * Base for the app's Robolectric tests. Before each test it installs KeystoreStandIn, drops the
 * preferences cached in SecurityProvider's static sPrefs, empties the recorded print jobs and
 * opens a new SiteStandIn, which closeSite shuts after the test. Subclasses write settings into
 * the pos_cfg preferences through cfg(), start MainActivity with startMain(), then reach the
 * JavaScript bridges on its WebView. Work the app posts to the main looper only runs when idle()
 * drains it, so helpers call it after each launch or print.
 */
package com.example.poswrapper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.KeystoreStandIn;
import stubs.PrintFrameworkStandIn;
import stubs.SiteStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The host as the start sets it up: keystore, site and print-framework stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintFrameworkStandIn.LoadingWebView.class, PrintFrameworkStandIn.RecordingPrintManager.class})
public abstract class AppTestBase {
    protected Application app;
    protected SiteStandIn site;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KeystoreStandIn.install();
        // Cleared so SecurityProvider loads preferences from this test's Application rather than
        // keeping ones cached by an earlier test.
        ReflectionHelpers.setStaticField(SecurityProvider.class, "sPrefs", null);
        PrintFrameworkStandIn.jobs.clear();
        site = new SiteStandIn();
    }

    @After
    public void closeSite() {
        site.close();
    }

    protected SharedPreferences cfg() {
        return app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity on the stand-in site, as the device's launcher does. */
    protected MainActivity startMain() {
        // The URL must be stored before the activity is built. Without it MainActivity opens
        // Settings and finishes, as startWithoutSiteUrlOpensSettingsAndCloses shows.
        cfg().edit().putString("base_url", site.url()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static MainActivity.PrinterBridge printer(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return (MainActivity.PrinterBridge) shadowOf(webView).getJavascriptInterface("AndroidPrinter");
    }

    /** The URL the WebView loads once the app-info lookup on its own thread has answered. */
    protected static String loadedUrl(MainActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webview);
        // Polls up to 200 times at 25 ms, about five seconds, and drains the main looper each
        // round. It returns null if nothing was loaded by then.
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static String order() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/orders/sample-order.json")), "UTF-8");
    }

    protected static final String LEGACY_ORDER = "{\"id\": \"2088\", \"total\": \"4.50\"}";

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
