// Stand-in for Capacitor's Bridge, the host framework's runtime that is not rebuilt here: it only
// holds the app's WebView and installs the client the app hands it.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }
}
