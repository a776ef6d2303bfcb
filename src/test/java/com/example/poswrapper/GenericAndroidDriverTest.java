/*
 * Checks printing through Android's print framework, whose jobs PrintFrameworkStandIn records as
 * HTML plus a media size. Each test stores the generic driver and a device mode, starts
 * MainActivity, calls the AndroidPrinter bridge and inspects the newest recorded job.
 */
package com.example.poswrapper;

import org.junit.Test;

import stubs.PrintFrameworkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Printing through Android's print framework (job 13). */
public class GenericAndroidDriverTest extends AppTestBase {

    private PrintFrameworkStandIn.Job print(MainActivity activity, String json) {
        printer(activity).print(json);
        idle();
        // Takes the last job, so one activity can print several times in a test. It throws if no
        // job was recorded.
        return PrintFrameworkStandIn.jobs.get(PrintFrameworkStandIn.jobs.size() - 1);
    }

    private MainActivity startGeneric(String mode) {
        cfg().edit().putString("forced_driver", "generic").putString("device_mode", mode).commit();
        return startMain();
    }

    @Test
    public void bridgePrintsTheHtmlReceiptOnTheStoredPaperWidth() throws Exception {
        PrintFrameworkStandIn.Job job = print(startGeneric("kitchen"), order());

        for (String part : new String[]{"<h1>CORNER DELI</h1>", "<h1>Order #2087</h1>", "<h2>ITEMS</h2>",
                "<span>2x Bagel</span><span>7.00</span>", "&gt; Cream cheese", "TABLE NO: 4",
                "<div class=\"row total\"><span>Total</span><span>10.80</span>", "<h2>ADDITIONAL INFORMATION</h2>",
                "@page{size:58mm auto;margin:2mm}", "font-family:monospace"}) {
            assertTrue(part, job.html.contains(part));
        }
        // With no stored width the page is 58 mm. 58 / 25.4 × 1000 is about 2283.46, which becomes
        // 2283 mils.
        assertEquals(2283, job.mediaSize.getWidthMils());
    }

    @Test
    public void eachTemplateStylesThePage() throws Exception {
        MainActivity activity = startGeneric("kitchen");
        String[][] templates = {
                {"modern", "font-family:sans-serif;font-size:15px"},
                {"contrast", "h2{background:#000;color:#fff}"},
                {"custom", "body{color:#123456}"}};
        for (String[] template : templates) {
            // The custom CSS is stored on every round, yet only the custom preset is expected to
            // carry it. No preset keeps the default monospace font.
            cfg().edit().putString("print_template_preset", template[0])
                    .putString("print_custom_css", "body{color:#123456}").commit();
            String html = print(activity, order()).html;
            assertTrue(template[0], html.contains(template[1]));
            assertFalse(template[0], html.contains("font-family:monospace"));
        }
    }

    @Test
    public void labelKeepsOnlyKeyFields() throws Exception {
        String html = print(startGeneric("label"), order()).html;

        assertTrue(html, html.contains("<span>Name</span>") && html.contains("<span>Total</span>"));
        assertFalse(html, html.contains("Status") || html.contains("Pickup") || html.contains("<h2>"));
    }

    @Test
    public void customWidthAndMarginShapeThePageAndMedia() throws Exception {
        cfg().edit().putInt("print_paper_width_mm", 76).putInt("print_margin_mm", 5).commit();

        PrintFrameworkStandIn.Job job = print(startGeneric("kitchen"), order());

        // A 76 mm page with 5 mm margins leaves a 66 mm body (76 − 2 × 5). 76 mm is 2992 mils (76
        // / 25.4 × 1000 ≈ 2992.1).
        assertTrue(job.html.contains("@page{size:76mm auto;margin:5mm}body{width:66mm"));
        assertEquals(2992, job.mediaSize.getWidthMils());
    }
}
