/*
 * Plays video natively under a WebView page, using a Media3 ExoPlayer that draws into a
 * SurfaceView placed over the page region the page requests. JavaScript calls arrive off the main
 * thread, so each is validated there and then posted to a main-looper Handler, which owns all
 * player and session state. play creates a Session holding candidate URLs. startCandidate builds a
 * fresh player for the current candidate, retry moves to the next candidate, and fail ends the
 * session. Listener callbacks are turned into page events through evaluateJavascript. Diagnostics
 * build up in one JSON object, are mirrored into a string that the page can read, and are saved to
 * SharedPreferences along with a playback_active flag.
 */
package rocks.aston.hongguotv;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host calls onPause, onResume and destroy. Every other public method is reached from page
 * script.
 */
final class PlayerBridge implements NativePlayerAdapter {
    private final WebView web;
    private final FrameLayout holder;
    private final TextureView texture;
    private final SurfaceView surface;
    private final View renderView;
    private ExoPlayer player;
    /**
     * Player creation, callbacks and all field changes happen on this main-looper handler, because
     * an ExoPlayer must be used from the thread it was built on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because diagnostics() reads it on the JavaScript bridge thread while the main
     * thread rewrites it.
     */
    private volatile String diagnostic = "{}";
    /**
     * Touched only on the main thread. It is replaced on each play but kept across candidates, so
     * decoder and track fields from an earlier candidate stay until they are overwritten.
     */
    private JSONObject diagnosticFields = new JSONObject();
    private final SharedPreferences preferences;
    /**
     * Callbacks compare this field against the Session they captured, which drops events from
     * replaced sessions.
     */
    private Session session;
    /**
     * The pending first-frame timeout. Only the latest one is tracked, so clearTimeout can cancel
     * it.
     */
    private Runnable timeout;
    private boolean destroyed;
    private boolean background;
    /**
     * Left, top, width and height are fractions of the WebView size in the range 0..1, set by
     * bounds() and converted to pixels by applyBounds().
     */
    private float left;
    private float top;
    private float width;
    private float height;
    /**
     * Reset to 0 for each candidate. fit() does nothing until onVideoSizeChanged supplies positive
     * values.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Volume and mute are remembered across players, so every new player starts with the last
     * requested level. The default is muted.
     */
    private float requestedVolume = 1f;
    private boolean requestedMuted = true;
    private float pixelRatio = 1f;

    /**
     * Loads the previous run's diagnostics so diagnostics() has something to return before
     * anything plays. It also starts the 500 ms progress loop, which runs for the bridge's whole
     * life.
     */
    PlayerBridge(WebView web, FrameLayout holder) {
        this.web = web;
        this.holder = holder;
        preferences = web.getContext().getSharedPreferences("doudou_playback", android.content.Context.MODE_PRIVATE);
        diagnostic = preferences.getString("last_diagnostics", "{}");
        surface = new SurfaceView(web.getContext());
        texture = null;
        renderView = surface;
        renderView.setFocusable(false);
        holder.addView(renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        holder.setVisibility(View.GONE);
        handler.postDelayed(progress, 500);
        // When the holder is resized, the video is fitted again and the view sizes in the
        // diagnostics are refreshed. The stored state is kept rather than overwritten.
        holder.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            fit();
            if (session != null && player != null && holder.getVisibility() == View.VISIBLE) {
                updateDiagnostic(session, diagnosticFields.optString("state", "preparing"));
            }
        });
        // WebView 布局变化后重新对齐视频层。
        web.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                applyBounds());
    }

    @Override
    @JavascriptInterface
    public boolean isAvailable() {
        // Native playback requires API 23 or later.
        return nativePlaybackAvailable(Build.VERSION.SDK_INT);
    }

    @Override
    @JavascriptInterface
    public String engine() {
        return "webview_media3";
    }

    @Override
    @JavascriptInterface
    public void play(String id, String json) {
        // Malformed calls are dropped silently: no error event is sent, because the id itself may
        // be unusable. Ids are limited to 1–80 URL-safe characters and the payload to 64 KiB.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}") || json == null || json.length() > 65_536) return;
        try {
            JSONObject request = new JSONObject(json);
            JSONArray array = request.optJSONArray("urls");
            List<String> urls = new ArrayList<>();
            // 最多取前 8 个地址，只保留通过地址策略检查的。
            if (array != null) {
                // For example, ten URLs with the third one invalid: only the first eight are
                // examined, and seven are kept.
                for (int i = 0; i < Math.min(8, array.length()); i++) {
                    String url = array.optString(i);
                    if (MediaUrlPolicy.valid(url)) urls.add(url);
                }
            }
            String fallback = request.optString("source", "");
            // The single "source" value is used only when no entry in "urls" passed the policy.
            if (urls.isEmpty() && MediaUrlPolicy.valid(fallback)) urls.add(fallback);
            Map<String, String> headers = new HashMap<>();
            JSONObject items = request.optJSONObject("headers");
            if (items != null) {
                // Only these two headers are copied. A value longer than 512 characters or
                // containing CR or LF is dropped. A missing key gives an empty string, which is
                // still stored.
                for (String key : new String[]{"User-Agent", "Referer"}) {
                    String value = items.optString(key);
                    if (value.length() <= 512 && !value.contains("\r") && !value.contains("\n")) headers.put(key, value);
                }
            }
            // Parsing happens on the bridge thread. Everything that touches the player or the
            // views runs on the main thread.
            handler.post(() -> {
                if (destroyed) return;
                releasePlayer();
                diagnosticFields = new JSONObject();
                videoWidth = 0;
                videoHeight = 0;
                // The stream counts as live only when format is "hls". The decoder mode is read
                // now, so a mode change takes effect on the next play.
                session = new Session(id, urls, headers, "hls".equals(request.optString("format")),
                        "compatibility".equals(decoderMode()));
                // 直播忽略起始位置。
                session.position = PlaybackStart.positionMs(request.optDouble("start_position", 0), session.live);
                session.wantsPlay = !request.optBoolean("paused", false);
                // The Session is installed before this error event so that event() passes its
                // identity check.
                if (urls.isEmpty()) {
                    event(session, "error");
                    return;
                }
                // Uses the last bounds the page sent. With no usable bounds the session fails with
                // kind "display" instead of showing a zero-size view.
                if (!applyBounds()) {
                    fail(session, "display", 0);
                    return;
                }
                // 只有 Android 6 及以下的非直播播放才记为进行中。
                boolean survivesRecreate = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !session.live;
                // commit() is synchronous, so the flag is on disk before playback starts.
                // safeStart() reads it on the next launch. If the write fails, the session ends
                // with kind "settings".
                if (!preferences.edit()
                        .putBoolean("playback_active", survivesRecreate)
                        .commit()) {
                    fail(session, "settings", 0);
                    return;
                }
                holder.setVisibility(View.VISIBLE);
                startCandidate(session);
            });
        } catch (Exception ignored) {
            handler.post(() -> {
                if (!destroyed) send(id, "error");
            });
        }
    }

    /**
     * Requires target to be the current session. Tears down any previous player, resets
     * per-candidate state, builds a new player configured for this session, loads urls[candidate]
     * at target.position and arms the first-frame timeout.
     */
    private void startCandidate(Session target) {
        if (destroyed || session != target) return;
        releasePlayer();
        // Clearing firstFrame makes the timeout, the progress loop and the seek guards treat this
        // candidate as not yet started.
        target.firstFrame = false;
        target.clock.reset();
        videoWidth = 0;
        videoHeight = 0;
        // Undoes the previous video's fit so a stale size is not applied. fit() runs again once
        // the new size arrives.
        if (texture != null) {
            texture.setTransform(new Matrix());
        } else {
            surface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        // Connect timeout 10 s, read timeout 15 s. The filtered headers are sent on every request
        // this factory makes.
        DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setDefaultRequestProperties(target.headers);
        // PCM 模式下关闭浮点输出和 AudioTrack 播放参数。
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(web.getContext()) {
            @Override
            protected AudioSink buildAudioSink(android.content.Context context, boolean enableFloatOutput,
                                               boolean enableAudioTrackPlaybackParams) {
                if (!target.pcmAudio) return super.buildAudioSink(context, enableFloatOutput,
                        enableAudioTrackPlaybackParams);
                return new DefaultAudioSink.Builder()
                        .setEnableFloatOutput(false)
                        .setEnableAudioTrackPlaybackParams(false)
                        .build();
            }
        };
        // With fallback enabled, a decoder that fails to initialise is skipped in favour of the
        // next one, so the order returned below decides which decoders are tried.
        renderers.setEnableDecoderFallback(true);
        // 按策略过滤解码器，再决定平台软解和硬解的先后顺序。
        renderers.setMediaCodecSelector((mimeType, requiresSecure, requiresTunnel) -> {
            // An empty list leaves no decoder for this MIME type, so its tracks count as
            // unsupported.
            if (!PlaybackCodecPolicy.allowsDecoder(mimeType)) {
                return Collections.emptyList();
            }
            List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> infos =
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecure, requiresTunnel);
            List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> ordered = new ArrayList<>();
            List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> platformSoftware = new ArrayList<>();
            List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> hardware = new ArrayList<>();
            for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo info : infos) {
                // The mode flag is true for a compatibility session, or for a PCM session when the
                // MIME type is AAC, because && binds tighter than ||.
                if (!PlaybackCodecPolicy.allowsInMode(mimeType, info.name,
                        target.compatibility || target.pcmAudio && MimeTypes.AUDIO_AAC.equals(mimeType))) continue;
                if (PlaybackCodecPolicy.platformSoftware(info.name)) {
                    platformSoftware.add(info);
                } else {
                    hardware.add(info);
                }
            }
            if (PlaybackCodecPolicy.preferSoftware(mimeType, Build.VERSION.SDK_INT)) {
                ordered.addAll(platformSoftware);
                ordered.addAll(hardware);
            } else {
                ordered.addAll(hardware);
                ordered.addAll(platformSoftware);
            }
            return ordered;
        });
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(source);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(web.getContext(), renderers)
                .setMediaSourceFactory(factory);
        // Minimum buffer 3 s, maximum 10 s, 0.75 s needed to start and 1.5 s needed after a
        // rebuffer. The zero back buffer keeps nothing behind the play position.
        if (target.live) {
            // 直播使用较短的缓冲，不保留回看缓冲。
            builder.setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(3_000, 10_000, 750, 1_500)
                    .setBackBuffer(0, false)
                    .build());
        }
        // The listeners capture the local current, because retry points the player field at a
        // newer instance.
        ExoPlayer current = builder.build();
        player = current;
        if (surface != null) {
            player.setVideoSurfaceView(surface);
        } else {
            player.setVideoTextureView(texture);
        }
        // Speed returns to 1x for every candidate. An earlier setSpeed is not carried over.
        player.setPlaybackParameters(PlaybackParameters.DEFAULT);
        player.setVolume(requestedMuted ? 0f : requestedVolume);
        player.addAnalyticsListener(new AnalyticsListener() {
            // Records a decoder name only while this player is still current, then refreshes and
            // saves the diagnostics under the "preparing" state.
            private void decoder(String name, String value) {
                if (session != target || player != current) return;
                try {
                    diagnosticFields.put(name, value);
                } catch (Exception ignored) {
                }
                updateDiagnostic(target, "preparing");
                saveDiagnostic();
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs, long initializationDurationMs) {
                decoder("video_decoder", decoderName);
            }

            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs, long initializationDurationMs) {
                decoder("audio_decoder", decoderName);
            }
        });
        player.addListener(new Player.Listener() {
            // An event counts only if the bridge is alive, this is still the active session, and
            // this player has not been replaced.
            private boolean current() {
                return !destroyed && session == target && player == current;
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Track details are recorded before any failure decision, so a failure report
                // still says which tracks were offered.
                if (current()) recordTrackDiagnostics(target, tracks);
                // An empty group list is skipped. Only a non-empty list with no selected video
                // track leads to the failure below.
                if (!current() || tracks.getGroups().isEmpty() || tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) return;
                // 有轨道却没有选中视频轨时直接按解码失败处理，不再换源。
                fail(target, "decoder", PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // Stores the coded size and the pixel aspect ratio, then fits the surface.
                if (!current()) return;
                videoWidth = size.width;
                videoHeight = size.height;
                pixelRatio = size.pixelWidthHeightRatio;
                fit();
            }

            @Override
            public void onRenderedFirstFrame() {
                // Cancels the timeout, applies volume again, sends the frame size, then reports
                // either paused or playing to match the requested state.
                if (!current()) return;
                target.firstFrame = true;
                clearTimeout();
                JSONObject arguments = new JSONObject();
                try {
                    arguments.put("width", videoWidth).put("height", videoHeight);
                } catch (Exception ignored) {
                }
                current.setVolume(requestedMuted ? 0f : requestedVolume);
                event(target, "frame", arguments);
                if (!target.wantsPlay) {
                    event(target, "paused");
                } else if (current.isPlaying()) {
                    event(target, "playing");
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (!current()) return;
                if (state == Player.STATE_BUFFERING) {
                    // Rebuffering resets the clock so that waiting for data is not counted as a
                    // stall.
                    target.clock.reset();
                    event(target, "buffering");
                }
                // A READY state before the first frame sends nothing. onRenderedFirstFrame sends
                // the first status instead.
                if (state == Player.STATE_READY && target.firstFrame) {
                    event(target, target.wantsPlay ? "playing" : "paused");
                }
                if (state == Player.STATE_ENDED) {
                    event(target, "ended");
                    // A finished video clears the playback_active flag in the same way as a stop.
                    markInactive();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (!current()) return;
                if (!playing) {
                    // Any stop of playback resets the clock, so a paused position is not read as
                    // stalled.
                    target.clock.reset();
                } else if (target.firstFrame) {
                    event(target, "playing");
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                                int reason) {
                // Seeks and other position jumps reset the clock so the jump is not treated as odd
                // progress.
                if (current()) target.clock.reset();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!current()) return;
                // An error classed as "decoder" ends the session at once. Any other kind moves on
                // to the next candidate URL.
                String kind = PlaybackCodecPolicy.failureKind(error.errorCode);
                if ("decoder".equals(kind)) {
                    fail(target, kind, error.errorCode);
                } else {
                    retry(target, kind, error.errorCode);
                }
            }
        });
        // Sent before loading, so the page shows buffering while the manifest or file is fetched.
        event(target, "buffering");
        MediaItem item = new MediaItem.Builder()
                .setUri(target.urls.get(target.candidate))
                .setMimeType(target.live ? MimeTypes.APPLICATION_M3U8 : MimeTypes.VIDEO_MP4)
                .build();
        player.setMediaItem(item, target.position);
        player.prepare();
        // In the background the player is prepared but not started. onResume starts it.
        player.setPlayWhenReady(target.wantsPlay && !background);
        // The timeout does nothing in the background, because onPause clears it and onResume arms
        // it again.
        timeout = () -> {
            if (session == target && player == current && !target.firstFrame && !background) {
                retry(target, "first_frame_timeout", 0);
            }
        };
        // 25 秒内没有首帧就换下一个候选地址。
        handler.postDelayed(timeout, 25_000);
    }

    /**
     * Counts every video track across all groups and keeps the selected one; if several are
     * selected, the last one wins. Unselected HEVC tracks are listed with their support level. A
     * new entry is appended while the list is under 768 characters, so one entry may push it past
     * that limit.
     */
    private void recordTrackDiagnostics(Session target, Tracks tracks) {
        if (session != target) return;
        Format selected = null;
        int support = -1;
        boolean selectedTrack = false;
        int videoTracks = 0;
        StringBuilder unselectedHevc = new StringBuilder();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                videoTracks++;
                Format candidate = group.getTrackFormat(index);
                int candidateSupport = group.getTrackSupport(index);
                if (group.isTrackSelected(index)) {
                    selectedTrack = true;
                    selected = candidate;
                    support = candidateSupport;
                } else if (MimeTypes.VIDEO_H265.equals(candidate.sampleMimeType)
                        && unselectedHevc.length() < 768) {
                    if (unselectedHevc.length() > 0) unselectedHevc.append(' ');
                    unselectedHevc.append(describeFormat(candidate)).append('=')
                            .append(supportName(candidateSupport));
                }
            }
        }
        try {
            // The fields that are always written are the selected track, its support level,
            // whether any track was selected, and the video track count.
            diagnosticFields.put("video_track", selected == null ? "无" : describeFormat(selected))
                    .put("track_support", selected == null ? "-" : supportName(support))
                    .put("track_selected", selectedTrack ? "是" : "否")
                    .put("video_track_count", videoTracks);
            // The unselected HEVC field is removed when there are none, so one left by an earlier
            // candidate does not linger.
            if (unselectedHevc.length() > 0) {
                diagnosticFields.put("unselected_hevc", unselectedHevc.toString());
            } else {
                diagnosticFields.remove("unselected_hevc");
            }
        } catch (Exception ignored) {
        }
        updateDiagnostic(target, diagnosticFields.optString("state", "preparing"));
        saveDiagnostic();
    }

    /**
     * Maps Media3 format-support constants to their names. Other values come out as UNKNOWN(n).
     */
    private static String supportName(int support) {
        switch (support) {
            case C.FORMAT_HANDLED:
                return "FORMAT_HANDLED";
            case C.FORMAT_EXCEEDS_CAPABILITIES:
                return "FORMAT_EXCEEDS_CAPABILITIES";
            case C.FORMAT_UNSUPPORTED_DRM:
                return "FORMAT_UNSUPPORTED_DRM";
            case C.FORMAT_UNSUPPORTED_SUBTYPE:
                return "FORMAT_UNSUPPORTED_SUBTYPE";
            case C.FORMAT_UNSUPPORTED_TYPE:
                return "FORMAT_UNSUPPORTED_TYPE";
            default:
                return "UNKNOWN(" + support + ")";
        }
    }

    /**
     * Builds a one-line summary. For example, an AVC track at 1280x720 and 29.97 fps with no
     * codecs string or color info becomes "video/avc · 1280x720 · 30fps".
     */
    private static String describeFormat(Format format) {
        StringBuilder value = new StringBuilder();
        value.append(format.sampleMimeType == null ? "?" : format.sampleMimeType);
        if (format.codecs != null && !format.codecs.isEmpty()) value.append(" [").append(format.codecs).append(']');
        if (format.width > 0 && format.height > 0) value.append(" · ").append(format.width).append('x')
                .append(format.height);
        if (format.frameRate > 0) value.append(" · ").append(Math.round(format.frameRate)).append("fps");
        if (format.colorInfo != null) value.append(" · ").append(format.colorInfo.toLogString());
        return value.toString();
    }

    /**
     * The position is saved only after a first frame and only for non-live streams, so the next
     * candidate resumes where playback had reached; before the first frame the original start is
     * kept. For example, with 3 URLs at candidate 2, the increment gives 3 and the session fails
     * with this kind.
     */
    private void retry(Session target, String kind, int code) {
        clearTimeout();
        if (session != target) return;
        if (player != null && target.firstFrame && !target.live) {
            target.position = Math.max(0, player.getCurrentPosition());
        }
        target.candidate += 1;
        if (target.candidate >= target.urls.size()) {
            fail(target, kind, code);
        } else {
            startCandidate(target);
        }
    }

    /**
     * The error kind and code are stored, and the "error" state is set while the player still
     * exists, so its formats are still captured. Then the player is released and hidden, the flag
     * is cleared, and the page is told. The session field is left as it is.
     */
    private void fail(Session target, String kind, int code) {
        if (session != target) return;
        try {
            diagnosticFields.put("error_kind", kind).put("error_code", code);
        } catch (Exception ignored) {
        }
        updateDiagnostic(target, "error");
        saveDiagnostic();
        releasePlayer();
        holder.setVisibility(View.GONE);
        markInactive();
        try {
            JSONObject arguments = new JSONObject().put("kind", kind);
            // Code 0 means there is no player error code, so the code field is left out.
            if (code > 0) arguments.put("code", code);
            web.evaluateJavascript("window.HongguoNativePlayback&&window.HongguoNativePlayback.event("
                    + JSONObject.quote(target.id) + ",\"error\"," + arguments.toString() + ")", null);
        } catch (Exception ignored) {
            // If building the arguments fails, a plain error event without kind or code is sent
            // instead.
            event(target, "error");
        }
    }

    @Override
    @JavascriptInterface
    public void begin(String id) {
        // The id is not used. Any current playback is reset, unless the bridge has been destroyed.
        handler.post(() -> {
            if (!destroyed) {
                releasePlayer();
                markInactive();
                session = null;
                holder.setVisibility(View.GONE);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void stop() {
        // Ends playback and hides the video layer. Unlike begin, it has no destroyed check.
        handler.post(() -> {
            releasePlayer();
            markInactive();
            session = null;
            holder.setVisibility(View.GONE);
        });
    }

    @Override
    @JavascriptInterface
    public void pause() {
        // Clearing the timeout keeps a paused, not-yet-rendered candidate from being retried as a
        // first-frame timeout.
        handler.post(() -> {
            if (session == null) return;
            session.clock.reset();
            session.wantsPlay = false;
            clearTimeout();
            if (player != null) player.pause();
            if (session.firstFrame) event(session, "paused");
        });
    }

    @Override
    @JavascriptInterface
    public void setSpeed(double speed) {
        // Accepts speeds above 0 and up to 4. Anything else, including NaN, is ignored.
        if (Double.isNaN(speed) || Double.isInfinite(speed) || speed <= 0 || speed > 4) return;
        handler.post(() -> {
            if (player != null) player.setPlaybackParameters(new PlaybackParameters((float) speed));
        });
    }

    @Override
    @JavascriptInterface
    public void setVolume(double value, boolean isMuted) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return;
        // Clamped to 0..1, so 1.7 becomes 1 and -0.2 becomes 0. The value is stored even without a
        // player, so the next player uses it.
        final float normalized = (float) Math.max(0, Math.min(1, value));
        handler.post(() -> {
            requestedVolume = normalized;
            requestedMuted = isMuted;
            if (player != null) player.setVolume(isMuted ? 0f : normalized);
        });
    }

    @Override
    @JavascriptInterface
    public void resume() {
        handler.post(() -> {
            if (session == null) return;
            session.wantsPlay = true;
            // While in the background only wantsPlay is set, and onResume starts the player later.
            if (player != null && !background) player.play();
            // 首帧之后才通知网页已在播放。
            if (session.firstFrame) event(session, "playing");
        });
    }

    @Override
    @JavascriptInterface
    public void seekBy(int seconds) {
        handler.post(() -> {
            // The step is clamped to ±60 s. For example, at 100 000 ms with seconds=90 the target
            // is 160 000 ms; if the duration is 150 000 ms it becomes 150 000. At 20 000 ms with
            // -60 the target is -40 000, which becomes 0. With an unknown duration only the lower
            // limit applies.
            if (player == null || session == null || session.live || !session.firstFrame) return;
            long duration = player.getDuration();
            long target = player.getCurrentPosition() + Math.max(-60, Math.min(60, seconds)) * 1000L;
            // 跳转位置限制在 0 和时长之间。
            player.seekTo(Math.max(0, duration > 0 ? Math.min(duration, target) : target));
        });
    }

    @Override
    @JavascriptInterface
    public void seekTo(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) return;
        handler.post(() -> {
            // Absolute seeks need a known, positive duration. For example, 12.5 s becomes 12 500
            // ms, capped at the duration.
            if (player == null || session == null || session.live || !session.firstFrame) return;
            long duration = player.getDuration();
            if (duration <= 0) return;
            player.seekTo((long) Math.min(duration, seconds * 1000D));
        });
    }

    @Override
    @JavascriptInterface
    public void bounds(float nextLeft, float nextTop, float nextWidth, float nextHeight) {
        // Checked on the main thread because it needs the current WebView size. Clamping keeps the
        // region inside the page: left 0.8 with width 0.5 becomes width 0.2. The visibility check
        // uses the unclamped size.
        handler.post(() -> {
            if (!PlaybackBounds.valid(nextLeft, nextTop, nextWidth, nextHeight)) return;
            if (!PlaybackBounds.visible(Math.round(web.getWidth() * nextWidth),
                    Math.round(web.getHeight() * nextHeight))) return;
            left = Math.max(0, Math.min(1, nextLeft));
            top = Math.max(0, Math.min(1, nextTop));
            width = Math.max(0, Math.min(1 - left, nextWidth));
            height = Math.max(0, Math.min(1 - top, nextHeight));
            applyBounds();
        });
    }

    /**
     * Converts the fractions to pixels. For a 1080x1920 WebView with left 0.1, top 0.2, width 0.8
     * and height 0.3, the holder is 864x576 with margins 108 and 384. It returns false instead of
     * applying an unusable size.
     */
    private boolean applyBounds() {
        if (!PlaybackBounds.valid(left, top, width, height)) return false;
        int viewWidth = Math.round(web.getWidth() * width);
        int viewHeight = Math.round(web.getHeight() * height);
        if (!PlaybackBounds.visible(viewWidth, viewHeight)) return false;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        layout.leftMargin = Math.round(web.getWidth() * left);
        layout.topMargin = Math.round(web.getHeight() * top);
        holder.setLayoutParams(layout);
        return true;
    }

    /**
     * Letterboxes the video inside the holder. For a 1000x800 holder and 1920x1080 video,
     * videoRatio is 1.778, so scaledWidth = min(1000, 1422) = 1000 and scaledHeight = 562.5,
     * rounded to 563. A 1440x1080 video with pixel ratio 1.333 gives the same result.
     */
    private void fit() {
        if (videoWidth <= 0 || videoHeight <= 0 || holder.getWidth() <= 0 || holder.getHeight() <= 0) return;
        float layoutWidth = holder.getWidth();
        float layoutHeight = holder.getHeight();
        // 按像素宽高比算出居中显示的目标尺寸。
        float videoRatio = videoWidth * pixelRatio / videoHeight;
        float scaledWidth = Math.min(layoutWidth, layoutHeight * videoRatio);
        float scaledHeight = scaledWidth / videoRatio;
        if (texture != null) {
            Matrix matrix = new Matrix();
            float scaleX = scaledWidth / layoutWidth;
            float scaleY = scaledHeight / layoutHeight;
            matrix.setScale(scaleX, scaleY, layoutWidth / 2f, layoutHeight / 2f);
            texture.setTransform(matrix);
        } else {
            int nextWidth = Math.max(1, Math.round(scaledWidth));
            int nextHeight = Math.max(1, Math.round(scaledHeight));
            // Skips setLayoutParams when the size has not changed, so no new layout pass is
            // requested.
            if (surface.getLayoutParams().width == nextWidth && surface.getLayoutParams().height == nextHeight) return;
            surface.setLayoutParams(new FrameLayout.LayoutParams(nextWidth, nextHeight, Gravity.CENTER));
        }
    }

    /**
     * Merges the current state into the shared fields and serializes them into diagnostic, but
     * does not save them. Updates for sessions that are no longer current are ignored.
     */
    private void updateDiagnostic(Session target, String state) {
        if (session != target) return;
        try {
            diagnosticFields.put("state", state)
                    .put("surface", surface != null ? "SurfaceView" : "TextureView")
                    .put("mode", target.compatibility ? "compatibility" : "standard")
                    .put("audio_output", target.pcmAudio ? "PCM" : "system")
                    .put("clock_ratio", target.clock.ratio())
                    .put("first_frame", target.firstFrame)
                    .put("width", videoWidth)
                    .put("height", videoHeight);
            // 视图不可见或尺寸为零时不覆盖已记录的视图尺寸。
            if (PlaybackBounds.visible(holder.getWidth(), holder.getHeight()) && holder.getVisibility() == View.VISIBLE) {
                diagnosticFields.put("view_width", holder.getWidth())
                        .put("view_height", holder.getHeight())
                        .put("render_width", renderView.getWidth())
                        .put("render_height", renderView.getHeight());
            }
            if (player != null) {
                // Player-derived fields are refreshed only while a player exists. After release
                // the last values stay.
                diagnosticFields.put("speed", player.getPlaybackParameters().speed);
                Format video = player.getVideoFormat();
                Format audio = player.getAudioFormat();
                if (video != null) diagnosticFields.put("video_mime", video.sampleMimeType);
                if (audio != null) {
                    diagnosticFields.put("audio_mime", audio.sampleMimeType)
                            .put("sample_rate", audio.sampleRate)
                            .put("channels", audio.channelCount);
                }
            }
            diagnostic = diagnosticFields.toString();
        } catch (Exception ignored) {
        }
    }

    @Override
    @JavascriptInterface
    public String diagnostics() {
        // Returns the last serialized snapshot, which may come from an earlier run.
        return diagnostic;
    }

    @Override
    @JavascriptInterface
    public String decoderMode() {
        return preferences.getString("decoder_mode", "standard");
    }

    @Override
    @JavascriptInterface
    public boolean safeStart() {
        // Only on API 23 and below: true if setDecoderMode has never been called, or if the active
        // flag from an earlier playback was never cleared.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && (!preferences.getBoolean("playback_setup_v2", false)
                || preferences.getBoolean("playback_active", false));
    }

    @Override
    @JavascriptInterface
    public void setDecoderMode(String value) {
        // Only the two known modes are saved. Saving either one also marks setup as done, which
        // safeStart checks.
        if ("standard".equals(value) || "compatibility".equals(value)) {
            preferences.edit().putString("decoder_mode", value)
                    .putBoolean("playback_setup_v2", true).apply();
        }
    }

    private void saveDiagnostic() {
        preferences.edit().putString("last_diagnostics", diagnostic).apply();
    }

    private void markInactive() {
        // Diagnostics are saved first when a session exists, so the last report survives alongside
        // the cleared flag.
        if (session != null) saveDiagnostic();
        preferences.edit().putBoolean("playback_active", false).apply();
    }

    private void event(Session target, String state) {
        event(target, state, null);
    }

    /**
     * Events for sessions that are no longer current are dropped. Otherwise the state is recorded,
     * saved and passed to the page.
     */
    private void event(Session target, String state, JSONObject arguments) {
        if (session == target) {
            updateDiagnostic(target, state);
            saveDiagnostic();
            send(target.id, state, arguments);
        }
    }

    private void send(String id, String name) {
        send(id, name, null);
    }

    /**
     * The id and name go through JSONObject.quote so they land in the script as string literals.
     * The arguments are passed as a JSON object literal, with {} when there are none.
     */
    private void send(String id, String name, JSONObject arguments) {
        if (destroyed) return;
        String json = arguments == null ? "{}" : arguments.toString();
        web.evaluateJavascript("window.HongguoNativePlayback&&window.HongguoNativePlayback.event("
                + JSONObject.quote(id) + "," + JSONObject.quote(name) + "," + json + ")", null);
    }

    /**
     * Runs every 500 ms on the main thread from construction until destroy, and keeps rescheduling
     * even while idle.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            if (session != null && player != null && session.firstFrame) {
                Session target = session;
                long total = player.getDuration();
                long position = player.getCurrentPosition();
                // 非直播时播放时钟判定停滞就按失败处理，否则上报进度。
                if (!target.live && target.clock.observe(position, SystemClock.elapsedRealtime(),
                        player.isPlaying() && !background)) {
                    fail(target, "clock", 0);
                } else {
                    updateDiagnostic(target, diagnosticFields.optString("state", "playing"));
                    // Position and duration are in milliseconds. An unknown, negative duration is
                    // sent as 0.
                    web.evaluateJavascript("window.HongguoNativePlayback&&window.HongguoNativePlayback.progress("
                            + JSONObject.quote(target.id) + "," + position + "," + Math.max(0, total) + ")", null);
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    private void clearTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * The field is cleared before release, so callbacks still queued from the old player fail
     * their identity checks. Muting and detaching the surface let the shared SurfaceView pass
     * cleanly to the next player.
     */
    private void releasePlayer() {
        clearTimeout();
        ExoPlayer previous = player;
        player = null;
        if (previous != null) {
            previous.setVolume(0f);
            if (surface != null) {
                previous.clearVideoSurfaceView(surface);
            } else {
                previous.clearVideoTextureView(texture);
            }
            previous.release();
        }
    }

    @Override
    public void onPause() {
        // Pausing also resets the clock, so time spent in the background is never counted as a
        // stall.
        background = true;
        clearTimeout();
        if (session != null) session.clock.reset();
        if (player != null) player.pause();
        markInactive();
    }

    @Override
    public void onResume() {
        background = false;
        // 回到前台后继续播放；还没有首帧时重新开始首帧计时。
        if (session != null && player != null && session.wantsPlay) {
            // Writes the active flag again by the same rule as play. If the write fails, the
            // session ends with kind "settings".
            if (!preferences.edit().putBoolean("playback_active",
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !session.live).commit()) {
                fail(session, "settings", 0);
                return;
            }
            player.play();
            if (!session.firstFrame) {
                Session target = session;
                ExoPlayer current = player;
                // Unlike the timeout in startCandidate, this one does not check background, since
                // it is armed only when coming back to the foreground.
                timeout = () -> {
                    if (session == target && player == current && !target.firstFrame) {
                        retry(target, "first_frame_timeout", 0);
                    }
                };
                handler.postDelayed(timeout, 25_000);
            }
        }
    }

    @Override
    public void destroy() {
        // The destroyed flag blocks later posted work. removeCallbacksAndMessages(null) stops the
        // progress loop and drops pending posts.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        markInactive();
        session = null;
        holder.setVisibility(View.GONE);
    }

    /**
     * Per-play state. The URLs, headers and modes are fixed. candidate indexes into urls, position
     * is the start time in milliseconds, and firstFrame is reset for each candidate.
     */
    private static final class Session {
        final String id;
        final List<String> urls;
        final Map<String, String> headers;
        final boolean live;
        final boolean compatibility;
        final boolean pcmAudio;
        final PlaybackClock clock = new PlaybackClock();
        long position;
        int candidate;
        boolean firstFrame;
        boolean wantsPlay = true;

        Session(String id, List<String> urls, Map<String, String> headers, boolean live,
                boolean compatibility) {
            this.id = id;
            this.urls = urls;
            this.headers = headers;
            this.live = live;
            this.compatibility = compatibility;
            // The PCM audio choice is fixed when the session is created, based on the mode,
            // whether the stream is live, and the API level.
            pcmAudio = PlaybackCodecPolicy.pcmAudio(compatibility, live, Build.VERSION.SDK_INT);
        }
    }

    /**
     * Takes the API level as a parameter; isAvailable passes the running device's level.
     */
    static boolean nativePlaybackAvailable(int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.M;
    }
}
