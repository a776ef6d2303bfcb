/*
 * Prints order JSON on a Sunmi device's built-in printer through the IWoyoService AIDL service, as
 * a PrinterDriver. The constructor starts the bind, and the ServiceConnection callback later
 * stores the service and sets isServiceBound. isAvailable reads both, so printThermal and
 * printLabel show an error and return until the connection has arrived. Each print method parses
 * the JSON and falls back to a one-line legacy slip when there is no _sections array. Otherwise it
 * prints a title block and then each section through renderItems or renderFields, which inherit
 * whatever font size and alignment the service was last given.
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

/**
 * Sunmi printer driver using the IWoyoService AIDL interface.
 * <p>
 * Manages the binding to Sunmi's print service, handles connection
 * lifecycle, and renders order content using the Sunmi print protocol.
 */
public class SunmiDriver implements PrinterDriver {
    private static final String TAG = "SunmiDriver";

    // Sunmi print service constants
    private static final String SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    /**
     * Package and action together form the implicit bind intent; on a device without this service
     * the bind does not connect and isServiceBound stays false.
     */
    private static final String SUNMI_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyoService";

    private final Context context;
    /**
     * Written only by onServiceConnected and never reset to null, so isServiceBound, not this
     * field, says whether the service is live.
     */
    private IWoyoService printerService;
    private boolean isServiceBound = false;
    /**
     * Set before bindService runs, so it stays true even when binding throws; destroy relies on it
     * to decide whether to unbind.
     */
    private boolean isBindingAttempted = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns null for a null binder, which is why both the check below and
            // isAvailable test printerService.
            printerService = IWoyoService.Stub.asInterface(service);
            isServiceBound = true;
            try {
                if (printerService != null) {
                    // Resets the printer as soon as it connects; a failure is only logged and the
                    // driver still reports itself available.
                    printerService.printerInit(null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error initializing printer", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the service process dies, the flag is cleared. isAvailable then stays false
            // until onServiceConnected runs again, while a job already running keeps the old
            // reference and fails with a RemoteException.
            isServiceBound = false;
        }
    };

    /**
     * Binding starts here and completes later on the main thread, so callers create the driver
     * ahead of printing: PrinterManager is held by its activity for the activity's lifetime.
     */
    public SunmiDriver(Context context) {
        this.context = context;
        bindPrinterService();
    }

    private void bindPrinterService() {
        try {
            Intent intent = new Intent();
            intent.setPackage(SUNMI_SERVICE_PACKAGE);
            intent.setAction(SUNMI_SERVICE_ACTION);
            isBindingAttempted = true;
            // The result of the bind arrives later through serviceConnection; the boolean returned
            // here is ignored.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Nothing retries the bind, so after this the driver stays unavailable.
            Log.w(TAG, "Sunmi printer service not available");
        }
    }

    @Override
    public void printThermal(String orderJson) {
        // Checked once per job; if the service drops mid-job, later calls throw RemoteException,
        // which is caught below.
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }

        try {
            JSONObject json = new JSONObject(orderJson);

            // Payloads without _sections print only the order number through the legacy path.
            if (!json.has("_sections")) {
                printThermalLegacy(json);
                return;
            }

            // Reset printer
            printerService.printerInit(null);

            // Title
            String siteName = json.optString("site_name", "");
            // Empty default means a missing id omits the Order line, where the legacy path prints
            // ??? instead; a numeric id such as 1042 comes back as "1042".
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
            // A section with both items and fields renders only its items; one with neither prints
            // just its framed header.
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // A section without label throws JSONException, ending the job after the earlier
                // lines have already printed.
                String label = PrintUtils.mapSectionLabel(section.getString("label"));

                // Section Header
                printDivider("=");
                printerService.setAlignment(1, null);
                printerService.setFontSize(24, null);
                printerService.printText(label.toUpperCase() + "\n", null);
                printDivider("=");

                if (section.has("items")) {
                    renderItems(section.getJSONArray("items"), false);
                } else if (section.has("fields")) {
                    renderFields(section.getJSONArray("fields"), false, section.getString("key"));
                }

                printerService.printText("\n", null);
            }

            // Four line feeds and a cut end the receipt; the label path feeds three and does not
            // cut.
            printerService.lineWrap(4, null);
            printerService.cutPaper(null);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Sunmi thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    @Override
    public void printLabel(String orderJson) {
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }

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

            // Render whitelisted sections only
            JSONArray sections = json.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // Every section needs a key here, or the job stops with JSONException.
                String key = section.getString("key");

                // Only these four section keys reach a label, with no headers or dividers;
                // renderFields then keeps only the total, customer_name, customer_note and id
                // fields.
                if (key.equals("core") || key.equals("items") || key.equals("totals") || key.equals("customer")) {
                    if (section.has("items")) {
                        renderItems(section.getJSONArray("items"), true);
                    } else if (section.has("fields")) {
                        renderFields(section.getJSONArray("fields"), true, key);
                    }
                }
            }

            printerService.lineWrap(3, null);

        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Sunmi label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    private void showError(String message) {
        // When the context is not an AppCompatActivity, such as an application context, the error
        // is only logged; runOnUiThread lets the toast appear even if printing runs off the main
        // thread.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    private void renderItems(JSONArray items, boolean isLabel) throws RemoteException, JSONException {
        // Style is set once for the whole list, so the extras and detail lines share the item
        // font.
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // qty and name are required, and getInt or getString throws if either is missing;
            // total defaults to 0.
            int qty = item.getInt("qty");
            String name = item.getString("name");
            double total = item.optDouble("total", 0);

            // qty 2, name Burger and total 12.5 give " 2x ", Burger padded to 20 characters, a
            // space, then "   12.50" right-aligned in 8. Longer names are not cut and push the
            // total right, and Locale.US keeps the decimal point.
            String line = String.format(Locale.US, " %dx %-20s %8.2f\n", qty, name, total);
            printerService.printText(line, null);

            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int k = 0; k < extras.length(); k++) {
                    printerService.printText("   > " + extras.getString(k) + "\n", null);
                }
            }

            // Any other key prints as a detail line, for example special_request "no onions"
            // becomes "   SPECIAL REQUEST: no onions"; empty values are skipped.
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

    private void renderFields(JSONArray fields, boolean isLabel, String sectionKey) throws RemoteException, JSONException {
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);

        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            // key, label and value must all exist, or JSONException ends the job; a JSON null
            // value counts as present and is skipped below.
            String key = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            Object valueObj = field.get("value");

            // Labels only show key fields
            if (isLabel && !key.equals("total") && !key.equals("customer_name") && !key.equals("customer_note") && !key.equals("id")) continue;
            // Skip null values
            if (valueObj == JSONObject.NULL) continue;

            // Arrays are joined with ", ", so ["cash","card"] prints "cash, card" and an empty
            // array is dropped. Other values use toString, so 12.5 prints as "12.5", not in the
            // two-decimal item format.
            String displayValue;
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

            if (displayValue.isEmpty()) continue;

            // Special emphasis for total
            if (key.equals("total")) {
                // Total is printed at size 24, then the size goes back to 20 so that the fields
                // after it keep the body size.
                printerService.setFontSize(24, null);
                printerService.printText(label + ": " + displayValue + "\n", null);
                printerService.setFontSize(20, null);
            } else {
                printerService.printText(label + ": " + displayValue + "\n", null);
            }
        }
    }

    /**
     * Repeats c 32 times, so "=" gives a row of 32 equals signs; the alignment set here carries on
     * to following lines until changed.
     */
    private void printDivider(String c) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(c);
        }
        printerService.setAlignment(1, null);
        printerService.printText(sb.toString() + "\n", null);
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

    @Override
    public boolean isAvailable() {
        // Both fields are written by connection callbacks on the main thread; a print job checks
        // this once, at its start.
        return isServiceBound && printerService != null;
    }

    @Override
    public void destroy() {
        // Unbinds whenever a bind was attempted, even if the service never connected or has
        // disconnected. Clearing the flag makes isAvailable false after unbinding, even though
        // printerService still holds the old reference.
        if (isBindingAttempted) {
            try {
                context.unbindService(serviceConnection);
                // Clearing the flag makes a repeated destroy skip unbindService.
                isBindingAttempted = false;
                isServiceBound = false;
            } catch (Exception e) {
                Log.e(TAG, "Error unbinding service", e);
            }
        }
    }
}
