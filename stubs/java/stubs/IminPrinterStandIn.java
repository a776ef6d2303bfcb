package stubs;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import com.galvedex.printerservice.IIminPrinterCallback;
import com.galvedex.printerservice.IIminPrinterService;

/**
 * Stand-in for the printer service that an iMin device runs. No such device exists here, so the
 * calls it receives become the text that would come out of the printer. bind() answers the
 * drivers' own intent (package and action) with it on the Robolectric host.
 */
public final class IminPrinterStandIn extends IIminPrinterService.Stub {
    public final Paper paper = new Paper();

    public static IminPrinterStandIn bind() {
        IminPrinterStandIn service = new IminPrinterStandIn();
        String pkg = "com.galvedex.printerservice";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.galvedex.printer.IminPrintService").setPackage(pkg),
                new ComponentName(pkg, pkg + ".PrinterService"), service);
        return service;
    }

    @Override
    public void printerInit(IIminPrinterCallback callback) {
        paper.reset();
    }

    @Override
    public void setAlignment(int alignment, IIminPrinterCallback callback) {
        paper.align(alignment);
    }

    @Override
    public void setFontSize(float fontSize, IIminPrinterCallback callback) {
    }

    @Override
    public void printText(String text, IIminPrinterCallback callback) {
        paper.print(text);
    }

    @Override
    public void lineWrap(int lines, IIminPrinterCallback callback) {
        paper.feed(lines);
    }

    @Override
    public void fullCut(IIminPrinterCallback callback) {
        paper.cut();
    }
}
