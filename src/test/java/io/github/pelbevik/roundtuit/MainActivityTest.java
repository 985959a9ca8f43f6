/*
 * Robolectric tests drive MainActivity through the "TuitNative" JavaScript interface found on the
 * WebView that the activity shows. Each openFile call passes a file name, a MIME type and base64
 * data, then runs the main looper. The tests then check the bytes written under the cache's
 * exports folder, the intents the activity starts and the JavaScript it evaluates when decoding
 * fails.
 */
package io.github.pelbevik.roundtuit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity and its
     * own list of started intents.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final ShadowActivity started = shadowOf(activity);

    /**
     * Relies on the WebView being the first child of the content frame, which is where
     * BridgeActivity's setContentView puts it.
     */
    private WebView webView() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void openFile(String name, String mimeType, String base64Data) {
        ((MainActivity.NativeFiles) shadowOf(webView()).getJavascriptInterface("TuitNative"))
            .openFile(name, mimeType, base64Data);
        // Idling the main looper runs any work that openFile posts there before the assertions
        // read the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithTuitNativeOnItsWebView() {
        assertTrue(shadowOf(webView()).getJavascriptInterface("TuitNative") instanceof MainActivity.NativeFiles);
    }

    // FileProvider keeps its roots for the whole JVM, so all its checks stay here.
    @Test
    public void savesOrSharesFilesAndViewsCalendars() throws Exception {
        openFile("my report/2.pdf", "application/pdf", "b2xkIGRhdGE=");
        // Writing the same name twice checks that the second call's bytes replace the first ones.
        openFile("my report/2.pdf", "application/pdf", "JVBERg==");
        // The space and the slash in "my report/2.pdf" both become underscores in the file name.
        File file = new File(activity.getCacheDir(), "exports/my_report_2.pdf");
        assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(file.toPath()));
        // Discards the intent from the first openFile call, so the chooser that is checked comes
        // from the second call.
        started.getNextStartedActivity();
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Save or share my report/2.pdf", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(uri.toString().startsWith("content://io.github.pelbevik.roundtuit.fileprovider/"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("%PDF".getBytes(), in.readAllBytes());
        }

        openFile("party.ics", "text/calendar", "QkVHSU4=");
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/calendar", view.getType());
        assertEquals(uri.getAuthority(), view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With checkActivities on, starting an intent that nothing resolves throws. Only a chooser
        // is registered, so the calendar's ACTION_VIEW has no handler and the activity must fall
        // back to a chooser.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), new ResolveInfo());
        openFile("party.ics", "text/calendar", "QkVHSU4=");
        assertEquals(Intent.ACTION_CHOOSER, started.getNextStartedActivity().getAction());
    }

    @Test
    public void apologisesForDataThatIsNotBase64() {
        // "%%%" is not valid base64, so no intent may start, and the user sees an alert instead.
        openFile("x.pdf", "application/pdf", "%%%");
        assertNull(started.getNextStartedActivity());
        assertEquals("alert('Sorry, that file could not be opened on this phone.')", shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
