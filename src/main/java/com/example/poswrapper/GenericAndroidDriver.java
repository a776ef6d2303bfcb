package com.example.poswrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Android driver, the fallback when no other printer is there.
 * <p>
 * Renders the order as an HTML receipt styled by the stored template, paper width and margin, and
 * hands it to Android's print framework, whose dialog lets the user pick any installed printer.
 */
public class GenericAndroidDriver implements PrinterDriver {
    private static final String TAG = "GenericAndroidDriver";
    private static final String JOB_NAME = "Order receipt";

    private final AppCompatActivity activity;
    private final SharedPreferences prefs;
    /**
     * The WebView that renders the job. It is kept until its page has loaded and been handed to
     * PrintManager, or it could be collected before the page finishes.
     */
    private WebView printWebView;

    public GenericAndroidDriver(AppCompatActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
    }

    @Override
    public void printThermal(String jsonString) {
        print(jsonString, false);
    }

    @Override
    public void printLabel(String jsonString) {
        print(jsonString, true);
    }

    private void print(String jsonString, boolean isLabel) {
        int widthMm = prefs.getInt("print_paper_width_mm", 58);
        String html;
        try {
            html = buildHtml(new JSONObject(jsonString), isLabel, widthMm);
        } catch (JSONException e) {
            Log.e(TAG, "Generic print failed", e);
            showError("Print failed: " + e.getMessage());
            return;
        }

        // WebViews may only be used on the UI thread, and print calls can arrive on the
        // JavaScript bridge thread.
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    PrintManager printManager =
                            (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    // A4 keeps its standard size; other widths get a roll of that width, one A4
                    // length per page.
                    PrintAttributes.MediaSize mediaSize = widthMm == 210
                            ? PrintAttributes.MediaSize.ISO_A4
                            : new PrintAttributes.MediaSize("roll_" + widthMm + "mm", widthMm + " mm",
                                    widthMm * 1000 * 10 / 254, 297 * 1000 * 10 / 254);
                    printManager.print(JOB_NAME, view.createPrintDocumentAdapter(JOB_NAME),
                            new PrintAttributes.Builder().setMediaSize(mediaSize).build());
                    printWebView = null;
                }
            });
            printWebView = webView;
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }

    /**
     * The same content rules as the other drivers: title, sections with headers, items with
     * extras and their other keys, fields with the total in bold. Labels keep only the four
     * section keys and four field keys, without headers.
     */
    private String buildHtml(JSONObject json, boolean isLabel, int widthMm) throws JSONException {
        StringBuilder body = new StringBuilder();
        if (!json.has("_sections")) {
            // Legacy payloads print only the order number.
            String orderId = json.optString("id", "???");
            body.append("<h1>").append(isLabel ? "#" : "Order #").append(esc(orderId)).append("</h1>");
            return page(body, widthMm);
        }

        String siteName = json.optString("site_name", "");
        String orderId = json.optString("id", "");
        if (!siteName.isEmpty()) body.append("<h1>").append(esc(siteName.toUpperCase())).append("</h1>");
        if (!orderId.isEmpty()) body.append("<h1>Order #").append(esc(orderId)).append("</h1>");

        JSONArray sections = json.getJSONArray("_sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            if (isLabel) {
                String key = section.getString("key");
                if (!(key.equals("core") || key.equals("items") ||
                          key.equals("totals") || key.equals("customer"))) continue;
            } else {
                String label = PrintUtils.mapSectionLabel(section.getString("label"));
                body.append("<h2>").append(esc(label.toUpperCase())).append("</h2>");
            }

            if (section.has("items")) {
                JSONArray items = section.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    row(body, String.format(Locale.US, "%dx %s", item.getInt("qty"), item.getString("name")),
                            String.format(Locale.US, "%.2f", item.optDouble("total", 0)), false);
                    if (item.has("extras")) {
                        JSONArray extras = item.getJSONArray("extras");
                        for (int k = 0; k < extras.length(); k++) {
                            body.append("<div class=\"sub\">&gt; ").append(esc(extras.getString(k))).append("</div>");
                        }
                    }
                    Iterator<String> itemKeys = item.keys();
                    while (itemKeys.hasNext()) {
                        String k = itemKeys.next();
                        if (k.equals("qty") || k.equals("name") || k.equals("total") || k.equals("extras")) continue;
                        String val = item.optString(k, "");
                        if (!val.isEmpty()) {
                            body.append("<div class=\"sub\">").append(esc(k.toUpperCase().replace("_", " ")))
                                    .append(": ").append(esc(val)).append("</div>");
                        }
                    }
                }
            } else if (section.has("fields")) {
                JSONArray fields = section.getJSONArray("fields");
                String secKey = section.getString("key");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    String fKey = field.getString("key");
                    String label = PrintUtils.cleanFieldLabel(field.getString("label"), secKey);
                    Object val = field.get("value");
                    if (isLabel && !fKey.equals("total") && !fKey.equals("customer_name")
                            && !fKey.equals("customer_note") && !fKey.equals("id")) continue;
                    if (val == JSONObject.NULL) continue;
                    String displayVal;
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
                    if (!displayVal.isEmpty()) row(body, label, displayVal, fKey.equals("total"));
                }
            }
        }
        return page(body, widthMm);
    }

    private static void row(StringBuilder body, String label, String value, boolean bold) {
        body.append(bold ? "<div class=\"row total\">" : "<div class=\"row\">")
                .append("<span>").append(esc(label)).append("</span><span>")
                .append(esc(value)).append("</span></div>");
    }

    private static String esc(String text) {
        return TextUtils.htmlEncode(text);
    }

    /**
     * Wraps the body in a page of the given paper width and the stored margin, styled by the stored
     * template: classic thermal monospace, modern larger sans, high contrast for a kitchen, or
     * the user's own CSS.
     */
    private String page(StringBuilder body, int widthMm) {
        int marginMm = prefs.getInt("print_margin_mm", 2);
        String template;
        switch (prefs.getString("print_template_preset", "classic")) {
            case "modern":
                template = "body{font-family:sans-serif;font-size:15px}h1{font-size:20px}";
                break;
            case "contrast":
                template = "body{font-family:sans-serif;font-size:16px;font-weight:bold;color:#000;background:#fff}"
                        + "h2{background:#000;color:#fff}";
                break;
            case "custom":
                template = prefs.getString("print_custom_css", "");
                break;
            default:
                template = "body{font-family:monospace;font-size:12px}";
                break;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>"
                + "@page{size:" + widthMm + "mm auto;margin:" + marginMm + "mm}"
                + "body{width:" + (widthMm - 2 * marginMm) + "mm;margin:0}"
                + "h1,h2{text-align:center;margin:4px 0}h2{border-top:1px dashed;border-bottom:1px dashed}"
                + ".row{display:flex;justify-content:space-between}.total{font-weight:bold}.sub{padding-left:1em}"
                + template + "</style></head><body>" + body + "</body></html>";
    }

    private void showError(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    @Override
    public boolean isAvailable() {
        // Android's print framework is always there, so this is the fallback driver.
        return true;
    }

    @Override
    public void destroy() {
        printWebView = null;
    }
}
