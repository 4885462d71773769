/*
 * Keeps two playback settings strings in a private "playback" SharedPreferences file and exposes
 * them to WebView JavaScript through @JavascriptInterface methods. Reads fall back to defaults
 * when nothing is stored. Writes validate first and then commit synchronously, throwing if either
 * step fails.
 */
package rocks.aston.hongguotv;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

final class PlaybackPreferences {
    private final SharedPreferences preferences;

    PlaybackPreferences(Context context) {
        preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String read() {
        return preferences.getString("settings", "{}");
    }

    @JavascriptInterface
    public void write(String json) {
        // The JSON is stored as given and never parsed; only null and strings longer than 4096
        // chars are rejected.
        if (json == null || json.length() > 4096) throw new IllegalArgumentException("invalid preferences");
        // commit() is synchronous and returns false on failure, so a lost write surfaces as an
        // exception.
        if (!preferences.edit().putString("settings", json).commit()) throw new IllegalStateException("preferences were not saved");
    }

    @JavascriptInterface
    public String readSidebarDisplay() {
        return preferences.getString("sidebarDisplay", "expanded");
    }

    @JavascriptInterface
    public void writeSidebarDisplay(String value) {
        // Null fails both equals checks, so it is rejected like any other value.
        if (!"expanded".equals(value) && !"icons".equals(value)) throw new IllegalArgumentException("invalid sidebar display");
        if (!preferences.edit().putString("sidebarDisplay", value).commit()) throw new IllegalStateException("sidebar display was not saved");
    }
}
