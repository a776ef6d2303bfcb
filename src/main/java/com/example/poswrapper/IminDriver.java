/*
 * Sends receipt and label jobs to a printer service bound over AIDL. The constructor starts an
 * asynchronous bind, and the connection callback stores the service proxy and marks it bound. Each
 * public print method checks isAvailable() first and then parses the JSON order. Payloads with
 * "_sections" get a centered header and then each section through the shared renderItems and
 * renderFields helpers. Other payloads fall back to a layout that prints only the order number.
 * Every helper writes through the shared printerService field, and failures are logged and
 * reported through showError.
 */
package com.example.poswrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galvedex.printerservice.IIminPrinterService;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * iMin printer driver.
 * Prints via the iMin printer service (IIminPrinterService AIDL).
 * Shows an error toast if the service is not available.
 *
 * The iMin service package name is com.galvedex.printerservice.
 */
public class IminDriver implements PrinterDriver {

    private static final String TAG = "IminDriver";

    private final Context context;
    /**
     * Assigned only in onServiceConnected; the private helpers assume it is non-null because they
     * run only after a public print method has passed isAvailable().
     */
    private IIminPrinterService printerService;
    private boolean isServiceBound = false;
    /**
     * Lets destroy() know whether unbindService must be called, independent of whether the service
     * ever connected.
     */
    private boolean isBindingAttempted = false;

    /**
     * The service is not usable when the constructor returns; it becomes available only after
     * onServiceConnected runs, so an early print job fails the availability check.
     */
    public IminDriver(Context context) {
        this.context = context;
        bindPrinterService();
    }

    // ─────────────────────────────────────────────
    // AIDL connection
    // ─────────────────────────────────────────────

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // isAvailable() requires both fields. Disconnect clears only the flag, so a job already
            // running keeps the old reference, and its calls fail with a RemoteException.
            printerService = IIminPrinterService.Stub.asInterface(service);
            isServiceBound = true;
            try {
                // Initialization failure is only logged; the bound flag stays true, so later jobs
                // still try to print and re-initialize on their own.
                if (printerService != null) printerService.printerInit(null);
            } catch (RemoteException e) {
                Log.e(TAG, "Error initializing iMin printer", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
        }
    };

    /**
     * The package and action together form an explicit intent, which Android requires for
     * bindService; an implicit intent would throw and end up in the catch below.
     */
    private static final String IMIN_SERVICE_PACKAGE = "com.galvedex.printerservice";
    private static final String IMIN_SERVICE_ACTION  = "com.galvedex.printer.IminPrintService";

    private void bindPrinterService() {
        try {
            Intent intent = new Intent();
            intent.setPackage(IMIN_SERVICE_PACKAGE);
            intent.setAction(IMIN_SERVICE_ACTION);
            // Set before the call, so even if bindService throws, destroy() still tries to unbind,
            // and any exception that raises is caught and logged there.
            isBindingAttempted = true;
            // BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives later
            // through serviceConnection, not as a return value used here.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "iMin printer service not available");
        }
    }

    // ─────────────────────────────────────────────
    // PrinterDriver interface
    // ─────────────────────────────────────────────

    @Override
    public void printThermal(String jsonString) {
        // Until the asynchronous bind completes, the job only shows the error toast.
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }
        try {
            // Malformed JSON throws JSONException, which the catch below turns into a logged error
            // and a "Print failed" message.
            JSONObject json = new JSONObject(jsonString);
            // The legacy path does its own init, feed and cut, so this method returns without
            // doing them again.
            if (!json.has("_sections")) {
                printThermalLegacy(json);
                return;
            }

            // Resets printer state so settings left by a previous job do not carry over into this
            // header.
            printerService.printerInit(null);

            // Header
            String siteName = json.optString("site_name", "");
            String orderId  = json.optString("id", "");
            if (!siteName.isEmpty()) {
                // Alignment and font size are set again before each line because they stay in
                // effect across printText calls.
                printerService.setAlignment(1, null);
                printerService.setFontSize(28, null);
                printerService.printText(siteName.toUpperCase() + "\n", null);
            }
            if (!orderId.isEmpty()) {
                printerService.setAlignment(1, null);
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
            }
            printerService.printText("\n", null);

            // A missing or non-array "_sections", or a section without "label", throws and aborts
            // the job; lines already sent stay printed and no cut is issued.
            JSONArray sections = json.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String label = PrintUtils.mapSectionLabel(section.getString("label"));

                printDivider("=");
                printerService.setAlignment(1, null);
                printerService.setFontSize(24, null);
                printerService.printText(label.toUpperCase() + "\n", null);
                printDivider("=");

                // "items" takes precedence over "fields"; a section with neither prints only its
                // heading and dividers. renderFields also needs the section to have a "key".
                if (section.has("items")) {
                    renderItems(section.getJSONArray("items"), false);
                } else if (section.has("fields")) {
                    renderFields(section.getJSONArray("fields"), false, section.getString("key"));
                }
                printerService.printText("\n", null);
            }

            // Feeds four blank lines so the last text clears the cutter before the full cut.
            printerService.lineWrap(4, null);
            printerService.fullCut(null);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "iMin thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    @Override
    public void printLabel(String jsonString) {
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            if (!json.has("_sections")) {
                printLabelLegacy(json);
                return;
            }
            printerService.printerInit(null);

            String siteName = json.optString("site_name", "");
            String orderId  = json.optString("id", "");
            if (!siteName.isEmpty()) {
                printerService.setAlignment(1, null);
                printerService.setFontSize(28, null);
                printerService.printText(siteName.toUpperCase() + "\n", null);
            }
            if (!orderId.isEmpty()) {
                printerService.setAlignment(1, null);
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
            }
            printerService.printText("\n", null);

            JSONArray sections = json.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String key = section.getString("key");
                // Labels keep only these four section keys and print no section headings or
                // dividers, unlike receipts.
                if (!(key.equals("core") || key.equals("items") ||
                          key.equals("totals") || key.equals("customer"))) continue;

                if (section.has("items")) {
                    renderItems(section.getJSONArray("items"), true);
                } else if (section.has("fields")) {
                    renderFields(section.getJSONArray("fields"), true, key);
                }
            }
            // No cut for labels; the job ends with a three-line feed.
            printerService.lineWrap(3, null);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "iMin label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    @Override
    public boolean isAvailable() {
        // Both checks matter: the flag is cleared on disconnect while the reference is kept, so
        // the flag alone reflects whether the service is currently connected.
        return isServiceBound && printerService != null;
    }

    @Override
    public void destroy() {
        // Unbinds whenever a bind was attempted, even if the service never connected or has
        // disconnected, so the connection is always released.
        if (isBindingAttempted) {
            try {
                context.unbindService(serviceConnection);
                // The flags are reset only if unbinding succeeds; on failure they keep their
                // values and a later destroy() tries again.
                isBindingAttempted = false;
                isServiceBound = false;
            } catch (Exception e) {
                Log.e(TAG, "Error unbinding iMin service", e);
            }
        }
    }

    // ─────────────────────────────────────────────
    // Shared rendering helpers
    // ─────────────────────────────────────────────

    private void showError(String message) {
        // The toast is posted to the UI thread so this can be called from any thread. When the
        // context is not an AppCompatActivity, nothing is shown.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(
                () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    private void renderItems(JSONArray items, boolean isLabel) throws RemoteException, JSONException {
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Name is left-padded to 20 characters and the total right-aligned in 8 with two
            // decimals, and Locale.US forces a dot separator; qty 2, name "Fries", total 3.5 gives
            // " 2x Fries" padded to 20, then "    3.50". A missing qty or name throws and aborts
            // the job.
            String line = String.format(Locale.US," %dx %-20s %8.2f\n",
                item.getInt("qty"), item.getString("name"),
                item.optDouble("total", 0.0));
            printerService.printText(line, null);

            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int j = 0; j < extras.length(); j++)
                    printerService.printText("   > " + extras.getString(j) + "\n", null);
            }
            // Prints every remaining non-empty key as "KEY NAME: value"; for example
            // "special_note" becomes "SPECIAL NOTE". The order follows JSONObject key iteration.
            Iterator<String> itemKeys = item.keys();
            while (itemKeys.hasNext()) {
                String k = itemKeys.next();
                if (k.equals("qty") || k.equals("name") || k.equals("total") || k.equals("extras")) continue;
                String val = item.optString(k, "");
                if (!val.isEmpty())
                    printerService.printText("   " + k.toUpperCase().replace("_", " ") + ": " + val + "\n", null);
            }
        }
    }

    /**
     * On labels only the total, customer name, customer note and id fields survive; sectionKey is
     * passed so the label cleaner can adjust labels per section.
     */
    private void renderFields(JSONArray fields, boolean isLabel, String sectionKey) throws RemoteException, JSONException {
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key   = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            // get() throws if "value" is absent, aborting the job; an explicit JSON null is
            // skipped below instead.
            Object val   = field.get("value");

            if (isLabel) {
                if (!(key.equals("total") || key.equals("customer_name") ||
                          key.equals("customer_note") || key.equals("id"))) continue;
            }
            if (val == JSONObject.NULL) continue;
            String displayVal;
            // Array values are joined with ", ", so ["Extra cheese","No onion"] prints as "Extra
            // cheese, No onion".
            if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < arr.length(); j++) {
                    if (j > 0) sb.append(", ");
                    sb.append(arr.getString(j));
                }
                displayVal = sb.toString();
            } else {
                displayVal = val.toString();
            }
            // Empty strings and empty arrays both produce "" here and are skipped, so no bare
            // "Label: " line is printed.
            if (displayVal.isEmpty()) continue;
            if (key.equals("total")) {
                // Total is printed at 24 and then set back to 20 so the fields after it stay at
                // body size.
                printerService.setFontSize(24, null);
                printerService.printText(label + ": " + displayVal + "\n", null);
                printerService.setFontSize(20, null);
            } else {
                printerService.printText(label + ": " + displayVal + "\n", null);
            }
        }
    }

    private void printDivider(String c) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        // 32 repetitions of the character, for example "=" 32 times, printed centered.
        for (int i = 0; i < 32; i++) sb.append(c);
        printerService.setAlignment(1, null);
        printerService.printText(sb.toString() + "\n", null);
    }

    // Legacy fallback
    private void printThermalLegacy(JSONObject order) throws RemoteException, JSONException {
        // Falls back to "???" when the order has no id, so a ticket is still produced.
        String orderId = order.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        printerService.setFontSize(32, null);
        printerService.printText("Order #" + orderId + "\n\n", null);
        printerService.lineWrap(4, null);
        printerService.fullCut(null);
    }

    private void printLabelLegacy(JSONObject order) throws RemoteException, JSONException {
        String orderId = order.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        // Labels print the number alone at the larger size 48, with no "Order" prefix and no cut.
        printerService.setFontSize(48, null);
        printerService.printText("#" + orderId + "\n", null);
        printerService.lineWrap(3, null);
    }
}
