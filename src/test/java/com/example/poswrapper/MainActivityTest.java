/*
 * Drives MainActivity end to end: the start-up route to Settings, the app-info check that picks
 * the order-feed URL, normalisation of the stored site URL, reloads after a main-frame load error,
 * and the AndroidPrinter and AndroidSound bridges the page calls. Loads are read through
 * loadedUrl, which waits for the lookup that runs off the main thread. Toasts are read through
 * ShadowToast.
 */
package com.example.poswrapper;

import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * Toast expected whenever the site cannot be confirmed as the plugin; the feed still loads
     * from the fallback path.
     */
    private static final String WARNING =
            "Could not confirm Packing Station at this URL. Check the WordPress site URL in Settings.";

    @Test
    public void startWithoutSiteUrlOpensSettingsAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nothing in this test stores base_url, so the activity hands over to Settings and
        // finishes at once.
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithSiteLoadsTheOrderFeedThatAppInfoNames() throws Exception {
        MainActivity activity = startMain();

        assertEquals(site.url() + "/packing-station-order-feed/", loadedUrl(activity));
        assertFalse(ShadowToast.showedToast(WARNING));
        // Keeping the screen on is part of a normal start.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unconfirmedSiteWarnsAndLoadsTheFallbackFeed() throws Exception {
        // No app-info under this path: the endpoint answers 404.
        cfg().edit().putString("base_url", site.url() + "/shop").commit();
        MainActivity missing = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 404 makes the app fall back to the feed path appended to the stored base URL.
        assertEquals(site.url() + "/shop/packing-station-order-feed/", loadedUrl(missing));
        assertTrue(ShadowToast.showedToast(WARNING));

        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // This reply names another plugin. Its order_feed_url is not followed: the fallback
            // under the stored URL is loaded and the warning is shown.
            byte[] body = "{\"plugin\":\"Another Plugin\",\"order_feed_url\":\"http://elsewhere/\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort();
            cfg().edit().putString("base_url", otherUrl).commit();
            // Reset so the warning checked next comes from this launch, not from the one above.
            ShadowToast.reset();
            MainActivity wrongPlugin = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(otherUrl + "/packing-station-order-feed/", loadedUrl(wrongPlugin));
            assertTrue(ShadowToast.showedToast(WARNING));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void siteUrlIsNormalised() throws Exception {
        // The leading space, the feed path and the extra slash are stripped before the feed path
        // is appended again, giving the same URL as a plain base.
        cfg().edit().putString("base_url", " " + site.url() + "/packing-station-order-feed//").commit();
        MainActivity suffixed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(site.url() + "/packing-station-order-feed/", loadedUrl(suffixed));
        assertFalse(ShadowToast.showedToast(WARNING));

        int closedPort;
        // Binding a socket and then closing it yields a port with nothing listening, so the
        // app-info lookup fails and only the normalisation is under test.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        cfg().edit().putString("base_url", "127.0.0.1:" + closedPort + "/packing-station-login/").commit();
        MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://127.0.0.1:" + closedPort + "/packing-station-order-feed/", loadedUrl(bare));
    }

    @Test
    public void mainFrameErrorWaitsForNetworkAndReloadsAfterThreeSeconds() throws Exception {
        MainActivity activity = startMain();
        WebView webView = activity.findViewById(R.id.webview);
        String feed = loadedUrl(activity);
        String failed = site.url() + "/failed";

        // A sub-frame error shows no waiting toast.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(failed, false), null);
        idle();
        assertFalse(ShadowToast.showedToast("Waiting for network..."));

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(failed, true), null);
        assertTrue(ShadowToast.showedToast("Waiting for network..."));
        // The reload of the failed URL runs 3000 ms after a main-frame error. At 2900 ms the feed
        // is still the last load; at 3000 ms it is the failed URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(feed, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(failed, shadowOf(webView).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Minimal request in which only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void printerBridgePrintsOnTheActiveDriverAndReadsSettings() throws Exception {
        // The preview driver is forced, so print shows a fragment tagged thermal_preview.
        cfg().edit().putString("forced_driver", "preview").commit();
        MainActivity activity = startMain();
        MainActivity.PrinterBridge printer = printer(activity);
        // Defaults read when nothing is stored: kitchen mode and auto-print on.
        assertEquals("kitchen", printer.getDeviceMode());
        assertTrue(printer.getAutoPrint());

        printer.print(order());
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("thermal_preview"));
        printer.printLabel(order());
        idle();
        // Both the receipt and the label count towards SecurityProvider's print count.
        assertEquals(2, SecurityProvider.getPrintCount(app));

        cfg().edit().putString("device_mode", "label").putBoolean("auto_print_enabled", false).commit();
        // The bridge reads the preferences on each call, so changes made after start show up at
        // once.
        assertEquals("label", printer.getDeviceMode());
        assertFalse(printer.getAutoPrint());
    }

    @Test
    public void soundBridgeBeepsUnlessTheSoundIsOff() {
        MainActivity activity = startMain();
        WebView webView = activity.findViewById(R.id.webview);
        MainActivity.SoundBridge sound =
                (MainActivity.SoundBridge) shadowOf(webView).getJavascriptInterface("AndroidSound");

        sound.ding();
        // Each ding plays one TONE_PROP_BEEP of 200 ms while new_order_sound_enabled is unset.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Duration.ofMillis(200), ShadowToneGenerator.getPlayedTones().get(0).duration());

        cfg().edit().putBoolean("new_order_sound_enabled", false).commit();
        sound.ding();
        // With the sound switched off, the tone count stays at one.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
