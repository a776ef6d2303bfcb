/*
 * Hosts a WebView that shows the order feed page and exposes printing and sound to that page's
 * JavaScript. On create, it sends the user to settings if no base URL is stored. Otherwise it
 * configures the WebView, registers the two bridges and a WebViewClient that retries failed page
 * loads. It then resolves the feed URL on a background thread from the site's app-info endpoint,
 * falling back to a URL built from the base. Settings are read from the "pos_cfg" preferences on
 * each bridge call, the printer driver is re-detected on every resume, and onDestroy releases the
 * printer, tone generator and WebView.
 */
package com.example.poswrapper;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String APP_INFO_PATH = "/wp-json/packing-station/v1/app-info";
    private static final String ORDER_FEED_PATH = "/packing-station-order-feed/";
    WebView webView;
    PrinterManager printerManager;
    SoundBridge soundBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Settings button
        findViewById(R.id.btnSettings).setOnClickListener(v ->
            startActivity(new Intent(this, SettingsActivity.class)));

        // ── Check if URL is configured ──
        String baseUrl = getSharedPreferences("pos_cfg", MODE_PRIVATE).getString("base_url", null);
        // Returning before WebView setup leaves webView, printerManager and soundBridge null,
        // which is why onResume and onDestroy null-check them; finish() keeps back navigation from
        // returning to this empty screen.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            // No URL configured — send to settings
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
            return;
        }
        webView = findViewById(R.id.webview);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // LOAD_NO_CACHE makes each load fetch the feed page fresh instead of showing stale orders.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        printerManager = new PrinterManager(this);
        // The second argument is the global name the page's JavaScript uses; only methods marked
        // @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(new PrinterBridge(), "AndroidPrinter");
        soundBridge = new SoundBridge();
        webView.addJavascriptInterface(soundBridge, "AndroidSound");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                // Returning false keeps every navigation inside this WebView instead of handing
                // links to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only retry the page itself, not failed sub-resources
                if (!req.isForMainFrame()) return;
                String failedUrl = req.getUrl().toString();
                // Reloads the failed URL after 3 s. Each failed reload lands here again, so it
                // keeps retrying until the page loads or the activity is destroyed.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The isDestroyed() check stops a pending retry from loading into a
                        // WebView that onDestroy has already destroyed.
                        if (!isDestroyed()) view.loadUrl(failedUrl);
                    }
                }, 3000);
                Toast.makeText(MainActivity.this, "Waiting for network...", Toast.LENGTH_SHORT).show();
            }
        });

        // Load the order feed after confirming the Packing Station endpoint.
        loadOrderFeed(baseUrl);
    }

    private String buildOrderFeedUrl(String baseUrl) {
        return normalizeSiteUrl(baseUrl) + ORDER_FEED_PATH;
    }

    private void loadOrderFeed(String baseUrl) {
        Toast.makeText(this, "Connecting to Packing Station...", Toast.LENGTH_SHORT).show();
        // The HTTP request runs on a separate thread because Android rejects network access on the
        // main thread.
        new Thread(() -> {
            String orderFeedUrl = null;
            String error = null;
            try {
                orderFeedUrl = fetchOrderFeedUrl(baseUrl);
            } catch (Exception e) {
                error = e.getMessage();
            }

            // Any failure, or an empty URL, falls back to base plus the feed path, so a page is
            // always loaded; the toast below only warns.
            final String urlToLoad = orderFeedUrl != null && !orderFeedUrl.trim().isEmpty()
                    ? orderFeedUrl
                    : buildOrderFeedUrl(baseUrl);
            final String finalError = error;
            // WebView and Toast calls must happen on the UI thread, so the result is posted back
            // there.
            runOnUiThread(() -> {
                if (finalError != null) {
                    Toast.makeText(this, "Could not confirm Packing Station at this URL. Check the WordPress site URL in Settings.", Toast.LENGTH_LONG).show();
                }
                webView.loadUrl(urlToLoad);
            });
        }).start();
    }

    /**
     * Succeeds only on a 2xx response whose JSON has the exact plugin name and a non-empty
     * order_feed_url; every other outcome throws, and both connect and read time out after 8
     * seconds.
     */
    private String fetchOrderFeedUrl(String baseUrl) throws Exception {
        URL url = new URL(buildAppInfoUrl(baseUrl));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("App info endpoint returned " + code);

            JSONObject json = new JSONObject(readStream(conn.getInputStream()));
            String plugin = json.optString("plugin", "");
            String orderFeedUrl = json.optString("order_feed_url", "");
            if (!"Packing Station for WooCommerce".equals(plugin) || orderFeedUrl.trim().isEmpty()) {
                throw new Exception("Packing Station app info response was not valid");
            }
            return orderFeedUrl;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private String buildAppInfoUrl(String baseUrl) {
        return normalizeSiteUrl(baseUrl) + APP_INFO_PATH;
    }

    private String normalizeSiteUrl(String baseUrl) {
        String normalizedBase = baseUrl.trim();
        if (!normalizedBase.startsWith("http://") && !normalizedBase.startsWith("https://")) {
            normalizedBase = "https://" + normalizedBase;
        }
        while (normalizedBase.endsWith("/")) {
            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
        }
        if (normalizedBase.endsWith("/packing-station-order-feed")) {
            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - "/packing-station-order-feed".length());
        } else if (normalizedBase.endsWith("/packing-station-login")) {
            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - "/packing-station-login".length());
        }
        return normalizedBase;
    }

    private String readStream(InputStream stream) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line breaks, which is harmless for the JSON body parsed from this string.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-detect the printer driver
        if (printerManager != null) printerManager.refreshDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printerManager != null) printerManager.destroy();
        // The tone generator belongs to the bridge but holds a native audio resource, so the
        // activity releases it here.
        if (soundBridge != null) soundBridge.tg.release();
        if (webView != null) webView.destroy();
    }

    public class PrinterBridge {

        @JavascriptInterface
        public void print(String json) {
            // Bridge methods are invoked on a WebView background thread, not the UI thread.
            printerManager.printOrder(json);
        }

        @JavascriptInterface
        public void printLabel(String json) {
            // Label jobs go through the same print path as receipts.
            printerManager.printOrder(json);
        }

        @JavascriptInterface
        public String getDeviceMode() {
            // Returns "kitchen" when no device mode has been saved; auto print below defaults to
            // on.
            return getSharedPreferences("pos_cfg", MODE_PRIVATE).getString("device_mode", "kitchen");
        }

        @JavascriptInterface
        public boolean getAutoPrint() {
            return getSharedPreferences("pos_cfg", MODE_PRIVATE).getBoolean("auto_print_enabled", true);
        }
    }

    public class SoundBridge {
        /**
         * One ToneGenerator per bridge, on the music stream at volume 100, reused for every ding.
         */
        private final ToneGenerator tg =
            new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

        @JavascriptInterface
        public void ding() {
            boolean enabled = getSharedPreferences("pos_cfg", MODE_PRIVATE)
                .getBoolean("new_order_sound_enabled", true);
            if (!enabled) return;
            // Plays a 200 ms beep unless the new-order sound is turned off in preferences.
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        }
    }
}
