package rocks.aston.hongguotv;

import java.net.URI;

final class MediaUrlPolicy {
    private MediaUrlPolicy() {}

    /**
     * Only absolute http and https addresses pass, so a player is never handed a local file or
     * one of mpv's own protocols.
     */
    static boolean valid(String url) {
        // More than 4096 characters is refused outright. A single space, tab or control character
        // anywhere refuses the whole address rather than being trimmed.
        if (url == null || url.isEmpty() || url.length() > 4096) return false;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception invalid) {
            return false;
        }
    }
}
