// Stand-in for Capacitor's BridgeWebViewClient: a request handed on to it falls to WebViewClient's
// default, null, so the WebView loads it itself.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(Bridge bridge) {
    }
}
