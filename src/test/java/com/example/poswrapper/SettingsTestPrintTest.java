package com.example.poswrapper;

import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import stubs.Paper;
import stubs.SunmiPrinterStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Test Print on the Settings screen (job 6). */
public class SettingsTestPrintTest extends AppTestBase {

    @Test
    public void testPrintPrintsTheSampleOrderOnTheSunmiPrinter() {
        ShadowBuild.setManufacturer("SUNMI");
        Paper paper = SunmiPrinterStandIn.bind().paper;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();

        ((RadioButton) settings.findViewById(R.id.rbDriverSunmi)).setChecked(true);
        settings.findViewById(R.id.btnTestPrint).performClick();

        String text = paper.text();
        for (String part : new String[]{"BELLA CUCINA\n", "Order #1042\n", " 2x Margherita Pizza", "Total: 50.38\n"}) {
            assertTrue(part + " in\n" + text, text.contains(part));
        }
        assertTrue(text.contains("cut"));
    }

    @Test
    public void testPrintWithPreviewShowsThePreviewDialog() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ((RadioButton) settings.findViewById(R.id.rbDriverPreview)).setChecked(true);
        settings.findViewById(R.id.btnTestPrint).performClick();
        // The preview is a fragment added by a transaction that runs on the main looper, so
        // findFragmentByTag sees it only after idling.
        idle();

        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("thermal_preview"));
    }
}
