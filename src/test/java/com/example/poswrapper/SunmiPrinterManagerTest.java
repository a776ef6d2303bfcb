/*
 * Checks SunmiPrinterManager in both states. With no SUNMI service bound, an order opens the
 * thermal preview. Once a service is bound, the manager prints a receipt with a customer section
 * that ends in a cut, and in LABEL mode a label with the total but no customer section or cut.
 */
package com.example.poswrapper;

import org.junit.Test;

import stubs.Paper;
import stubs.SunmiPrinterStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SunmiPrinterManagerTest extends AppTestBase {

    @Test
    public void previewsWhileUnboundThenPrintsKitchenAndLabelOnceBound() throws Exception {
        MainActivity activity = startMain();
        new SunmiPrinterManager(activity).printOrder(order());
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("thermal_preview"));

        Paper paper = SunmiPrinterStandIn.bind().paper;
        SunmiPrinterManager manager = new SunmiPrinterManager(activity);
        idle();
        manager.printOrder(order());
        String receipt = paper.text();
        manager.setDeviceMode("LABEL");
        manager.printOrder(order());
        // Paper keeps everything printed so far, so the label is whatever follows the receipt's
        // length.
        String label = paper.text().substring(receipt.length());

        assertTrue(receipt, receipt.contains("CUSTOMER\n") && receipt.contains("Total: 10.80\n")
                && receipt.endsWith("cut - - - - - - -\n"));
        assertTrue(label, label.contains("Total: 10.80\n"));
        assertFalse(label, label.contains("CUSTOMER") || label.contains("cut"));
    }
}
