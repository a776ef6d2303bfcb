/*
 * Prints through the page bridge with the preview driver forced, then reads the receipt text back
 * out of the dialog's nested views. Also checks the fallback texts for orders without usable
 * sections and PrintUtils' label-shortening rules. The preview tests depend on the dialog's exact
 * view nesting and on forced_driver being written before the activity starts.
 */
package com.example.poswrapper;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview (job 14) and the label rules every receipt uses. */
public class ThermalPreviewDialogTest extends AppTestBase {

    /**
     * Returns the most recently shown dialog, which is the preview raised by this print because
     * idle() has let it be shown first.
     */
    private AlertDialog preview(MainActivity activity, String json) {
        printer(activity).print(json);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private MainActivity startPreview() {
        // Written before startMain() so that the activity starts with the preview driver.
        cfg().edit().putString("forced_driver", "preview").commit();
        return startMain();
    }

    /** The receipt's TextView, inside the ScrollView inside the container of the custom view. */
    private static String shown(AlertDialog dialog) {
        ViewGroup container = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        return ((TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void previewShowsThe32ColumnReceiptAndCopiesIt() throws Exception {
        AlertDialog dialog = preview(startPreview(), order());

        String text = shown(dialog);
        assertEquals("Print Preview — No Device Attached", shadowOf(dialog).getTitle().toString());
        // Lines are padded to 32 columns. The 11-character shop name gets 10 spaces before it and
        // 11 after. In the Bagel line, 18 spaces separate the 10-character item from the
        // 4-character price. Modifier and table lines are only indented.
        for (String line : new String[]{"          CORNER DELI           \n", "          Order #2087           \n",
                "================================\n", "             ITEMS              \n",
                "  2x Bagel                  7.00\n", "     > Cream cheese\n", "     TABLE NO: 4\n",
                "Number                      2087\n", "Total                      10.80\n",
                "Note    no onions, extra napkins\n", "     ADDITIONAL INFORMATION     \n"}) {
            assertTrue(line + " in\n" + text, text.contains(line));
        }

        // The neutral button must copy exactly the text shown and confirm it with a toast.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyAndUnreadableOrdersGetTheirOwnText() {
        MainActivity activity = startPreview();

        // An order with no _sections gets a fixed notice followed by its ID and total.
        assertEquals("No section data available.\nUsing legacy format simulation...\n\nOrder ID: 2088\nTotal: 4.50\n",
                shown(preview(activity, LEGACY_ORDER)));
        // A section holding only a key gives the error text instead of a receipt.
        assertEquals("Error parsing order data.", shown(preview(activity, "{\"_sections\": [{\"key\": \"x\"}]}")));
    }

    @Test
    public void sectionAndFieldLabelsAreShortened() {
        // Lower-case "core order" still maps to "Order". A name with no mapping comes back
        // unchanged, and null gives an empty string.
        assertEquals("Order", PrintUtils.mapSectionLabel("core order"));
        assertEquals("Items", PrintUtils.mapSectionLabel("Line Items"));
        assertEquals("Additional Information", PrintUtils.mapSectionLabel("Additional Fields"));
        assertEquals("Totals", PrintUtils.mapSectionLabel("Totals"));
        assertEquals("", PrintUtils.mapSectionLabel(null));

        // The prefix dropped depends on the section: in core, "order Total" becomes "Total"; in
        // customer, "Customer Name" becomes "Name". A label that is only the prefix, or a prefix
        // outside its own section, stays as given, and null stays null.
        assertEquals("Total", PrintUtils.cleanFieldLabel("order Total", "core"));
        assertEquals("Order ", PrintUtils.cleanFieldLabel("Order ", "core"));
        assertEquals("Name", PrintUtils.cleanFieldLabel("Customer Name", "customer"));
        assertEquals("Customer Name", PrintUtils.cleanFieldLabel("Customer Name", "core"));
        assertEquals("Order Total", PrintUtils.cleanFieldLabel("Order Total", "totals"));
        assertNull(PrintUtils.cleanFieldLabel(null, "core"));
    }
}
