/*
 * Lets the web page save or share a file: JavaScript calls TuitNative.openFile with a name, MIME
 * type and Base64 contents, which are written to the cache's exports folder and handed to other
 * apps through a content URI. A failure before that hand-off shows an alert in the page.
 */
package io.github.pelbevik.roundtuit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge.getWebView().addJavascriptInterface(new NativeFiles(), "TuitNative");
    }

    public class NativeFiles {
        @JavascriptInterface
        public void openFile(String name, String mimeType, String base64Data) {
            try {
                File dir = new File(getCacheDir(), "exports");
                dir.mkdirs();
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so "my report/2.pdf" is stored as "my_report_2.pdf"; an existing
                // file of that name is overwritten.
                File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(Base64.decode(base64Data, Base64.DEFAULT));
                }
                // Throws, and so shows the alert, unless this authority belongs to a FileProvider
                // whose paths include the exports folder.
                Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
                // JavaScript interface calls run off the main thread, so the activities are
                // started on the UI thread.
                runOnUiThread(() -> {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType(mimeType)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Calendar files first go straight to a viewer app; the chooser is used only
                    // if no app can view them.
                    if (mimeType.startsWith("text/calendar")) {
                        Intent calendarIntent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, mimeType)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(calendarIntent);
                            return;
                        } catch (ActivityNotFoundException ignored) {
                            // No app can view the calendar file; use the chooser below.
                        }
                    }
                    // Let the user pick where to save or share the file.
                    startActivity(Intent.createChooser(shareIntent, "Save or share " + name));
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> bridge.getWebView().evaluateJavascript("alert('Sorry, that file could not be opened on this phone.')", null));
            }
        }
    }
}
