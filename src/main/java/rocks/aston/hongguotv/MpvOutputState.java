package rocks.aston.hongguotv;

import java.util.ArrayDeque;

/** What libmpv reported about one session's video output. */
final class MpvOutputState {
    boolean attached;
    boolean loaded;
    boolean configured;
    boolean restarted;
    String vo = "";
    int width;
    int height;
    int surfaceWidth;
    int surfaceHeight;
    // Only the last 8 messages are kept, to bound the diagnostics.
    private final ArrayDeque<String> messages = new ArrayDeque<>();

    void message(int level, int code) {
        // At 8 entries the oldest is dropped first, so after nine messages the first is gone.
        if (messages.size() == 8) messages.removeFirst();
        messages.addLast(level + ":" + code);
    }

    String messages() {
        return String.join(" ", messages);
    }

    /** A frame can show only once every step from surface to configured output has happened. */
    boolean ready(boolean surfaceValid) {
        // A size of zero means it has not been reported yet. Surface validity is passed in because
        // it is not tracked here.
        return surfaceValid && attached && loaded && restarted && configured
                && width > 0 && height > 0 && surfaceWidth > 0 && surfaceHeight > 0;
    }
}
