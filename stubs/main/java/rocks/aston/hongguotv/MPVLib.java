/*
 * Imitates the player binding entirely in memory, keeping its state in one property map plus a
 * position and a clock anchor, with no native library loaded.
 */
package rocks.aston.hongguotv;

import android.content.Context;
import android.os.SystemClock;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for libmpv behind its MPVLib binding: it decodes and renders nothing, but keeps mpv's
 * contract for the calls MpvPlayerBridge makes. Set options and properties read back, observed
 * flags report their changes, loadfile loads at once with a nominal frame size and duration,
 * time-pos follows the clock times speed while unpaused, seek restarts playback, reaching the end
 * pauses there and flags eof-reached (keep-open), and stop ends the file. Video output needs a
 * surface that is still valid.
 */
public final class MPVLib {
    /** libmpv's event ids and end-file reason that the bridge reads. */
    static final int EVENT_FILE_LOADED = 8;
    static final int EVENT_PLAYBACK_RESTART = 21;
    static final int END_FILE_STOP = 2;
    static final int FRAME_WIDTH = 1280;
    static final int FRAME_HEIGHT = 720;
    static final double DURATION = 120;

    public interface EventObserver {
        void error();
        void outputMessage(int level, int code);
        void endFile(int reason, int code);
        void eventProperty(String name, boolean value);
        void event(int id);
    }

    private final Map<String, Object> properties = new HashMap<>();
    private final Set<String> observed = new HashSet<>();
    private final List<EventObserver> observers = new ArrayList<>();
    private Surface surface;
    private boolean destroyed;
    private boolean loaded;
    private double position;
    private long anchor;

    private MPVLib() {}

    public static MPVLib create(Context context) {
        return new MPVLib();
    }

    /**
     * Always returns 0 and stores any name and value, whereas libmpv returns a negative error code
     * for an unknown option or an invalid value.
     */
    public int setOptionString(String name, String value) {
        alive();
        properties.put(name, value);
        return 0;
    }

    public void init() {
        alive();
    }

    public void addObserver(EventObserver observer) {
        alive();
        observers.add(observer);
    }

    /**
     * The format is ignored; changes are reported only for flags set through flag, always as
     * booleans, whereas mpv delivers observed values in the requested format.
     */
    public void observeProperty(String name, int format) {
        alive();
        observed.add(name);
    }

    public void attachSurface(Surface surface) {
        alive();
        this.surface = surface;
    }

    public void setPropertyString(String name, String value) {
        alive();
        properties.put(name, value);
    }

    public void setPropertyDouble(String name, double value) {
        alive();
        // The position so far is kept at the old speed before the new one applies.
        if ("speed".equals(name)) rebase();
        properties.put(name, value);
    }

    public void setPropertyBoolean(String name, boolean value) {
        alive();
        if ("pause".equals(name)) rebase();
        flag(name, value);
    }

    public Integer getPropertyInt(String name) {
        Object value = value(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Double getPropertyDouble(String name) {
        Object value = value(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public Boolean getPropertyBoolean(String name) {
        Object value = value(name);
        if (value instanceof Boolean) return (Boolean) value;
        if ("yes".equals(value) || "no".equals(value)) return "yes".equals(value);
        return null;
    }

    public String getPropertyString(String name) {
        Object value = value(name);
        if (value instanceof Boolean) return (Boolean) value ? "yes" : "no";
        return value == null ? null : String.valueOf(value);
    }

    public void command(String[] arguments) {
        alive();
        switch (arguments[0]) {
            case "loadfile":
                if (loaded) end();
                properties.put("path", arguments[1]);
                loaded = true;
                position = 0;
                anchor = SystemClock.elapsedRealtime();
                flag("eof-reached", false);
                for (EventObserver observer : new ArrayList<>(observers)) observer.event(EVENT_FILE_LOADED);
                // The video output is configured only where there is a surface to draw on.
                flag("vo-configured", surface != null && surface.isValid());
                restart();
                break;
            case "seek":
                if (!loaded) return;
                double target = Double.parseDouble(arguments[1]);
                boolean absolute = arguments.length > 2 && arguments[2].startsWith("absolute");
                position = Math.min(DURATION, Math.max(0, absolute ? target : time() + target));
                anchor = SystemClock.elapsedRealtime();
                flag("eof-reached", false);
                restart();
                break;
            case "stop":
                if (loaded) end();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + arguments[0]);
        }
    }

    public void destroy() {
        if (destroyed) return;
        if (loaded) end();
        destroyed = true;
        observers.clear();
    }

    private void alive() {
        if (destroyed) throw new IllegalStateException("mpv instance destroyed");
    }

    private Object value(String name) {
        alive();
        switch (name) {
            case "time-pos":
                if (!loaded) return null;
                double time = time();
                if (time >= DURATION && !Boolean.TRUE.equals(properties.get("eof-reached"))) {
                    position = DURATION;
                    flag("pause", true);
                    flag("eof-reached", true);
                }
                return time;
            case "dwidth":
                return loaded ? FRAME_WIDTH : null;
            case "dheight":
                return loaded ? FRAME_HEIGHT : null;
            case "duration":
                return loaded ? DURATION : null;
            case "hwdec-current":
                // Frames are decoded, nominally, the way the hwdec option asked.
                return loaded ? properties.get("hwdec") : null;
            case "current-vo":
                return Boolean.TRUE.equals(properties.get("vo-configured")) ? properties.get("vo") : null;
            default:
                return properties.get(name);
        }
    }

    private double time() {
        if (Boolean.TRUE.equals(properties.get("pause"))) return position;
        Object speed = properties.get("speed");
        double rate = speed instanceof Number ? ((Number) speed).doubleValue() : 1;
        return Math.min(DURATION, position + (SystemClock.elapsedRealtime() - anchor) / 1000.0 * rate);
    }

    private void rebase() {
        if (!loaded) return;
        position = time();
        anchor = SystemClock.elapsedRealtime();
    }

    private void flag(String name, boolean value) {
        // An unset flag reads as false, as mpv's flags start.
        Object previous = properties.getOrDefault(name, false);
        properties.put(name, value);
        if (observed.contains(name) && !previous.equals(value)) {
            for (EventObserver observer : new ArrayList<>(observers)) observer.eventProperty(name, value);
        }
    }

    private void restart() {
        for (EventObserver observer : new ArrayList<>(observers)) observer.event(EVENT_PLAYBACK_RESTART);
    }

    private void end() {
        loaded = false;
        flag("vo-configured", false);
        for (EventObserver observer : new ArrayList<>(observers)) observer.endFile(END_FILE_STOP, 0);
    }
}
