/*
 * Checks the player rectangle the page sends, as fractions of the WebView, and whether a measured
 * pixel size can show anything.
 */
package rocks.aston.hongguotv;

/** The player's rectangle, as fractions of the WebView that the page sends. */
final class PlaybackBounds {
    private PlaybackBounds() {}

    static boolean valid(float left, float top, float width, float height) {
        // Each value is bounded alone, not their sums: left 1 with width 0.5 passes.
        return finite(left) && finite(top) && finite(width) && finite(height)
                && left >= 0 && left <= 1 && top >= 0 && top <= 1
                && width > 0 && width <= 1 && height > 0 && height <= 1;
    }

    static boolean visible(int width, int height) {
        return width > 0 && height > 0;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
