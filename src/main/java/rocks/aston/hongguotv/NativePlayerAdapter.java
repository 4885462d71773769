package rocks.aston.hongguotv;

/**
 * The native player the page reaches as HongguoNativePlayer. Each edition's engine implements it,
 * so MainActivity drives either through the same calls.
 */
interface NativePlayerAdapter {
    boolean isAvailable();
    boolean safeStart();
    String engine();
    String diagnostics();
    String decoderMode();
    void setDecoderMode(String value);
    /**
     * id tags the episode in later callbacks to the page. settings is a JSON string, for example
     * with source and start_position.
     */
    void play(String id, String settings);
    void begin(String id);
    void stop();
    void pause();
    void resume();
    void setSpeed(double rate);
    void setVolume(double value, boolean isMuted);
    void seekTo(double seconds);
    void seekBy(int seconds);
    /**
     * The arguments are fractions of the WebView, as PlaybackBounds describes.
     */
    void bounds(float left, float top, float width, float height);
    void onPause();
    void onResume();
    void destroy();
}
