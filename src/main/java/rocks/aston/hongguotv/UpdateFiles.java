/*
 * Streams an update package into a file while hashing it with SHA-256, enforcing a size cap and
 * letting a Monitor cancel or report progress. The file is kept only when the byte count and the
 * hash both match the expected values.
 */
package rocks.aston.hongguotv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

final class UpdateFiles {
    /**
     * check() runs before each chunk is counted and once after end of stream; an exception from it
     * aborts the copy and deletes the file.
     */
    interface Monitor {
        void check() throws IOException;
        void progress(long received);
    }

    static void copyChecked(InputStream input, File file, long expectedBytes,
                            String expectedSha256, Monitor monitor) throws Exception {
        boolean succeeded = false;
        try (FileOutputStream output = new FileOutputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            long received = 0;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                monitor.check();
                received += read;
                // The limit is tested before the write, so the file never grows past the smaller
                // of expectedBytes and MAX_APK_BYTES.
                if (received > expectedBytes || received > UpdatePolicy.MAX_APK_BYTES)
                    throw new IOException("安装包超过预期大小");
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                monitor.progress(received);
            }
            monitor.check();
            // Forces the bytes to storage before the file is accepted.
            output.getFD().sync();
            // A stream that ends early fails here, because received is below expectedBytes. hex()
            // yields lowercase digits, and equals is case-sensitive.
            if (received != expectedBytes
                    || !UpdatePolicy.hex(digest.digest()).equals(expectedSha256))
                throw new IOException("安装包完整性校验失败");
            succeeded = true;
        } finally {
            // This runs on any failure, including digest lookup, monitor and I/O errors. The
            // result of delete is ignored.
            if (!succeeded) file.delete();
        }
    }
}
