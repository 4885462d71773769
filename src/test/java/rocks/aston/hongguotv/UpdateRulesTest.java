/*
 * Plain JUnit tests of the static update rules in UpdatePolicy and UpdateFiles, run without
 * Robolectric. They cover how a proxy setting becomes a URL prefix and a list of download sources,
 * and which manifests are accepted for a variant. They also cover when an archive counts as the
 * expected newer build with the same signing keys, and when an automatic check is due. Finally
 * they check that copyChecked keeps a file only when its length and SHA-256 both match, deleting
 * it otherwise.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the update job rests on. */
public class UpdateRulesTest {
    /**
     * Package name of the mpv variant; the cases below expect the standard variant to use the
     * package without this suffix.
     */
    private static final String PACKAGE = "rocks.aston.hongguotv.mpv";
    private static final String RELEASE = "https://github.com/sample-dev/hongguo-tv-releases/releases/download/";
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest in hex; validate accepts it, while
     * "abc" is refused.
     */
    private static final String HASH = "ab".repeat(32);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void proxiesAreHttpsPrefixesWithDirectFallback() {
        assertEquals("", UpdatePolicy.proxyPrefix(null));
        assertEquals("", UpdatePolicy.proxyPrefix("  "));
        assertEquals("https://proxy.example/", UpdatePolicy.proxyPrefix(" https://proxy.example "));
        assertEquals("https://proxy.example/gh/", UpdatePolicy.proxyPrefix("https://proxy.example/gh/"));
        // Each refused form (plain http, user info, a query, a fragment, no host) must throw; the
        // input is passed as the assertion message, so a failure names it.
        for (String refused : new String[]{"http://proxy.example/", "https://user@proxy.example/",
                "https://proxy.example/?a=1", "https://proxy.example/#x", "https:///path"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> UpdatePolicy.proxyPrefix(refused));
        }
        assertArrayEquals(new String[]{"https://p.example/https://a/b", "https://a/b"},
                UpdatePolicy.sources("https://a/b", "https://p.example"));
        assertArrayEquals(new String[]{"https://a/b"}, UpdatePolicy.sources("https://a/b", ""));
    }

    @Test
    public void manifestsMustNameThisVariantAndItsReleaseFile() {
        // The mpv variant must pair with the .mpv package, and "standard" is accepted with an
        // empty second argument. A mismatched variant, the wrong package, 22 in place of 23 or an
        // unknown variant each throw.
        UpdatePolicy.validateVariant("mpv", "mpv", PACKAGE, 23);
        UpdatePolicy.validateVariant("standard", "", "rocks.aston.hongguotv", 23);
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validateVariant("mpv", "standard", PACKAGE, 23));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validateVariant("mpv", "mpv", "rocks.aston.hongguotv", 23));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validateVariant("mpv", "mpv", PACKAGE, 22));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validateVariant("beta", "beta", PACKAGE, 23));

        String url = RELEASE + "v0.2.63/hongguo-tv-mpv-0.2.63.apk";
        // The URL must lie under the fixed release base, at tag v<name> with file
        // hongguo-tv-mpv-<name>.apk. Code 16 over 15 passes, and so does code 15 with the same
        // name 0.2.62.
        UpdatePolicy.validate(PACKAGE, 16, "0.2.63", 23, 8000, HASH, url, PACKAGE, 15, "0.2.62");
        UpdatePolicy.validate(PACKAGE, 15, "0.2.62", 23, 8000, HASH, RELEASE + "v0.2.62/hongguo-tv-mpv-0.2.62.apk",
                PACKAGE, 15, "0.2.62");
        // Each wrong URL alters one part: the file name without the variant, an explicit port,
        // http, a query, another host, or a tag that differs from the file's version.
        String[] wrongUrls = {RELEASE + "v0.2.63/hongguo-tv-0.2.63.apk", url.replace("github.com", "github.com:8443"),
                url.replace("https:", "http:"), url + "?x=1", url.replace("github.com", "evil.example"),
                RELEASE + "v0.2.62/hongguo-tv-mpv-0.2.63.apk"};
        for (String wrong : wrongUrls) {
            assertThrows(wrong, IllegalArgumentException.class,
                    () -> UpdatePolicy.validate(PACKAGE, 16, "0.2.63", 23, 8000, HASH, wrong, PACKAGE, 15, "0.2.62"));
        }
        // A downgrade, a same code under another name, another package, a bad name, size or hash.
        assertThrows(IllegalArgumentException.class,
                () -> UpdatePolicy.validate(PACKAGE, 14, "0.2.63", 23, 8000, HASH, url, PACKAGE, 15, "0.2.62"));
        assertThrows(IllegalArgumentException.class,
                () -> UpdatePolicy.validate(PACKAGE, 15, "0.2.63", 23, 8000, HASH, url, PACKAGE, 15, "0.2.62"));
        assertThrows(IllegalArgumentException.class,
                () -> UpdatePolicy.validate("rocks.aston.hongguotv", 16, "0.2.63", 23, 8000, HASH, url, PACKAGE, 15, "0.2.62"));
        assertThrows(IllegalArgumentException.class,
                () -> UpdatePolicy.validate(PACKAGE, 16, "latest", 23, 8000, HASH, url, PACKAGE, 15, "0.2.62"));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(PACKAGE, 16, "0.2.63", 23,
                UpdatePolicy.MAX_APK_BYTES + 1, HASH, url, PACKAGE, 15, "0.2.62"));
        assertThrows(IllegalArgumentException.class,
                () -> UpdatePolicy.validate(PACKAGE, 16, "0.2.63", 23, 8000, "abc", url, PACKAGE, 15, "0.2.62"));
    }

    @Test
    public void archivesMustBeNewerAndSignedByTheSameKeys() {
        // keys is in a different order from the other set and must come back unchanged, so the
        // match ignores order without sorting the caller's array in place.
        String[] keys = {"k2", "k1"};
        assertTrue(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 16, "0.2.63", 16, "0.2.63",
                keys, new String[]{"k1", "k2"}));
        assertArrayEquals(new String[]{"k2", "k1"}, keys);
        // Each false case breaks one condition: another package, a code no higher than 15, the two
        // codes (17 and 16) or names disagreeing, a differing key set, or key sets that are empty
        // or null, which do not match even each other.
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, "other", 16, "0.2.63", 16, "0.2.63", keys, keys));
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 15, "0.2.63", 15, "0.2.63", keys, keys));
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 17, "0.2.63", 16, "0.2.63", keys, keys));
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 16, "0.2.64", 16, "0.2.63", keys, keys));
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 16, "0.2.63", 16, "0.2.63",
                keys, new String[]{"k1", "k3"}));
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 16, "0.2.63", 16, "0.2.63",
                new String[0], new String[0]));
        assertFalse(UpdatePolicy.matchingArchive(PACKAGE, 15, PACKAGE, 16, "0.2.63", 16, "0.2.63", null, keys));
    }

    @Test
    public void automaticChecksAreDueDailyOrAfterAClockChange() {
        // now is ten intervals in, so subtracting an interval stays positive. A last check of 0 is
        // due, as is one later than now, as after the clock went back. A check exactly one
        // interval ago is due; one unit less is not.
        long now = 10 * UpdatePolicy.CHECK_INTERVAL;
        assertTrue(UpdatePolicy.automaticCheckDue(now, 0));
        assertTrue(UpdatePolicy.automaticCheckDue(now, now + 1));
        assertTrue(UpdatePolicy.automaticCheckDue(now, now - UpdatePolicy.CHECK_INTERVAL));
        assertFalse(UpdatePolicy.automaticCheckDue(now, now - UpdatePolicy.CHECK_INTERVAL + 1));
    }

    @Test
    public void onlyACompleteMatchingDownloadIsKept() throws Exception {
        byte[] apk = new byte[100_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // The expected hash is computed from these very bytes, so a match proves copyChecked
        // hashes what it writes.
        String hash = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        File file = folder.newFile("update.part");
        long[] progress = {0};
        UpdateFiles.Monitor monitor = new UpdateFiles.Monitor() {
            public void check() {}
            public void progress(long received) { progress[0] = received; }
        };
        UpdateFiles.copyChecked(new ByteArrayInputStream(apk), file, apk.length, hash, monitor);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // progress receives the running byte count, which ends at the full length.
        assertEquals(apk.length, progress[0]);

        byte[] shorter = java.util.Arrays.copyOf(apk, apk.length - 1);
        byte[] tampered = apk.clone();
        tampered[7] ^= 1;
        // One byte short, one byte long (all zeros, so its content differs too) and one flipped
        // bit must each throw IOException and delete the file, including the good copy left by the
        // call above.
        for (byte[] wrong : new byte[][]{shorter, new byte[apk.length + 1], tampered}) {
            assertThrows(IOException.class, () -> UpdateFiles.copyChecked(new ByteArrayInputStream(wrong), file,
                    apk.length, hash, monitor));
            assertFalse(file.exists());
        }
        // A monitor whose check throws acts as a cancel; copyChecked must pass the IOException on
        // and leave no partial file.
        assertThrows(IOException.class, () -> UpdateFiles.copyChecked(new ByteArrayInputStream(apk), file,
                apk.length, hash, new UpdateFiles.Monitor() {
                    public void check() throws IOException { throw new IOException("更新操作已取消"); }
                    public void progress(long received) {}
                }));
        assertFalse(file.exists());
    }
}
