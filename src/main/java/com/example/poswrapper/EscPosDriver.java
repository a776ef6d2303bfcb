package com.example.poswrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth ESC/POS printer driver.
 * <p>
 * Renders the order with the same layout as SunmiDriver, as ESC/POS commands, and sends them over
 * an RFCOMM socket to the paired printer stored as "bt_printer_address" in pos_cfg.
 */
public class EscPosDriver implements PrinterDriver {
    private static final String TAG = "EscPosDriver";

    // Serial Port Profile, the service that Bluetooth receipt printers offer
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Connecting and writing block, so they run here rather than on the caller's thread, which may
     * be the UI thread. One thread keeps jobs in order.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /** The open connection, used only on the sender thread, and the address it goes to. */
    private BluetoothSocket socket;
    private String socketAddress;
    /** The bytes of the job being rendered. */
    private ByteArrayOutputStream job;

    public EscPosDriver(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
    }

    private String printerAddress() {
        return prefs.getString("bt_printer_address", "");
    }

    @Override
    public void printThermal(String orderJson) {
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }

        try {
            JSONObject json = new JSONObject(orderJson);
            printerInit();

            // Payloads without "_sections" get the legacy layout, which prints only the order
            // number.
            if (!json.has("_sections")) {
                setAlignment(1);
                setFontSize(32);
                printText("Order #" + json.optString("id", "???") + "\n\n");
                lineWrap(4);
                cutPaper();
                send();
                return;
            }

            printTitle(json);

            JSONArray sections = json.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String label = PrintUtils.mapSectionLabel(section.getString("label"));

                // Section Header
                printDivider("=");
                setAlignment(1);
                setFontSize(24);
                printText(label.toUpperCase() + "\n");
                printDivider("=");

                if (section.has("items")) {
                    renderItems(section.getJSONArray("items"));
                } else if (section.has("fields")) {
                    renderFields(section.getJSONArray("fields"), false, section.getString("key"));
                }

                printText("\n");
            }

            lineWrap(4);
            cutPaper();
            send();
        } catch (JSONException e) {
            // Nothing is sent for a job that fails while it is rendered.
            Log.e(TAG, "ESC/POS thermal print failed", e);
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
            printerInit();

            if (!json.has("_sections")) {
                setAlignment(1);
                setFontSize(48);
                printText("#" + json.optString("id", "???") + "\n");
                lineWrap(3);
                send();
                return;
            }

            printTitle(json);

            JSONArray sections = json.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String key = section.getString("key");

                // Labels print only these four section keys, with no headers, and end with a
                // three-line feed instead of a cut.
                if (!(key.equals("core") || key.equals("items") ||
                          key.equals("totals") || key.equals("customer"))) continue;

                if (section.has("items")) {
                    renderItems(section.getJSONArray("items"));
                } else if (section.has("fields")) {
                    renderFields(section.getJSONArray("fields"), true, key);
                }
            }

            lineWrap(3);
            send();
        } catch (JSONException e) {
            Log.e(TAG, "ESC/POS label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    private void printTitle(JSONObject json) {
        String siteName = json.optString("site_name", "");
        String orderId = json.optString("id", "");

        if (!siteName.isEmpty()) {
            setAlignment(1);
            setFontSize(28);
            printText(siteName.toUpperCase() + "\n");
        }

        if (!orderId.isEmpty()) {
            setAlignment(1);
            setFontSize(32);
            printText("Order #" + orderId + "\n");
        }

        printText("\n");
    }

    private void renderItems(JSONArray items) throws JSONException {
        setAlignment(0);
        setFontSize(20);

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            printText(String.format(Locale.US, " %dx %-20s %8.2f\n",
                    item.getInt("qty"), item.getString("name"), item.optDouble("total", 0)));

            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int k = 0; k < extras.length(); k++) {
                    printText("   > " + extras.getString(k) + "\n");
                }
            }

            // Every other non-empty key prints as "KEY: value" with underscores turned to spaces.
            Iterator<String> itemKeys = item.keys();
            while (itemKeys.hasNext()) {
                String k = itemKeys.next();
                if (k.equals("qty") || k.equals("name") || k.equals("total") || k.equals("extras")) continue;
                String val = item.optString(k, "");
                if (!val.isEmpty()) printText("   " + k.toUpperCase().replace("_", " ") + ": " + val + "\n");
            }
        }
    }

    private void renderFields(JSONArray fields, boolean isLabel, String sectionKey) throws JSONException {
        setAlignment(0);
        setFontSize(20);

        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            Object val = field.get("value");

            // Labels only show key fields
            if (isLabel && !key.equals("total") && !key.equals("customer_name") && !key.equals("customer_note") && !key.equals("id")) continue;
            if (val == JSONObject.NULL) continue;

            String displayVal;
            // Arrays are joined with ", ".
            if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < arr.length(); k++) {
                    if (k > 0) sb.append(", ");
                    sb.append(arr.getString(k));
                }
                displayVal = sb.toString();
            } else {
                displayVal = val.toString();
            }
            if (displayVal.isEmpty()) continue;

            // Only the total line is enlarged.
            if (key.equals("total")) setFontSize(24);
            printText(label + ": " + displayVal + "\n");
            if (key.equals("total")) setFontSize(20);
        }
    }

    private void printDivider(String c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(c);
        setAlignment(1);
        printText(sb.toString() + "\n");
    }

    // ── ESC/POS commands ─────────────────────────────────────────

    private void printerInit() {
        // ESC @ resets the printer to its defaults.
        job = new ByteArrayOutputStream();
        job.write(0x1B);
        job.write('@');
    }

    private void setAlignment(int alignment) {
        // ESC a n: 0 left, 1 centre, 2 right.
        job.write(0x1B);
        job.write('a');
        job.write(alignment);
    }

    private void setFontSize(int size) {
        // GS ! n scales characters. Body size 20 prints normal, 24 double height, 28 and 32 double
        // width and height, 48 triple.
        int height = size >= 48 ? 2 : size >= 24 ? 1 : 0;
        int width = size >= 48 ? 2 : size >= 28 ? 1 : 0;
        job.write(0x1D);
        job.write('!');
        job.write(width << 4 | height);
    }

    private void printText(String text) {
        // The printer's default code page shares only ASCII with Java, so other characters print
        // as '?'.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        job.write(bytes, 0, bytes.length);
    }

    private void lineWrap(int lines) {
        // ESC d n prints the buffer and feeds n lines.
        job.write(0x1B);
        job.write('d');
        job.write(lines);
    }

    private void cutPaper() {
        // GS V 0: full cut.
        job.write(0x1D);
        job.write('V');
        job.write(0);
    }

    /**
     * Sends the rendered job to the stored printer on the sender thread. The connection stays
     * open for the next job, and is made again when it was lost or another printer was picked. A
     * failure there shows "Print failed: …" like a rendering error.
     */
    private void send() {
        byte[] bytes = job.toByteArray();
        String address = printerAddress();
        sender.execute(() -> {
            try {
                if (socket == null || !socket.isConnected() || !address.equals(socketAddress)) {
                    closeSocket();
                    socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    socketAddress = address;
                    socket.connect();
                }
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers a bad address and a missing Bluetooth permission.
                Log.e(TAG, "ESC/POS send failed", e);
                closeSocket();
                showError("Print failed: " + e.getMessage());
            }
        });
    }

    private void closeSocket() {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) { }
            socket = null;
        }
    }

    private void showError(String message) {
        // Toasts need the UI thread, and errors can come from the sender thread.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public boolean isAvailable() {
        // A printer needs Bluetooth switched on and a paired printer picked in Settings.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && !printerAddress().isEmpty();
    }

    @Override
    public void destroy() {
        // Jobs already queued are still sent, then the connection is closed and the thread ends.
        sender.execute(this::closeSocket);
        sender.shutdown();
    }
}
