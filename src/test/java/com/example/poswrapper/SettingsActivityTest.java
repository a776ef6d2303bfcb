/*
 * Exercises SettingsActivity: loading every stored preference into its widgets, validating and
 * normalising on save, how the chosen driver shows or locks other options, which service drivers
 * the device offers, the support link and licence activation. Widgets are changed directly and
 * btnSave is clicked, then the pos_cfg preferences, toasts and finishing state are read back. The
 * last test calls LicenseValidator directly, with no activity.
 */
package com.example.poswrapper;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubs.BluetoothPrinterStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen (job 5) and licence activation (job 8). */
public class SettingsActivityTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private SettingsActivity open() {
        // Drained so work the activity posts while starting has run before the widgets are read.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return settings;
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsStoredSettingsAndSavesEveryOne() throws Exception {
        BluetoothPrinterStandIn.pair("Receipt Printer", ADDRESS);
        cfg().edit().putString("base_url", "https://old.example").putString("forced_driver", "escpos")
                .putString("bt_printer_address", ADDRESS).putInt("print_margin_mm", 4)
                .putInt("print_paper_width_mm", 76).putString("print_template_preset", "custom")
                .putString("print_custom_css", "h1{color:red}").putBoolean("new_order_sound_enabled", false)
                .putString("endpoint_path", "/old").commit();
        SettingsActivity settings = open();

        assertEquals("https://old.example", text(settings, R.id.etBaseUrl));
        assertTrue(((RadioButton) settings.findViewById(R.id.rbDriverEscpos)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btPrinterOptions).getVisibility());
        // The one paired printer, matching the stored address, sits at spinner position 1.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spnBtDevice)).getSelectedItemPosition());
        assertEquals("4", text(settings, R.id.etPrintMargin));
        assertEquals("76", text(settings, R.id.etPaperWidth));
        assertEquals("h1{color:red}", text(settings, R.id.etCustomCss));
        assertFalse(((SwitchCompat) settings.findViewById(R.id.swNewOrderSound)).isChecked());

        ((EditText) settings.findViewById(R.id.etBaseUrl)).setText(" shop.example/packing-station-order-feed/ ");
        ((Spinner) settings.findViewById(R.id.spnPaperWidth)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spnTemplate)).setSelection(2);
        settings.findViewById(R.id.btnSave).performClick();

        SharedPreferences cfg = cfg();
        assertEquals("https://shop.example", cfg.getString("base_url", null));
        assertEquals("escpos", cfg.getString("forced_driver", null));
        assertEquals(ADDRESS, cfg.getString("bt_printer_address", null));
        assertEquals(80, cfg.getInt("print_paper_width_mm", 0));
        assertEquals(4, cfg.getInt("print_margin_mm", 0));
        assertEquals("contrast", cfg.getString("print_template_preset", null));
        assertEquals("h1{color:red}", cfg.getString("print_custom_css", null));
        // Auto-print was never stored yet is saved as true, and the old endpoint_path key is
        // removed.
        assertTrue(cfg.getBoolean("auto_print_enabled", false));
        assertFalse(cfg.getBoolean("new_order_sound_enabled", true));
        assertFalse(cfg.contains("endpoint_path"));
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
        // A successful save shows a toast and closes the screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void saveRefusesAnEmptyUrlAndEscPosWithoutAPrinter() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnSave).performClick();
        // The empty URL is checked first.
        assertEquals("URL is required", ShadowToast.getTextOfLatestToast());

        ((EditText) settings.findViewById(R.id.etBaseUrl)).setText("shop.example");
        ((RadioButton) settings.findViewById(R.id.rbDriverEscpos)).setChecked(true);
        settings.findViewById(R.id.btnSave).performClick();
        // ESC/POS with no paired printer blocks the save. The screen stays open and even the valid
        // URL is not written.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pair your Bluetooth printer"));
        assertFalse(settings.isFinishing());
        assertFalse(cfg().contains("base_url"));
    }

    @Test
    public void genericDriverLocksAutoPrintOffAndShowsItsCustomFields() {
        SettingsActivity settings = open();
        SwitchCompat autoPrint = settings.findViewById(R.id.swAutoPrint);
        // Auto-print starts checked and enabled under the default driver.
        assertTrue(autoPrint.isChecked() && autoPrint.isEnabled());

        ((RadioButton) settings.findViewById(R.id.rbDriverGeneric)).setChecked(true);
        // Choosing the generic driver unchecks and disables auto-print and reveals its print
        // options, with the custom width field still hidden.
        assertFalse(autoPrint.isChecked() || autoPrint.isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.genericPrintOptions).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tilPaperWidth).getVisibility());

        ((Spinner) settings.findViewById(R.id.spnPaperWidth)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.spnTemplate)).setSelection(3);
        // Spinner selections reach their listeners only after the looper is drained. Index 3 in
        // both spinners shows the custom width and custom CSS fields.
        idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tilPaperWidth).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tilCustomCss).getVisibility());

        ((RadioButton) settings.findViewById(R.id.rbDriverPreview)).setChecked(true);
        // Leaving the generic driver enables auto-print again but leaves it unchecked.
        assertTrue(autoPrint.isEnabled());
        assertFalse(autoPrint.isChecked());
    }

    @Test
    public void sunmiAndIminAreOfferedOnlyOnTheirOwnDevices() {
        SettingsActivity plain = open();
        // Under Robolectric's default manufacturer, SUNMI is disabled and labelled not detected,
        // preview is preselected, and BLUETOOTH_CONNECT is requested on opening.
        assertFalse(plain.findViewById(R.id.rbDriverSunmi).isEnabled());
        assertTrue(text(plain, R.id.rbDriverSunmi).endsWith("(not detected)"));
        assertTrue(((RadioButton) plain.findViewById(R.id.rbDriverPreview)).isChecked());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(plain).getLastRequestedPermission().requestedPermissions);

        // Setting the manufacturer to iMin enables and preselects the iMin driver while SUNMI
        // stays disabled.
        ShadowBuild.setManufacturer("iMin");
        SettingsActivity imin = open();
        assertTrue(imin.findViewById(R.id.rbDriverImin).isEnabled());
        assertFalse(imin.findViewById(R.id.rbDriverSunmi).isEnabled());
        assertTrue(((RadioButton) imin.findViewById(R.id.rbDriverImin)).isChecked());
    }

    @Test
    public void supportWebsiteOpensTheSupportUrl() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnSupportWebsite).performClick();

        // The support button starts an ACTION_VIEW intent for the support URL.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://support.example", intent.getDataString());
    }

    @Test
    public void licenceActivationRefusesMissingFieldsAndInvalidKeysAndShowsTheTrial() {
        // One counted print leaves the trial at 99 remaining, which the status line reflects.
        SecurityProvider.incrementPrintCount(app);
        SettingsActivity settings = open();
        assertEquals("Status: Free Trial (99 prints remaining)", text(settings, R.id.tvLicenseStatus));
        EditText email = settings.findViewById(R.id.etLicenseEmail);
        EditText key = settings.findViewById(R.id.etLicenseKey);
        View activate = settings.findViewById(R.id.btnActivateLicense);

        // Checks run in order: email, then key, then validity, each with its own toast.
        activate.performClick();
        assertEquals("Please enter your license email", ShadowToast.getTextOfLatestToast());
        email.setText("owner@shop.example");
        activate.performClick();
        assertEquals("Please enter a license key", ShadowToast.getTextOfLatestToast());
        // A key made of the Base64 date, a dot and a second part that does not verify is refused.
        key.setText(Base64.encodeToString("2099-12-31".getBytes(), Base64.NO_WRAP) + ".c2lnbmF0dXJl");
        activate.performClick();
        assertEquals("Invalid license key or email. Please check and try again.", ShadowToast.getTextOfLatestToast());

        // A refused key stores nothing and leaves the trial status unchanged.
        assertFalse(SecurityProvider.isPremium(app));
        assertEquals("", SecurityProvider.getLicenseKey(app));
        assertEquals("Status: Free Trial (99 prints remaining)", text(settings, R.id.tvLicenseStatus));
    }

    @Test
    public void licenceKeysOfTheWrongFormAreInvalid() {
        String date = Base64.encodeToString("2099-12-31".getBytes(), Base64.NO_WRAP);
        // Each key fails a different check: no dot, a first part that is not valid Base64, a date
        // in the wrong form, and a correct date whose second part does not verify. Each comes out
        // INVALID with no expiry date.
        String[] keys = {
                "no-dot-here",
                "%%%.c2lnbmF0dXJl",
                Base64.encodeToString("31.12.2099".getBytes(), Base64.NO_WRAP) + ".c2lnbmF0dXJl",
                date + ".c2lnbmF0dXJl"};
        for (String key : keys) {
            LicenseValidator.Result result =
                    LicenseValidator.verify(key, "owner@shop.example", SecurityProvider.PUBLIC_KEY);
            assertEquals(key, LicenseValidator.LicenseStatus.INVALID, result.status);
            assertNull(key, result.expiryDate);
        }
        // getExpiryDate decodes the date from the part before the dot without checking the rest,
        // so the same key refused above still yields a date. Without a dot it returns null.
        assertEquals("2099-12-31", LicenseValidator.getExpiryDate(date + ".c2lnbmF0dXJl"));
        assertNull(LicenseValidator.getExpiryDate("no-dot-here"));
    }
}
