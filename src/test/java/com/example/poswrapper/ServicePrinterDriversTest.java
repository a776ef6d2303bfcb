/*
 * Runs every test twice, once for sunmi and once for imin, checking that both service drivers
 * print the same text. bindStandIn binds that driver's service and returns its Paper, which
 * collects all printed text, cut markers included, across prints. startWith forces the driver and
 * device mode before launching MainActivity.
 */
package com.example.poswrapper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.IminPrinterStandIn;
import stubs.Paper;
import stubs.SunmiPrinterStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SUNMI and iMin printing (jobs 10 and 11): the same rules on each driver's own service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ServicePrinterDriversTest extends AppTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> drivers() {
        return Arrays.asList(new Object[][]{{"sunmi"}, {"imin"}});
    }

    private final String driver;

    public ServicePrinterDriversTest(String driver) {
        this.driver = driver;
    }

    private Paper bindStandIn() {
        return driver.equals("sunmi") ? SunmiPrinterStandIn.bind().paper : IminPrinterStandIn.bind().paper;
    }

    private MainActivity startWith(String mode) {
        cfg().edit().putString("forced_driver", driver).putString("device_mode", mode).commit();
        return startMain();
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(part + " in\n" + text, text.contains(part));
    }

    @Test
    public void bridgePrintsTheWholeReceiptOnTheService() throws Exception {
        Paper paper = bindStandIn();

        printer(startWith("kitchen")).print(order());

        // The kitchen receipt keeps the headers, the rule line, item lines with modifiers and
        // table, and the order fields, and it ends with a cut.
        assertHas(paper.text(), "CORNER DELI\n", "Order #2087\n", "================================\n",
                "ITEMS\n", " 2x Bagel                    7.00\n", "   > Cream cheese\n", "   TABLE NO: 4\n",
                "Number: 2087\n", "Note: no onions, extra napkins\n", "Total: 10.80\n",
                "ADDITIONAL INFORMATION\n", "Pickup Time: 09:30\n", "cut");
    }

    @Test
    public void labelKeepsFourSectionsAndKeyFieldsWithoutHeadersOrCut() throws Exception {
        Paper paper = bindStandIn();

        printer(startWith("label")).printLabel(order());

        String text = paper.text();
        assertHas(text, "Order #2087\n", "Number: 2087\n", " 2x Bagel", "Total: 10.80\n", "Name: Sam Lee\n",
                "Note: no onions, extra napkins\n");
        // Label mode drops the status, subtotal and pickup fields, the section headers, the rule
        // and the cut.
        for (String dropped : new String[]{"Status", "Subtotal", "Pickup", "ITEMS", "=====", "cut"}) {
            assertFalse(dropped + " in\n" + text, text.contains(dropped));
        }
    }

    @Test
    public void legacyPayloadPrintsOnlyTheOrderNumber() {
        Paper paper = bindStandIn();
        MainActivity activity = startWith("kitchen");

        printer(activity).print(LEGACY_ORDER);
        String receipt = paper.text();
        cfg().edit().putString("device_mode", "label").commit();
        printer(activity).print(LEGACY_ORDER);
        // Paper text accumulates, so the label is whatever was added after the receipt's length.
        String label = paper.text().substring(receipt.length());

        assertTrue(receipt, receipt.trim().startsWith("Order #2088\n") && receipt.endsWith("cut - - - - - - -\n"));
        // A payload with only an id and a total prints the order number header without the total.
        // In label mode only #2088 remains.
        assertFalse(receipt, receipt.contains("4.50"));
        assertTrue(label, label.trim().equals("#2088"));
    }

    @Test
    public void unboundServiceAndBadDataShowErrors() {
        MainActivity activity = startWith("kitchen");
        // Built with no bound service, so the first print only shows the not-available toast.
        PrinterDriver unbound = driver.equals("sunmi") ? new SunmiDriver(activity) : new IminDriver(activity);
        unbound.printThermal(LEGACY_ORDER);
        assertTrue(ShadowToast.showedToast("Printer not available"));

        Paper paper = bindStandIn();
        PrinterDriver bound = driver.equals("sunmi") ? new SunmiDriver(activity) : new IminDriver(activity);
        // Drained so the bound service connects before printing.
        idle();
        // A section entry holding only a key makes printing fail with a Print failed toast, and no
        // cut reaches the paper.
        bound.printThermal("{\"_sections\": [{\"key\": \"core\"}]}");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Print failed: "));
        assertFalse(paper.text(), paper.text().contains("cut"));
    }
}
