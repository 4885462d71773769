/*
 * Runs one launch against a local release server, closing the app before the server as the nested
 * try blocks unwind.
 */
package rocks.aston.hongguotv;

import android.app.Notification;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: publishes release 0.2.63 on the GitHub releases stand-in, points the updater's proxy
 * setting at it, launches the app under Robolectric and prints what a person would see.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        try (GitHubReleases releases = new GitHubReleases()) {
            releases.publish(new File(GitHubReleases.TEST_DATA, "release-16.apk"), 16, "0.2.63");
            try (Launcher app = Launcher.launch(releases)) {
                AppUpdater.Bridge updates = app.checkedUpdates();
                Notification notification = app.notification();
                StringBuilder out = new StringBuilder("\n== 红果短剧 ==\n");
                out.append("启动面板: ").append(Launcher.shown(app.panel) ? "显示" : "已隐藏")
                        .append(" | ").append(app.message().getText())
                        .append(" | ").append(app.version().getText())
                        .append(" | 重试按钮").append(Launcher.shown(app.retry()) ? "显示" : "隐藏").append('\n');
                out.append("页面: ").append(app.engine.getLastLoadedUrl()).append('\n');
                out.append("WebView 焦点: ").append(app.web.hasFocus()).append('\n');
                out.append("通知: ").append(notification == null ? "无" : notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT)).append('\n');
                out.append("网页接口: ").append(String.join(", ", app.engine.interfaces())).append('\n');
                out.append("更新状态: ").append(updates.getStatus()).append('\n');
                System.out.println(out);
            }
        }
    }
}
