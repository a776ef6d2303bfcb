/*
 * Selects one PrinterDriver from five eagerly built drivers and sends order JSON to it after a
 * licensing check decides whether to print, warn or block. refreshDriver picks the driver from the
 * "forced_driver" preference or by availability. printOrder asks PrintGatekeeper for a status and
 * then does one of three things: prints at once, prints and then shows a toast, or defers printing
 * to a dialog button. executePrint chooses label or thermal output from the "device_mode"
 * preference. Every toast and dialog is posted with runOnUiThread, and destroy releases every
 * driver when the owner is done.
 */
package com.example.poswrapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PrinterManager {

    private static final String TAG = "PrinterManager";

    /**
     * Fallback target for both Buy License buttons when the "license_purchase_url" preference is
     * unset; it is also shown in the trial-warning text.
     */
    private static final String SUPPORT_URL =
            "https://vendor.example";

    private final Context            context;
    private final AppCompatActivity  activity;
    private final SharedPreferences  prefs;

    private SunmiDriver      sunmiDriver;
    private IminDriver       iminDriver;
    private EscPosDriver     escposDriver;
    private GenericAndroidDriver genericDriver;
    private PreviewDriver    previewDriver;
    /**
     * Holds one of the five drivers above once the constructor has run, because every
     * refreshDriver branch assigns it.
     */
    private PrinterDriver    activeDriver;

    /**
     * Builds all five drivers up front even though only one becomes active, so switching through
     * refreshDriver never creates new instances.
     */
    public PrinterManager(AppCompatActivity activity) {
        this.context  = activity;
        this.activity = activity;
        // Driver choice, device mode and purchase URL live in this plain "pos_cfg" file, not in
        // SecurityProvider's encrypted store.
        this.prefs    = activity.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);

        sunmiDriver    = new SunmiDriver(activity);
        iminDriver     = new IminDriver(activity);
        escposDriver   = new EscPosDriver(activity);
        genericDriver  = new GenericAndroidDriver(activity);
        previewDriver  = new PreviewDriver(activity);

        // Must run after the drivers exist, since the auto branch calls isAvailable on them.
        refreshDriver();
    }

    /**
     * Re-reads the preference on each call, so callers must invoke it again after the driver
     * setting changes or a device becomes available; nothing here reacts to those changes by
     * itself.
     */
    public void refreshDriver() {
        String forced = prefs.getString("forced_driver", "auto");
        switch (forced) {
            case "sunmi":   activeDriver = sunmiDriver;             break;
            case "imin":    activeDriver = iminDriver;              break;
            case "escpos":  activeDriver = escposDriver;            break;
            case "generic": activeDriver = genericDriver;           break;
            case "preview": activeDriver = previewDriver;           break;
            // Auto checks availability in a fixed priority order and takes the first hit.
            // previewDriver is reachable only by forcing "preview". For example, if only
            // escposDriver reports available, the first two checks fail and it is chosen.
            case "auto":
                if      (sunmiDriver.isAvailable())    activeDriver = sunmiDriver;
                else if (iminDriver.isAvailable())     activeDriver = iminDriver;
                else if (escposDriver.isAvailable())   activeDriver = escposDriver;
                else                                   activeDriver = genericDriver;
                break;
            // Any unrecognised stored value falls back to genericDriver rather than keeping the
            // previous driver.
            default:        activeDriver = genericDriver;
        }
    }

    /**
     * Runs the license check once per call. Depending on the status, the print happens immediately
     * on the calling thread or later inside a dialog callback on the UI thread. BLOCKED prints
     * only if activation in the dialog succeeds.
     */
    public void printOrder(String json) {
        PrintGatekeeper.PrintStatus status =
                PrintGatekeeper.checkPrint(context);

        switch (status) {
            case BLOCKED:
                showUpgradeDialog(json);
                break;

            // Printing and recordPrint are deferred to the Print Anyway button; choosing Buy
            // License or dismissing the dialog drops this job.
            case TRIAL_WARNING:
                int remaining = PrintGatekeeper
                        .getRemainingPrints(context);
                showTrialWarningDialog(remaining, () -> {
                    executePrint(json);
                    PrintGatekeeper.recordPrint(context);
                });
                break;

            // recordPrint runs before getRemainingPrints, so the toast reflects the count after
            // this print.
            case ALLOWED_TRIAL:
                executePrint(json);
                PrintGatekeeper.recordPrint(context);
                int left = PrintGatekeeper.getRemainingPrints(context);
                showTrialToast(left);
                break;

            // Licensed prints are not recorded with PrintGatekeeper.
            case ALLOWED:
                executePrint(json);
                break;

            // Prints first and then warns; the expiry text comes straight from PrintGatekeeper and
            // is shown as is.
            case ALLOWED_GRACE:
                executePrint(json);
                String expiry = PrintGatekeeper.getLicenseExpiry(context);
                activity.runOnUiThread(() ->
                        Toast.makeText(context,
                                "⚠ License expired " + expiry +
                                        " — please renew",
                                Toast.LENGTH_LONG).show());
                break;
        }
    }

    /**
     * Only the exact value "label" selects label output; the default "kitchen" and any other value
     * go to thermal printing.
     */
    private void executePrint(String json) {
        String mode = prefs.getString("device_mode", "kitchen");
        if (mode.equals("label"))
            activeDriver.printLabel(json);
        else
            activeDriver.printThermal(json);
    }

    /**
     * Posted to the UI thread because printOrder can reach this from the calling thread.
     */
    private void showTrialToast(int remaining) {
        activity.runOnUiThread(() ->
                Toast.makeText(context,
                        "Free trial: " + remaining +
                                " prints remaining",
                        Toast.LENGTH_SHORT).show());
    }

    /**
     * The positive button opens the purchase URL with an ACTION_VIEW intent and does not print;
     * only the negative button runs onPrintAnyway.
     */
    private void showTrialWarningDialog(int remaining,
                                        Runnable onPrintAnyway) {
        activity.runOnUiThread(() ->
                new AlertDialog.Builder(activity)
                        .setTitle("Trial Almost Over")
                        .setMessage(
                                "You have " + remaining +
                                        " prints remaining on your free trial.\n\n" +
                                        "Please purchase a license key to continue printing after the trial ends.\n\n" +
                                        "Support and licenses: " + SUPPORT_URL)
                        .setPositiveButton("Buy License",
                                (d, w) -> {
                                    // A stored purchase URL overrides SUPPORT_URL here and in the
                                    // upgrade dialog's Buy License button.
                                    String purchaseUrl = prefs.getString(
                                            "license_purchase_url",
                                            SUPPORT_URL);
                                    activity.startActivity(
                                            new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(purchaseUrl)));
                                })
                        .setNegativeButton("Print Anyway",
                                (d, w) -> onPrintAnyway.run())
                        .show());
    }

    /**
     * Collects email and key, activates them through PrintGatekeeper and, on success, prints the
     * job that was blocked. The email field is added first, so it appears above the key field.
     */
    private void showUpgradeDialog(String pendingJson) {
        activity.runOnUiThread(() -> {
            EditText input = new EditText(activity);
            input.setHint("Paste license key here");
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            EditText emailInput = new EditText(activity);
            emailInput.setHint("Your email address");
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Converts 8 dp to pixels. For example, density 2.0 gives 16, so the padding is 32 px
            // left and right and 16 px top and bottom.
            int dp = (int)(8 * activity.getResources()
                    .getDisplayMetrics().density);
            layout.setPadding(dp*2, dp, dp*2, dp);
            layout.addView(emailInput);
            layout.addView(input);

            new AlertDialog.Builder(activity)
                    .setTitle("Free Trial Ended")
                    .setMessage(
                            "You've used all 100" +
                                    " free prints.\nEnter your email and " +
                                    "license key to unlock unlimited printing.")
                    .setView(layout)
                    .setPositiveButton("Activate", (d, w) -> {
                        // Both values are trimmed so stray spaces from pasting do not reach
                        // activateLicense.
                        String key   = input.getText()
                                .toString().trim();
                        String email = emailInput.getText()
                                .toString().trim();
                        LicenseValidator.Result r =
                                PrintGatekeeper.activateLicense(
                                        context, key, email);
                        // A grace-period result counts as success, just like VALID.
                        if (r.status ==
                                LicenseValidator.LicenseStatus.VALID
                                || r.status ==
                                LicenseValidator
                                        .LicenseStatus.GRACE_PERIOD) {
                            Toast.makeText(context,
                                    "License activated — " +
                                            "unlimited printing enabled!",
                                    Toast.LENGTH_LONG).show();
                            // Prints the held job directly, without another checkPrint or
                            // recordPrint.
                            executePrint(pendingJson);
                        } else {
                            // On failure the pending job is discarded; the dialog closes and the
                            // user must start the print again.
                            Toast.makeText(context,
                                    "Invalid license key. " +
                                            "Please check and try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNeutralButton("Buy License", (d, w) -> {
                        String purchaseUrl = prefs.getString(
                                "license_purchase_url",
                                SUPPORT_URL);
                        activity.startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(purchaseUrl)));
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /**
     * Reflects the driver's availability at this moment, which may differ from when refreshDriver
     * chose it.
     */
    public boolean isPrinterReady() {
        return activeDriver != null && activeDriver.isAvailable();
    }

    /**
     * Checks the concrete type; "None" is returned only when activeDriver is null or of some other
     * class.
     */
    public String getActiveDriverName() {
        if (activeDriver instanceof SunmiDriver)           return "SUNMI device";
        if (activeDriver instanceof IminDriver)            return "iMin device";
        if (activeDriver instanceof EscPosDriver)          return "Bluetooth Printer (ESC/POS)";
        if (activeDriver instanceof GenericAndroidDriver)  return "Generic Android device";
        if (activeDriver instanceof PreviewDriver)         return "Print Preview";
        return "None";
    }

    /**
     * Releases all five drivers, not just the active one, since the constructor created each of
     * them.
     */
    public void destroy() {
        sunmiDriver.destroy();
        iminDriver.destroy();
        escposDriver.destroy();
        genericDriver.destroy();
        previewDriver.destroy();
    }
}
