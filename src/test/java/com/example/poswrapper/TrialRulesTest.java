package com.example.poswrapper;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Paper;
import stubs.SunmiPrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trial rules on every print (job 7), through the page bridge. */
public class TrialRulesTest extends AppTestBase {
    private Paper paper;
    private MainActivity activity;

    private void startWithPrintsUsed(int count) {
        // The count is raised through SecurityProvider before the activity starts, so the app sees
        // these as prints already used.
        for (int i = 0; i < count; i++) SecurityProvider.incrementPrintCount(app);
        paper = SunmiPrinterStandIn.bind().paper;
        cfg().edit().putString("forced_driver", "sunmi").commit();
        activity = startMain();
    }

    private int printed() {
        // Counts occurrences of the order number. The limit -1 keeps trailing empty parts, so "x
        // Order #2087" splits into two parts and counts 1, where the default split would drop the
        // empty tail and count 0.
        return paper.text().split("Order #2087", -1).length - 1;
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Read through appcompat's alertTitle id, since these are appcompat dialogs, unlike the
        // framework dialog of the preview.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void belowNinetyPrintsCountsAndTellsWhatIsLeft() throws Exception {
        startWithPrintsUsed(89);

        printer(activity).print(order());

        assertEquals(1, printed());
        assertEquals(90, SecurityProvider.getPrintCount(app));
        // 89 used plus this print makes 90, leaving 100 − 90 = 10.
        assertEquals("Free trial: 10 prints remaining", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromNinetyTheWarningHoldsThePrintUntilPrintAnyway() throws Exception {
        startWithPrintsUsed(90);

        printer(activity).print(order());
        AlertDialog warning = dialog("Trial Almost Over");
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith("You have 10 prints remaining"));
        assertEquals(0, printed());
        // The negative button prints anyway: the held print goes out and only then is counted.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, printed());
        assertEquals(91, SecurityProvider.getPrintCount(app));

        printer(activity).print(order());
        dialog("Trial Almost Over").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the buy page instead, so nothing more prints and the count
        // stays at 91.
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://vendor.example", buy.getDataString());
        assertEquals(1, printed());
        assertEquals(91, SecurityProvider.getPrintCount(app));
    }

    @Test
    public void atOneHundredNothingPrintsAndOnlyAValidLicenceUnlocks() throws Exception {
        startWithPrintsUsed(100);

        printer(activity).print(order());
        AlertDialog ended = dialog("Free Trial Ended");
        assertEquals("Activate", ended.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Buy License", ended.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", ended.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The licence fields sit in a container that is the first child of the custom panel; the
        // first field takes the e-mail, the second the key.
        ViewGroup fields = (ViewGroup) ((ViewGroup) ended.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("owner@shop.example");
        ((EditText) fields.getChildAt(1)).setText("MjA5OS0xMi0zMQ==.c2lnbmF0dXJl");
        ended.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The key given is refused: premium stays off, nothing prints and the count stays at 100.
        assertEquals("Invalid license key. Please check and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(SecurityProvider.isPremium(app));
        assertEquals(0, printed());
        assertEquals(100, SecurityProvider.getPrintCount(app));
    }
}
