/*
 * Robolectric tests of the in-app update flow against a local GitHubReleases host. Each test
 * publishes a release and launches the app against it. The page allows the prompt and answers the
 * canShowAppUpdate script, and the test accepts the offer and waits out the download. It then
 * reads the state the bridge reports as JSON and the installer intent the activity starts. The
 * helpers hold that shared sequence, and every test gets a fresh release host before it runs,
 * which is closed after it.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The release build used as the good update; other-16.apk in the same folder is published
     * unchanged and must still be refused.
     */
    private static final File RELEASE = new File(GitHubReleases.TEST_DATA, "release-16.apk");
    private GitHubReleases releases;

    @Before
    public void publishRelease() throws Exception {
        // A new host per test keeps published files from one test out of the next.
        releases = new GitHubReleases();
    }

    @After
    public void closeReleases() {
        releases.close();
    }

    /**
     * getStatus gives a JSON string; the tests read its state, message and proxy fields.
     */
    private static JSONObject status(AppUpdater.Bridge updates) throws Exception {
        return new JSONObject(updates.getStatus());
    }

    /** The page allows the prompt and answers canShowAppUpdate() with true. */
    private static AlertDialog offer(Launcher app, AppUpdater.Bridge updates) {
        // Allowing the prompt makes the app evaluate a query in the page; answering it true lets
        // the offer dialog appear, which is then taken as the latest dialog.
        updates.setPromptAllowed(true);
        Launcher.idle();
        answerTrue(app);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void answerTrue(Launcher app) {
        // The last evaluated script must be exactly the canShowAppUpdate query; its callback
        // receives "true" as a JavaScript evaluation result string.
        ShadowWebViewEngine.Script last = app.engine.scripts().get(app.engine.scripts().size() - 1);
        assertEquals("!!(window.HongguoTV && window.HongguoTV.canShowAppUpdate())", last.source);
        last.callback.onReceiveValue("true");
        Launcher.idle();
    }

    /**
     * Checks, accepts the offer and idles until the state leaves downloading, whether it ends
     * ready or error, so callers read the outcome from the status.
     */
    private static AppUpdater.Bridge download(Launcher app) {
        AppUpdater.Bridge updates = app.checkedUpdates();
        offer(app, updates).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        Launcher.idleUntil(() -> !updates.getStatus().contains("\"state\":\"downloading\""));
        return updates;
    }

    private static void allowInstalls(boolean allowed) {
        // Robolectric's package manager shadow sets what canRequestPackageInstalls reports to the
        // app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void aNewReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        releases.publish(RELEASE, 16, "0.2.63");
        allowInstalls(true);
        try (Launcher app = Launcher.launch(releases)) {
            AppUpdater.Bridge updates = app.checkedUpdates();
            assertEquals("available", status(updates).getString("state"));
            AlertDialog prompt = offer(app, updates);
            assertEquals("发现新版本 0.2.63", shadowOf(prompt).getTitle().toString());
            assertEquals("稍后", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Launcher.idle();
            // After acceptance a progress dialog stays up while the download runs.
            assertEquals("下载更新", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
            Launcher.idleUntil(() -> !updates.getStatus().contains("\"state\":\"downloading\""));
            assertEquals("ready", status(updates).getString("state"));

            // With installs allowed, the installer is started at once through a content URI of the
            // app's own provider; reading that URI back must give the published bytes.
            Intent installer = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("content://rocks.aston.hongguotv.mpv.updates/apk", installer.getData().toString());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            try (InputStream served = app.activity.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), served.readAllBytes());
            }

            // Publishing the build output as code 15, name 0.2.62, must make a fresh check end in
            // current with its message.
            releases.publish(new File(GitHubReleases.TEST_DATA.getParentFile(), "hongguotv.ap_"), 15, "0.2.62");
            updates.check();
            Launcher.idle();
            app.checkedUpdates();
            assertEquals("current", status(updates).getString("state"));
            assertEquals("已是最新版本", status(updates).getString("message"));
        }
    }

    @Test
    public void aCheckOvertakenByTheDownloadLeavesLaterChecksWorking() throws Exception {
        releases.publish(RELEASE, 16, "0.2.63");
        allowInstalls(true);
        try (Launcher app = Launcher.launch(releases)) {
            AppUpdater.Bridge updates = app.checkedUpdates();
            offer(app, updates).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The page checks again after the choice is made and before the download starts.
            shadowOf(Looper.getMainLooper()).runOneTask();
            updates.check();
            Launcher.idle();
            Launcher.idleUntil(() -> !updates.getStatus().contains("\"state\":\"downloading\""));
            assertEquals("ready", status(updates).getString("state"));

            // A further check after the download must start normally and itself complete, so the
            // overtaken check left no busy state behind.
            updates.check();
            assertEquals("checking", status(updates).getString("state"));
            app.checkedUpdates();
        }
    }

    @Test
    public void tamperedOrForeignApksAreRefused() throws Exception {
        for (String apk : new String[]{"release-16.apk", "other-16.apk"}) {
            File asset = releases.publish(new File(GitHubReleases.TEST_DATA, apk), 16, "0.2.63");
            if (apk.startsWith("release")) {
                // One bit in the middle of the release copy is flipped, so its bytes no longer
                // match what was published for it.
                try (RandomAccessFile file = new RandomAccessFile(asset, "rw")) {
                    file.seek(asset.length() / 2);
                    int value = file.read();
                    file.seek(asset.length() / 2);
                    file.write(value ^ 1);
                }
            }
            allowInstalls(true);
            try (Launcher app = Launcher.launch(releases)) {
                JSONObject status = status(download(app));
                assertEquals(apk, "error", status.getString("state"));
                assertTrue(status.getString("message"), status.getString("message").startsWith("下载失败："));
                // A refused download leaves no update.apk in the cache and starts no installer.
                assertFalse(new File(app.activity.getCacheDir(), "app-updates/update.apk").exists());
                assertNull(shadowOf(app.activity).getNextStartedActivity());
            }
        }
    }

    @Test
    public void theInstallerWaitsUntilInstallsAreAllowed() throws Exception {
        releases.publish(RELEASE, 16, "0.2.63");
        allowInstalls(false);
        try (Launcher app = Launcher.launch(releases)) {
            assertEquals("ready", status(download(app)).getString("state"));
            // With installs not allowed the download still ends ready, but a permission dialog
            // comes first, and its positive button opens the unknown-sources settings screen.
            AlertDialog permission = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("允许安装更新", shadowOf(permission).getTitle().toString());
            permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Launcher.idle();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    shadowOf(app.activity).getNextStartedActivity().getAction());

            allowInstalls(true);
            // Pausing and resuming makes the app ask the page again; once the answer is true and
            // installs are now allowed, the installer starts.
            app.controller.pause().resume();
            answerTrue(app);
            assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void downloadSettingsRefuseHttpAndACancelledVersionIsNotOfferedAgain() throws Exception {
        releases.publish(RELEASE, 16, "0.2.63");
        try (Launcher app = Launcher.launch(releases);
             ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppUpdater.Bridge updates = app.checkedUpdates();
            String[] proxies = {"http://proxy.example/", "https://127.0.0.1:" + stalled.getLocalPort() + "/"};
            for (String proxy : proxies) {
                updates.configure();
                Launcher.idle();
                AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                assertEquals("下载设置", shadowOf(settings).getTitle().toString());
                ((EditText) ((LinearLayout) shadowOf(settings).getView()).getChildAt(0)).setText(proxy);
                settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Launcher.idle();
            }
            // The http proxy was refused with its message; the https one, which never answers, was kept.
            assertEquals(proxies[1], status(updates).getString("proxy"));

            // With the stalled proxy kept, the accepted offer keeps downloading; the progress
            // dialog's negative button cancels it, returning the state to available.
            offer(app, updates).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Launcher.idle();
            assertEquals("downloading", status(updates).getString("state"));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Launcher.idle();
            assertEquals("available", status(updates).getString("state"));
            assertEquals("已取消下载", status(updates).getString("message"));

            // After a cancel, allowing the prompt again must evaluate no new script, so the
            // cancelled version is not offered a second time.
            int scripts = app.engine.scripts().size();
            updates.setPromptAllowed(true);
            Launcher.idle();
            assertEquals(scripts, app.engine.scripts().size());
        }
    }
}
