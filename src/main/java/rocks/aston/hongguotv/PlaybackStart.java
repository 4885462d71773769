/*
 * Converts a start time in seconds to milliseconds. Live, non-finite and non-positive values give
 * 0, and values are capped at one day, so 90.5 gives 90500.
 */
package rocks.aston.hongguotv;

final class PlaybackStart {
    private PlaybackStart() {}

    static long positionMs(double seconds, boolean live) {
        if (live || Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds <= 0) return 0L;
        return (long) (Math.min(seconds, 86400d) * 1000d);
    }
}
