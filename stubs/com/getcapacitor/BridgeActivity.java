// Stand-in for Capacitor's BridgeActivity, which no registry here serves.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Capacitor's BridgeActivity, which builds its Bridge and loads the app, this stub
        // only shows a blank JavaScript-enabled WebView.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }
}
