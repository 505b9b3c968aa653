package pt.alvobex.rasto21;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves the bundled PMTiles map packages at http://localhost/maps/<name>.pmtiles.
 *
 * With the query parameters "o" (offset) and "l" (length) only that byte range
 * of the package is returned; without them the whole file is served. Packages
 * are copied once from the APK's public/maps assets into the app's files
 * directory so that ranges can be read with a plain seek.
 */
public class MapPackageWebViewClient extends BridgeWebViewClient {

    private static final String PREFIX = "/maps/";
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+\\.pmtiles");

    // Never serve more than this per request, no matter what the requested
    // length claims.
    private static final long MAX_SLICE = 16 * 1024 * 1024;

    private final Context context;

    public MapPackageWebViewClient(Bridge bridge, Context context) {
        super(bridge);
        // Keep the application context, so the client holds on to no Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        if (!"localhost".equals(url.getHost()) || path == null || !path.startsWith(PREFIX)) {
            return super.shouldInterceptRequest(view, request);
        }

        String name = path.substring(PREFIX.length());
        if (!SAFE_NAME.matcher(name).matches()) {
            // Reject anything that isn't a plain file name before touching the
            // filesystem; the whole point is to never build a path out of the URL.
            return super.shouldInterceptRequest(view, request);
        }

        try {
            String offset = url.getQueryParameter("o");
            String length = url.getQueryParameter("l");
            // Only o and l together select a slice. One of them alone serves the whole file.
            if (offset != null && length != null) {
                return slice(name, Long.parseLong(offset), Long.parseLong(length));
            }
            return whole(name);
        } catch (FileNotFoundException notPackaged) {
            return status(404, "Not Found");
        } catch (IOException | NumberFormatException failure) {
            // An o or l that is not a number also ends here.
            return status(500, "Internal Server Error");
        }
    }

    // Keep a plain file copy of each package around, so that every slice is
    // a plain seek instead of a re-read from the asset stream.
    private File packageFile(String name) throws IOException {
        File dir = new File(context.getFilesDir(), "maps");
        File out = new File(dir, name);

        // Reuse the cached copy as long as it's at least as new as the app's
        // last install or update.
        if (isCurrent(out)) return out;

        // Class-wide lock with a second check inside, so two first requests for the same package
        // cannot both write the same .part file, and a request that waited reuses the copy the
        // other one just made.
        synchronized (MapPackageWebViewClient.class) {
            if (isCurrent(out)) return out;

            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }

            InputStream in;
            try {
                in = context.getAssets().open("public/maps/" + name);
            } catch (FileNotFoundException notPackaged) {
                // Keep serving an existing copy if the asset can't be opened.
                if (out.exists()) return out;
                throw notPackaged;
            }

            // Copy under a temporary name and rename afterwards, so isCurrent, which only checks
            // existence and time, never accepts a half-written package.
            File temp = new File(dir, name + ".part");
            try (InputStream source = in; OutputStream sink = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = source.read(buffer)) > 0) sink.write(buffer, 0, read);
            }

            // File.renameTo is not guaranteed to replace an existing file, so the old copy is
            // removed first.
            if (out.exists() && !out.delete()) {
                throw new IOException("Cannot replace " + out);
            }

            if (!temp.renameTo(out)) throw new IOException("Cannot move " + temp);
            return out;
        }
    }

    private boolean isCurrent(File candidate) {
        if (!candidate.exists()) return false;

        try {
            long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .lastUpdateTime;
            // The copy's time is when it was written, so an app update with a later lastUpdateTime
            // forces a fresh copy from the assets.
            return candidate.lastModified() >= installed;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Can't read our own install time; treat the existing copy as current.
            return true;
        }
    }

    private WebResourceResponse slice(String name, long offset, long length) throws IOException {
        File file = packageFile(name);
        long size = file.length();
        // offset equal to size is allowed and gives an empty body. Lengths over MAX_SLICE are
        // rejected rather than shortened, which keeps the int cast below in range.
        if (offset < 0 || length < 0 || offset > size || length > MAX_SLICE) {
            return status(416, "Range Not Satisfiable");
        }

        // A range reaching past the end of the file is cut at the end.
        byte[] bytes = new byte[(int) Math.min(length, size - offset)];
        // For example, with size 1000, o=900 and l=500, the array holds 100 bytes, read from 900
        // to 999.
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            reader.seek(offset);
            reader.readFully(bytes);
        }

        Map<String, String> headers = headers();
        headers.put("X-Rasto-Map", "slice");
        headers.put("Content-Length", String.valueOf(bytes.length));
        return new WebResourceResponse("application/octet-stream", null, 200, "OK",
                headers, new ByteArrayInputStream(bytes));
    }

    private WebResourceResponse whole(String name) throws IOException {
        File file = packageFile(name);

        Map<String, String> headers = headers();
        headers.put("Content-Length", String.valueOf(file.length()));
        return new WebResourceResponse("application/octet-stream", null, 200, "OK",
                headers, new FileInputStream(file));
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // Don't let the WebView cache package responses.
        headers.put("Cache-Control", "no-store");
        return headers;
    }

    private static WebResourceResponse status(int code, String reason) {
        return new WebResourceResponse("text/plain", "utf-8", code, reason,
                new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }
}
