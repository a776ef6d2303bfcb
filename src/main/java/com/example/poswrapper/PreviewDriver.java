package com.example.poswrapper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Preview — no real printer attached.
 * Shows a thermal receipt preview dialog instead of printing.
 */
public class PreviewDriver implements PrinterDriver {

    private final AppCompatActivity activity;

    public PreviewDriver(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void printThermal(String jsonString) {
        // May be called from the JavaScript bridge thread, and the dialog must be shown on the UI
        // thread.
        activity.runOnUiThread(() ->
            ThermalPreviewDialog.newInstance(jsonString)
                .show(activity.getSupportFragmentManager(), "thermal_preview")
        );
    }

    @Override
    public void printLabel(String jsonString) {
        // Label and thermal preview use the same receipt layout
        printThermal(jsonString);
    }

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public void destroy() {}
}
