package rocks.aston.hongguotv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the WebView engine, which Robolectric leaves an empty shell. Like the real engine
 * it hands frame and focus requests back to View, so the page area gets a size and can hold
 * focus, and it keeps every evaluated script with its callback in order. It runs no JavaScript:
 * the page's part is played by calling the bridges and these callbacks.
 */
@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    /** One evaluateJavascript call. */
    public static final class Script {
        public final String source;
        public final ValueCallback<String> callback;

        Script(String source, ValueCallback<String> callback) {
            this.source = source;
            this.callback = callback;
        }
    }

    @RealObject private WebView engineView;
    private final List<Script> scripts = new ArrayList<>();
    private final Set<String> interfaces = new LinkedHashSet<>();

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewCalls.class, engineView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(ViewCalls.class, engineView).requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(new Script(script, callback));
        super.evaluateJavascript(script, callback);
    }

    public List<Script> scripts() {
        return scripts;
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        interfaces.add(name);
        super.addJavascriptInterface(object, name);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        interfaces.remove(name);
        super.removeJavascriptInterface(name);
    }

    /** The names the page can reach, in the order they were added. */
    public Set<String> interfaces() {
        return interfaces;
    }

    @ForType(View.class)
    interface ViewCalls {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
        @Direct boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }
}
