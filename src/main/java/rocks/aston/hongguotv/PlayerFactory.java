/*
 * Builds the native player for a WebView and its host layout, always as an MpvPlayerBridge.
 */
package rocks.aston.hongguotv;

import android.webkit.WebView;
import android.widget.FrameLayout;

final class PlayerFactory {
    static NativePlayerAdapter create(WebView web, FrameLayout host) {
        return new MpvPlayerBridge(web, host);
    }
}
