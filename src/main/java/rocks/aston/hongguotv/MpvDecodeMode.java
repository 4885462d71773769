package rocks.aston.hongguotv;

/** The mpv engine's decode modes; the ids are PlayerBridge's, so the page offers one setting. */
enum MpvDecodeMode {
    // The gpu video output needs hardware-decoded frames copied back to memory.
    STANDARD("standard", "mediacodec-copy"),
    /**
     * Compatibility turns hardware decoding off entirely.
     */
    COMPATIBILITY("compatibility", "no");

    final String id;
    final String hwdec;

    MpvDecodeMode(String id, String hwdec) {
        this.id = id;
        this.hwdec = hwdec;
    }

    /** The mode with this id, or null for any other value. */
    static MpvDecodeMode requested(String value) {
        // The comparison is exact and case-sensitive, and null matches nothing. For example,
        // requested("turbo") is null, while stored("turbo") is STANDARD.
        for (MpvDecodeMode mode : values()) if (mode.id.equals(value)) return mode;
        return null;
    }

    /** A stored value that is missing or unknown falls back to standard. */
    static MpvDecodeMode stored(String value) {
        MpvDecodeMode mode = requested(value);
        return mode == null ? STANDARD : mode;
    }
}
