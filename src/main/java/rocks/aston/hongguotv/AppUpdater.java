/*
 * Checks a remote JSON manifest for a newer build, downloads the package and hands it to the
 * system installer. Network and file work runs on one background worker thread, and state and
 * dialog changes are posted back to the UI thread. Every job captures a generation number, and
 * checkNow, beginDownload, cancelDownload and destroy each increment it, so stale callbacks and
 * reads stop through valid or ensureValid. Status is flattened into a JSON snapshot by publish,
 * which Bridge exposes to page scripts along with check, configure and prompt-permission calls
 * that only act when the host reports trusted. The owner calls start once, resume when the
 * activity returns (needed for the install-permission round trip) and destroy at the end.
 */
package rocks.aston.hongguotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** 应用内更新器：只通过 HTTPS 下载，并在 SHA-256、包名、签名和 versionCode 全部校验通过后才交给系统安装。 */
final class AppUpdater {
    /**
     * Carries the host's answer on whether a dialog may appear now; maybePrompt and resume only
     * act when it reports true.
     */
    interface PromptCheck { void result(boolean allowed); }

    /**
     * Gates supplied by the owning activity: foreground and trusted are polled before dialogs or
     * an installer launch, allowPrompt is asked asynchronously before a prompt, and restoreFocus
     * runs after a dialog opened through show is dismissed.
     */
    interface Host {
        boolean foreground();
        boolean trusted();
        void allowPrompt(PromptCheck check);
        void restoreFocus();
    }

    private final Activity activity;
    private final Host host;
    private final SharedPreferences preferences;
    /**
     * A single thread, so cache cleanup, manifest checks and downloads run one after another and
     * never overlap on the shared files.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A job whose captured id no longer equals this value stops at its next valid or ensureValid
     * check.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final File directory;
    private final File partial;
    private final File apk;
    /**
     * The connection currently in use, kept so cancelDownload and destroy can disconnect it from
     * the UI thread and unblock a worker read; it is cleared only if it still points at the link
     * being closed.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean destroyed;
    /**
     * Volatile because Bridge getters run on the script binding thread while publish writes it
     * elsewhere.
     */
    private volatile String snapshot = "{}";
    private String proxy;
    private Manifest latest;
    private AlertDialog dialog;
    private ProgressBar progress;
    private TextView progressText;
    private boolean started;
    private boolean checking;
    private boolean downloading;
    private boolean waitingPermission;
    private boolean promptAllowed;
    private boolean promptCheckPending;
    private boolean manualPrompt;
    /**
     * One of idle, available, checking, downloading, error, incompatible, current or ready;
     * maybePrompt acts only on available and resume only on ready.
     */
    private String state = "idle";
    private String message = "";
    private long downloaded;

    AppUpdater(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        preferences = activity.getSharedPreferences("HongguoTVUpdates", Activity.MODE_PRIVATE);
        String saved = preferences.getString("proxy", UpdatePolicy.DEFAULT_PROXY);
        // A stored proxy that proxyPrefix rejects falls back to the default instead of failing
        // construction.
        try { proxy = UpdatePolicy.proxyPrefix(saved); } catch (IllegalArgumentException ignored) { proxy = UpdatePolicy.DEFAULT_PROXY; }
        directory = new File(activity.getCacheDir(), "app-updates");
        partial = new File(directory, "update.part");
        apk = new File(directory, "update.apk");
        // A missing or invalid saved manifest leaves latest null, so status starts as idle.
        try { latest = new Manifest(new JSONObject(preferences.getString("manifest", "{}")), activity.getPackageName()); } catch (Exception ignored) { latest = null; }
        // A cached manifest whose code is above 15, the current_code reported by publish, and
        // whose min_sdk the device meets restores the available state before any network call.
        if (latest != null && latest.code > 15 && latest.minSdk <= Build.VERSION.SDK_INT) state = "available";
        publish();
    }

    /**
     * Idempotent. The first call queues cache cleanup ahead of any check on the single worker,
     * then runs an automatic check only when UpdatePolicy.automaticCheckDue accepts the current
     * and last attempt times.
     */
    void start() {
        if (started || destroyed) return;
        started = true;
        worker.execute(this::cleanupCache);
        long now = System.currentTimeMillis();
        long last = preferences.getLong("last_auto_attempt", 0L);
        if (UpdatePolicy.automaticCheckDue(now, last)) {
            // The attempt time is stored before the check runs, so a failing check still counts
            // and is not repeated until automaticCheckDue accepts again.
            preferences.edit().putLong("last_auto_attempt", now).apply();
            checkNow(false);
        }
    }

    /**
     * A partial download is always removed. A finished package survives only if the package
     * manager can parse it, its versionCode is above 15 and it is under 24 hours old; one written
     * 25 hours ago (90,000,000 ms > 86,400,000 ms) is deleted and must be fetched again.
     */
    private void cleanupCache() {
        directory.mkdirs();
        partial.delete();
        if (!apk.isFile()) return;
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null || info.versionCode <= 15 || System.currentTimeMillis() - apk.lastModified() > 24L * 60L * 60L * 1000L) apk.delete();
    }

    /**
     * Ignored while a check or download is in progress. manual lets maybePrompt show the dialog
     * even for a version the user dismissed earlier.
     */
    private void checkNow(boolean manual) {
        if (destroyed || downloading || checking) return;
        checking = true;
        manualPrompt = manual;
        state = "checking";
        message = "正在检查更新…";
        publish();
        int id = generation.incrementAndGet();
        String configured = proxy;
        worker.execute(() -> {
            Manifest result = null;
            String error = "暂时无法连接更新服务，请稍后重试";
            // The timestamp makes each request URL unique, alongside the no-cache header set in
            // open. Sources are tried in order and the loop stops at the first that yields a valid
            // Manifest; each failure overwrites error, so the reported reason is from the last
            // source tried.
            for (String source : UpdatePolicy.sources(UpdatePolicy.manifestUrl("mpv") + "?check=" + System.currentTimeMillis(), configured)) {
                if (!valid(id)) return;
                try { result = new Manifest(new JSONObject(readManifest(source, id)), activity.getPackageName()); break; } catch (Exception cause) { error = friendly(cause); }
            }
            final Manifest finished = result;
            final String finalError = error;
            activity.runOnUiThread(() -> {
                // Stale results are dropped, including a check overtaken by beginDownload, which
                // clears checking itself.
                if (!valid(id)) return;
                checking = false;
                if (finished == null) {
                    state = "error";
                    message = "检查失败：" + finalError;
                } else {
                    latest = finished;
                    // Persisting the raw JSON lets the constructor rebuild latest on the next
                    // launch.
                    preferences.edit().putString("manifest", finished.json.toString()).apply();
                    // Incompatibility is tested first, so a newer build needing a higher API level
                    // reports incompatible rather than available.
                    if (finished.minSdk > Build.VERSION.SDK_INT) {
                        state = "incompatible";
                        message = "新版本需要更高版本的 Android";
                    } else if (finished.code > 15) {
                        state = "available";
                        message = "发现新版本 " + finished.name;
                    } else {
                        state = "current";
                        message = "已是最新版本";
                    }
                }
                publish();
                maybePrompt();
            });
        });
    }

    /**
     * Buffers the body in memory with a 64 KiB cap tested before each write: 61,440 bytes plus a
     * 4,096-byte chunk is exactly 65,536 and passes, but one more byte throws. Cancellation is
     * checked between chunks, and the link is always disconnected and the shared reference
     * cleared.
     */
    private String readManifest(String url, int id) throws Exception {
        HttpURLConnection link = open(url, id);
        try (InputStream stream = link.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1;) {
                ensureValid(id);
                if (bytes.size() + read > 64 * 1024) throw new IOException("版本信息超过大小限制");
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        } finally {
            link.disconnect();
            if (connection == link) connection = null;
        }
    }

    /**
     * Follows redirects by hand so every hop is revalidated: each URL, including a relative
     * Location resolved against the current one, must be https without user info. At most six
     * requests are made, the first plus five redirects; a sixth redirect ends the loop with the
     * too-many-redirects error. Only status 200 returns a connection, which the caller must
     * disconnect.
     */
    private HttpURLConnection open(String address, int id) throws Exception {
        URL url = new URL(address);
        for (int redirect = 0; redirect < 6; redirect++) {
            ensureValid(id);
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("更新连接必须使用 HTTPS");
            HttpURLConnection link = (HttpURLConnection) url.openConnection();
            // Published before connecting so a cancel can disconnect it while getResponseCode
            // blocks.
            connection = link;
            link.setConnectTimeout(8000);
            link.setReadTimeout(15000);
            link.setInstanceFollowRedirects(false);
            link.setUseCaches(false);
            link.setRequestProperty("Cache-Control", "no-cache");
            // Identity encoding keeps the received byte count comparable with Content-Length and
            // the manifest size and hash.
            link.setRequestProperty("Accept-Encoding", "identity");
            link.setRequestProperty("User-Agent", "HongguoTV/0.2.62");
            int code;
            // A failed request is disconnected before the error is rethrown.
            try { code = link.getResponseCode(); } catch (Exception error) { link.disconnect(); throw error; }
            ensureValid(id);
            if (code >= 300 && code <= 399) {
                String location = link.getHeaderField("Location");
                link.disconnect();
                if (location == null) throw new IOException("下载重定向缺少地址");
                url = new URL(url, location);
                continue;
            }
            if (code != 200) {
                link.disconnect();
                throw new IOException("更新服务返回 HTTP " + code);
            }
            return link;
        }
        throw new IOException("更新连接重定向次数过多");
    }

    /**
     * Prompts need: not destroyed, host foreground and trusted, prompts allowed by the page
     * through setPromptAllowed, a live activity, and no other dialog from show currently open.
     */
    private boolean canShow() {
        return !destroyed && host.foreground() && host.trusted() && promptAllowed && !activity.isFinishing()
                && !activity.isDestroyed() && dialog == null;
    }

    /**
     * Automatic prompts are suppressed for any version at or below the stored dismissed_code,
     * while a manual check bypasses that. promptCheckPending stops a second allowPrompt request
     * while one is outstanding.
     */
    private void maybePrompt() {
        if (!"available".equals(state) || latest == null || !canShow() || promptCheckPending) return;
        if (!manualPrompt && preferences.getInt("dismissed_code", 0) >= latest.code) return;
        Manifest current = latest;
        promptCheckPending = true;
        // The answer may arrive later, so every condition is rechecked and the prompt is dropped
        // if latest was replaced meanwhile.
        host.allowPrompt(allowed -> {
            promptCheckPending = false;
            if (!allowed || !canShow() || current != latest || !"available".equals(state)) return;
            // Consumed once the dialog is actually built, so later automatic calls honour the
            // dismissal again.
            manualPrompt = false;
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + current.name)
                    .setMessage((current.notes.isEmpty() ? "红果短剧有新版本可以安装。" : current.notes)
                            + "\n\n覆盖升级保留账号和记录。")
                    .setNegativeButton("稍后", (d, w) -> defer(current))
                    .setPositiveButton("立即更新", (d, w) -> beginDownload(current))
                    .create();
            // Back or an outside tap counts as a deferral, like the later button.
            alert.setOnCancelListener(d -> defer(current));
            show(alert, DialogInterface.BUTTON_NEGATIVE);
        });
    }

    /**
     * Stores the code so automatic prompts stay silent for this version and older ones; a manifest
     * with a higher code prompts again.
     */
    private void defer(Manifest manifest) {
        preferences.edit().putInt("dismissed_code", manifest.code).apply();
    }

    /**
     * Dialogs go through here so dialog tracks the visible one. The dismiss listener clears it
     * only if it was not already replaced, then returns focus to the host unless destroyed.
     */
    private void show(AlertDialog alert, int defaultButton) {
        dialog = alert;
        alert.setOnShowListener(d -> alert.getButton(defaultButton).requestFocus());
        alert.setOnDismissListener(d -> { if (dialog == alert) dialog = null; if (!destroyed) host.restoreFocus(); });
        alert.show();
    }

    /**
     * Posted to the decor view so it runs on a later UI pass after the button callback returns. It
     * closes the tracked dialog itself, so the progress dialog becomes the one show tracks.
     */
    private void beginDownload(Manifest target) {
        activity.getWindow().getDecorView().post(() -> {
            if (destroyed || downloading) return;
            if (dialog != null) { AlertDialog old = dialog; dialog = null; old.dismiss(); }
            downloading = true;
            checking = false;
            downloaded = 0;
            state = "downloading";
            message = "正在下载 " + target.name;
            publish();
            // A new generation also invalidates any check still running; its callback is then
            // dropped, so checking is cleared above.
            int jobId = generation.incrementAndGet();
            showDownloadProgress();
            String configured = proxy;
            worker.execute(() -> download(target, configured, jobId));
        });
    }

    /**
     * Starts indeterminate until the first progress report. progress and progressText stay
     * referenced until dismissDialog nulls them, and any cancel of this dialog calls
     * cancelDownload.
     */
    private void showDownloadProgress() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels by display density, e.g. 24 × 2.0 = 48 px on a density-2
        // screen.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        progressText = new TextView(activity);
        progressText.setText("正在连接下载服务…");
        progressText.setTextSize(17);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(true);
        layout.addView(progressText);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        layout.addView(progress, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle("下载更新")
                .setView(layout)
                .setNegativeButton("取消", (d, w) -> cancelDownload())
                .create();
        alert.setOnCancelListener(d -> cancelDownload());
        show(alert, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Runs on the worker. A cached package with matching length and hash is reverified and reused
     * without network. Otherwise each source is tried in turn, streaming into the partial file,
     * which is renamed to the final package only after verifyArchive accepts it. An exception from
     * one source moves on to the next; when all fail, the last friendly error is reported and both
     * files are removed.
     */
    private void download(Manifest target, String configured, int id) {
        try {
            directory.mkdirs();
            if (apk.isFile() && apk.length() == target.bytes && hash(apk).equals(target.sha256)) {
                verifyArchive(target, apk);
                completed(target, id);
                return;
            }
            // A cached file that failed the size or hash test is removed before fetching.
            apk.delete();
            String lastError = "下载暂时不可用";
            boolean fallback = false;
            for (String source : UpdatePolicy.sources(target.url, configured)) {
                HttpURLConnection link = null;
                try {
                    ensureValid(id);
                    partial.delete();
                    // False only for the first source; later attempts show the fallback text.
                    final boolean viaProxy = fallback;
                    // Resets the counter and returns the bar to indeterminate mode for each new
                    // attempt.
                    activity.runOnUiThread(() -> {
                        if (!valid(id)) return;
                        downloaded = 0;
                        message = viaProxy ? "代理下载失败，正在尝试 GitHub 直连…" : "正在连接下载服务…";
                        publish();
                        if (progress != null) progress.setIndeterminate(true);
                        if (progressText != null) progressText.setText(message);
                    });
                    link = open(source, id);
                    try (InputStream input = link.getInputStream()) {
                        String length = link.getHeaderField("Content-Length");
                        long expected = length == null ? -1 : Long.parseLong(length);
                        // A missing header gives -1 and skips this early test, while a non-numeric
                        // one throws and moves on to the next source; the expected size and hash
                        // are still handed to copyChecked.
                        if (expected > 0 && expected != target.bytes) throw new IOException("安装包大小不匹配");
                        UpdateFiles.copyChecked(input, partial, target.bytes, target.sha256, new UpdateFiles.Monitor() {
                            private long lastProgress;
                            // Throws once this job is stale, turning a cancel into an exception
                            // inside the copy.
                            public void check() throws IOException { ensureValid(id); }
                            public void progress(long total) {
                                long now = SystemClock.elapsedRealtime();
                                // Throttles UI posts to at most one per 250 ms of elapsed time.
                                if (now - lastProgress > 250) {
                                    lastProgress = now;
                                    updateProgress(total, target.bytes, id);
                                }
                            }
                        });
                    } finally {
                        link.disconnect();
                        if (connection == link) connection = null;
                    }
                    // A cancel that lands after the copy finishes is still caught before the file
                    // is verified and renamed.
                    ensureValid(id);
                    verifyArchive(target, partial);
                    // A false result is treated as a failed source, so the next source is tried.
                    if (!partial.renameTo(apk)) throw new IOException("无法保存更新安装包");
                    completed(target, id);
                    return;
                } catch (Exception cause) {
                    partial.delete();
                    lastError = friendly(cause);
                    fallback = true;
                }
            }
            // Reached only after every source has failed, carrying the last error text.
            throw new IOException(lastError);
        } catch (Exception failure) {
            // Also removes a reused cached package that failed verifyArchive.
            partial.delete();
            apk.delete();
            final String text = friendly(failure);
            activity.runOnUiThread(() -> {
                if (!valid(id)) return;
                downloading = false;
                dismissDialog();
                state = "error";
                message = "下载失败：" + text;
                publish();
                showFailure(message);
            });
        }
    }

    /**
     * Marks the package ready and launches the installer at once only if the host is foreground
     * and trusted; otherwise the verified package stays in the cache.
     */
    private void completed(Manifest target, int id) {
        activity.runOnUiThread(() -> {
            if (!valid(id)) return;
            downloading = false;
            downloaded = target.bytes;
            state = "ready";
            message = "安装包已验证，可以安装";
            // latest becomes the manifest actually downloaded, which resume compares against
            // before relaunching.
            latest = target;
            dismissDialog();
            publish();
            if (host.foreground() && host.trusted()) launchInstaller(target);
        });
    }

    /**
     * Percentages use integer division: 5,242,880 of 20,971,520 bytes gives 524,288,000 /
     * 20,971,520 = 25, shown as 5.0 / 20.0 MB · 25%.
     */
    private void updateProgress(long total, long full, int id) {
        activity.runOnUiThread(() -> {
            if (!valid(id) || !downloading) return;
            downloaded = total;
            publish();
            if (progress != null) {
                progress.setIndeterminate(false);
                progress.setProgress((int) (total * 100 / full));
            }
            if (progressText != null) progressText.setText(String.format(Locale.ROOT, "已下载 %.1f / %.1f MB · %d%%",
                    total / 1048576.0, full / 1048576.0, total * 100 / full));
        });
    }

    /**
     * Compares the parsed package with the installed app through UpdatePolicy.matchingArchive,
     * passing package names, version codes, the manifest's code and name, and a SHA-256 digest of
     * each signing certificate on both sides. The minSdkVersion check runs only on API 24 and
     * above, where ApplicationInfo has that field.
     */
    private void verifyArchive(Manifest target, File file) throws Exception {
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null || !UpdatePolicy.matchingArchive(installed.packageName, installed.versionCode,
                archive.packageName, archive.versionCode, archive.versionName, target.code, target.name,
                signerHashes(installed.signatures), signerHashes(archive.signatures)))
            throw new IOException("安装包的应用、版本或签名不匹配，已停止安装");
        if (Build.VERSION.SDK_INT >= 24 && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("设备 Android 版本不满足安装要求");
    }

    /**
     * Null signatures give an empty array rather than failing; each certificate is hashed with a
     * fresh digest.
     */
    private String[] signerHashes(Signature[] signatures) throws Exception {
        if (signatures == null) return new String[0];
        String[] hashes = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) hashes[i] = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signatures[i].toByteArray()));
        return hashes;
    }

    /**
     * Streams the file in 32 KiB chunks; the result is compared with target.sha256, which Manifest
     * lowercases.
     */
    private String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return UpdatePolicy.hex(digest.digest());
    }

    /**
     * Requires the cached package to still exist with the expected length. From API 26, if
     * installs from this app are not yet permitted, it offers the per-app settings screen and sets
     * waitingPermission so resume can retry; otherwise it opens the system installer with a
     * content URI under this package's .updates authority and a read grant.
     */
    private void launchInstaller(Manifest target) {
        if (!apk.isFile() || apk.length() != target.bytes || destroyed) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请在系统设置中允许红果短剧安装更新，随后返回继续安装。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去设置", (d, w) -> {
                        // waitingPermission is set before the settings screen starts and cleared
                        // again if it cannot be opened.
                        try { waitingPermission = true; activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
                        catch (Exception ignored) { waitingPermission = false; message = "设备无法打开安装权限设置"; publish(); }
                    }).create();
            show(alert, DialogInterface.BUTTON_NEGATIVE);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/apk"), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception failure) {
            message = "设备无法打开系统安装界面";
            publish();
            showFailure(message);
        }
    }

    /**
     * After the settings round trip, retries the install only if permission is now granted, the
     * package is still ready and the host allows a prompt; latest is captured so a manifest
     * replaced meanwhile cancels the retry. Republishes the snapshot unless destroyed.
     */
    void resume() {
        if (destroyed) return;
        if (waitingPermission) {
            waitingPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls()
                    && latest != null && "ready".equals(state)) {
                Manifest target = latest;
                host.allowPrompt(allowed -> { if (allowed && !destroyed && host.foreground() && target == latest) launchInstaller(target); });
            }
        }
        publish();
    }

    /**
     * Opens only when idle and no other dialog is tracked. Save runs the text through proxyPrefix
     * and persists it; a rejected value keeps the old proxy and puts the error in the status
     * message. Checks and downloads copy the proxy when they start, so a change affects only later
     * jobs.
     */
    private void configureSource() {
        if (!host.foreground() || downloading || checking || dialog != null) return;
        EditText proxyInput = new EditText(activity);
        proxyInput.setSingleLine(true);
        proxyInput.setText(proxy);
        proxyInput.setHint("https://ghfast.top/，留空为直连");
        proxyInput.setTextSize(17);
        proxyInput.setSelectAllOnFocus(true);
        proxyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(proxyInput, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle("下载设置")
                .setMessage("代理连接失败时自动尝试 GitHub 直连。留空则始终直连。")
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    try { proxy = UpdatePolicy.proxyPrefix(proxyInput.getText().toString()); preferences.edit().putString("proxy", proxy).apply(); publish(); }
                    catch (Exception failure) { message = friendly(failure); publish(); }
                }).create();
        show(alert, DialogInterface.BUTTON_POSITIVE);
        // A directional-pad down press hides the keyboard and moves focus to Save; the listener is
        // attached after show, when getButton has a button to return.
        proxyInput.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(proxyInput.getWindowToken(), 0);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            return true;
        });
    }

    /**
     * Skipped when another dialog is open or the host is in the background; the failure stays
     * visible in the status message.
     */
    private void showFailure(String text) {
        if (!host.foreground() || destroyed || dialog != null) return;
        AlertDialog alert = new AlertDialog.Builder(activity).setTitle("更新未完成").setMessage(text)
                .setPositiveButton("知道了", null).create();
        show(alert, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Bumping the generation makes the worker's next ensureValid throw and drops its failure
     * callback, and disconnecting unblocks a pending read. The latest version is also deferred, so
     * it is not prompted automatically again.
     */
    private void cancelDownload() {
        generation.incrementAndGet();
        HttpURLConnection link = connection;
        if (link != null) link.disconnect();
        downloading = false;
        state = latest == null ? "idle" : "available";
        message = "已取消下载";
        if (latest != null) defer(latest);
        publish();
    }

    /**
     * Routes Back to cancel the open dialog, which fires its cancel listener (a deferral or
     * cancelDownload); returns false when nothing is showing.
     */
    boolean back() {
        if (dialog == null || !dialog.isShowing()) return false;
        dialog.cancel();
        return true;
    }

    /**
     * Clears dialog before dismissing so the listener from show finds it already gone, and drops
     * the progress views so late updates become no-ops.
     */
    private void dismissDialog() {
        if (dialog != null) { AlertDialog old = dialog; dialog = null; old.dismiss(); }
        progress = null;
        progressText = null;
    }

    private boolean valid(int id) { return !destroyed && generation.get() == id; }

    private void ensureValid(int id) throws IOException { if (!valid(id)) throw new IOException("更新操作已取消"); }

    /**
     * Timeouts and unresolved hosts map to fixed hints; other exceptions, including those thrown
     * in this class, pass their message through.
     */
    private String friendly(Exception failure) {
        if (failure instanceof SocketTimeoutException) return "连接超时，可重试或更换下载代理";
        if (failure instanceof UnknownHostException) return "无法连接下载地址，可更换下载代理";
        return failure.getMessage() == null ? "网络或文件校验失败" : failure.getMessage();
    }

    /**
     * Rebuilds the whole status object and replaces snapshot in one write, so readers never see a
     * partial update; latest fields are empty or zero when no manifest is known.
     */
    private void publish() {
        try {
            JSONObject value = new JSONObject();
            value.put("supported", true);
            value.put("current_version", "0.2.62");
            value.put("variant", "mpv");
            value.put("edition", "MPV 版");
            value.put("current_code", 15);
            value.put("state", state);
            value.put("message", message);
            value.put("proxy", proxy);
            value.put("downloaded", downloaded);
            value.put("latest_version", latest == null ? "" : latest.name);
            value.put("latest_code", latest == null ? 0 : latest.code);
            value.put("size", latest == null ? 0L : latest.bytes);
            snapshot = value.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Sets destroyed first so in-flight callbacks fail valid, then disconnects the active request
     * and interrupts the worker; start and checkNow return early afterwards.
     */
    void destroy() {
        destroyed = true;
        generation.incrementAndGet();
        HttpURLConnection link = connection;
        if (link != null) link.disconnect();
        dismissDialog();
        worker.shutdownNow();
    }

    /**
     * Methods act, or return a non-empty status, only while the host reports trusted, and work is
     * handed to the UI thread because these calls arrive on a separate binding thread.
     */
    final class Bridge {
        @JavascriptInterface public String getStatus() { return host.trusted() ? snapshot : "{}"; }
        @JavascriptInterface public void check() { if (host.trusted()) activity.runOnUiThread(() -> checkNow(true)); }
        @JavascriptInterface public void configure() { if (host.trusted()) activity.runOnUiThread(AppUpdater.this::configureSource); }
        @JavascriptInterface public void setPromptAllowed(boolean allowed) {
            if (host.trusted()) activity.runOnUiThread(() -> { promptAllowed = allowed; maybePrompt(); });
        }
    }

    /**
     * Construction throws unless schema is 1, every required field is present, the variant and
     * policy checks in UpdatePolicy pass against the installed package and current version 15 /
     * 0.2.62, and release notes are at most 16,000 characters.
     */
    private static final class Manifest {
        final JSONObject json;
        final int code;
        final int minSdk;
        final long bytes;
        final String sha256;
        final String url;
        final String name;
        final String packageName;
        final String notes;

        Manifest(JSONObject source, String installedPackage) throws Exception {
            if (source.getInt("schema") != 1) throw new IOException("不支持的版本信息格式");
            json = source;
            code = source.getInt("version_code");
            minSdk = source.getInt("min_sdk");
            name = source.getString("version_name");
            packageName = source.getString("package_name");
            bytes = source.getLong("size");
            sha256 = source.getString("sha256").toLowerCase(Locale.ROOT);
            url = source.getString("download_url");
            notes = source.optString("release_notes", "");
            UpdatePolicy.validateVariant("mpv", source.optString("variant", ""), packageName, minSdk);
            UpdatePolicy.validate(packageName, code, name, minSdk, bytes, sha256, url, installedPackage,
                    15, "0.2.62");
            if (notes.length() > 16000) throw new IOException("版本说明过长");
        }
    }
}
