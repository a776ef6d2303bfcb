/*
 * Renders an order's JSON as a 32-column, receipt-style text preview and shows it in a dialog with
 * Close and Copy Text buttons. The JSON arrives through the fragment arguments, is parsed in
 * onCreateDialog, and buildReceiptText turns its "_sections" array into a SpannableStringBuilder.
 * It does this through four helpers that each write one full line: dividers, centered bold
 * headings, and label/value rows padded to CHARS_PER_LINE. The styled text goes into a monospace
 * TextView inside a scroll view, and a plain-text copy is kept for the clipboard.
 */
package com.example.poswrapper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermalPreviewDialog extends DialogFragment {

    private static final String ARG_JSON = "order_json";
    /**
     * Every divider, centered heading and label/value row is padded or cut to this many
     * characters, so the monospace preview lines up as a fixed-width column.
     */
    private static final int CHARS_PER_LINE = 32;

    /**
     * The JSON is kept in the arguments Bundle rather than in a field, so the fragment framework
     * can hand it back after the fragment is recreated.
     */
    public static ThermalPreviewDialog newInstance(String jsonString) {
        ThermalPreviewDialog fragment = new ThermalPreviewDialog();
        Bundle args = new Bundle();
        args.putString(ARG_JSON, jsonString);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With no arguments the text "{}" is parsed, which has no "_sections" key, so the fallback
        // summary is shown instead of an error.
        String jsonString = getArguments() != null ? getArguments().getString(ARG_JSON) : "{}";
        
        SpannableStringBuilder receiptText;
        // A required key missing anywhere in the sections (label, key, qty, name, value) throws
        // JSONException, and the whole receipt is replaced by one error line, not only the bad
        // section.
        try {
            JSONObject json = new JSONObject(jsonString);
            receiptText = buildReceiptText(json);
        } catch (JSONException e) {
            receiptText = new SpannableStringBuilder("Error parsing order data.");
        }

        // receiptText is assigned in both the try and the catch, so the lambda cannot capture it;
        // this String copy can be captured, and it also drops the bold spans so the clipboard gets
        // plain text.
        final String finalReceiptText = receiptText.toString();

        ScrollView scrollView = new ScrollView(requireContext());
        TextView tvPreview = new TextView(requireContext());
        tvPreview.setTypeface(Typeface.MONOSPACE);
        tvPreview.setTextSize(12f);
        tvPreview.setTextColor(Color.BLACK);
        tvPreview.setBackgroundColor(Color.WHITE);
        // setPadding takes raw pixels, unlike the 280dp width below, which is converted using the
        // screen density.
        tvPreview.setPadding(32, 32, 32, 32);
        
        // Use SpannableStringBuilder
        tvPreview.setText(receiptText);

        // Fixed width of 280dp to simulate receipt paper
        float density = getResources().getDisplayMetrics().density;
        // The width is converted to pixels, for example 280 * 2.0 = 560 px on a density-2.0
        // screen, so the 32 columns take the same physical width on every device.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int)(280 * density), 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        tvPreview.setLayoutParams(params);
        
        scrollView.addView(tvPreview);

        // Simple wrapper with padding
        FrameLayout container = new FrameLayout(requireContext());
        container.setBackgroundColor(Color.parseColor("#EEEEEE"));
        container.setPadding(0, 40, 0, 40);
        container.addView(scrollView);

        return new AlertDialog.Builder(requireContext())
                .setTitle("Print Preview — No Device Attached")
                .setView(container)
                .setNegativeButton("Close", null)
                .setNeutralButton("Copy Text", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) 
                            requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Receipt", finalReceiptText);
                    // If the clipboard service is unavailable, nothing is copied and no toast is
                    // shown; the dialog still closes.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(requireContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }

    private SpannableStringBuilder buildReceiptText(JSONObject json) throws JSONException {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        
        // Without "_sections" only the id and total are shown, each falling back to "N/A" or
        // "0.00" when absent.
        if (!json.has("_sections")) {
            sb.append("No section data available.\nUsing legacy format simulation...\n\n");
            sb.append("Order ID: ").append(json.optString("id", "N/A")).append("\n");
            sb.append("Total: ").append(json.optString("total", "0.00")).append("\n");
            return sb;
        }

        // Header info
        String siteName = json.optString("site_name", "");
        String orderId = json.optString("id", "");

        // An empty site name or order id simply leaves out its heading line.
        if (!siteName.isEmpty()) appendCenteredBold(sb, siteName.toUpperCase());
        if (!orderId.isEmpty()) appendCenteredBold(sb, "Order #" + orderId);
        sb.append("\n");

        JSONArray sections = json.getJSONArray("_sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String label = PrintUtils.mapSectionLabel(section.getString("label"));
            
            appendDivider(sb, "=");
            appendCenteredBold(sb, label.toUpperCase());
            appendDivider(sb, "=");

            // When a section has both "items" and "fields", only the items are printed; a section
            // with neither gets only its framed heading.
            if (section.has("items")) {
                JSONArray items = section.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // qty and name are required, but total defaults to 0. For example, qty 2, name
                    // "Burger" and total 12.5 give the row label "  2x Burger" and the value
                    // "12.50".
                    int qty = item.getInt("qty");
                    String name = item.getString("name");
                    double total = item.optDouble("total", 0d);

                    String itemStr = String.format(Locale.US, "  %dx %s", qty, name);
                    appendRow(sb, itemStr, String.format(Locale.US, "%.2f", total));

                    if (item.has("extras")) {
                        JSONArray extras = item.getJSONArray("extras");
                        for (int k = 0; k < extras.length(); k++) {
                            sb.append("     > ").append(extras.getString(k)).append("\n");
                        }
                    }

                    // Print any remaining item keys as "KEY: value" lines
                    Iterator<String> keys = item.keys();
                    // Every item key other than the four handled above becomes its own line; for
                    // example, "special_note": "no onions" prints as "     SPECIAL NOTE: no
                    // onions". Empty values are skipped.
                    while(keys.hasNext()) {
                        String itemKey = keys.next();
                        if (!itemKey.equals("qty") && !itemKey.equals("name") && !itemKey.equals("total") && !itemKey.equals("extras")) {
                            String val = item.optString(itemKey, "");
                            if (!val.isEmpty()) {
                                sb.append("     ").append(itemKey.toUpperCase().replace("_", " ")).append(": ").append(val).append("\n");
                            }
                        }
                    }
                }
            } else if (section.has("fields")) {
                JSONArray fields = section.getJSONArray("fields");
                // Fields sections must also carry "key"; it is passed on to the label cleaner
                // along with each raw field label.
                String secKey = section.getString("key");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    String fLabel = PrintUtils.cleanFieldLabel(field.getString("label"), secKey);
                    Object val = field.get("value");
                    // Explicit JSON nulls are skipped, so a field with "value": null produces no
                    // row.
                    if (val != null && val != JSONObject.NULL) {
                        String vStr;
                        // Array values are joined with commas, so ["Cash","Card"] becomes "Cash,
                        // Card".
                        if (val instanceof JSONArray) {
                            JSONArray arr = (JSONArray) val;
                            StringBuilder sb2 = new StringBuilder();
                            for (int k = 0; k < arr.length(); k++) {
                                if (k > 0) sb2.append(", ");
                                sb2.append(arr.getString(k));
                            }
                            vStr = sb2.toString();
                        } else {
                            vStr = val.toString();
                        }

                        if (!vStr.isEmpty()) {
                            // Only the field whose own key is "total" is printed in bold; a field
                            // with an empty value string is dropped before its "key" is read.
                            if (field.getString("key").equals("total")) {
                                appendRowBold(sb, fLabel, vStr);
                            } else {
                                appendRow(sb, fLabel, vStr);
                            }
                        }
                    }
                }
            }
            // A blank line separates each section from the next section's top divider.
            sb.append("\n");
        }

        // A closing divider and three blank lines end the receipt, so the last rows are not right
        // at the bottom of the scroll view.
        appendDivider(sb, "=");
        sb.append("\n\n\n");
        return sb;
    }

    private void appendDivider(SpannableStringBuilder sb, String charStr) {
        for (int i = 0; i < CHARS_PER_LINE; i++) sb.append(charStr);
        sb.append("\n");
    }

    private void appendCenteredBold(SpannableStringBuilder sb, String text) {
        // "Order #42" has 9 characters, so padLeft = (32 - 9) / 2 = 11 and the trailing pad is 12,
        // giving exactly 32. Text longer than 32 gets no padding and is not cut.
        int padLeft = Math.max(0, (CHARS_PER_LINE - text.length()) / 2);
        int start = sb.length();
        for (int i = 0; i < padLeft; i++) sb.append(" ");
        sb.append(text);
        int end = sb.length();
        for (int i = 0; i < CHARS_PER_LINE - text.length() - padLeft; i++) sb.append(" ");
        sb.append("\n");
        // The bold span covers only the text itself, from start after the left padding up to end,
        // not the padding or the newline.
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendRow(SpannableStringBuilder sb, String label, String value) {
        // The value is never cut; the label is cut to fit in front of it. For example, a
        // 30-character label with "12.50" keeps 26 characters, and a value of 32 or more
        // characters empties the label.
        int maxLabel = Math.max(0, CHARS_PER_LINE - value.length() - 1);
        if (label.length() > maxLabel) label = label.substring(0, maxLabel);
        int spaces = CHARS_PER_LINE - label.length() - value.length();
        sb.append(label);
        // At least one space always separates label and value, even when they already fill or
        // overflow the line.
        for (int i = 0; i < Math.max(1, spaces); i++) sb.append(" ");
        sb.append(value).append("\n");
    }

    private void appendRowBold(SpannableStringBuilder sb, String label, String value) {
        int start = sb.length();
        appendRow(sb, label, value);
        // The span covers the whole row from start, including the padding spaces and the trailing
        // newline.
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
