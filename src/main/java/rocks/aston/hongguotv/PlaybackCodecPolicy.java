package rocks.aston.hongguotv;

import android.media.MediaFormat;

import java.util.Locale;

final class PlaybackCodecPolicy {
    private PlaybackCodecPolicy() {}

    static boolean allowsDecoder(String mime) {
        // Null is never allowed. Non-video types such as audio always pass, and among video types
        // only H.264 and HEVC pass.
        return mime != null && (!mime.startsWith("video/")
                || MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)
                || MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime));
    }

    static boolean platformSoftware(String name) {
        if (name == null) return false;
        final String codec = name.toLowerCase(Locale.ROOT);
        // Compared lowercased with the root locale, so the prefix test does not depend on the
        // device language.
        return codec.startsWith("omx.google.")
                || codec.startsWith("c2.android.")
                || codec.startsWith("c2.google.");
    }

    // Prefer software HEVC decoding on API levels 24 to 28.
    static boolean preferSoftware(String mime, int sdkInt) {
        return MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) && sdkInt >= 24 && sdkInt <= 28;
    }

    /**
     * Outside compatibility mode this is the same as allowsDecoder. In compatibility mode, H.264
     * and AAC also need a name that platformSoftware accepts.
     */
    static boolean allowsInMode(String mime, String name, boolean compatibilityMode) {
        if (!allowsDecoder(mime)) return false;
        final boolean avoidsVendorRisk = MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)
                || MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime);
        // In compatibility mode, H.264 and AAC must use a platform software decoder.
        return !compatibilityMode || !avoidsVendorRisk || platformSoftware(name);
    }

    /**
     * The ranges are half-open, for example 2000 to 2999 is "network". Any other type, including
     * negative ones, falls back to "source".
     */
    static String failureKind(int type) {
        if (type >= 2000 && type < 3000) return "network";
        if (type >= 4000 && type < 5000) return "decoder";
        return "source";
    }

    // Decode to PCM when requested, or on API 23 and below unless the stream is live.
    static boolean pcmAudio(boolean requested, boolean live, int sdkInt) {
        return requested || (!live && sdkInt <= 23);
    }
}
