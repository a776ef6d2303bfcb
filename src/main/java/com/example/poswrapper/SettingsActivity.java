/*
 * Shows and stores the settings of a point-of-sale wrapper: site URL, printer driver, paper width,
 * margin, receipt template, Bluetooth printer and license state, all kept in the "pos_cfg"
 * SharedPreferences. onCreate loads the saved values into the widgets and wires listeners that
 * show or hide the sections that depend on the driver and spinner choices. Save checks the input,
 * writes every key and closes the screen. Test Print writes only the driver, margin, width and
 * Bluetooth address, then has PrinterManager print a built-in sample order. The Bluetooth address
 * list runs parallel to the device spinner, and the license panel is drawn again through
 * SecurityProvider, PrintGatekeeper and LicenseValidator on each resume.
 */
package com.example.poswrapper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {


    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so only the
     * Bluetooth grant result triggers a reload of the device list.
     */
    private static final int REQUEST_BT_PERMISSION = 1001;

    /**
     * Opened in an ACTION_VIEW intent by the support button, so the system picks the app that
     * handles it.
     */
    private static final String SUPPORT_URL = "https://support.example";

    /**
     * Number of days before expiry at which the renewal fields appear. The test uses <=, so a
     * license exactly 30 days from expiry already counts.
     */
    private static final int RENEWAL_PROMPT_DAYS = 30;

    /**
     * Compares the manufacturer without regard to case. The null check makes the method return
     * false instead of throwing when the build field is unset.
     */
    private static boolean isSunmiDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("SUNMI");
    }

    private static boolean isIminDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("IMIN");
    }

    // UI refs
    private SharedPreferences prefs;
    private SwitchCompat swAutoPrint;
    private SwitchCompat swNewOrderSound;
    private Spinner spnPaperWidth;
    private TextInputLayout tilPaperWidth;
    private EditText etPrintMargin, etPaperWidth;
    private Spinner spnTemplate;
    private TextInputLayout tilCustomCss;
    private EditText etCustomCss;
    private LinearLayout genericPrintOptions;
    private LinearLayout btPrinterOptions;
    private Spinner spnBtDevice;

    /**
     * Index 0 holds the empty string for the "(No printer selected)" entry. Each later index holds
     * the address of the device at the same spinner position, so a spinner position can be turned
     * into an address directly. populateBtDevices rebuilds this list.
     */
    private final List<String> btAddresses = new ArrayList<>();

    /**
     * Held from onCreate to onDestroy, so the SUNMI and iMin services are bound by the time Test
     * Print is pressed.
     */
    private PrinterManager printerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Every key this screen reads or writes lives in this private "pos_cfg" file.
        prefs = getSharedPreferences("pos_cfg", MODE_PRIVATE);
        printerManager = new PrinterManager(this);

        // The first child of the content frame is the layout root. Focus is requested there so an
        // input field is less likely to start focused, which works together with
        // hideKeyboardOnOpen.
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        rootView.requestFocus();

        final EditText etBaseUrl = findViewById(R.id.etBaseUrl);
        final RadioGroup rgDriver = findViewById(R.id.rgDriver);
        final RadioButton rbDriverAuto = findViewById(R.id.rbDriverAuto);
        final RadioButton rbDriverSunmi = findViewById(R.id.rbDriverSunmi);
        final RadioButton rbDriverImin = findViewById(R.id.rbDriverImin);
        final RadioButton rbDriverEscpos = findViewById(R.id.rbDriverEscpos);
        final RadioButton rbDriverGeneric = findViewById(R.id.rbDriverGeneric);
        final RadioButton rbDriverPreview = findViewById(R.id.rbDriverPreview);

        // Each manufacturer-specific driver button is disabled and relabelled when the hardware
        // doesn't match. This keeps it from being picked, and selectDefaultDriver skips it.
        boolean isSunmi = isSunmiDevice();
        rbDriverSunmi.setEnabled(isSunmi);
        if (!isSunmi) rbDriverSunmi.setText("📠 SUNMI device (not detected)");

        boolean isImin = isIminDevice();
        rbDriverImin.setEnabled(isImin);
        if (!isImin) rbDriverImin.setText("📠 iMin device (not detected)");

        swAutoPrint = findViewById(R.id.swAutoPrint);
        swNewOrderSound = findViewById(R.id.swNewOrderSound);
        spnPaperWidth = findViewById(R.id.spnPaperWidth);
        tilPaperWidth = findViewById(R.id.tilPaperWidth);
        etPaperWidth = findViewById(R.id.etPaperWidth);
        etPrintMargin = findViewById(R.id.etPrintMargin);
        spnTemplate = findViewById(R.id.spnTemplate);
        tilCustomCss = findViewById(R.id.tilCustomCss);
        etCustomCss = findViewById(R.id.etCustomCss);
        genericPrintOptions = findViewById(R.id.genericPrintOptions);
        btPrinterOptions = findViewById(R.id.btPrinterOptions);
        spnBtDevice = findViewById(R.id.spnBtDevice);
        final Button btnSave = findViewById(R.id.btnSave);

        // Load existing settings
        etBaseUrl.setText(prefs.getString("base_url", ""));
        // These defaults (2 mm margin, auto print on, sound on) apply when the keys have never
        // been saved.
        etPrintMargin.setText(String.valueOf(prefs.getInt("print_margin_mm", 2)));
        swAutoPrint.setChecked(prefs.getBoolean("auto_print_enabled", true));
        swNewOrderSound.setChecked(prefs.getBoolean("new_order_sound_enabled", true));

        // A saved manufacturer driver is restored only while the hardware still matches.
        // Otherwise, and for any unknown value such as the default "auto", selectDefaultDriver
        // picks one. For example, "sunmi" saved on non-matching hardware falls through to the
        // chain of the second manufacturer driver, then escpos, then preview.
        String currentDriver = prefs.getString("forced_driver", "auto");
        switch (currentDriver) {
            case "sunmi":
                if (isSunmi) rbDriverSunmi.setChecked(true);
                else selectDefaultDriver(rbDriverSunmi, rbDriverImin, rbDriverEscpos, rbDriverGeneric, rbDriverPreview);
                break;
            case "imin":
                if (isImin) rbDriverImin.setChecked(true);
                else selectDefaultDriver(rbDriverSunmi, rbDriverImin, rbDriverEscpos, rbDriverGeneric, rbDriverPreview);
                break;
            case "escpos":
                rbDriverEscpos.setChecked(true);
                break;
            case "generic":
                rbDriverGeneric.setChecked(true);
                break;
            case "preview":
                rbDriverPreview.setChecked(true);
                break;
            default:
                selectDefaultDriver(rbDriverSunmi, rbDriverImin, rbDriverEscpos, rbDriverGeneric, rbDriverPreview);
                break;
        }
        // Called directly because the listener is registered after the initial check and would not
        // fire for the loaded value.
        updateDriverDependentOptions(rgDriver);
        rgDriver.setOnCheckedChangeListener((group, checkedId) -> updateDriverDependentOptions(group));

        // These need the field references assigned above. Bluetooth setup may open a permission
        // dialog, so the list is filled now and filled again once permission arrives.
        setupBluetoothDeviceSpinner();
        setupPaperWidthSpinner();
        setupTemplateSpinner();

        // The driver group and URL field are captured by the lambdas instead of being stored as
        // fields.
        btnSave.setOnClickListener(v -> saveSettings(etBaseUrl, rgDriver));

        // Test Print button
        Button btnTestPrint = findViewById(R.id.btnTestPrint);
        btnTestPrint.setOnClickListener(v -> testPrint(rgDriver));

        hideKeyboardOnOpen(rootView);

        final TextView tvLicenseStatus = findViewById(R.id.tvLicenseStatus);
        final TextView tvLicenseExpiry = findViewById(R.id.tvLicenseExpiry);
        final TextInputLayout tilLicenseEmail = findViewById(R.id.tilLicenseEmail);
        final EditText etLicenseEmail = findViewById(R.id.etLicenseEmail);
        final TextInputLayout tilLicenseKey = findViewById(R.id.tilLicenseKey);
        final EditText etLicenseKey = findViewById(R.id.etLicenseKey);
        final Button btnSupportWebsite = findViewById(R.id.btnSupportWebsite);
        final Button btnActivateLicense = findViewById(R.id.btnActivateLicense);

        // First render of the license panel. onResume renders it again right after, so on first
        // open it runs twice.
        updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey,
                etLicenseEmail, etLicenseKey, btnActivateLicense);

        btnSupportWebsite.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SUPPORT_URL))));

        // Both trimmed fields must be non-empty. Otherwise a toast is shown and nothing reaches
        // activateLicense.
        btnActivateLicense.setOnClickListener(v -> {
            String email = etLicenseEmail.getText().toString().trim();
            String key = etLicenseKey.getText().toString().trim();
            if (email.isEmpty()) {
                Toast.makeText(this, "Please enter your license email", Toast.LENGTH_SHORT).show();
                return;
            }
            if (key.isEmpty()) {
                Toast.makeText(this, "Please enter a license key", Toast.LENGTH_SHORT).show();
                return;
            }
            // activateLicense takes the key before the email. Only VALID and GRACE_PERIOD redraw
            // the panel, so EXPIRED or INVALID leave the typed values in place for correction.
            LicenseValidator.Result result = PrintGatekeeper.activateLicense(this, key, email);
            switch (result.status) {
                case VALID:
                    Toast.makeText(this, "License activated — unlimited printing!", Toast.LENGTH_LONG).show();
                    updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey,
                            etLicenseEmail, etLicenseKey, btnActivateLicense);
                    break;
                case GRACE_PERIOD:
                    Toast.makeText(this, "License activated (expires " + result.expiryDate + " — please renew)",
                            Toast.LENGTH_LONG).show();
                    updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey,
                            etLicenseEmail, etLicenseKey, btnActivateLicense);
                    break;
                case EXPIRED:
                    Toast.makeText(this, "This license has expired. Please renew.", Toast.LENGTH_LONG).show();
                    break;
                case INVALID:
                    Toast.makeText(this, "Invalid license key or email. Please check and try again.",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        });
    }

    /**
     * Draws the panel in two modes. When SecurityProvider reports premium, the stored key and
     * email are checked again against the public key. EXPIRED or INVALID clears the stored license
     * and falls back to the trial view; otherwise the status, expiry line and colors follow the
     * verify result. The renewal fields appear only near or past expiry. Without premium, the
     * panel shows the remaining trial prints and the activation fields.
     */
    private void updateLicenseUI(TextView tvStatus, TextView tvExpiry,
                                  TextInputLayout tilEmail, TextInputLayout tilKey,
                                  EditText etEmail, EditText etKey, Button btnActivate) {
        if (SecurityProvider.isPremium(this)) {
            String email = PrintGatekeeper.getLicenseEmail(this);
            String expiry = PrintGatekeeper.getLicenseExpiry(this);
            LicenseValidator.Result currentLicense = LicenseValidator.verify(
                    SecurityProvider.getLicenseKey(this),
                    email,
                    new SecurityProvider().getPublicKey());

            // Clearing here drops a lapsed license the next time this screen draws, so isPremium
            // is false from then on.
            if (currentLicense.status == LicenseValidator.LicenseStatus.EXPIRED
                    || currentLicense.status == LicenseValidator.LicenseStatus.INVALID) {
                SecurityProvider.clearLicense(this);
                showTrialLicenseUI(tvStatus, tvExpiry, tilEmail, tilKey, btnActivate);
                return;
            }

            tvStatus.setText("Status: Licensed — unlimited printing ✓");
            tvStatus.setTextColor(0xFF2E7D32);
            // The expiry line is shown only when an expiry string is stored. With an empty string,
            // its visibility is left as the layout or the last render set it.
            if (!expiry.isEmpty()) {
                tvExpiry.setVisibility(View.VISIBLE);
                // Show grace period banner
                LicenseValidator.Result result = LicenseValidator.verify(
                        SecurityProvider.getLicenseKey(this), email, new SecurityProvider().getPublicKey());
                if (result.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                    tvExpiry.setText("⚠ Expired " + expiry + " — renew within " + LicenseValidator.GRACE_PERIOD_DAYS + " days");
                    tvExpiry.setTextColor(0xFFE65100);
                    tvStatus.setText("Status: Licensed (grace period) ⚠");
                    tvStatus.setTextColor(0xFFE65100);
                } else {
                    tvExpiry.setText("Expires: " + expiry + " • " + email);
                    tvExpiry.setTextColor(0xFF666666);
                }
            }
            // Keep renewal fields hidden unless the license is close to expiring.
            boolean showRenewalFields = shouldShowRenewalFields(expiry);
            // Grace period already has its own status text, so "renewal due soon" applies only to
            // licenses not yet past expiry. shouldShowRenewalFields is also true for past dates,
            // so grace-period licenses still get the fields below.
            if (showRenewalFields && currentLicense.status != LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                tvStatus.setText("Status: Licensed - renewal due soon");
                tvStatus.setTextColor(0xFFE65100);
                tvExpiry.setTextColor(0xFFE65100);
            }
            if (showRenewalFields) {
                // Prefill happens only when the fields go from hidden to visible, so text already
                // typed survives a redraw such as onResume. The key box is emptied so a new key
                // must be entered for renewal.
                boolean wasHidden = tilKey.getVisibility() != View.VISIBLE;
                if (wasHidden && email != null && !email.isEmpty()) {
                    etEmail.setText(email);
                    etKey.setText("");
                }
                tilEmail.setVisibility(View.VISIBLE);
                tilKey.setVisibility(View.VISIBLE);
                btnActivate.setText("Activate Renewal");
                btnActivate.setVisibility(View.VISIBLE);
            } else {
                tilEmail.setVisibility(View.GONE);
                tilKey.setVisibility(View.GONE);
                btnActivate.setVisibility(View.GONE);
            }
        } else {
            // Produces the same output as showTrialLicenseUI.
            int remaining = PrintGatekeeper.getRemainingPrints(this);
            tvStatus.setText("Status: Free Trial (" + remaining + " prints remaining)");
            tvStatus.setTextColor(0xFF333333);
            tvExpiry.setVisibility(View.GONE);
            tilEmail.setVisibility(View.VISIBLE);
            tilKey.setVisibility(View.VISIBLE);
            btnActivate.setText("Activate License");
            btnActivate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Trial view used after a stored license is cleared: remaining prints, no expiry line,
     * activation fields shown.
     */
    private void showTrialLicenseUI(TextView tvStatus, TextView tvExpiry,
                                    TextInputLayout tilEmail, TextInputLayout tilKey, Button btnActivate) {
        int remaining = PrintGatekeeper.getRemainingPrints(this);
        tvStatus.setText("Status: Free Trial (" + remaining + " prints remaining)");
        tvStatus.setTextColor(0xFF333333);
        tvExpiry.setVisibility(View.GONE);
        tilEmail.setVisibility(View.VISIBLE);
        tilKey.setVisibility(View.VISIBLE);
        btnActivate.setText("Activate License");
        btnActivate.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the stored value in LocalDate's default ISO form (yyyy-MM-dd) and counts the days
     * from today. For example, 20 days ahead gives 20 <= 30, so true, and 45 days ahead gives
     * false. A past date gives a negative count, so it is also true. Null, empty or unparseable
     * input returns false.
     */
    private boolean shouldShowRenewalFields(String expiry) {
        if (expiry == null || expiry.isEmpty()) return false;
        try {
            long daysUntilExpiry = ChronoUnit.DAYS.between(
                    LocalDate.now(),
                    LocalDate.parse(expiry));
            return daysUntilExpiry <= RENEWAL_PROMPT_DAYS;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Runs after onCreate and whenever the user returns, for example from the support page, so
     * license changes show without recreating the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refresh license status
        updateLicenseUI(
            findViewById(R.id.tvLicenseStatus),
            findViewById(R.id.tvLicenseExpiry),
            findViewById(R.id.tilLicenseEmail),
            findViewById(R.id.tilLicenseKey),
            findViewById(R.id.etLicenseEmail),
            findViewById(R.id.etLicenseKey),
            findViewById(R.id.btnActivateLicense)
        );
    }

    /**
     * Positions 0 to 3 mean 58, 80 and 210 mm, then a custom width. getSelectedPaperWidth relies
     * on the same positions, so the order of options must not change on its own.
     */
    private void setupPaperWidthSpinner() {
        List<String> options = new ArrayList<>();
        options.add("58mm (Standard Thermal)");
        options.add("80mm (Wide Thermal)");
        options.add("210mm (A4 Desktop)");
        options.add("Custom Width...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPaperWidth.setAdapter(adapter);

        // A saved width that is none of the three presets selects Custom and fills the box. For
        // example, 76 selects position 3 with "76" entered.
        int savedWidth = prefs.getInt("print_paper_width_mm", 58);
        if (savedWidth == 58)
            spnPaperWidth.setSelection(0);
        else if (savedWidth == 80)
            spnPaperWidth.setSelection(1);
        else if (savedWidth == 210)
            spnPaperWidth.setSelection(2);
        else {
            spnPaperWidth.setSelection(3);
            tilPaperWidth.setVisibility(View.VISIBLE);
            etPaperWidth.setText(String.valueOf(savedWidth));
        }

        spnPaperWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The custom width box follows the selection. When it is hidden, its text stays
                // but getSelectedPaperWidth ignores it.
                tilPaperWidth.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Positions map to the stored preset ids "classic", "modern", "contrast" and "custom",
     * matching the switch in saveSettings.
     */
    private void setupTemplateSpinner() {
        List<String> options = new ArrayList<>();
        options.add("Classic Thermal (Mono)");
        options.add("Modern Sans (Large)");
        options.add("High Contrast (Kitchen)");
        options.add("Custom CSS...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTemplate.setAdapter(adapter);

        String savedTemplate = prefs.getString("print_template_preset", "classic");
        // "classic" shares its branch with default, so any unknown stored id shows as Classic.
        // Saved CSS is loaded into the box only for "custom".
        switch (savedTemplate) {
            case "classic":
            default:
                spnTemplate.setSelection(0);
                break;
            case "modern":
                spnTemplate.setSelection(1);
                break;
            case "contrast":
                spnTemplate.setSelection(2);
                break;
            case "custom":
                spnTemplate.setSelection(3);
                tilCustomCss.setVisibility(View.VISIBLE);
                etCustomCss.setText(prefs.getString("print_custom_css", ""));
                break;
        }

        spnTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tilCustomCss.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // ── Bluetooth device picker ────────────────────────────────────────────

    private void setupBluetoothDeviceSpinner() {
        // The permission request returns asynchronously. The list built right away holds only the
        // placeholder if permission is missing, and onRequestPermissionsResult rebuilds it after a
        // grant.
        if (!hasBtPermission()) {
            requestBtPermission();
        }
        populateBtDevices();
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Earlier versions have
     * nothing to check here, so the method returns true.
     */
    private boolean hasBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void requestBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_BT_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result array from a cancelled request, leaves the list as it was.
        if (requestCode == REQUEST_BT_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            populateBtDevices();
        }
    }

    /**
     * Rebuilds the display names and btAddresses together, then selects the stored address again.
     * An address that is no longer paired is not found, so the spinner keeps its first entry, the
     * placeholder.
     */
    private void populateBtDevices() {
        List<String> names = new ArrayList<>();
        btAddresses.clear();

        names.add("(No printer selected)");
        btAddresses.add("");

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // getBondedDevices can throw SecurityException. The catch ends the loop, and devices
        // already added stay in both lists, which remain aligned.
        if (bt != null && hasBtPermission()) {
            try {
                Set<BluetoothDevice> paired = bt.getBondedDevices();
                for (BluetoothDevice device : paired) {
                    String name = device.getName();
                    // An unnamed device falls back to its address, so its label shows the address
                    // twice.
                    if (name == null) name = device.getAddress();
                    names.add(name + "  [" + device.getAddress() + "]");
                    btAddresses.add(device.getAddress());
                }
            } catch (SecurityException ignored) {
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBtDevice.setAdapter(adapter);

        String savedAddress = prefs.getString("bt_printer_address", "");
        // An empty saved address matches index 0, the placeholder.
        int idx = btAddresses.indexOf(savedAddress);
        if (idx >= 0) spnBtDevice.setSelection(idx);
    }

    // ── Visibility helpers ────────────────────────────────────────────────

    private void updateDriverDependentOptions(RadioGroup rgDriver) {
        // Generic shows its own options and turns off and disables auto print, while escpos shows
        // the Bluetooth picker. Leaving Generic enables the switch again but does not restore its
        // earlier state.
        int checkedId = rgDriver.getCheckedRadioButtonId();
        boolean isGeneric = (checkedId == R.id.rbDriverGeneric);
        boolean isBt = (checkedId == R.id.rbDriverEscpos);

        genericPrintOptions.setVisibility(isGeneric ? View.VISIBLE : View.GONE);
        btPrinterOptions.setVisibility(isBt ? View.VISIBLE : View.GONE);
        swAutoPrint.setEnabled(!isGeneric);
        // This changes only the switch. The stored value follows when Save writes the switch
        // state.
        if (isGeneric) swAutoPrint.setChecked(false);
    }

    /**
     * Picks in this order: the first manufacturer button that is enabled, then the second, then
     * escpos when a Bluetooth address is stored, and preview otherwise. For example, on
     * non-matching hardware with a stored address, escpos is chosen.
     */
    private void selectDefaultDriver(RadioButton rbSunmi, RadioButton rbImin, RadioButton rbEscpos,
                                     RadioButton rbGeneric, RadioButton rbPreview) {
        if (rbSunmi.isEnabled()) {
            rbSunmi.setChecked(true);
        } else if (rbImin.isEnabled()) {
            rbImin.setChecked(true);
        } else {
            // Default to bluetooth printer if one was selected, else preview
            String btAddress = prefs.getString("bt_printer_address", "");
            if (!btAddress.isEmpty()) rbEscpos.setChecked(true);
            else rbPreview.setChecked(true);
        }
    }

    // ── Save / test ───────────────────────────────────────────────────────

    private void saveSettings(EditText etUrl, RadioGroup rgDriver) {
        // Normalizing first means blank or whitespace-only input is rejected before anything is
        // written.
        String url = normalizeSiteUrl(etUrl.getText().toString());
        if (url.isEmpty()) {
            Toast.makeText(this, "URL is required", Toast.LENGTH_SHORT).show();
            return;
        }

        String driver = resolveSelectedDriver(rgDriver);
        int width = getSelectedPaperWidth();

        // The "classic" initial value also covers position -1, when nothing is selected.
        String template = "classic";
        switch (spnTemplate.getSelectedItemPosition()) {
            case 0:
                template = "classic";
                break;
            case 1:
                template = "modern";
                break;
            case 2:
                template = "contrast";
                break;
            case 3:
                template = "custom";
                break;
        }

        // Empty or non-numeric text keeps the default of 2 mm.
        int margin = 2;
        try {
            margin = Integer.parseInt(etPrintMargin.getText().toString());
        } catch (Exception ignored) {
        }

        // Resolve Bluetooth printer selection
        int btIdx = spnBtDevice.getSelectedItemPosition();
        // The bounds check covers position -1, when the spinner has no selection, and yields an
        // empty address.
        String btAddress = (btIdx >= 0 && btIdx < btAddresses.size()) ? btAddresses.get(btIdx) : "";
        // Choosing escpos with no device stops the whole save, so no preference changes.
        if (driver.equals("escpos") && btAddress.isEmpty()) {
            Toast.makeText(this,
                    "Pair your Bluetooth printer in Android settings, then select it from the Bluetooth Printer list.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // All keys go through one editor and apply. "endpoint_path" is removed on every save, and
        // the custom CSS text is written whatever template is chosen.
        prefs.edit()
                .putString("base_url", url)
                .remove("endpoint_path")
                .putString("forced_driver", driver)
                .putBoolean("auto_print_enabled", swAutoPrint.isChecked())
                .putBoolean("new_order_sound_enabled", swNewOrderSound.isChecked())
                .putInt("print_paper_width_mm", width)
                .putInt("print_margin_mm", margin)
                .putString("print_template_preset", template)
                .putString("print_custom_css", etCustomCss.getText().toString())
                .putString("bt_printer_address", btAddress)
                .apply();

        Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show();
        // Closes the screen only after a successful write.
        finish();
    }

    private String normalizeSiteUrl(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty()) return "";

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Slashes are stripped before this check, so a suffix followed by slashes is still found.
        // A slash left in front of a removed suffix's own path is not stripped again.
        if (url.endsWith("/packing-station-order-feed")) {
            url = url.substring(0, url.length() - "/packing-station-order-feed".length());
        } else if (url.endsWith("/packing-station-login")) {
            url = url.substring(0, url.length() - "/packing-station-login".length());
        }
        return url;
    }

    /**
     * Any ID not matched, including -1 when nothing is checked, maps to "preview".
     */
    private String resolveSelectedDriver(RadioGroup rgDriver) {
        int checkedId = rgDriver.getCheckedRadioButtonId();
        if (checkedId == R.id.rbDriverSunmi) return "sunmi";
        if (checkedId == R.id.rbDriverImin) return "imin";
        if (checkedId == R.id.rbDriverEscpos) return "escpos";
        if (checkedId == R.id.rbDriverGeneric) return "generic";
        if (checkedId == R.id.rbDriverPreview) return "preview";
        return "preview";
    }

    /**
     * Posted with a 200 ms delay on the view's queue so it runs after the window is set up. It
     * then hides any soft keyboard that opened for initial focus.
     */
    private void hideKeyboardOnOpen(View view) {
        view.postDelayed(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, 200);
    }

    /**
     * Unlike saveSettings, there is no URL check and no finish. The driver, margin, width and
     * Bluetooth address it writes stay stored even if the user leaves without saving.
     */
    private void testPrint(RadioGroup rgDriver) {
        String driver = resolveSelectedDriver(rgDriver);

        int margin = 2;
        try {
            margin = Integer.parseInt(etPrintMargin.getText().toString());
        } catch (Exception ignored) {
        }

        int btIdx = spnBtDevice.getSelectedItemPosition();
        String btAddress = (btIdx >= 0 && btIdx < btAddresses.size()) ? btAddresses.get(btIdx) : "";
        if (driver.equals("escpos") && btAddress.isEmpty()) {
            Toast.makeText(this,
                    "Select a paired Bluetooth printer before running a Bluetooth test print.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // apply updates the in-memory preferences at once, so refreshDriver sees the new driver
        // while the disk write is still pending.
        prefs.edit()
                .putString("forced_driver", driver)
                .putInt("print_margin_mm", margin)
                .putInt("print_paper_width_mm", getSelectedPaperWidth())
                .putString("bt_printer_address", btAddress)
                .apply();

        // Picks up the driver stored just above.
        printerManager.refreshDriver();
        // The sample order goes to whichever driver is now active.
        printerManager.printOrder(getTestOrderJson());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the PrinterManager created in onCreate, which is never null here.
        printerManager.destroy();
    }

    /**
     * Positions mirror setupPaperWidthSpinner. Custom text that fails to parse returns 58, and so
     * does having no selection.
     */
    private int getSelectedPaperWidth() {
        switch (spnPaperWidth.getSelectedItemPosition()) {
            case 0: return 58;
            case 1: return 80;
            case 2: return 210;
            case 3:
                try { return Integer.parseInt(etPaperWidth.getText().toString()); }
                catch (Exception ignored) { return 58; }
            default: return 58;
        }
    }

    /**
     * Returns a fixed sample order: a site name, an id and a "_sections" array with keys core,
     * items, totals, customer and additional. Each section has a label and either "fields" entries
     * of key, label and value, or, for items, entries with qty, name, total and optional extras
     * and sku.
     */
    private String getTestOrderJson() {
        return "{" +
                "\"site_name\": \"Bella Cucina\"," +
                "\"id\": \"1042\"," +
                "\"_sections\": [" +
                "{\"key\": \"core\",\"label\": \"Order\",\"fields\": [" +
                "{\"key\": \"id\", \"label\": \"Order Number\", \"value\": \"1042\"}," +
                "{\"key\": \"status\", \"label\": \"Order Status\", \"value\": \"processing\"}," +
                "{\"key\": \"date\", \"label\": \"Date / Time\", \"value\": \"08.04.2026, 12:30\"}," +
                "{\"key\": \"payment_method\", \"label\": \"Payment Method\", \"value\": \"Cash on pickup\"}," +
                "{\"key\": \"delivery_method\", \"label\": \"Method\", \"value\": \"dine-in\"}" +
                "]}," +
                "{\"key\": \"items\",\"label\": \"Items\",\"items\": [" +
                "{\"qty\": 2, \"name\": \"Margherita Pizza\", \"total\": 18.50, \"extras\": [\"Extra cheese\", \"Thin crust\"], \"sku\": \"PIZ-MARG-001\"}," +
                "{\"qty\": 1, \"name\": \"Caesar Salad\", \"total\": 9.95, \"extras\": [\"No croutons\"]}," +
                "{\"qty\": 3, \"name\": \"Sparkling Water\", \"total\": 8.85, \"extras\": [\"Lemon slice\"]}," +
                "{\"qty\": 1, \"name\": \"Tiramisu\", \"total\": 7.50}" +
                "]}," +
                "{\"key\": \"totals\",\"label\": \"Totals\",\"fields\": [" +
                "{\"key\": \"subtotal\", \"label\": \"Subtotal\", \"value\": \"44.80\"}," +
                "{\"key\": \"discount\", \"label\": \"Discount\", \"value\": \"0\"}," +
                "{\"key\": \"fees\", \"label\": \"Fees\", \"value\": \"0\"}," +
                "{\"key\": \"tax\", \"label\": \"Tax / VAT\", \"value\": \"3.58\"}," +
                "{\"key\": \"tip\", \"label\": \"Tip\", \"value\": \"2.00\"}," +
                "{\"key\": \"total\", \"label\": \"Total\", \"value\": \"50.38\"}" +
                "]}," +
                "{\"key\": \"customer\",\"label\": \"Customer\",\"fields\": [" +
                "{\"key\": \"customer_name\", \"label\": \"Customer Name\", \"value\": \"Maria Rossi\"}," +
                "{\"key\": \"customer_email\", \"label\": \"Customer Email\", \"value\": \"maria@example.com\"}," +
                "{\"key\": \"customer_phone\", \"label\": \"Customer Phone\", \"value\": \"+39 333 1234567\"}" +
                "]}," +
                "{\"key\": \"additional\",\"label\": \"Additional Information\",\"fields\": [" +
                "{\"key\": \"table_number\", \"label\": \"Table Number\", \"value\": \"14\"}," +
                "{\"key\": \"guest_count\", \"label\": \"Guests\", \"value\": \"4\"}" +
                "]}" +
                "]" +
                "}";
    }
}
