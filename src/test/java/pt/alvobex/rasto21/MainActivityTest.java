/*
 * Starts MainActivity under Robolectric and checks that the WebView shown as its content has a
 * MapPackageWebViewClient installed.
 */
package pt.alvobex.rasto21;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsWebViewServedByMapPackageClient() {
        // setup() drives the activity through onCreate, so the client is already set when the view
        // is read.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView leaves the WebView as the only child of the content frame.
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(Shadows.shadowOf(webView).getWebViewClient() instanceof MapPackageWebViewClient);
    }
}
