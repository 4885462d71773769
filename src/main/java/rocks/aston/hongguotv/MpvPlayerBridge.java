/*
 * Drives an mpv native player for a web page. JavaScript calls arrive through the
 * @JavascriptInterface methods, and results go back through evaluateJavascript as calls to
 * window.HongguoNativePlayback.event and .progress. Video renders into a SurfaceView inside a
 * holder FrameLayout, which applyBounds places over the WebView using fractions of the WebView's
 * size. Each play() builds a Session stamped with the current generation. release() bumps the
 * generation, and callbacks check current(), so work queued for a replaced, ended or failed
 * session does nothing. JS-facing calls and mpv observer callbacks post to the main-looper
 * handler, where the surface callbacks and the 500 ms progress loop also run.
 */
package rocks.aston.hongguotv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * At most one Session is live at a time. The native instance in player is created lazily once a
 * valid surface exists, and it can outlive a session stopped by release(). It is destroyed on
 * failure, on surface loss and in destroy().
 */
public final class MpvPlayerBridge
        implements NativePlayerAdapter, SurfaceHolder.Callback {

    private final WebView web;
    private final FrameLayout holder;
    private final SharedPreferences preferences;
    private final SurfaceView surface;
    /**
     * Work is posted here so that session state and native calls run on the main thread rather
     * than on the JavaScript bridge thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This is the shared native instance. release() stops it but keeps it for the next session.
     * dispose() and destroy() clear it.
     */
    private MPVLib player;
    /**
     * Tracks whether the surface has been handed to the current player. It is reset whenever an
     * instance is destroyed, so the next instance attaches the surface again.
     */
    private boolean playerSurfaceAttached;
    private boolean destroyed;
    /**
     * Set by onPause and cleared by onResume. While it is set, playback is forced paused, no
     * output timeout runs, and play/pause state events are not sent.
     */
    private boolean background;
    /**
     * Incremented by every release(). A Session keeps the value from its creation, so current()
     * rejects any session created before the last release.
     */
    private long generation;
    private Session session;

    /**
     * Volume is kept as a 0..1 fraction and multiplied by 100 for mpv. Volume, speed and mute
     * outlive sessions and are applied to each new one in start().
     */
    private double volume = 1;
    private double speed = 1;
    private boolean muted = true;
    /**
     * These are fractions of the WebView's width and height, not pixels. They are set by bounds()
     * and read by applyBounds().
     */
    private float left;
    private float top;
    private float width;
    private float height;
    /**
     * Volatile because diagnostics() reads it on the bridge thread while updateDiagnostic()
     * replaces it on the main thread.
     */
    private volatile String diagnostic = "{\"engine\":\"mpv\"}";

    MpvPlayerBridge(WebView web, FrameLayout holder) {
        this.web = web;
        this.holder = holder;
        preferences = web.getContext().getSharedPreferences(
                "hongguo_mpv_playback",
                Context.MODE_PRIVATE
        );
        // The surface fills the holder, so positioning the holder also positions the video.
        surface = new SurfaceView(web.getContext());
        surface.setFocusable(false);
        surface.getHolder().addCallback(this);
        holder.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The hidden state is VISIBLE with alpha 0. stop() and fail() return to this state, and
        // only destroy() sets the holder GONE.
        holder.setVisibility(View.VISIBLE);
        holder.setAlpha(0f);
        // Bounds are fractions of the WebView, so the pixel layout is recomputed whenever the
        // WebView's size or position changes.
        web.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> applyBounds());
        // Starts the progress loop. It reposts itself every 500 ms until destroyed is set.
        handler.postDelayed(progress, 500);
    }

    @Override @JavascriptInterface public boolean isAvailable() { return true; }
    @Override @JavascriptInterface public boolean safeStart() { return false; }
    @Override @JavascriptInterface public String engine() { return "mpv"; }
    @Override @JavascriptInterface public String diagnostics() { return diagnostic; }

    @Override
    @JavascriptInterface
    public String decoderMode() {
        // Reads the saved mode id through MpvDecodeMode.stored. A null preference, meaning nothing
        // was ever saved, is handed to stored() as is.
        return MpvDecodeMode.stored(preferences.getString("mpv_decode_mode", null)).id;
    }

    @Override
    @JavascriptInterface
    public void setDecoderMode(String value) {
        // requested() returns null for a value it does not accept, and then nothing is saved. A
        // saved mode takes effect at the next play(), which copies it into the new Session.
        MpvDecodeMode mode = MpvDecodeMode.requested(value);
        if (mode != null) {
            preferences.edit().putString("mpv_decode_mode", mode.id).apply();
        }
    }

    @JavascriptInterface
    public void showLicenses() {
        // Dialogs must be built on the main thread, so the whole read-and-show runs in a posted
        // task. It is skipped if the bridge has been destroyed by then.
        handler.post(() -> {
            if (destroyed) return;
            try {
                // The asset is copied fully into memory in 8 KB chunks and decoded as UTF-8 before
                // display. A read failure shows a short fallback dialog instead.
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (InputStream stream = web.getContext().getAssets().open("mpv-notices.txt")) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = stream.read(buffer)) != -1; ) {
                        raw.write(buffer, 0, count);
                    }
                }
                TextView text = new TextView(web.getContext());
                text.setText(raw.toString("UTF-8"));
                text.setTextSize(16f);
                text.setPadding(24, 24, 24, 24);
                ScrollView scroll = new ScrollView(web.getContext());
                scroll.setFocusable(true);
                scroll.addView(text);
                new AlertDialog.Builder(web.getContext())
                        .setTitle("MPV 开源许可")
                        .setView(scroll)
                        .setPositiveButton("关闭", (dialog, which) -> dialog.dismiss())
                        .show();
            } catch (IOException ignored) {
                new AlertDialog.Builder(web.getContext())
                        .setMessage("许可文件暂时无法读取，请查看对应版本的库源码附件。")
                        .setPositiveButton("关闭", null)
                        .show();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void play(String id, String settings) {
        // The id must be 1 to 80 letters, digits, underscores or hyphens, and settings at most
        // 65536 characters. Anything else returns silently, with no event.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")
                || settings == null || settings.length() > 65536) return;
        try {
            // Settings are parsed on the calling thread. If parsing fails, the catch sends an
            // "error" event for the id without creating a session.
            JSONObject object = new JSONObject(settings);
            String source = object.optString("source");
            handler.post(() -> {
                if (destroyed) return;
                // Releasing first bumps the generation, so the new Session gets the new value and
                // callbacks for the previous one are ignored.
                release();
                // The Session is created before validation because fail() reports only through the
                // current session.
                session = new Session(generation, id, source, object,
                        MpvDecodeMode.stored(decoderMode()));
                if (!MediaUrlPolicy.valid(source)) {
                    fail(session, "source");
                    return;
                }
                // Bounds must already have been sent through bounds() and must give a visible
                // size, or the session fails with kind "display".
                if (!applyBounds()) {
                    fail(session, "display");
                    return;
                }
                // A speed in settings replaces the shared speed only if it is finite and in (0,
                // 4]. For example, 2.5 is accepted, while 0 or 5 keeps the previous speed.
                double requested = object.optDouble("speed", speed);
                if (finite(requested) && requested > 0 && requested <= 4) speed = requested;
                holder.setVisibility(View.VISIBLE);
                holder.setAlpha(1f);
                // The 25 s output timeout is armed before start(). start() may return early while
                // the surface is not yet valid, and surfaceCreated then calls it again.
                armTimeout(session);
                event(session, "buffering", null);
                start(session);
            });
        } catch (Exception ignored) {
            handler.post(() -> send(id, "error", new JSONObject()));
        }
    }

    /**
     * Every state change and every event is gated on this check. It is true only for the live,
     * non-terminal session of the current generation.
     */
    private boolean current(Session candidate) {
        return candidate != null && !destroyed && session == candidate
                && candidate.generation == generation && !candidate.terminal;
    }

    private void start(Session active) {
        // An existing player makes repeated calls from play, surfaceCreated and onResume harmless.
        // An invalid surface defers the start until surfaceCreated.
        if (!current(active) || active.player != null
                || !surface.getHolder().getSurface().isValid()) return;
        try {
            MPVLib instance = ensurePlayer();
            if (instance == null) {
                fail(active, "initialization");
                return;
            }
            active.player = instance;
            // The surface is attached once per native instance. Later sessions that reuse the
            // instance skip this step until the instance is destroyed.
            if (!playerSurfaceAttached) {
                instance.attachSurface(surface.getHolder().getSurface());
                playerSurfaceAttached = true;
            }
            active.output.attached = playerSurfaceAttached;
            Rect frame = surface.getHolder().getSurfaceFrame();
            surfaceSize(active, frame.width(), frame.height());
            instance.setPropertyString("android-surface-size",
                    frame.width() + "x" + frame.height());
            instance.setPropertyString("hwdec", active.mode.hwdec);
            // A nonzero start position cannot be applied until the file is loaded, so it is
            // flagged here and run by the file-loaded event.
            active.pendingSeek = active.position > 0;
            instance.setPropertyString("force-window", "yes");
            instance.setPropertyBoolean("mute", muted);
            instance.setPropertyDouble("volume", volume * 100.0);
            instance.setPropertyDouble("speed", speed);
            // The file always loads paused. applyPlayState unpauses it on load only if the page
            // wants playback and the app is in the foreground.
            instance.setPropertyBoolean("pause", true);
            instance.command(new String[]{"loadfile", active.source, "replace"});
        } catch (RuntimeException | LinkageError ignored) {
            fail(active, "initialization");
        }
    }

    /**
     * Reuses the existing instance or creates and configures a new one. A rejected option, a
     * failed init or a failed observe throws, and the partly built instance is then destroyed and
     * null returned.
     */
    private MPVLib ensurePlayer() {
        if (player != null) return player;
        MPVLib instance = MPVLib.create(web.getContext());
        if (instance == null) return null;
        try {
            option(instance, "config", "no");
            option(instance, "terminal", "no");
            option(instance, "vo", "gpu");
            option(instance, "gpu-context", "android");
            option(instance, "opengl-es", "yes");
            // The startup hwdec value comes from the saved mode. start() sets hwdec again for each
            // session from the mode that session captured.
            option(instance, "hwdec", MpvDecodeMode.stored(decoderMode()).hwdec);
            option(instance, "keepaspect", "yes");
            option(instance, "panscan", "0");
            option(instance, "video-align-x", "0");
            option(instance, "video-align-y", "0");
            option(instance, "scale", "bilinear");
            option(instance, "dscale", "bilinear");
            option(instance, "dither", "no");
            option(instance, "correct-downscaling", "no");
            option(instance, "linear-downscaling", "no");
            option(instance, "sigmoid-upscaling", "no");
            option(instance, "ao", "opensles,audiotrack");
            option(instance, "audiotrack-pcm-float", "no");
            option(instance, "keep-open", "yes");
            option(instance, "idle", "yes");
            option(instance, "force-window", "no");
            option(instance, "osd-level", "0");
            option(instance, "input-default-bindings", "no");
            option(instance, "input-vo-keyboard", "no");
            option(instance, "sid", "no");
            option(instance, "cache", "yes");
            option(instance, "demuxer-max-bytes", "32MiB");
            option(instance, "demuxer-max-back-bytes", "8MiB");
            option(instance, "network-timeout", "15");
            // Published before the observer and init so the observer's ownership check can match
            // it. The catch below resets it if setup fails.
            player = instance;
            instance.addObserver(new MPVLib.EventObserver() {
                // Captures the session at callback time and replays the action on the main thread.
                // The action runs only if that session still owns this instance and passes
                // guarded()'s current() check.
                private void post(SessionAction action) {
                    Session active = session;
                    handler.post(() -> {
                        if (active != null && active.player == instance) {
                            guarded(active, () -> action.run(active));
                        }
                    });
                }
                @Override
                public void error() { post(active -> fail(active, "native_event")); }
                @Override
                public void outputMessage(int level, int code) {
                    post(active -> {
                        active.output.message(level, code);
                        updateDiagnostic(active, null);
                    });
                }
                @Override
                public void endFile(int reason, int code) {
                    // End-of-file reports are ignored until the file has loaded. Reason 0 finishes
                    // the session and reason 4 or a negative code fails it as "media", but both
                    // require outputReady.
                    post(active -> {
                        if (!active.output.loaded) return;
                        if (reason == 0 && active.outputReady) {
                            finish(active);
                        } else if ((reason == 4 || code < 0) && active.outputReady) {
                            fail(active, "media", code);
                        }
                    });
                }
                @Override
                public void eventProperty(String name, boolean value) {
                    post(active -> {
                        // eof-reached finishes the session. The cache-pause and pause properties
                        // become buffering, playing or paused events only after the first frame
                        // and only in the foreground.
                        if ("eof-reached".equals(name) && value && active.outputReady) {
                            finish(active);
                        } else if ("vo-configured".equals(name)) {
                            active.output.configured = value;
                            rendered(active);
                        } else if ("paused-for-cache".equals(name)
                                && active.outputReady && active.wantsPlay
                                && !background) {
                            MpvPlayerBridge.this.event(active, value ? "buffering" : "playing", null);
                        } else if ("pause".equals(name) && active.outputReady
                                && !background) {
                            MpvPlayerBridge.this.event(active, value ? "paused" : "playing", null);
                        }
                    });
                }
                @Override
                public void event(int id) {
                    post(active -> {
                        // 8: file loaded
                        if (id == 8) {
                            active.output.loaded = true;
                            if (active.pendingSeek) {
                                // The pending position is in milliseconds and mpv takes seconds.
                                // For example, 90500 ms becomes "90.5", and the seek is exact so
                                // it lands on that point.
                                instance.command(new String[]{"seek",
                                        Double.toString(active.position / 1000.0),
                                        "absolute+exact"});
                                active.pendingSeek = false;
                            }
                            applyPlayState(active);
                        // 21: playback restart
                        } else if (id == 21) {
                            active.output.restarted = true;
                            rendered(active);
                        }
                    });
                }
            });
            // Properties are observed only after init, because the observer needs an initialized
            // instance.
            instance.init();
            // 3: flag (boolean) property format
            instance.observeProperty("eof-reached", 3);
            instance.observeProperty("pause", 3);
            instance.observeProperty("paused-for-cache", 3);
            instance.observeProperty("vo-configured", 3);
            return instance;
        } catch (RuntimeException | LinkageError ignored) {
            player = null;
            try { instance.destroy(); } catch (RuntimeException ignoredDestroy) { }
            return null;
        }
    }

    private static void option(MPVLib player, String name, String value) {
        // A negative result means mpv rejected the option. Throwing aborts ensurePlayer's whole
        // setup rather than running a partly configured player.
        if (player.setOptionString(name, value) < 0) {
            throw new IllegalStateException("MPV option rejected: " + name);
        }
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private interface SessionAction { void run(Session active); }

    private void applyPlayState(Session active) {
        if (current(active) && active.player != null) {
            // The player stays paused when the app is in the background or the page asked for
            // pause. Otherwise it plays.
            active.player.setPropertyBoolean("pause", background || !active.wantsPlay);
        }
    }

    /**
     * Any RuntimeException from a native call ends the session with kind "player", so a broken
     * instance is torn down rather than reused.
     */
    private void guarded(Session active, Runnable operation) {
        if (!current(active)) return;
        try {
            operation.run();
        } catch (RuntimeException ignored) {
            fail(active, "player");
        }
    }

    private void armTimeout(Session active) {
        // Any earlier timer is cancelled so that only one is pending. No timer is armed in the
        // background or once a frame has been shown.
        if (active.timeout != null) handler.removeCallbacks(active.timeout);
        if (background || active.outputReady) return;
        active.timeout = () -> {
            if (current(active) && !active.outputReady && !background) {
                fail(active, "output_timeout");
            }
        };
        handler.postDelayed(active.timeout, 25_000);
    }

    private void rendered(Session active) {
        if (!current(active) || active.player == null) return;
        MPVLib instance = active.player;
        // dwidth and dheight may be null before video output exists. They are stored as 0 then,
        // and a null size drops the width and height keys from the frame event.
        Integer width = instance.getPropertyInt("dwidth");
        Integer height = instance.getPropertyInt("dheight");
        active.output.width = width == null ? 0 : width;
        active.output.height = height == null ? 0 : height;
        active.output.vo = property(instance, "current-vo");
        active.output.configured = Boolean.TRUE.equals(
                instance.getPropertyBoolean("vo-configured"));
        // MpvOutputState decides whether output counts as ready, given surface validity. Until it
        // does, this method returns here and is retried by events, surface changes and the
        // progress loop.
        if (!active.output.ready(surface.getHolder().getSurface().isValid())) return;
        String decoder = instance.getPropertyString("video-codec");
        active.decoder = decoder == null ? "" : decoder;
        // The "frame" event and the timeout cancel happen once per session. Later calls only send
        // the state event below.
        if (!active.outputReady) {
            active.outputReady = true;
            handler.removeCallbacks(active.timeout);
            JSONObject data = new JSONObject();
            try { data.put("width", width).put("height", height); } catch (Exception ignored) { }
            event(active, "frame", data);
        }
        if (!background) {
            // This is sent on every successful call, not only the first, so the page's state is
            // refreshed after output changes.
            event(active, active.wantsPlay ? "playing" : "paused", null);
        }
    }

    /**
     * Unlike fail(), this leaves the native instance alive and paused for reuse. Marking the
     * session terminal makes current() false, so later events for it are dropped.
     */
    private void finish(Session active) {
        if (!current(active)) return;
        // A final position and duration are read and sent before "ended", so the page sees where
        // playback stopped.
        reportProgress(active);
        event(active, "ended", null);
        active.terminal = true;
        try { active.player.setPropertyBoolean("pause", true); } catch (RuntimeException ignored) { }
        handler.removeCallbacks(active.timeout);
    }

    private void fail(Session active, String message) {
        fail(active, message, 0);
    }

    private void fail(Session active, String message, int code) {
        if (!current(active)) return;
        JSONObject data = new JSONObject();
        // Kind and code are kept on the session for diagnostics. They show up as error_kind and
        // error_code because errorKind is no longer empty.
        active.errorKind = message;
        active.errorCode = code;
        try { data.put("kind", message).put("code", code); } catch (Exception ignored) { }
        // The error event goes out before terminal is set, because event() sends nothing once
        // current() is false.
        event(active, "error", data);
        active.terminal = true;
        // A failed session's native instance is destroyed instead of stopped, so the next play()
        // builds a fresh one.
        dispose(active);
        holder.setVisibility(View.VISIBLE);
        holder.setAlpha(0f);
    }

    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            Session active = session;
            // While no frame has shown, each tick polls rendered() in case an mpv event was
            // missed. After that, it sends position and duration every 500 ms.
            if (current(active) && active.player != null) guarded(active, () -> {
                if (!active.outputReady) rendered(active);
                if (active.outputReady) reportProgress(active);
                else updateDiagnostic(active, null);
            });
            // The loop reposts even when no session is active. Only destroy() ends it, by setting
            // destroyed and removing callbacks.
            handler.postDelayed(this, 500);
        }
    };

    private void reportProgress(Session active) {
        if (active.player == null) return;
        Double position = active.player.getPropertyDouble("time-pos");
        Double duration = active.player.getPropertyDouble("duration");
        // mpv reports seconds and they are stored in milliseconds, clamped at zero. For example,
        // 12.3456 becomes 12346. A missing or non-finite value keeps the last known position.
        if (position != null && finite(position)) {
            active.position = Math.max(0, Math.round(position * 1000));
        }
        if (duration != null && finite(duration)) {
            active.duration = Math.max(0, Math.round(duration * 1000));
        }
        updateDiagnostic(active, null);
        // The id is JSON-quoted so it is a valid string literal. Position and duration are plain
        // long milliseconds.
        web.evaluateJavascript("window.HongguoNativePlayback&&window."
                + "HongguoNativePlayback.progress(" + JSONObject.quote(active.id)
                + "," + active.position + "," + active.duration + ")", null);
    }

    private void updateDiagnostic(Session active, JSONObject data) {
        try {
            // Builds a complete snapshot and replaces diagnostic in one assignment. Readers on the
            // bridge thread therefore never see a half-built string.
            JSONObject output = new JSONObject()
                    .put("engine", "mpv")
                    .put("state", active.state)
                    .put("surface", "SurfaceView")
                    .put("mode", active.mode.id)
                    .put("hwdec_requested", active.mode.hwdec)
                    .put("output_ready", active.outputReady)
                    .put("frame_signal", "playback-restart")
                    .put("video_decoder", active.decoder)
                    .put("width", active.output.width)
                    .put("height", active.output.height)
                    .put("speed", speed)
                    .put("restart_seen", active.output.restarted)
                    .put("vo_configured", active.output.configured)
                    .put("video_output", active.output.vo)
                    .put("surface_width", active.output.surfaceWidth)
                    .put("surface_height", active.output.surfaceHeight)
                    .put("surface_attached",
                            active.output.attached && surface.getHolder().getSurface().isValid())
                    .put("surface_visible", holder.getVisibility() == View.VISIBLE
                            && surface.isShown())
                    .put("output_messages", active.output.messages());
            if (active.player != null) {
                MPVLib instance = active.player;
                // Live player values override the session fields. Negative drop counts and
                // non-finite or missing numbers are left out rather than reported.
                active.decoder = property(instance, "video-codec");
                output.put("video_decoder", active.decoder)
                        .put("hwdec_current", property(instance, "hwdec-current"));
                Integer decoderDrops = instance.getPropertyInt("decoder-frame-drop-count");
                Integer outputDrops = instance.getPropertyInt("frame-drop-count");
                Double averageSync = instance.getPropertyDouble("avsync");
                Double cacheDuration = instance.getPropertyDouble("demuxer-cache-duration");
                if (decoderDrops != null && decoderDrops >= 0) {
                    output.put("decoder_frame_drop_count", decoderDrops);
                }
                if (outputDrops != null && outputDrops >= 0) {
                    output.put("frame_drop_count", outputDrops);
                }
                if (averageSync != null && finite(averageSync)) {
                    output.put("avsync", averageSync);
                }
                if (cacheDuration != null && finite(cacheDuration)
                        && cacheDuration >= 0) {
                    output.put("demuxer_cache_duration", cacheDuration);
                }
                output.put("audio_output", property(instance, "current-ao"))
                        .put("audio_codec", property(instance, "audio-codec"))
                        .put("audio_format", property(instance, "audio-out-params/format"));
                Integer audioRate = instance.getPropertyInt("audio-out-params/samplerate");
                Integer audioChannels = instance.getPropertyInt("audio-out-params/channel-count");
                if (audioRate != null) output.put("audio_rate", audioRate);
                if (audioChannels != null) output.put("audio_channels", audioChannels);
                Boolean actualMuted = instance.getPropertyBoolean("mute");
                Boolean actualPaused = instance.getPropertyBoolean("pause");
                Double actualVolume = instance.getPropertyDouble("volume");
                if (actualMuted != null) output.put("actual_mute", actualMuted);
                if (actualPaused != null) output.put("actual_pause", actualPaused);
                if (actualVolume != null && finite(actualVolume)) {
                    output.put("actual_volume", actualVolume);
                }
            }
            if (!active.errorKind.isEmpty()) {
                output.put("error_kind", active.errorKind)
                        .put("error_code", active.errorCode);
            }
            // If any put throws, the catch leaves the previous snapshot in place.
            diagnostic = output.toString();
        } catch (Exception ignored) { }
    }

    private static String property(MPVLib player, String name) {
        String value = player.getPropertyString(name);
        // A missing property becomes an empty string. Values are cut to 80 characters so one long
        // string cannot bloat the diagnostics.
        return value == null ? "" : value.substring(0, Math.min(value.length(), 80));
    }

    private void event(Session active, String name, JSONObject data) {
        if (!current(active)) return;
        // The event name doubles as the session state shown in diagnostics, for example
        // "buffering" or "playing".
        active.state = name;
        updateDiagnostic(active, data);
        send(active.id, name, data);
    }

    /**
     * This is not gated on a session, so play() can report a parse failure for an id that never
     * got one. It checks only destroyed.
     */
    private void send(String id, String event, JSONObject data) {
        if (destroyed) return;
        web.evaluateJavascript("window.HongguoNativePlayback&&window."
                + "HongguoNativePlayback.event(" + JSONObject.quote(id)
                + "," + JSONObject.quote(event) + "," + (data == null
                ? "{}" : data.toString()) + ")", null);
    }

    /**
     * Ignores the id and tears down whatever session is active, the same as stop().
     */
    @Override @JavascriptInterface public void begin(String id) { stop(); }
    @Override @JavascriptInterface public void stop() { handler.post(() -> {
        // release() keeps the shared instance. Hiding the holder removes the last frame from view.
        release(); holder.setVisibility(View.VISIBLE); holder.setAlpha(0f); }); }
    @Override @JavascriptInterface public void pause() { handler.post(() -> {
        Session active = session;
        if (active != null) guarded(active, () -> {
            // Recording the wish first means a file that loads later, or a later onResume, also
            // stays paused.
            active.wantsPlay = false;
            if (active.player != null) active.player.setPropertyBoolean("pause", true);
        });
    }); }
    @Override @JavascriptInterface public void resume() { handler.post(() -> {
        Session active = session;
        if (active != null) guarded(active, () -> {
            active.wantsPlay = true;
            // mpv is unpaused only when the file is loaded, the surface attached and the app in
            // the foreground. Otherwise wantsPlay is applied later by applyPlayState or onResume.
            if (active.player != null && active.output.loaded
                    && active.output.attached && !background) {
                active.player.setPropertyBoolean("pause", false);
            }
        });
    }); }
    @Override @JavascriptInterface public void setSpeed(double rate) {
        // Rates outside (0, 4] are ignored. An accepted rate is kept for later sessions as well as
        // applied now.
        if (!finite(rate) || rate <= 0 || rate > 4) return;
        handler.post(() -> { speed = rate; Session active = session;
            if (active != null) guarded(active, () -> {
                if (active.player != null) active.player.setPropertyDouble("speed", rate);
            });
        });
    }

    @Override
    @JavascriptInterface
    public void setVolume(double value, boolean isMuted) {
        if (!finite(value)) return;
        handler.post(() -> {
            // Volume is clamped to 0..1 before scaling. For example, 1.5 becomes 1 and is sent as
            // mpv volume 100.
            volume = Math.max(0, Math.min(1, value));
            muted = isMuted;
            Session active = session;
            if (active != null) guarded(active, () -> {
                if (active.player != null) {
                    active.player.setPropertyDouble("volume", volume * 100.0);
                    active.player.setPropertyBoolean("mute", muted);
                }
            });
        });
    }

    @Override
    @JavascriptInterface
    public void seekTo(double seconds) {
        if (!finite(seconds) || seconds < 0) return;
        handler.post(() -> {
            Session active = session;
            if (active != null) guarded(active, () -> {
                // Before the file loads, the position is only stored and seekBy reads it. The load
                // handler later applies it as an exact seek.
                active.position = Math.round(seconds * 1000);
                active.pendingSeek = !active.output.loaded;
                if (active.output.loaded && active.player != null) {
                    // After loading, the seek runs immediately, without the exact flag used for
                    // the pending seek.
                    active.player.command(new String[]{"seek", Double.toString(seconds),
                            "absolute"});
                }
            });
        });
    }

    @Override
    @JavascriptInterface
    public void seekBy(int seconds) {
        handler.post(() -> {
            Session active = session;
            // The step is clamped to ±60 s from the last known position and then floored at 0. For
            // example, position 30000 ms and step -90 gives -60, then max(0, -30) = 0. seekTo
            // posts again, so the seek runs in a later message.
            if (active != null) seekTo(Math.max(0, active.position / 1000.0
                    + Math.max(-60, Math.min(60, seconds))));
        });
    }

    @Override @JavascriptInterface public void bounds(float l, float t, float w, float h) {
        if (!PlaybackBounds.valid(l, t, w, h)) return;
        // Bounds are checked on the bridge thread and stored on the main thread. applyBounds then
        // lays out the holder at once.
        handler.post(() -> { left = l; top = t; width = w; height = h; applyBounds(); });
    }

    /**
     * Turns the fractions into pixels of the WebView's current size. For example, on 1920x1080
     * with l=0.25, t=0.1, w=0.5, h=0.5, the holder is 960x540 at margins 480 and 108. It returns
     * false when the bounds are invalid or the size is not visible.
     */
    private boolean applyBounds() {
        if (!PlaybackBounds.valid(left, top, width, height)) return false;
        int childWidth = Math.round(web.getWidth() * width);
        int childHeight = Math.round(web.getHeight() * height);
        if (!PlaybackBounds.visible(childWidth, childHeight)) return false;
        FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(childWidth, childHeight);
        layout.leftMargin = Math.round(web.getWidth() * left);
        layout.topMargin = Math.round(web.getHeight() * top);
        holder.setLayoutParams(layout);
        return true;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        Session active = session;
        // A new surface re-arms the timeout and retries start() for a session that was waiting for
        // it or lost its previous surface.
        if (active != null && current(active)) {
            armTimeout(active);
            start(active);
        }
    }

    private void surfaceSize(Session active, int width, int height) {
        active.output.surfaceWidth = width;
        active.output.surfaceHeight = height;
        // The size is always recorded for diagnostics. It reaches mpv only while a surface is
        // attached and both sides are positive.
        if (active.player != null && active.output.attached && width > 0 && height > 0) {
            active.player.setPropertyString("android-surface-size", width + "x" + height);
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Session active = session;
        if (active != null) guarded(active, () -> {
            surfaceSize(active, width, height);
            // A resize can complete output readiness, so readiness is checked again here.
            rendered(active);
        });
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Session active = session;
        // Losing the surface destroys the native instance, since it cannot outlive its surface,
        // also one an ended session keeps; for a live session the position is saved first and
        // all output flags reset so the next surfaceCreated restarts from there.
        if (current(active) && active.player != null && active.output.attached) {
            guarded(active, () -> {
                Double position = active.player.getPropertyDouble("time-pos");
                if (position != null && finite(position)) {
                    active.position = Math.max(0, Math.round(position * 1000));
                }
                dispose(active);
                active.output.loaded = false;
                active.outputReady = false;
                active.output.restarted = false;
                active.output.configured = false;
                active.output.vo = "";
                active.output.surfaceWidth = 0;
                active.output.surfaceHeight = 0;
                // wantsPlay and the saved position survive this, so the page shows buffering until
                // surfaceCreated starts the session again.
                event(active, "buffering", null);
            });
        } else if (active != null && active.player != null) {
            dispose(active);
        } else if (player != null) {
            MPVLib instance = player;
            player = null;
            playerSurfaceAttached = false;
            try { instance.destroy(); } catch (RuntimeException ignored) { }
        }
    }

    private void dispose(Session active) {
        // The timeout is cancelled first so it cannot fail a session whose player is already gone.
        if (active.timeout != null) handler.removeCallbacks(active.timeout);
        MPVLib instance = active.player;
        // The session's reference is cleared before any native call, so code that runs during
        // teardown sees no player.
        active.player = null;
        if (instance == null) return;
        try {
            instance.setPropertyBoolean("mute", true);
        } catch (RuntimeException ignored) {
            // muting before teardown is best effort
        } finally {
            // These steps run in finally, so the instance is destroyed and the flags cleared even
            // when muting throws.
            active.output.attached = false;
            if (instance == player) player = null;
            playerSurfaceAttached = false;
            instance.destroy();
        }
    }

    /**
     * Detaches the current session and bumps the generation, so queued callbacks for it are
     * rejected by current().
     */
    private void release() {
        Session active = session;
        session = null;
        generation++;
        if (active == null) return;
        active.terminal = true;
        if (active.timeout != null) handler.removeCallbacks(active.timeout);
        // A session using the shared instance only stops its file, and the instance and its
        // surface attachment are kept for the next session. Any other instance the session holds
        // is destroyed.
        if (active.player != null && active.player == player) {
            try {
                active.player.setPropertyBoolean("pause", true);
                active.player.command(new String[]{"stop"});
            } catch (RuntimeException ignored) { }
            active.output.loaded = false;
            active.outputReady = false;
            active.player = null;
        } else if (active.player != null) {
            dispose(active);
        }
    }

    @Override
    public void onPause() {
        // wantsPlay is left untouched, so onResume can bring back the page's last play or pause
        // choice.
        background = true;
        Session active = session;
        if (active != null) {
            if (active.timeout != null) handler.removeCallbacks(active.timeout);
            guarded(active, () -> {
                if (active.player != null) active.player.setPropertyBoolean("pause", true);
            });
        }
    }

    @Override
    public void onResume() {
        background = false;
        Session active = session;
        if (active != null) guarded(active, () -> {
            // The timeout was cancelled on pause and is re-armed here. start() rebuilds the player
            // if the surface was lost while in the background.
            armTimeout(active);
            start(active);
            if (active.player != null && active.output.loaded
                    && active.output.attached) {
                active.player.setPropertyBoolean("pause", !active.wantsPlay);
            }
        });
    }

    @Override
    public void destroy() {
        // Set first so tasks already queued, and bridge calls that post later, return without
        // touching views or the player.
        destroyed = true;
        // This removes every pending task, including the progress loop and any output timeout.
        handler.removeCallbacksAndMessages(null);
        release();
        surface.getHolder().removeCallback(this);
        // release() may have kept the shared instance alive, so it is destroyed explicitly here.
        MPVLib instance = player;
        player = null;
        playerSurfaceAttached = false;
        if (instance != null) {
            try { instance.destroy(); } catch (RuntimeException ignored) { }
        }
        holder.setAlpha(0f);
        holder.setVisibility(View.GONE);
    }

    /**
     * Holds one play() request: its identity and settings, the native instance while it has one,
     * readiness flags, and the last known position and duration in milliseconds.
     */
    private static final class Session {
        final long generation;
        final String id;
        final String source;
        final JSONObject data;
        final MpvDecodeMode mode;
        MPVLib player;
        /**
         * MpvOutputState records what mpv has reported about output: loaded, configured,
         * restarted, surface attached, sizes and messages.
         */
        final MpvOutputState output = new MpvOutputState();
        Runnable timeout;
        String decoder = "";
        boolean outputReady;
        boolean wantsPlay;
        boolean terminal;
        /**
         * Set when a position must wait for the file to load. The file-loaded event consumes it.
         */
        boolean pendingSeek;
        String state = "preparing";
        String errorKind = "";
        int errorCode;
        long position;
        long duration;

        Session(long generation, String id, String source, JSONObject data,
                MpvDecodeMode mode) {
            this.generation = generation;
            this.id = id;
            this.source = source;
            this.data = data;
            this.mode = mode;
            // Playback is wanted unless the settings set "paused" to true.
            wantsPlay = !data.optBoolean("paused", false);
            // The start position comes from PlaybackStart.positionMs. The rest of the class treats
            // it as milliseconds.
            position = PlaybackStart.positionMs(data.optDouble("start_position", 0), false);
        }
    }
}
