/*
 * Collects device facts (maker, model, Android release and SDK, supported ABIs, screen pixels and
 * density, WebView version) into one JSON string for the page's diagnostics. Any exception while
 * building it yields "{}", so the caller always gets parseable JSON.
 */
package rocks.aston.hongguotv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The device facts that the page's diagnostics show. */
final class DeviceDiagnostics {
    private DeviceDiagnostics() {}

    static String snapshot(Context context) {
        try {
            // Sizes come from the context's current display metrics, in pixels.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("android_release", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("abis", new JSONArray(Build.SUPPORTED_ABIS))
                    .put("screen_width", metrics.widthPixels)
                    .put("screen_height", metrics.heightPixels)
                    .put("density", metrics.density)
                    .put("webview_version", webViewVersion())
                    .toString();
        } catch (Exception ignored) {
            // An empty object rather than null keeps the result valid JSON for the page.
            return "{}";
        }
    }

    private static String webViewVersion() {
        // The WebView package can be asked for only from API 26, and may be missing.
        if (Build.VERSION.SDK_INT < 26) return "";
        PackageInfo info = WebView.getCurrentWebViewPackage();
        // A missing package or version name becomes an empty string, so the field is always a
        // string.
        return info == null || info.versionName == null ? "" : info.versionName;
    }
}
