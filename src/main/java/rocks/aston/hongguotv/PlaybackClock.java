package rocks.aston.hongguotv;

/** PlayerBridge's stall watch: playback whose position falls far behind the clock is stalled. */
final class PlaybackClock {
    private long anchorPosition = -1;
    private long anchorTime;
    private double ratio = 1;

    void reset() {
        anchorPosition = -1;
        ratio = 1;
    }

    /** True once 8 s of playing moved the position less than half as fast as the clock. */
    boolean observe(long position, long now, boolean playing) {
        if (!playing) {
            reset();
            return false;
        }
        // The first playing sample only sets the anchor, and later samples measure from it until
        // reset.
        if (anchorPosition < 0) {
            anchorPosition = position;
            anchorTime = now;
            return false;
        }
        long elapsed = now - anchorTime;
        // If the clock has not advanced or went back, the previous ratio is kept.
        if (elapsed <= 0) return false;
        // Example: anchored at position 10000 ms, 8000 ms later at 13000 gives 0.375, which counts
        // as stalled.
        ratio = (position - anchorPosition) / (double) elapsed;
        return elapsed >= 8000 && ratio < 0.5;
    }

    double ratio() {
        return ratio;
    }
}
