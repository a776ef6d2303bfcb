package stubs;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import woyou.aidlservice.jiuiv5.IWoyoService;

/**
 * Stand-in for the printer service that a SUNMI device runs. No such device exists here, so the
 * calls it receives become the text that would come out of the printer. bind() answers the
 * drivers' own intent (package and action) with it on the Robolectric host.
 */
public final class SunmiPrinterStandIn extends IWoyoService.Stub {
    public final Paper paper = new Paper();

    public static SunmiPrinterStandIn bind() {
        SunmiPrinterStandIn service = new SunmiPrinterStandIn();
        String pkg = "woyou.aidlservice.jiuiv5";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("woyou.aidlservice.jiuiv5.IWoyoService").setPackage(pkg),
                new ComponentName(pkg, pkg + ".WoyoService"), service);
        return service;
    }

    @Override
    public void printerInit(ICallback callback) {
        paper.reset();
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        paper.align(alignment);
    }

    @Override
    public void setFontSize(float fontSize, ICallback callback) {
    }

    @Override
    public void printText(String text, ICallback callback) {
        paper.print(text);
    }

    @Override
    public void lineWrap(int lines, ICallback callback) {
        paper.feed(lines);
    }

    @Override
    public void cutPaper(ICallback callback) {
        paper.cut();
    }
}
