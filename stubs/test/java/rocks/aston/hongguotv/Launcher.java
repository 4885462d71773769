package rocks.aston.hongguotv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/**
 * Launcher: does the device's part under Robolectric and no more. It installs the app as signed
 * by the release key, launches MainActivity, runs the CoreService start that MainActivity asked
 * for, waits for the WebView to load the core's page and tells the WebViewClient it finished.
 */
final class Launcher implements AutoCloseable {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final ShadowWebViewEngine engine;
    final LinearLayout panel;
    private ServiceController<CoreService> service;

    private Launcher() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The release certificate is set whatever key actually signed this build, whereas Android
        // reports the certificate the installed APK was signed with.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[]{releaseSigner()};
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        ViewGroup root = activity.findViewById(android.R.id.content);
        ViewGroup layers = (ViewGroup) root.getChildAt(0);
        web = (WebView) layers.getChildAt(1);
        panel = (LinearLayout) layers.getChildAt(2);
        engine = Shadow.extract(web);
    }

    /** The activity as launched, before its service has run. */
    static Launcher open() throws Exception {
        return new Launcher();
    }

    /** Launches the app and brings it to its loaded page. */
    static Launcher launch() throws Exception {
        Launcher app = open();
        app.runService();
        app.finishPage();
        return app;
    }

    /** Launches the app with its download proxy setting pointed at the trusted releases stand-in. */
    static Launcher launch(GitHubReleases releases) throws Exception {
        releases.trust();
        RuntimeEnvironment.getApplication().getSharedPreferences("HongguoTVUpdates", Context.MODE_PRIVATE)
                .edit().putString("proxy", releases.proxy()).commit();
        return launch();
    }

    private static Signature releaseSigner() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(GitHubReleases.TEST_DATA, "keys.p12"))) {
            keys.load(input, "hongguo".toCharArray());
        }
        return new Signature(keys.getCertificate("release").getEncoded());
    }

    /** Runs the CoreService start that the activity sent; Robolectric starts no service itself. */
    void runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return;
        if (service == null) service = Robolectric.buildService(CoreService.class, intent).create();
        // Every start gets start id 1, whereas Android gives each start of a service a new,
        // increasing id.
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Waits for the core's page to be loaded, then plays the engine's part of finishing it. */
    void finishPage() {
        idleUntil(() -> engine.getLastLoadedUrl() != null);
        String url = engine.getLastLoadedUrl();
        engine.getWebViewClient().onPageStarted(web, url, null);
        engine.getWebViewClient().onPageFinished(web, url);
        idle();
    }

    TextView message() { return (TextView) panel.getChildAt(1); }
    TextView version() { return (TextView) panel.getChildAt(2); }
    Button retry() { return (Button) panel.getChildAt(3); }

    Notification notification() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications().stream().findFirst().orElse(null);
    }

    Object bridge(String name) {
        return engine.getJavascriptInterface(name);
    }

    /** The page's updater bridge, once the check it started has ended. */
    AppUpdater.Bridge checkedUpdates() {
        AppUpdater.Bridge updates = (AppUpdater.Bridge) bridge("HongguoTVUpdates");
        idleUntil(() -> !updates.getStatus().contains("\"state\":\"checking\""));
        return updates;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Closes the app and stops its service, so the next launch starts a new core. */
    @Override public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        if (service != null) service.destroy();
        idle();
    }
}
