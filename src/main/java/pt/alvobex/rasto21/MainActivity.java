/*
 * Installs MapPackageWebViewClient on the bridge, so that this client handles the WebView's
 * requests from startup.
 */
package pt.alvobex.rasto21;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, which is where the base activity assigns bridge.
        bridge.setWebViewClient(new MapPackageWebViewClient(bridge, this));
    }
}
