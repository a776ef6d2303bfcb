package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the host's part in Android printing, which Robolectric does not play: its WebView
 * never finishes a page load by itself and its PrintManager prints nothing. These two shadows
 * finish the load of an HTML page (as the posted onPageFinished a device would send) and record
 * each print job with its name, media size and the HTML that was loaded. Use them with
 * {@code @Config(shadows = {PrintFrameworkStandIn.LoadingWebView.class,
 * PrintFrameworkStandIn.RecordingPrintManager.class})}.
 */
public final class PrintFrameworkStandIn {
    public static final List<Job> jobs = new CopyOnWriteArrayList<>();
    private static volatile String loadedHtml;

    public static final class Job {
        public final String name;
        public final PrintAttributes.MediaSize mediaSize;
        public final String html;

        Job(String name, PrintAttributes.MediaSize mediaSize, String html) {
            this.name = name;
            this.mediaSize = mediaSize;
            this.html = html;
        }
    }

    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                           String encoding, String historyUrl) {
            loadedHtml = data;
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Job(name, attributes.getMediaSize(), loadedHtml));
            return null;
        }
    }
}
