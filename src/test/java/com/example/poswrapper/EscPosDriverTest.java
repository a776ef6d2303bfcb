package com.example.poswrapper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.BluetoothPrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Bluetooth ESC/POS printing (job 12). */
public class EscPosDriverTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothPrinterStandIn pair(String storedAddress, String mode) throws Exception {
        BluetoothPrinterStandIn printer = BluetoothPrinterStandIn.pair("Receipt Printer", ADDRESS);
        cfg().edit().putString("forced_driver", "escpos").putString("bt_printer_address", storedAddress)
                .putString("device_mode", mode).commit();
        return printer;
    }

    /** The driver sends each job in one write from its own thread. */
    private static String received(BluetoothPrinterStandIn printer) throws InterruptedException {
        for (int i = 0; i < 100 && printer.bytes().length == 0; i++) Thread.sleep(50);
        return new String(printer.bytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void bridgePrintsTheOrderAsEscPosBytesOnThePairedPrinter() throws Exception {
        BluetoothPrinterStandIn printer = pair(ADDRESS, "kitchen");

        printer(startMain()).print(order());

        String bytes = received(printer);
        assertTrue(bytes, bytes.startsWith("\u001b@"));
        for (String part : new String[]{"CORNER DELI\n", "Order #2087\n", "\u001ba\u0001\u001d!\u0001ITEMS\n",
                " 2x Bagel                    7.00\n", "   > Cream cheese\n", "\u001d!\u0001Total: 10.80\n",
                "Pickup Time: 09:30\n"}) {
            assertTrue(part, bytes.contains(part));
        }
        assertTrue(bytes.endsWith("\u001bd\u0004\u001dV\u0000"));
    }

    @Test
    public void labelKeepsKeySectionsAndFieldsWithoutCut() throws Exception {
        BluetoothPrinterStandIn printer = pair(ADDRESS, "label");

        printer(startMain()).printLabel(order());

        String bytes = received(printer);
        assertTrue(bytes, bytes.contains("Name: Sam Lee\n") && bytes.contains("Total: 10.80\n"));
        assertFalse(bytes, bytes.contains("Status") || bytes.contains("Pickup") || bytes.contains("ITEMS"));
        assertTrue(bytes.endsWith("\u001bd\u0003"));
    }

    @Test
    public void withoutStoredAddressNothingIsSent() throws Exception {
        BluetoothPrinterStandIn printer = pair("", "kitchen");

        printer(startMain()).print(order());

        assertTrue(ShadowToast.showedToast("Printer not available"));
        Thread.sleep(200);
        assertEquals(0, printer.bytes().length);
    }
}
