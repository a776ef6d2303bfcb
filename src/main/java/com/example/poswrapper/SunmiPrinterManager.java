/*
 * Binds to the Sunmi IWoyoService print service and prints order JSON either as a kitchen receipt
 * or as a label, chosen by deviceMode. The constructor starts the bind, and onServiceConnected
 * stores the service and sets isServiceBound. printOrder prints only while isPrinterAvailable is
 * true; otherwise it shows ThermalPreviewDialog with the raw JSON. printThermalReceipt prints a
 * title block and then each section under a framed header. printLabel prints the same title and
 * section bodies without headers or a paper cut. Both fall back to a single order-number line when
 * _sections is absent.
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

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.IWoyoService;

public class SunmiPrinterManager {
    private static final String TAG = "SunmiPrinter";

    // Sunmi print service constants
    private static final String SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SUNMI_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyoService";

    /**
     * Assigned only on connection and never reset to null; isServiceBound says whether it is live.
     */
    private IWoyoService printerService;
    private boolean isServiceBound = false;
    /**
     * Set before the bind so that it stays true even if binding throws; it stops a second bind and
     * tells destroy to unbind.
     */
    private boolean isBindingAttempted = false;
    /**
     * Used to bind and unbind, and, when it is an AppCompatActivity, to show toasts and the
     * preview dialog.
     */
    private Context context;
    /**
     * Any value other than label, after lowercasing, prints a kitchen receipt.
     */
    private String deviceMode = "kitchen"; // "kitchen" or "label"

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IWoyoService.Stub.asInterface(service);
            isServiceBound = true;
            try {
                if (printerService != null) {
                    // Initial reset on connect; a RemoteException is only logged and the printer
                    // still counts as available.
                    printerService.printerInit(null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error initializing printer", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If the service process dies, the flag is cleared, and printOrder falls back to the
            // preview until the service reconnects. A job already running keeps the old
            // reference and fails with a RemoteException.
            isServiceBound = false;
        }
    };

    public SunmiPrinterManager(Context context) {
        this.context = context;
        bindPrinterService();
    }

    private void bindPrinterService() {
        // A bind that has already been tried, even a failed one, is not retried.
        if (isBindingAttempted) {
            return;
        }
        isBindingAttempted = true;

        try {
            Intent intent = new Intent();
            intent.setPackage(SUNMI_SERVICE_PACKAGE);
            intent.setAction(SUNMI_SERVICE_ACTION);
            // The outcome arrives later through serviceConnection; the returned boolean is
            // ignored, so a missing service just leaves the manager unavailable.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Service binding failed: log it and continue without Sunmi functionality
            Log.w(TAG, "Sunmi printer service not available");
        }
    }

    public void setDeviceMode(String mode) {
        // null resets to kitchen; "LABEL" becomes "label" and selects label printing, while an
        // unknown mode such as "bar" falls through to the receipt.
        this.deviceMode = mode != null ? mode.toLowerCase() : "kitchen";
    }

    public void printOrder(String orderJson) {
        // Without a live service the order is previewed instead of printed, and only when context
        // is an AppCompatActivity; otherwise nothing is shown.
        if (!isPrinterAvailable()) {
            showPreviewDialog(orderJson);
            return;
        }

        // Print based on device mode
        if (deviceMode.equals("label")) {
            printLabel(orderJson);
        } else {
            printThermalReceipt(orderJson);
        }
    }

    /**
     * Full thermal printer — prints ALL sections with section headers.
     * Uses _sections structured data for rendering.
     */
    private void printThermalReceipt(String orderJson) {
        try {
            // Malformed JSON throws JSONException here, which is caught below and shown in a
            // toast.
            JSONObject json = new JSONObject(orderJson);

            if (!json.has("_sections")) {
                printThermalLegacy(json);
                return;
            }

            // Reset printer
            printerService.printerInit(null);

            // Title
            String siteName = json.optString("site_name", "");
            // Empty default means a missing id omits the Order line, whereas the legacy path
            // prints ???.
            String orderId = json.optString("id", "");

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

            // Render all sections
            JSONArray sections = json.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // A section without label throws, ending the job after earlier lines have printed.
                String label = PrintUtils.mapSectionLabel(section.getString("label"));

                // Section Header
                printDivider("=");
                printerService.setAlignment(1, null);
                printerService.setFontSize(24, null);
                printerService.printText(label.toUpperCase() + "\n", null);
                printDivider("=");

                // A section with both items and fields renders only its items; one with neither
                // gets just its header.
                if (section.has("items")) {
                    renderItemsSection(section.getJSONArray("items"), false);
                } else if (section.has("fields")) {
                    renderFieldsSection(section.getJSONArray("fields"), false, section.getString("key"));
                }

                printerService.printText("\n", null);
            }

            // Four line feeds then a cut finish the receipt.
            printerService.lineWrap(4, null);
            printerService.cutPaper(null);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    /**
     * Label printer — prints the sections without headers and without a paper cut.
     */
    public void printLabel(String orderJson) {
        // Does not check availability itself; printOrder calls it only after isPrinterAvailable
        // returns true.
        try {
            JSONObject json = new JSONObject(orderJson);

            if (!json.has("_sections")) {
                printLabelLegacy(json);
                return;
            }

            // Reset printer
            printerService.printerInit(null);

            // Title
            String siteName = json.optString("site_name", "");
            String orderId = json.optString("id", "");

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

            // Render sections
            JSONArray sections = json.getJSONArray("_sections");
            // Every section is printed, none filtered by key, with no header, divider or blank
            // line between them.
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);

                if (section.has("items")) {
                    renderItemsSection(section.getJSONArray("items"), true);
                } else if (section.has("fields")) {
                    // A fields section without key throws JSONException; items sections need no
                    // key here.
                    renderFieldsSection(section.getJSONArray("fields"), true, section.getString("key"));
                }
            }

            // Three line feeds and no cut end the label.
            printerService.lineWrap(3, null);

        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    private void showError(String message) {
        // Errors are only logged unless context is an AppCompatActivity; runOnUiThread lets the
        // toast show from any thread.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    private void renderItemsSection(JSONArray items, boolean isLabel) throws RemoteException, JSONException {
        // Style is set once for the list, so extras and detail lines share the item font.
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // qty and name are required and throw JSONException if missing; total defaults to 0.
            int qty = item.getInt("qty");
            String name = item.getString("name");
            double total = item.optDouble("total", 0);

            // qty 2, Burger and 12.5 print " 2x ", Burger padded to 20 characters, a space and "
            // 12.50" in 8 columns; longer names push the total right, and Locale.US keeps the
            // decimal point.
            String line = String.format(Locale.US, " %dx %-20s %8.2f\n", qty, name, total);
            printerService.printText(line, null);

            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int k = 0; k < extras.length(); k++) {
                    printerService.printText("   > " + extras.getString(k) + "\n", null);
                }
            }

            // Any other key prints as a detail line, for example table_no "4" becomes "   TABLE
            // NO: 4"; empty values are skipped.
            Iterator<String> itemKeys = item.keys();
            while (itemKeys.hasNext()) {
                String itemKey = itemKeys.next();
                if (itemKey.equals("qty") || itemKey.equals("name") || itemKey.equals("total") || itemKey.equals("extras")) {
                    continue;
                }
                String val = item.optString(itemKey, "");
                if (!val.isEmpty()) {
                    printerService.printText("   " + itemKey.toUpperCase().replace("_", " ") + ": " + val + "\n", null);
                }
            }
        }
    }

    private void renderFieldsSection(JSONArray fields, boolean isLabel, String sectionKey) throws RemoteException, JSONException {
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);

        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // key, label and value must each be present, or JSONException ends the job; the
            // section key is passed to PrintUtils.cleanFieldLabel.
            String key = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            Object valueObj = field.get("value");

            // Skip null values
            if (valueObj == JSONObject.NULL) continue;

            String displayValue;
            // Arrays join with ", ", so ["cash","card"] prints "cash, card"; other values use
            // toString, so 12.5 prints as "12.5".
            if (valueObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) valueObj;
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < arr.length(); k++) {
                    if (k > 0) sb.append(", ");
                    sb.append(arr.getString(k));
                }
                displayValue = sb.toString();
            } else {
                displayValue = valueObj.toString();
            }

            // Empty strings and empty arrays are dropped like nulls.
            if (displayValue.isEmpty()) continue;

            // Special emphasis for total
            if (key.equals("total")) {
                // Size returns to 20 after the total so that later fields print at body size.
                printerService.setFontSize(24, null);
                printerService.printText(label + ": " + displayValue + "\n", null);
                printerService.setFontSize(20, null);
            } else {
                printerService.printText(label + ": " + displayValue + "\n", null);
            }
        }
    }

    /**
     * Repeats c 32 times, so "=" gives 32 equals signs, and leaves alignment 1 set for the next
     * line.
     */
    private void printDivider(String c) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(c);
        }
        printerService.setAlignment(1, null);
        printerService.printText(sb.toString() + "\n", null);
    }

    private void showPreviewDialog(String orderJson) {
        // The dialog is shown under the tag thermal_preview on the UI thread, so printOrder may
        // run off the main thread.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.runOnUiThread(() ->
                ThermalPreviewDialog.newInstance(orderJson)
                    .show(activity.getSupportFragmentManager(), "thermal_preview"));
        }
    }

    // ── Legacy Fallbacks ─────────────────────────────────────────

    private void printThermalLegacy(JSONObject order) throws RemoteException, JSONException {
        // Missing id prints as ???; no site name or sections appear.
        String orderId = order.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        printerService.setFontSize(32, null);
        printerService.printText("Order #" + orderId + "\n\n", null);
        printerService.lineWrap(4, null);
        printerService.cutPaper(null);
    }

    private void printLabelLegacy(JSONObject order) throws RemoteException, JSONException {
        String orderId = order.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        // Prints a bare #id at size 48 and feeds three lines without cutting.
        printerService.setFontSize(48, null);
        printerService.printText("#" + orderId + "\n", null);
        printerService.lineWrap(3, null);
    }

    public boolean isPrinterAvailable() {
        // The flag goes false on disconnect or destroy, while printerService keeps its last value,
        // so both are checked.
        return isServiceBound && printerService != null;
    }

    public void destroy() {
        // Unbinds whenever a bind was attempted, even if the service never connected or has
        // disconnected. Clearing the flag makes isPrinterAvailable false after unbinding, even
        // though printerService keeps its reference.
        if (isBindingAttempted) {
            try {
                context.unbindService(serviceConnection);
                // isBindingAttempted is left set, so bindPrinterService will not bind again on
                // this instance.
                isServiceBound = false;
            } catch (Exception e) {
                Log.e(TAG, "Error unbinding service", e);
            }
        }
    }
}
