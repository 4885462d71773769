/*
 * Robolectric tests of the launcher's startup. The first launches with a core that answers, then
 * checks several results: the loaded page, the core's status endpoint, the hidden panel, the
 * version label, web view focus and the running notification. The second opens without a core
 * answering and advances the emulated clock until the retry button shows. It then clicks retry,
 * drives the service and page to completion, and expects the core page to load.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void theAppOpensTheCorePageOnceItsCoreAnswers() throws Exception {
        try (Launcher app = Launcher.launch()) {
            CoreEndpoint endpoint = CoreService.endpoint();
            assertEquals(endpoint.url, app.engine.getLastLoadedUrl());
            // The status path is appended to the loaded URL, so that URL must end in a slash; the
            // instance_id in the reply must equal the one the endpoint reports.
            try (InputStream status = new URL(endpoint.url + "api/v1/status").openStream()) {
                JSONObject body = new JSONObject(new String(status.readAllBytes(), StandardCharsets.UTF_8));
                assertEquals(endpoint.instanceId, body.getString("instance_id"));
            }
            assertFalse(Launcher.shown(app.panel));
            assertEquals("版本 0.2.62", app.version().getText().toString());
            assertTrue(app.web.hasFocus());
            Notification notification = app.notification();
            assertEquals("红果短剧", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("本机服务正在运行", notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void aCoreThatNeverAnswersOffersARetryThatBringsThePage() throws Exception {
        try (Launcher app = Launcher.open()) {
            assertEquals("正在启动红果短剧…", app.message().getText().toString());
            assertFalse(Launcher.shown(app.retry()));
            // The app's 30 s pass on Robolectric's clock, whenever the poll began.
            Launcher.idleUntil(() -> {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                return Launcher.shown(app.retry());
            });
            assertEquals("本机服务连接失败，请重试", app.message().getText().toString());
            assertTrue(Launcher.shown(app.panel));

            // The click alone only restarts the attempt; runService and finishPage then complete
            // the service start and page load, after which the panel must be hidden and the core
            // URL loaded.
            app.retry().performClick();
            app.runService();
            app.finishPage();
            assertFalse(Launcher.shown(app.panel));
            assertEquals(CoreService.endpoint().url, app.engine.getLastLoadedUrl());
        }
    }
}
