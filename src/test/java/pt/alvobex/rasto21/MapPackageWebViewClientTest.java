/*
 * Tests the client that MainActivity installs by calling its shouldInterceptRequest directly with
 * GET requests for localhost map packages. The tests check status, headers and body for a whole
 * package and for slices chosen by the o and l query parameters. They also cover bad ranges,
 * requests the client declines with null, and the copy of a package under the files directory.
 */
package pt.alvobex.rasto21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapPackageWebViewClientTest {

    // The bytes of src/test/assets/public/maps/test.pmtiles.
    private static final String DATA = "0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * Only localhost paths directly under /maps that end in .pmtiles are intercepted.
     */
    private static final String URL = "http://localhost/maps/test.pmtiles";

    private Activity activity;
    private WebView webView;

    /**
     * Each test gets a fresh activity, so the WebView and its client come from a clean start.
     */
    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Calls the client just as the WebView would. A null result means the request is left to the
     * default loading.
     */
    private WebResourceResponse get(String url) {
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /**
     * ASCII is enough because the package and the replacement texts are plain ASCII.
     */
    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.US_ASCII);
    }

    private void assertStatus(int code, String url) {
        // The URL is the failure message, so a failed case names the request that caused it.
        assertEquals(url, code, get(url).getStatusCode());
    }

    /**
     * The slice marker header sets slices apart from whole-package replies. Content-Length must
     * match the clipped body, so "" expects "0".
     */
    private void assertSlice(String expected, String query) throws IOException {
        WebResourceResponse response = get(URL + query);
        assertEquals(200, response.getStatusCode());
        assertEquals("slice", response.getResponseHeaders().get("X-Rasto-Map"));
        assertEquals(String.valueOf(expected.length()), response.getResponseHeaders().get("Content-Length"));
        assertEquals(expected, body(response));
    }

    @Test
    public void servesWholePackageWithoutACompleteRange() throws IOException {
        // A lone o or l is ignored, and all 36 bytes come back unmarked.
        for (String url : new String[] {URL, URL + "?o=3", URL + "?l=3"}) {
            WebResourceResponse response = get(url);
            assertEquals(200, response.getStatusCode());
            assertEquals("application/octet-stream", response.getMimeType());
            assertEquals("36", response.getResponseHeaders().get("Content-Length"));
            assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
            assertNull(response.getResponseHeaders().get("X-Rasto-Map"));
            assertEquals(DATA, body(response));
        }
    }

    @Test
    public void servesSliceCutAtTheEnd() throws IOException {
        // o=2 and l=5 give bytes 2 to 6, "23456". o=30 and l=100 is cut to the 6 bytes that
        // remain. o=36 equals the length, so it gives an empty 200 and not a 416.
        assertSlice("23456", "?o=2&l=5");
        assertSlice("uvwxyz", "?o=30&l=100");
        assertSlice("", "?o=36&l=4");
    }

    @Test
    public void rejectsBadRangesAndMissingPackages() {
        // Negative values, an offset past the end (37 > 36) and the length 16777217 are all
        // expected to fail with 416.
        assertStatus(416, URL + "?o=-1&l=1");
        assertStatus(416, URL + "?o=0&l=-1");
        assertStatus(416, URL + "?o=37&l=1");
        assertStatus(416, URL + "?o=0&l=16777217");
        // Values that are not numbers give 500, unlike out-of-range numbers.
        assertStatus(500, URL + "?o=x&l=1");
        assertStatus(500, URL + "?o=1&l=y");
        assertStatus(404, "http://localhost/maps/missing.pmtiles");
    }

    @Test
    public void handsOtherRequestsOnToTheBridge() {
        // The cases are another host, another directory, a nested path and another extension.
        assertNull(get("http://example.com/maps/test.pmtiles"));
        assertNull(get("http://localhost/tiles/test.pmtiles"));
        assertNull(get("http://localhost/maps/sub/test.pmtiles"));
        assertNull(get("http://localhost/maps/test.json"));
    }

    @Test
    public void copyUnderFilesDirFollowsAppUpdates() throws IOException {
        File maps = new File(activity.getFilesDir(), "maps");
        File copy = new File(maps, "test.pmtiles");
        PackageInfo app = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        get(URL);
        Files.write(copy.toPath(), "changed".getBytes(StandardCharsets.US_ASCII));
        copy.setLastModified(2000);
        // The copy is not older than the app update, so the edited copy is served.
        app.lastUpdateTime = 2000;
        assertEquals("changed", body(get(URL)));

        // An update newer than the copy makes the client copy the bundled package again.
        app.lastUpdateTime = 3000;
        assertEquals(DATA, body(get(URL)));

        // This file has no bundled package to refresh from, so it is served even though it is
        // older than the update.
        File old = new File(maps, "old.pmtiles");
        Files.write(old.toPath(), "kept".getBytes(StandardCharsets.US_ASCII));
        old.setLastModified(1000);
        assertEquals("kept", body(get("http://localhost/maps/old.pmtiles")));
    }
}
