/*
 * Hosts a full-screen WebView that shows a web UI served by a local core service, and passes
 * remote keys, back presses and keyboard-editing state between Android and that page. onCreate
 * starts the service and stacks three layers: a native player layer, the transparent WebView above
 * it, and a startup panel on top. waitForCore then polls the service's status endpoint on a
 * background thread until a matching instance answers or 30 seconds pass, and only then loads the
 * page. pageReady becomes true when the main frame finishes at the core URL, and it gates the
 * JavaScript bridges and key routing. Editing flags set by the page through InputBridge decide
 * where back and vertical keys go and whether immersive fullscreen may be reapplied.
 */
package rocks.aston.hongguotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Filled once in onCreate and read by the diagnostics bridge on a WebView thread, hence
     * volatile.
     */
    private volatile String diagnosticDeviceJSON = "{}";
    private String coreUrl;
    private WebView webView;
    private NativePlayerAdapter playerBridge;
    private AlertDialog exitDialog;
    private boolean backPending;
    /**
     * accountEditing and searchEditing are never both set by InputBridge: starting one clears the
     * other.
     */
    private boolean accountEditing;
    private boolean searchEditing;
    /**
     * Set when a back DOWN was taken by onKeyPreIme, so the matching UP is also taken there even
     * if editing ended in between.
     */
    private boolean inputBackPending;
    private boolean pageLoadFailed;
    private boolean keyboardVisible;
    private boolean activityForeground;
    private boolean destroyed;
    /**
     * Volatile because JavaScript interface methods and the updater host read it off the UI
     * thread.
     */
    private volatile boolean pageReady;
    /**
     * Bitmask of vertical keys whose DOWN went to the page: bit 1 is up, bit 2 is down. The
     * matching UP is swallowed and its bit cleared in dispatchKeyEvent.
     */
    private int routedVerticalKeys;
    private LinearLayout startupPanel;
    private AnimatedVectorDrawable startupAnimation;
    private TextView startupMessage;
    private Button startupRetry;
    private Thread startupThread;
    private AppUpdater appUpdater;

    /**
     * Order matters: the service is started first, views and bridges are built, and the page is
     * loaded only once waitForCore confirms the service.
     */
    @Override protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startCoreService();

        webView = new WebView(this) {
            // Catches back before the input method consumes it, but only while an editing flag or
            // a pending back is set. DOWN marks the press, UP ends editing, and both events are
            // consumed.
            @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK
                        || (!accountEditing && !searchEditing && !inputBackPending)) {
                    return super.onKeyPreIme(keyCode, event);
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) inputBackPending = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    inputBackPending = false;
                    // Account editing wins when both flags are somehow set; otherwise search
                    // editing is closed.
                    if (accountEditing) completeAccountEditing(); else completeSearchEditing();
                }
                return true;
            }
        };
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        WebSettings settings = webView.getSettings();
        // The suffix lets the page tell it is running inside this shell.
        settings.setUserAgentString(settings.getUserAgentString() + " HongguoTV-Android");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // No HTTP cache, so each load fetches fresh content from the core service.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        diagnosticDeviceJSON = DeviceDiagnostics.snapshot(this);

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public String readDevice() {
                // Before the page is ready or after destroy, the page gets an empty object instead
                // of device data.
                return pageReady && !destroyed ? diagnosticDeviceJSON : "{}";
            }
        }, "HongguoTVDiagnostics");
        webView.addJavascriptInterface(new PlaybackPreferences(this), "HongguoTVPreferences");
        webView.addJavascriptInterface(new InputBridge(), "HongguoTVInput");
        appUpdater = new AppUpdater(this, new AppUpdater.Host() {
            // The updater treats the page as usable only while pageReady is true.
            @Override public boolean trusted() { return pageReady; }
            @Override public boolean foreground() { return activityForeground; }
            @Override public void restoreFocus() {
                if (destroyed || webView == null) return;
                webView.requestFocus();
                scheduleFullscreen();
            }
            @Override public void allowPrompt(AppUpdater.PromptCheck check) {
                if (!pageReady || webView == null) {
                    check.result(false);
                    return;
                }
                // The !! forces a boolean, and evaluateJavascript returns JSON text, so only a
                // literal true result allows the prompt.
                webView.evaluateJavascript(
                        "!!(window.HongguoTV && window.HongguoTV.canShowAppUpdate())",
                        value -> check.result("true".equals(value)));
            }
        });
        webView.addJavascriptInterface(appUpdater.new Bridge(), "HongguoTVUpdates");
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(
                    WebView view, String url, android.graphics.Bitmap icon) {
                // Each navigation clears readiness and editing, because the new page has no open
                // input.
                pageLoadFailed = false;
                pageReady = false;
                accountEditing = false;
                searchEditing = false;
                super.onPageStarted(view, url, icon);
            }

            @Override public void onReceivedError(
                    WebView view, android.webkit.WebResourceRequest request,
                    android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame errors show the failure panel; failed subresources are ignored.
                if (request.isForMainFrame()) {
                    pageLoadFailed = true;
                    showStartupFailure();
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // coreUrl is null until waitForCore resolves, so pages finished before that never
                // set pageReady.
                if (!pageLoadFailed && coreUrl != null && url.startsWith(coreUrl)) {
                    startupPanel.setVisibility(View.GONE);
                    startupAnimation.stop();
                    pageReady = true;
                    webView.requestFocus();
                    appUpdater.start();
                }
                // Runs for every finished page, so the page always learns whether the activity is
                // currently in front.
                view.evaluateJavascript("window.HongguoTV && window.HongguoTV."
                        + (activityForeground ? "resumeFromBackground()" : "pauseForBackground()"),
                        null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The player layer is added first so it draws beneath the transparent WebView.
        FrameLayout playerLayer = new FrameLayout(this);
        root.addView(playerLayer, new FrameLayout.LayoutParams(-1, -1));
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        // Created after the player layer exists so the player can draw into it.
        playerBridge = PlayerFactory.create(webView, playerLayer);
        webView.addJavascriptInterface(playerBridge, "HongguoNativePlayer");

        startupPanel = new LinearLayout(this);
        startupPanel.setOrientation(LinearLayout.VERTICAL);
        startupPanel.setGravity(Gravity.CENTER);
        // Converts dp to pixels: at density 2.0, 24 dp gives 48 px.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        startupPanel.setPadding(padding, padding, padding, padding);
        startupPanel.setBackgroundColor(0xFF0C0D12);
        ImageView indicator = new ImageView(this);
        startupAnimation = (AnimatedVectorDrawable) getDrawable(R.drawable.startup_loading);
        indicator.setImageDrawable(startupAnimation);
        int indicatorSize = Math.round(72 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams indicatorLayout =
                new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
        indicatorLayout.bottomMargin = Math.round(20 * getResources().getDisplayMetrics().density);
        startupPanel.addView(indicator, indicatorLayout);
        startupMessage = new TextView(this);
        startupMessage.setTextColor(0xFFFFFFFF);
        startupMessage.setTextSize(22);
        startupMessage.setGravity(Gravity.CENTER);
        startupPanel.addView(startupMessage, new LinearLayout.LayoutParams(-2, -2));
        TextView startupVersion = new TextView(this);
        startupVersion.setText("版本 0.2.62");
        startupVersion.setTextColor(0xFFA9A9B3);
        startupVersion.setTextSize(14);
        startupVersion.setGravity(Gravity.CENTER);
        startupVersion.setPadding(0, 16, 0, 16);
        startupPanel.addView(startupVersion, new LinearLayout.LayoutParams(-2, -2));
        startupRetry = new Button(this);
        startupRetry.setText("重试");
        // Retry restarts the service and polling. waitForCore ignores the call if a poll thread is
        // still alive.
        startupRetry.setOnClickListener(v -> {
            startCoreService();
            waitForCore();
        });
        startupPanel.addView(startupRetry, new LinearLayout.LayoutParams(-2, -2));
        // Added last, so it covers the WebView until onPageFinished hides it.
        root.addView(startupPanel, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        View decor = getWindow().getDecorView();
        // Whenever the system bars come back, fullscreen is reapplied through the coalescing post
        // in scheduleFullscreen.
        decor.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Both flags must still be set. Losing either one, for example the navigation bar
            // after a swipe, triggers a restore.
            if ((visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
                    != (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
                scheduleFullscreen();
            }
        });
        decor.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        applyFullscreen();
        webView.requestFocus(View.FOCUS_DOWN);
        waitForCore();
    }

    /**
     * Stops the spinner, clears readiness, and moves focus to Retry so a remote's OK key can press
     * it.
     */
    private void showStartupFailure() {
        if (destroyed) return;
        startupMessage.setText("本机服务连接失败，请重试");
        pageReady = false;
        startupAnimation.stop();
        startupRetry.setVisibility(View.VISIBLE);
        startupPanel.setVisibility(View.VISIBLE);
        startupRetry.requestFocus();
    }

    private void waitForCore() {
        // Only one poll thread runs at a time, so repeated Retry presses during polling do
        // nothing.
        if (startupThread != null && startupThread.isAlive()) return;
        startupMessage.setText("正在启动红果短剧…");
        startupRetry.setVisibility(View.GONE);
        startupPanel.setVisibility(View.VISIBLE);
        // The animation starts only in the foreground; onResume starts it later otherwise.
        if (activityForeground) startupAnimation.start();
        startupThread = new Thread(() -> {
            CoreEndpoint endpoint = null;
            String failureMessage = "本机服务连接失败，请重试";
            // The loop polls every 250 ms, with 1 s connect and read timeouts per attempt, until
            // 30 s of elapsed realtime pass or the thread is interrupted.
            long deadline = SystemClock.elapsedRealtime() + 30_000;
            while (!Thread.currentThread().isInterrupted() && SystemClock.elapsedRealtime() < deadline) {
                CoreEndpoint candidate = CoreService.endpoint();
                String serviceError = CoreService.startupError();
                // A startup error reported by the service ends polling at once and its text
                // becomes the failure message.
                if (serviceError != null) {
                    failureMessage = serviceError;
                    break;
                }
                if (candidate != null) {
                    HttpURLConnection connection = null;
                    try {
                        connection =
                                (HttpURLConnection) new URL(candidate.url + "api/v1/status").openConnection();
                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(1000);
                        connection.setUseCaches(false);
                        // A non-200 response falls through to the sleep and the next attempt.
                        if (connection.getResponseCode() == 200) {
                            StringBuilder body = new StringBuilder();
                            try (BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                                String line;
                                // Reading stops once the body reaches 8192 characters. The check
                                // runs before each line, so the last line appended can take it
                                // past that size.
                                while ((line = reader.readLine()) != null && body.length() < 8192) {
                                    body.append(line);
                                }
                            }
                            JSONObject status = new JSONObject(body.toString());
                            // A 200 response is accepted only if ok is true, the service, instance
                            // and build identity match, and the service still publishes this same
                            // endpoint object. Any other 200 ends polling with the mismatch
                            // message.
                            if (status.optBoolean("ok") && candidate.matches(
                                    status.optString("service"), status.optString("instance_id"),
                                    status.optString("version"),
                                    "0.2.62-02ff215da8cdfa99f80028b9edcc611be7ef8020")
                                    && candidate == CoreService.endpoint()) {
                                endpoint = candidate;
                                break;
                            }
                            failureMessage = "本机服务版本不匹配，请重试";
                            break;
                        }
                    } catch (Exception ignored) {
                        // Keep polling until the deadline.
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {
                    // Interrupted from onDestroy: the thread returns without posting anything to
                    // the UI.
                    return;
                }
            }
            final CoreEndpoint resolved = endpoint;
            final String finalFailure = failureMessage;
            runOnUiThread(() -> {
                if (destroyed || isFinishing()) return;
                if (resolved != null) {
                    // Checked again on the UI thread, since the service may have swapped endpoints
                    // after polling ended.
                    if (resolved != CoreService.endpoint()) {
                        showStartupFailure();
                        return;
                    }
                    // coreUrl must be set before loadUrl so onPageFinished can match the finished
                    // URL against it.
                    coreUrl = resolved.url;
                    webView.loadUrl(coreUrl);
                    webView.requestFocus();
                } else {
                    showStartupFailure();
                    // Replaces the generic text that showStartupFailure just wrote with the
                    // specific reason.
                    startupMessage.setText(finalFailure);
                }
            });
        }, "hongguo-tv-startup");
        startupThread.start();
    }

    private void applyFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = getWindow().getDecorView();
        // On API 30 and later the insets controller hides the bars; older versions use
        // immersive-sticky flags. On both, a swipe reveals the bars only briefly.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Fullscreen is restored only when in the foreground, focused, not finishing, and with no
     * editing or keyboard, so the bars are not hidden while typing.
     */
    private final Runnable restoreFullscreen = () -> {
        if (activityForeground && hasWindowFocus() && !isFinishing() && !isDestroyed()
                && !accountEditing && !searchEditing && !isKeyboardVisible()) applyFullscreen();
    };

    private void scheduleFullscreen() {
        View decor = getWindow().getDecorView();
        // Removing before posting keeps at most one pending restore, however many callers ask.
        decor.removeCallbacks(restoreFullscreen);
        decor.post(restoreFullscreen);
    }

    /**
     * When the keyboard goes from shown to hidden, account editing ends and fullscreen is
     * restored. Search editing stays open here.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = () -> {
        boolean visible = isKeyboardVisible();
        if (keyboardVisible && !visible) {
            completeAccountEditing();
            scheduleFullscreen();
        }
        keyboardVisible = visible;
    };

    private boolean isKeyboardVisible() {
        View decor = getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int screen = decor.getRootView().getHeight();
        // The keyboard counts as shown when over a quarter of the root height is covered. With a
        // root of 1080 and a visible frame of 700, 380 > 270, so it is shown. A root height of 0,
        // before layout, gives false.
        return screen > 0 && screen - visible.height() > screen / 4;
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && activityForeground && !accountEditing && !searchEditing
                && !isKeyboardVisible()) {
            applyFullscreen();
        }
    }

    private void startCoreService() {
        // Called before the intent so the service starts from a fresh state.
        CoreService.prepareStart();
        Intent intent = new Intent(this, CoreService.class);
        // From API 26 a background start needs startForegroundService, and the service must then
        // enter the foreground.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
        else startService(intent);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Up maps to 1 and down to 2, matching the bits in routedVerticalKeys. Any other key gives
        // 0.
        int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? 1
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? 2 : 0;
        if (direction != 0) {
            // Swallows the UP of a key whose DOWN went to the page, so the WebView never sees a
            // lone UP.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && (routedVerticalKeys & direction) != 0) {
                routedVerticalKeys &= ~direction;
                return true;
            }
            boolean webRemoteKey = webView.hasFocus() || InputKeyPolicy.routeSearchKey(searchEditing);
            // DOWN and its repeats go to the page when it is ready, focused or receiving search
            // keys, and the input policy allows it. A first up press sends remoteKey(19,false).
            if (event.getAction() == KeyEvent.ACTION_DOWN && pageReady && webRemoteKey
                    && InputKeyPolicy.routeVerticalKey(accountEditing, isKeyboardVisible())) {
                routedVerticalKeys |= direction;
                webView.evaluateJavascript("window.HongguoTV && window.HongguoTV.remoteKey("
                        + event.getKeyCode() + "," + (event.getRepeatCount() > 0) + ")", null);
                return true;
            }
        }
        // Back is consumed on DOWN and UP. Only the first DOWN acts, so holding the key does not
        // repeat it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                requestPageBack();
            }
            return true;
        }
        String command = mediaCommand(event.getKeyCode());
        if (command != null && webView != null) {
            // Play, pause and toggle fire once per press. Forward and rewind repeat while the key
            // is held.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getRepeatCount() == 0
                    || "forward".equals(command) || "rewind".equals(command))) {
                webView.evaluateJavascript(
                        "window.HongguoTV && window.HongguoTV.mediaCommand('" + command + "')", null);
            }
            // Media keys are consumed even when nothing is sent, such as on UP.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void completeAccountEditing() {
        // The flag is cleared before the readiness checks, so editing ends on the native side even
        // if the page can't be told.
        if (!accountEditing) return;
        accountEditing = false;
        if (destroyed || !pageReady || webView == null) return;
        webView.evaluateJavascript(
                "window.HongguoTV && window.HongguoTV.finishAccountEditing()", null);
    }

    private void completeSearchEditing() {
        if (!searchEditing) return;
        searchEditing = false;
        // Also drops a pending back and any routed vertical keys, so no leftover UP is swallowed
        // later.
        inputBackPending = false;
        routedVerticalKeys = 0;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null && webView != null) {
            input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
        scheduleFullscreen();
    }

    /**
     * Returns null for any key that is not a media key, which lets dispatchKeyEvent pass it on.
     */
    private String mediaCommand(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ? "play" : "pause";
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return "toggle";
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) return "forward";
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) return "rewind";
        return null;
    }

    @Override public void onBackPressed() {
        requestPageBack();
    }

    private void requestPageBack() {
        // Order matters: an outstanding page query blocks new ones, then the updater prompt, then
        // an open exit dialog get the back press before the page is asked.
        if (backPending || isFinishing()) return;
        if (appUpdater != null && appUpdater.back()) return;
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.cancel();
            return;
        }
        if (webView == null) {
            showExitConfirmation();
            return;
        }
        // Stays set until the asynchronous JavaScript reply arrives, so rapid presses send only
        // one query.
        backPending = true;
        webView.evaluateJavascript("!!(window.HongguoTV && window.HongguoTV.requestBack())", value -> {
            backPending = false;
            // Anything but true, including null when the page has no handler, counts as unhandled
            // and shows the exit dialog.
            if (!isFinishing() && !isDestroyed() && !"true".equals(value)) showExitConfirmation();
        });
    }

    private void showExitConfirmation() {
        // Each call builds a new dialog and replaces the field.
        exitDialog = new AlertDialog.Builder(this).setTitle("退出红果短剧？")
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("退出", (dialog, which) -> finish()).create();
        // Focus starts on Cancel, so pressing OK on the remote does not exit by accident.
        exitDialog.setOnShowListener(dialog -> exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        // Cancel, Exit or back all dismiss the dialog, and each restores fullscreen.
        exitDialog.setOnDismissListener(dialog -> scheduleFullscreen());
        exitDialog.show();
    }

    @Override protected void onPause() {
        // Native state is reset and editing closed before the page is told to pause and the
        // WebView is paused.
        activityForeground = false;
        inputBackPending = false;
        routedVerticalKeys = 0;
        completeAccountEditing();
        completeSearchEditing();
        if (startupAnimation != null) startupAnimation.stop();
        if (playerBridge != null) playerBridge.onPause();
        if (webView != null) {
            webView.evaluateJavascript(
                    "window.HongguoTV && window.HongguoTV.pauseForBackground()", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        activityForeground = true;
        // The spinner resumes only while the panel shows loading, not the failure state with Retry
        // visible.
        if (startupAnimation != null && startupPanel.getVisibility() == View.VISIBLE
                && startupRetry.getVisibility() != View.VISIBLE) startupAnimation.start();
        applyFullscreen();
        if (webView != null) {
            webView.onResume();
            webView.evaluateJavascript(
                    "window.HongguoTV && window.HongguoTV.resumeFromBackground()", null);
        }
        if (playerBridge != null) playerBridge.onResume();
        if (appUpdater != null) appUpdater.resume();
    }

    /**
     * Called from page JavaScript off the UI thread, so each method hops to the UI thread. Edits
     * start only when the page is ready and the activity is in the foreground.
     */
    public final class InputBridge {
        @JavascriptInterface public void startAccountEditing() {
            runOnUiThread(() -> {
                if (destroyed || !pageReady || !activityForeground || webView == null) return;
                accountEditing = true;
                searchEditing = false;
                inputBackPending = false;
                routedVerticalKeys = 0;
            });
        }

        /**
         * Clears both flags directly and hides the keyboard without calling
         * completeAccountEditing, so the page gets no finishAccountEditing callback.
         */
        @JavascriptInterface public void finishEditing() {
            runOnUiThread(() -> {
                if (destroyed || webView == null) return;
                accountEditing = false;
                searchEditing = false;
                InputMethodManager input =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (input != null) {
                    input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                }
                scheduleFullscreen();
            });
        }

        @JavascriptInterface public void startSearchEditing() {
            runOnUiThread(() -> {
                if (destroyed || !pageReady || !activityForeground || webView == null) return;
                searchEditing = true;
                accountEditing = false;
                inputBackPending = false;
                routedVerticalKeys = 0;
            });
        }

        @JavascriptInterface public void finishSearchEditing() {
            runOnUiThread(() -> {
                if (destroyed || webView == null) return;
                completeSearchEditing();
            });
        }
    }

    @Override protected void onDestroy() {
        // Flags drop first so bridge calls and queued UI callbacks that check destroyed or
        // pageReady do nothing.
        destroyed = true;
        pageReady = false;
        accountEditing = false;
        searchEditing = false;
        if (appUpdater != null) appUpdater.destroy();
        if (startupAnimation != null) startupAnimation.stop();
        // Interrupting the poll thread makes it return without touching the UI.
        if (startupThread != null) startupThread.interrupt();
        View decor = getWindow().getDecorView();
        decor.removeCallbacks(restoreFullscreen);
        decor.setOnSystemUiVisibilityChangeListener(null);
        if (decor.getViewTreeObserver().isAlive()) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        if (playerBridge != null) {
            // The player is released before the WebView whose bridge refers to it.
            playerBridge.destroy();
            playerBridge = null;
        }
        if (webView != null) {
            // The player interface is removed before the WebView stops loading and is destroyed.
            webView.removeJavascriptInterface("HongguoNativePlayer");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
