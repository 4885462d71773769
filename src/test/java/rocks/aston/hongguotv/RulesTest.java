package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that playback, the start and the remote rest on, each with its rejected cases. */
public class RulesTest {
    @Test
    public void mediaUrlsAreOnlyAbsoluteHttpWithAHost() {
        assertTrue(MediaUrlPolicy.valid("https://cdn.example.com/a/episode.mp4?t=1"));
        assertTrue(MediaUrlPolicy.valid("http://127.0.0.1:8080/episode.mp4"));
        for (String refused : new String[]{null, "", "file:///sdcard/x.mp4", "/episode.mp4",
                "ftp://example.com/x.mp4", "lavfi://color", "http:///x.mp4", "https://user:pw@example.com/x.mp4",
                "https://example.com/a b.mp4", "https://example.com/a\tb", "https://example.com/\u0000x"}) {
            assertFalse(refused, MediaUrlPolicy.valid(refused));
        }
        String prefix = "https://example.com/";
        assertTrue(MediaUrlPolicy.valid(prefix + "a".repeat(4096 - prefix.length())));
        assertFalse(MediaUrlPolicy.valid(prefix + "a".repeat(4097 - prefix.length())));
    }

    @Test
    public void boundsAreFractionsOfTheWebView() {
        assertTrue(PlaybackBounds.valid(0, 0, 1, 1));
        assertTrue(PlaybackBounds.valid(1, 1, 0.5f, 0.5f));
        assertFalse(PlaybackBounds.valid(-0.1f, 0, 1, 1));
        assertFalse(PlaybackBounds.valid(0, 1.1f, 1, 1));
        assertFalse(PlaybackBounds.valid(0, 0, 0, 1));
        assertFalse(PlaybackBounds.valid(0, 0, 1, 1.01f));
        assertFalse(PlaybackBounds.valid(Float.NaN, 0, 1, 1));
        assertFalse(PlaybackBounds.valid(0, 0, Float.POSITIVE_INFINITY, 1));
        assertTrue(PlaybackBounds.visible(1, 1));
        assertFalse(PlaybackBounds.visible(0, 10));
        assertFalse(PlaybackBounds.visible(10, -1));
    }

    @Test
    public void decodeModesShareThePageSettingAndFallBackToStandard() {
        assertEquals("mediacodec-copy", MpvDecodeMode.requested("standard").hwdec);
        assertEquals("no", MpvDecodeMode.requested("compatibility").hwdec);
        assertNull(MpvDecodeMode.requested("turbo"));
        assertNull(MpvDecodeMode.requested(null));
        assertEquals(MpvDecodeMode.COMPATIBILITY, MpvDecodeMode.stored("compatibility"));
        assertEquals(MpvDecodeMode.STANDARD, MpvDecodeMode.stored("turbo"));
        assertEquals(MpvDecodeMode.STANDARD, MpvDecodeMode.stored(null));
    }

    @Test
    public void outputIsReadyOnlyAfterEveryStep() {
        MpvOutputState output = new MpvOutputState();
        output.attached = output.loaded = output.restarted = output.configured = true;
        output.width = 1280;
        output.height = 720;
        output.surfaceWidth = 320;
        output.surfaceHeight = 470;
        assertTrue(output.ready(true));
        assertFalse(output.ready(false));
        output.restarted = false;
        assertFalse(output.ready(true));
        output.restarted = true;
        output.surfaceHeight = 0;
        assertFalse(output.ready(true));
        output.surfaceHeight = 470;
        output.width = 0;
        assertFalse(output.ready(true));
        for (int i = 1; i <= 10; i++) output.message(i, -i);
        assertEquals("3:-3 4:-4 5:-5 6:-6 7:-7 8:-8 9:-9 10:-10", output.messages());
    }

    @Test
    public void verticalKeysLeaveTheInputMethodAlone() {
        assertTrue(InputKeyPolicy.routeSearchKey(true));
        assertFalse(InputKeyPolicy.routeSearchKey(false));
        assertTrue(InputKeyPolicy.routeVerticalKey(false, false));
        assertFalse(InputKeyPolicy.routeVerticalKey(true, false));
        assertFalse(InputKeyPolicy.routeVerticalKey(false, true));
    }

    @Test
    public void onlyThisCoreOfThisBuildMatches() {
        CoreEndpoint endpoint = new CoreEndpoint(8123, "id-1");
        assertEquals("http://127.0.0.1:8123/", endpoint.url);
        assertTrue(endpoint.matches("hongguo-tv-core", "id-1", "0.2.62-a", "0.2.62-a"));
        assertFalse(endpoint.matches("other-core", "id-1", "0.2.62-a", "0.2.62-a"));
        assertFalse(endpoint.matches("hongguo-tv-core", "id-2", "0.2.62-a", "0.2.62-a"));
        assertFalse(endpoint.matches("hongguo-tv-core", "id-1", "0.2.61-a", "0.2.62-a"));
        assertFalse(endpoint.matches("hongguo-tv-core", "id-1", null, "0.2.62-a"));
    }

    @Test
    public void startPositionsAreBoundedMilliseconds() {
        assertEquals(12_000L, PlaybackStart.positionMs(12, false));
        assertEquals(0L, PlaybackStart.positionMs(12, true));
        assertEquals(0L, PlaybackStart.positionMs(Double.NaN, false));
        assertEquals(0L, PlaybackStart.positionMs(Double.POSITIVE_INFINITY, false));
        assertEquals(0L, PlaybackStart.positionMs(-5, false));
        assertEquals(86_400_000L, PlaybackStart.positionMs(90_000, false));
    }
}
