/*
 * Provides pure checks and helpers for the self-update flow. It builds the manifest URL, validates
 * a manifest against the installed app, lists download sources with an optional HTTPS proxy, and
 * compares a downloaded archive with the installed package. It also hex-encodes digests and
 * decides when an automatic check is due. The validators signal a mismatch by throwing
 * IllegalArgumentException.
 */
package rocks.aston.hongguotv;

import android.os.Build;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

final class UpdatePolicy {
    static final String REPOSITORY = "sample-dev/hongguo-tv-releases";
    static final String DEFAULT_PROXY = "https://ghfast.top/";
    /**
     * 100 MiB, or 104,857,600 bytes. The same cap is used by validate and by UpdateFiles during
     * the copy.
     */
    static final long MAX_APK_BYTES = 100L * 1024 * 1024;
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * "mpv" selects update-mpv.json; any other value, null included, selects update.json.
     */
    static String manifestUrl(String variant) {
        final String file = "mpv".equals(variant) ? "update-mpv.json" : "update.json";
        return "https://raw.githubusercontent.com/" + REPOSITORY + "/main/" + file;
    }

    static void validateVariant(String requestedVariant, String variant, String packageName, int minimumSdk) {
        // Each variant is tied to one exact package name. A requested variant other than
        // "standard" or "mpv" leaves this false. Example: requesting "standard" with manifest
        // variant "", the base package and minimumSdk 23 passes.
        final boolean packageMatches = "mpv".equals(requestedVariant)
                ? ("rocks.aston.hongguotv.mpv".equals(packageName))
                : "standard".equals(requestedVariant) && "rocks.aston.hongguotv".equals(packageName);
        // A different variant is only tolerated when requesting "standard" and the manifest's
        // variant is empty. Its minimum SDK must also be API 23 (M) or later.
        if (!("standard".equals(requestedVariant) || "mpv".equals(requestedVariant))
                || (!requestedVariant.equals(variant)
                && (!"standard".equals(requestedVariant) || !variant.isEmpty()))
                || !packageMatches
                || minimumSdk < Build.VERSION_CODES.M)
            throw new IllegalArgumentException("更新包与当前应用版本类型不匹配");
    }

    /**
     * Null or blank gives "", meaning direct access. Malformed text makes URI.create throw
     * IllegalArgumentException, the same type as the explicit rejection.
     */
    static String proxyPrefix(String configured) {
        if (configured == null || configured.trim().isEmpty()) return "";
        final String value = configured.trim();
        final URI uri = URI.create(value);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null)
            throw new IllegalArgumentException("请输入 HTTPS 代理地址，或留空使用 GitHub 直连");
        // The trailing slash lets the full remote URL be appended directly after the proxy.
        return value.endsWith("/") ? value : value + "/";
    }

    static String[] sources(String remoteUrl, String configuredProxy) {
        final String prefix = proxyPrefix(configuredProxy);
        // With a proxy, the proxied URL comes first and the direct URL is the fallback.
        return prefix.isEmpty() ? new String[]{remoteUrl}
                : new String[]{prefix + remoteUrl, remoteUrl};
    }

    static void validate(String packageName, int versionCode, String versionName, int minimumSdk,
                         long fileSize, String sha256, String downloadUrl, String installedPackage,
                         int installedVersion, String installedName) {
        // A lower code, or the same code with another name, means the manifest lags the installed
        // build. The same code and name passes.
        if (versionCode < installedVersion
                || (versionCode == installedVersion && !installedName.equals(versionName)))
            throw new IllegalArgumentException("更新信息尚未刷新或版本不一致，请稍后重试");
        // versionName must look like 1.2.3 or 1.2.3-beta.1. The hash must be exactly 64 hex
        // digits, and the size must be within 1..MAX_APK_BYTES.
        if (!installedPackage.equals(packageName) || versionCode <= 0
                || versionName == null
                || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")
                || minimumSdk < Build.VERSION_CODES.M
                || fileSize <= 0 || fileSize > MAX_APK_BYTES
                || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("版本信息不完整或不匹配");
        final URI uri = URI.create(downloadUrl);
        final String path = uri.getRawPath();
        final String releasePath = "/" + REPOSITORY + "/releases/download/v" + versionName + "/";
        // Scheme and host must match exactly, and the port must be absent (-1). For version 1.2.3
        // on the mpv package, the path must end in
        // /releases/download/v1.2.3/hongguo-tv-mpv-1.2.3.apk.
        final boolean trustedUrl = "https".equals(uri.getScheme())
                && "github.com".equals(uri.getHost())
                && uri.getRawUserInfo() == null && uri.getPort() == -1
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && path != null
                && path.equals(releasePath + "hongguo-tv-"
                + (installedPackage.endsWith(".mpv") ? "mpv-" : "") + versionName + ".apk");
        if (!trustedUrl)
            throw new IllegalArgumentException("安装包地址不是红果短剧公开发行文件");
    }

    static boolean matchingArchive(String installedHash, int installedVersion, String packageHash,
                                   int packageVersion, String archiveHash, int remoteVersion, String remoteHash,
                                   String[] archiveNames, String[] installedNames) {
        // Returns true only when the package hash equals the installed one and the version is
        // newer. The version must also equal the remote version, and the archive hash must equal
        // the remote hash. Both name lists must be non-empty and of equal length.
        if (!installedHash.equals(packageHash) || packageVersion <= installedVersion
                || packageVersion != remoteVersion || !remoteHash.equals(archiveHash)
                || archiveNames == null || installedNames == null || archiveNames.length == 0
                || archiveNames.length != installedNames.length) return false;
        // The clones keep sorting from reordering the caller's arrays. After the sort, order does
        // not matter, but duplicate names must match in count.
        final String[] archive = archiveNames.clone();
        final String[] installed = installedNames.clone();
        Arrays.sort(archive);
        Arrays.sort(installed);
        return Arrays.equals(archive, installed);
    }

    static String hex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        // & 0xff maps negative bytes to 0..255, so -1 becomes "ff". Each byte gives two lowercase
        // digits.
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    static boolean automaticCheckDue(long now, long lastCheckedAt) {
        // A check is due when none was ever recorded, when the stored time lies in the future, or
        // when a full interval has passed. Example: now 100,000,000 and last 10,000,000 differ by
        // 90,000,000 ≥ 86,400,000, so a check is due.
        return lastCheckedAt <= 0 || lastCheckedAt > now || now - lastCheckedAt >= CHECK_INTERVAL;
    }
}
