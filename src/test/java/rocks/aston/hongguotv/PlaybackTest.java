/*
 * Robolectric tests for the mpv player bridge, each calling the HongguoNativePlayer adapter as the
 * page would. They read back what the page was told through HongguoNativePlayback event and
 * progress scripts for episode ep1, plus the adapter's diagnostics JSON. told turns the scripts
 * after a mark into short strings, and tick moves the clock 500 ms and returns the latest progress
 * position. The tests cover playing, pausing, seeking and stopping, a replay after the surface is
 * lost, refused requests, decode modes carried to the next play, and the licences dialog.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Matches an event or progress call for ep1 at the end of a script; the second group is the
     * argument text after the id.
     */
    private static final Pattern CALL =
            Pattern.compile("HongguoNativePlayback\\.(event|progress)\\(\"ep1\",(.*)\\)$");

    /** What the page was told since the mark: event names with their data, and progress positions. */
    private static List<String> told(Launcher app, int mark) {
        List<String> calls = new ArrayList<>();
        for (ShadowWebViewEngine.Script script : app.engine.scripts().subList(mark, app.engine.scripts().size())) {
            Matcher call = CALL.matcher(script.source);
            if (!call.find()) continue;
            String arguments = call.group(2);
            // Events lose quotes and empty data, so "frame",{"width":1280,"height":720} becomes
            // frame,{width:1280,height:720} and "playing",{} becomes playing; progress keeps only
            // its first argument.
            calls.add("event".equals(call.group(1)) ? arguments.replace("\"", "").replace(",{}", "")
                    : "progress " + arguments.substring(0, arguments.indexOf(',')));
        }
        return calls;
    }

    private static void play(Launcher app, NativePlayerAdapter player, String source) {
        // A start position of 12 seconds, which becomes 12000 ms, so the first progress lies above
        // 12000.
        player.play("ep1", "{\"source\":\"" + source + "\",\"start_position\":12}");
        Launcher.idle();
    }

    private static long tick(Launcher app, int mark) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Launcher.idle();
        List<String> calls = told(app, mark);
        String last = calls.get(calls.size() - 1);
        // The newest call must be a progress report; its position follows the nine characters of
        // "progress ".
        assertTrue(last, last.startsWith("progress "));
        return Long.parseLong(last.substring(9));
    }

    @Test
    public void anEpisodePlaysPausesSeeksAndStops() throws Exception {
        try (Launcher app = Launcher.launch()) {
            NativePlayerAdapter player = (NativePlayerAdapter) app.bridge("HongguoNativePlayer");
            // The first child of the WebView's parent is the player layer: opaque while playing,
            // transparent once stopped.
            View layer = ((ViewGroup) app.web.getParent()).getChildAt(0);
            int mark = app.engine.scripts().size();
            player.bounds(0, 0, 1, 1);
            play(app, player, CoreService.endpoint().url + "episode.mp4");
            assertEquals(List.of("buffering", "frame,{width:1280,height:720}", "playing"),
                    told(app, mark).subList(0, 3));
            assertEquals(1f, layer.getAlpha(), 0f);
            long first = tick(app, mark);
            long second = tick(app, mark);
            // At speed 1, 500 ms of clock adds exactly 500 ms of position.
            assertTrue(first > 12_000 && second == first + 500);

            mark = app.engine.scripts().size();
            player.pause();
            Launcher.idle();
            player.resume();
            Launcher.idle();
            assertEquals(List.of("paused", "playing"), told(app, mark));

            player.seekTo(40);
            Launcher.idle();
            // Seeking to 40 s and ticking once gives 40000 + 500.
            assertEquals(40_500, tick(app, mark));
            player.seekBy(-10);
            Launcher.idle();
            // From 40500, back 10 s gives 30500, and one tick adds 500 for 31000.
            assertEquals(31_000, tick(app, mark));
            player.setSpeed(2);
            player.setVolume(0.5, false);
            Launcher.idle();
            // At speed 2 one 500 ms tick adds 1000, from 31000 to 32000.
            assertEquals(32_000, tick(app, mark));

            JSONObject diagnostics = new JSONObject(player.diagnostics());
            assertEquals("mpv", diagnostics.getString("engine"));
            assertEquals("playing", diagnostics.getString("state"));
            assertTrue(diagnostics.getBoolean("output_ready"));
            assertEquals(2.0, diagnostics.getDouble("speed"), 0);
            // The page's volume of 0.5 is reported as 50 on mpv's percent scale.
            assertEquals(50.0, diagnostics.getDouble("actual_volume"), 0);
            assertEquals(false, diagnostics.getBoolean("actual_mute"));

            player.stop();
            Launcher.idle();
            assertEquals(0f, layer.getAlpha(), 0f);
        }
    }

    @Test
    public void anEpisodeAfterOneThatEndedBeforeTheSurfaceWasLostStillShowsFrames() throws Exception {
        try (Launcher app = Launcher.launch()) {
            NativePlayerAdapter player = (NativePlayerAdapter) app.bridge("HongguoNativePlayer");
            ViewGroup layers = (ViewGroup) app.web.getParent();
            View layer = layers.getChildAt(0);
            String source = CoreService.endpoint().url + "episode.mp4";
            player.bounds(0, 0, 1, 1);
            play(app, player, source);
            int mark = app.engine.scripts().size();
            // Seeking to MPVLib.DURATION reaches the end, so the page is told ended.
            player.seekTo(MPVLib.DURATION);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Launcher.idle();
            assertTrue(told(app, mark).contains("ended"));

            // In the background the display takes the surface back, and gives a new one on return.
            app.controller.pause().stop();
            // The layer is detached and reattached at the same index, under the WebView.
            layers.removeView(layer);
            layers.addView(layer, 0);
            app.controller.restart().start().resume();
            Launcher.idle();
            mark = app.engine.scripts().size();
            play(app, player, source);
            // The next episode still reports buffering, its first frame and playing.
            assertEquals(List.of("buffering", "frame,{width:1280,height:720}", "playing"),
                    told(app, mark).subList(0, 3));
        }
    }

    @Test
    public void refusedRequestsEndInTheirErrorAndModesCarryToTheNextPlay() throws Exception {
        try (Launcher app = Launcher.launch()) {
            NativePlayerAdapter player = (NativePlayerAdapter) app.bridge("HongguoNativePlayer");
            String source = CoreService.endpoint().url + "episode.mp4";
            int mark = app.engine.scripts().size();
            play(app, player, source);
            // No bounds were sent yet, so play is refused with a display error.
            assertEquals(List.of("error,{kind:display,code:0}"), told(app, mark));

            player.bounds(0, 0, 1, 1);
            mark = app.engine.scripts().size();
            // A file address fails MediaUrlPolicy and ends in a source error.
            play(app, player, "file:///sdcard/x.mp4");
            assertEquals(List.of("error,{kind:source,code:0}"), told(app, mark));

            assertEquals("standard", player.decoderMode());
            player.setDecoderMode("compatibility");
            // An unknown mode is ignored and compatibility stays.
            player.setDecoderMode("turbo");
            assertEquals("compatibility", player.decoderMode());
            play(app, player, source);
            tick(app, mark);
            JSONObject diagnostics = new JSONObject(player.diagnostics());
            assertEquals("no", diagnostics.getString("hwdec_requested"));
            // The next play both requests and uses hwdec "no", the compatibility mode's value.
            assertEquals("no", diagnostics.getString("hwdec_current"));
        }
    }

    @Test
    public void theLicencesDialogShowsTheMpvNotices() throws Exception {
        try (Launcher app = Launcher.launch();
             InputStream notices = app.activity.getAssets().open("mpv-notices.txt")) {
            ((MpvPlayerBridge) app.bridge("HongguoNativePlayer")).showLicenses();
            Launcher.idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("MPV 开源许可", shadowOf(dialog).getTitle().toString());
            // The dialog's view is a scroll view around one text view, whose text must equal the
            // asset read as UTF-8.
            TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
            assertEquals(new String(notices.readAllBytes(), StandardCharsets.UTF_8), text.getText().toString());
            assertEquals("关闭", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }
    }
}
