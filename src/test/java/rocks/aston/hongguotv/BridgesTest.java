/*
 * Robolectric tests that launch the activity through Launcher, send remote keys and call the
 * page's JavaScript bridges directly, then check the scripts the WebView engine was asked to
 * evaluate. Each check records a mark in the script list first, so it sees only what one step
 * produced. The helpers key, press and back deliver events the way a device does and answer the
 * page's requestBack query. Together the tests cover key forwarding with repeats, the exit dialog,
 * editing states, stored preferences, when device diagnostics are available, and pausing the page
 * and the episode when the activity goes to the background.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The page's bridges and the remote, played as the page and a person would. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /** Delivers a key as a device does: to the views before the input method, then to the activity. */
    private static boolean key(Launcher app, int action, int code, int repeat) {
        // Down and event times are zero; a repeat above zero marks an auto-repeat of a held key.
        KeyEvent event = new KeyEvent(0, 0, action, code, repeat);
        // Views get the key before the input method, and the activity only if no view consumed it;
        // the short-circuit keeps one key from being handled twice.
        boolean handled = app.activity.getWindow().getDecorView().dispatchKeyEventPreIme(event)
                || app.activity.dispatchKeyEvent(event);
        Launcher.idle();
        return handled;
    }

    private static void press(Launcher app, int code) {
        key(app, KeyEvent.ACTION_DOWN, code, 0);
        key(app, KeyEvent.ACTION_UP, code, 0);
    }

    private static String lastScript(Launcher app) {
        // The source text of the most recently evaluated script.
        return app.engine.scripts().get(app.engine.scripts().size() - 1).source;
    }

    /** Presses back and lets the page answer requestBack(). */
    private static void back(Launcher app, String answer) {
        // The index where the first script caused by this back press will land.
        int mark = app.engine.scripts().size();
        press(app, KeyEvent.KEYCODE_BACK);
        // The first script after back must be the requestBack query; its callback is answered in
        // place of the page.
        ShadowWebViewEngine.Script asked = app.engine.scripts().get(mark);
        assertEquals("!!(window.HongguoTV && window.HongguoTV.requestBack())", asked.source);
        // The answer is JSON text as evaluateJavascript reports it, such as "true", "false" or
        // "null".
        asked.callback.onReceiveValue(answer);
        Launcher.idle();
    }

    @Test
    public void remoteKeysReachThePageAndBackAsksBeforeExit() throws Exception {
        try (Launcher app = Launcher.launch()) {
            key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
            key(app, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1);
            // The held up key reaches the page as remoteKey(19,true): 19 is the up key code and
            // true marks the repeat.
            assertEquals("window.HongguoTV && window.HongguoTV.remoteKey(19,true)", lastScript(app));
            int mark = app.engine.scripts().size();
            assertTrue(key(app, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
            press(app, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals("window.HongguoTV && window.HongguoTV.remoteKey(20,false)", lastScript(app));
            // Key-up events are reported handled but add no script, so the lone key-up and the
            // down-then-up press add exactly one script.
            assertEquals(mark + 1, app.engine.scripts().size());

            mark = app.engine.scripts().size();
            // Each row is a key code and its repeat count.
            int[][] keys = {{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0}, {KeyEvent.KEYCODE_MEDIA_PLAY, 0},
                    {KeyEvent.KEYCODE_MEDIA_PLAY, 1}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 0},
                    {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 1},
                    {KeyEvent.KEYCODE_MEDIA_REWIND, 0}};
            for (int[] held : keys) key(app, KeyEvent.ACTION_DOWN, held[0], held[1]);
            StringBuilder commands = new StringBuilder();
            for (ShadowWebViewEngine.Script script : app.engine.scripts().subList(mark, app.engine.scripts().size())) {
                // Keeps just the command name of each mediaCommand call, with a trailing space.
                commands.append(script.source.replaceAll(".*mediaCommand\\('(\\w+)'\\)", "$1 "));
            }
            // Play-pause maps to toggle; a repeated play adds nothing while a repeated fast
            // forward is sent again.
            assertEquals("toggle play pause forward forward rewind ", commands.toString());

            back(app, "true");
            // With "true" the page has handled back itself, so no exit dialog appears.
            assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
            back(app, "false");
            AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("退出红果短剧？", shadowOf(exit).getTitle().toString());
            // With "false" the dialog opens with focus on the cancel button, so confirming needs a
            // move to the other button.
            assertTrue(exit.getButton(AlertDialog.BUTTON_NEGATIVE).isFocused());
            exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Launcher.idle();
            assertFalse(exit.isShowing());
            // A "null" answer also opens the dialog, and its positive button finishes the
            // activity.
            back(app, "null");
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Launcher.idle();
            assertTrue(app.activity.isFinishing());
        }
    }

    @Test
    public void editingKeepsBackForTheFieldOnceThePageIsReady() throws Exception {
        try (Launcher app = Launcher.open()) {
            MainActivity.InputBridge input = (MainActivity.InputBridge) app.bridge("HongguoTVInput");
            input.startSearchEditing();
            input.startAccountEditing();
            Launcher.idle();
            // Before the page is ready, editing flags do not keep back; it still asks the page.
            back(app, "true");
            app.runService();
            app.finishPage();

            InputMethodManager keyboard = app.activity.getSystemService(InputMethodManager.class);
            input.startSearchEditing();
            Launcher.idle();
            // Search editing with the keyboard up: back closes the keyboard and sends the page
            // nothing.
            keyboard.showSoftInput(app.web, 0);
            int mark = app.engine.scripts().size();
            press(app, KeyEvent.KEYCODE_BACK);
            assertEquals(mark, app.engine.scripts().size());
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
            // The next back asks the page again.
            back(app, "true");

            input.startSearchEditing();
            Launcher.idle();
            // Focus moves off the WebView, here to a view added for it.
            android.view.View elsewhere = new android.view.View(app.activity);
            elsewhere.setFocusable(true);
            ((android.view.ViewGroup) app.web.getParent()).addView(elsewhere);
            assertTrue(elsewhere.requestFocus());
            assertFalse(app.web.hasFocus());
            // While search is edited, down still reaches the page though another view holds focus.
            press(app, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals("window.HongguoTV && window.HongguoTV.remoteKey(20,false)", lastScript(app));

            app.web.requestFocus();
            input.startAccountEditing();
            Launcher.idle();
            mark = app.engine.scripts().size();
            press(app, KeyEvent.KEYCODE_BACK);
            assertEquals(mark + 1, app.engine.scripts().size());
            // With an account field edited, back sends only finishAccountEditing instead of
            // requestBack.
            assertEquals("window.HongguoTV && window.HongguoTV.finishAccountEditing()", lastScript(app));
        }
    }

    @Test
    public void preferencesAreKeptAndBadValuesRefused() throws Exception {
        String settings = "{\"autoplay\":true}";
        try (Launcher app = Launcher.launch()) {
            PlaybackPreferences preferences = (PlaybackPreferences) app.bridge("HongguoTVPreferences");
            // Before any write, settings read as an empty object and the sidebar as expanded.
            assertEquals("{}", preferences.read());
            assertEquals("expanded", preferences.readSidebarDisplay());
            preferences.write(settings);
            preferences.writeSidebarDisplay("icons");
            // A null setting, one of 4097 characters and an unknown sidebar value are each
            // refused.
            assertThrows(IllegalArgumentException.class, () -> preferences.write(null));
            assertThrows(IllegalArgumentException.class, () -> preferences.write("x".repeat(4097)));
            assertThrows(IllegalArgumentException.class, () -> preferences.writeSidebarDisplay("wide"));
        }
        // A second launch reads the stored values, so they outlive the first activity.
        try (Launcher again = Launcher.open()) {
            PlaybackPreferences preferences = (PlaybackPreferences) again.bridge("HongguoTVPreferences");
            assertEquals(settings, preferences.read());
            assertEquals("icons", preferences.readSidebarDisplay());
        }
    }

    @Test
    public void deviceDiagnosticsOnlyReachTheReadyPage() throws Exception {
        Object diagnostics;
        try (Launcher app = Launcher.open()) {
            diagnostics = app.bridge("HongguoTVDiagnostics");
            // Before the page is ready the bridge returns an empty object.
            assertEquals("{}", readDevice(diagnostics));
            app.runService();
            app.finishPage();
            JSONObject device = new JSONObject(readDevice(diagnostics));
            assertEquals(android.os.Build.MODEL, device.getString("model"));
            assertEquals(app.activity.getResources().getDisplayMetrics().widthPixels, device.getInt("screen_width"));
        }
        // After the launch is closed the same bridge object returns an empty object again.
        assertEquals("{}", readDevice(diagnostics));
    }

    private static String readDevice(Object diagnostics) throws Exception {
        java.lang.reflect.Method method = diagnostics.getClass().getMethod("readDevice");
        // getMethod finds only public methods; setAccessible lets the call pass when the declaring
        // class itself is not public.
        method.setAccessible(true);
        return (String) method.invoke(diagnostics);
    }

    @Test
    public void backgroundPausesThePageAndTheEpisode() throws Exception {
        try (Launcher app = Launcher.launch()) {
            NativePlayerAdapter player = (NativePlayerAdapter) app.bridge("HongguoNativePlayer");
            // The full WebView as bounds, since play without bounds ends in a display error.
            player.bounds(0, 0, 1, 1);
            player.play("ep1", "{\"source\":\"" + CoreService.endpoint().url + "episode.mp4\"}");
            Launcher.idle();
            int mark = app.engine.scripts().size();
            app.controller.pause();
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Launcher.idle();
            assertEquals("window.HongguoTV && window.HongguoTV.pauseForBackground()",
                    app.engine.scripts().get(mark).source);
            // Backgrounding tells the page first and also pauses the episode, as the diagnostics
            // report.
            assertTrue(new JSONObject(player.diagnostics()).getBoolean("actual_pause"));

            mark = app.engine.scripts().size();
            app.controller.resume();
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Launcher.idle();
            assertEquals("window.HongguoTV && window.HongguoTV.resumeFromBackground()",
                    app.engine.scripts().get(mark).source);
            // Resuming tells the page and clears the pause again.
            assertFalse(new JSONObject(player.diagnostics()).getBoolean("actual_pause"));
        }
    }
}
