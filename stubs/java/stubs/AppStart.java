/*
 * Drives the app under Robolectric as one scripted run and prints each step to standard output
 * with an "[app] " prefix. It first writes pos_cfg settings from system properties, then builds
 * MainActivity. Next it idles the main looper for up to 200 rounds of 50 ms until the WebView
 * reports a loaded URL. For each order file, it calls the AndroidSound and AndroidPrinter bridges
 * on a separate thread and joins that thread before moving on. It then reports what each printer
 * received, along with any recorded print jobs, played tones and the trial print count. The two
 * counters make each toast or dialog report print only the items shown since the last report.
 */
package stubs;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.poswrapper.MainActivity;
import com.example.poswrapper.PrinterManager;
import com.example.poswrapper.R;
import com.example.poswrapper.SecurityProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on the Robolectric host as a device's launcher would, with the
 * stand-ins of this folder, then plays the order-feed page's part through the page bridges and
 * prints what a person would see and hear. It is run by the README's start command; options are
 * system properties:
 * site (URL, default the stand-in site; "none" for no URL), driver (forced_driver), mode
 * (device_mode), maker (device maker, e.g. SUNMI or IMIN), orders (comma-separated JSON files,
 * default stubs/orders/sample-order.json) and label=true to print labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintFrameworkStandIn.LoadingWebView.class, PrintFrameworkStandIn.RecordingPrintManager.class})
public class AppStart {
    private int toastsShown;
    private int dialogsShown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeystoreStandIn.install();
        String maker = System.getProperty("maker", "");
        if (!maker.isEmpty()) ShadowBuild.setManufacturer(maker);
        SunmiPrinterStandIn sunmi = maker.equalsIgnoreCase("SUNMI") ? SunmiPrinterStandIn.bind() : null;
        IminPrinterStandIn imin = maker.equalsIgnoreCase("IMIN") ? IminPrinterStandIn.bind() : null;
        BluetoothPrinterStandIn bluetooth = BluetoothPrinterStandIn.pair("Receipt Printer", "00:11:22:33:44:55");

        try (SiteStandIn site = new SiteStandIn()) {
            String url = System.getProperty("site", site.url());
            SharedPreferences.Editor cfg = app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit()
                    .putString("bt_printer_address", "00:11:22:33:44:55");
            if (!url.equals("none")) cfg.putString("base_url", url);
            if (System.getProperty("driver") != null) cfg.putString("forced_driver", System.getProperty("driver"));
            if (System.getProperty("mode") != null) cfg.putString("device_mode", System.getProperty("mode"));
            cfg.commit();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            say("Launcher started MainActivity" + (url.equals("none") ? " with no site URL" : " for " + url));
            if (activity.isFinishing()) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                say("MainActivity closed itself and opened " + next.getComponent().getShortClassName());
                return;
            }
            WebView webView = activity.findViewById(R.id.webview);
            for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            say("Screen kept on: " + ((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
            say("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
            showToastsAndDialogs();

            PrinterManager printerManager = ReflectionHelpers.getField(activity, "printerManager");
            say("Active driver: " + printerManager.getActiveDriverName()
                    + ", printer ready: " + printerManager.isPrinterReady());

            // The page's script calls the bridges on the WebView's bridge thread.
            MainActivity.PrinterBridge printer =
                    (MainActivity.PrinterBridge) shadowOf(webView).getJavascriptInterface("AndroidPrinter");
            MainActivity.SoundBridge sound =
                    (MainActivity.SoundBridge) shadowOf(webView).getJavascriptInterface("AndroidSound");
            boolean label = Boolean.getBoolean("label");
            onBridgeThread(() -> say("Page: AndroidPrinter.getDeviceMode() = " + printer.getDeviceMode()
                    + ", getAutoPrint() = " + printer.getAutoPrint()));
            for (String file : System.getProperty("orders", "stubs/orders/sample-order.json").split(",")) {
                String json = new String(Files.readAllBytes(Paths.get(file.trim())), StandardCharsets.UTF_8);
                say("Page: new order from " + file.trim() + ": AndroidSound.ding(), AndroidPrinter."
                        + (label ? "printLabel" : "print") + "(json)");
                onBridgeThread(() -> {
                    sound.ding();
                    if (label) printer.printLabel(json);
                    else printer.print(json);
                });
                Thread.sleep(300);
                showToastsAndDialogs();
            }

            if (sunmi != null) say("SUNMI printer received:\n" + sunmi.paper.text());
            if (imin != null) say("iMin printer received:\n" + imin.paper.text());
            if (bluetooth.bytes().length > 0) say("Bluetooth printer received:\n" + bluetooth.text());
            for (PrintFrameworkStandIn.Job job : PrintFrameworkStandIn.jobs) {
                say("Android print job \"" + job.name + "\" on " + job.mediaSize.getLabel(app.getPackageManager())
                        + " (" + job.mediaSize.getWidthMils() + " x " + job.mediaSize.getHeightMils() + " mils):\n"
                        + job.html);
            }
            for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
                say("Tone played: type " + tone.type() + " for " + tone.duration().toMillis() + " ms");
            }
            say("Trial count: " + SecurityProvider.getPrintCount(app) + " prints used");
        }
    }

    private static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.start();
        bridge.join();
    }

    private void showToastsAndDialogs() {
        ShadowLooper.idleMainLooper();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            say("Toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            StringBuilder text = new StringBuilder();
            collectText(dialogs.get(dialogsShown).getWindow().getDecorView(), text);
            say("Dialog:" + text);
        }
    }

    /** The dialog's title, message, fields and buttons, in layout order. */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            text.append("\n  [").append(((EditText) view).getHint()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
