package rocks.aston.hongguotv;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for Android's APK signature reader, which Robolectric lacks: the archive is parsed by
 * the platform's own parser, and GET_SIGNATURES is served from its verified v1 (JAR) signers.
 * An archive with an unsigned, tampered or differently signed entry gets no signatures.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // GET_SIGNATURES is answered only from v1 (JAR) signers, so an APK signed with only the v2
        // or v3 scheme gets no signatures here, whereas Android reads those schemes too.
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
        return info;
    }

    private static Signature[] signers(String path) {
        Certificate[] first = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Signers are known only after the entry has been read through its digest.
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(buffer) != -1) { }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null) return null;
                Certificate[] certificates = new Certificate[signers.length];
                for (int i = 0; i < signers.length; i++) {
                    certificates[i] = signers[i].getSignerCertPath().getCertificates().get(0);
                }
                if (first == null) first = certificates;
                else if (!Arrays.equals(first, certificates)) return null;
            }
            if (first == null) return null;
            Signature[] signatures = new Signature[first.length];
            for (int i = 0; i < first.length; i++) signatures[i] = new Signature(first[i].getEncoded());
            return signatures;
        } catch (Exception failure) {
            return null;
        }
    }
}
