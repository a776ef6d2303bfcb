/*
 * Checks how PrinterManager picks its driver from forced_driver. A stored name maps straight to a
 * driver, an unknown name maps to the generic driver, and auto probes the bound and paired
 * printers. refreshDriver must run after each preferences change for getActiveDriverName to
 * reflect it.
 */
package com.example.poswrapper;

import org.junit.Test;

import stubs.BluetoothPrinterStandIn;
import stubs.IminPrinterStandIn;
import stubs.SunmiPrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The driver choice (job 9). */
public class PrinterManagerTest extends AppTestBase {

    private String driverFor(PrinterManager manager, String forced) {
        cfg().edit().putString("forced_driver", forced).commit();
        manager.refreshDriver();
        return manager.getActiveDriverName();
    }

    @Test
    public void forcedDriversAreTakenAsStored() {
        PrinterManager manager = new PrinterManager(startMain());

        assertEquals("SUNMI device", driverFor(manager, "sunmi"));
        // No SUNMI service is bound at this point, so the forced SUNMI driver reports not ready.
        assertFalse(manager.isPrinterReady());
        assertEquals("iMin device", driverFor(manager, "imin"));
        assertEquals("Bluetooth Printer (ESC/POS)", driverFor(manager, "escpos"));
        assertEquals("Print Preview", driverFor(manager, "preview"));
        assertEquals("Generic Android device", driverFor(manager, "generic"));
        assertTrue(manager.isPrinterReady());
        assertEquals("Generic Android device", driverFor(manager, "unknown"));
    }

    @Test
    public void autoProbesSunmiThenIminThenBluetoothThenGeneric() throws Exception {
        MainActivity activity = startMain();
        assertEquals("Generic Android device", driverFor(new PrinterManager(activity), "auto"));

        BluetoothPrinterStandIn.pair("Receipt Printer", "00:11:22:33:44:55");
        cfg().edit().putString("bt_printer_address", "00:11:22:33:44:55").commit();
        assertEquals("Bluetooth Printer (ESC/POS)", driverFor(new PrinterManager(activity), "auto"));

        // Pairings and bindings persist through the test, so each step adds a higher-priority
        // printer while the lower ones stay present.
        IminPrinterStandIn.bind();
        PrinterManager imin = new PrinterManager(activity);
        // A new manager is built after binding, and the looper is drained so the service
        // connection reaches it before refreshDriver runs.
        idle();
        assertEquals("iMin device", driverFor(imin, "auto"));

        SunmiPrinterStandIn.bind();
        PrinterManager sunmi = new PrinterManager(activity);
        idle();
        assertEquals("SUNMI device", driverFor(sunmi, "auto"));
        assertTrue(sunmi.isPrinterReady());
    }
}
