/*
 * Serves one file, update.apk in the cache's app-updates folder, at the path /apk and read only.
 * Any other path gets no type, and opening it throws FileNotFoundException; query returns null and
 * every write throws UnsupportedOperationException.
 */
package rocks.aston.hongguotv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update to the system installer as content://<package>.updates/apk, read
 * only, so the cache path is never exposed.
 */
public final class UpdateProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() {
        // Nothing to set up; true reports a successful start.
        return true;
    }

    private boolean served(Uri uri) {
        return "/apk".equals(uri.getPath());
    }

    @Override public String getType(Uri uri) {
        return served(uri) ? TYPE : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" on /apk is opened, so "w", "rw" or any other path is refused as not found.
        if (!served(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        // Resolved on each open, so every open reads whatever file is there now; a missing file
        // makes ParcelFileDescriptor.open throw FileNotFoundException.
        File apk = new File(new File(getContext().getCacheDir(), "app-updates"), "update.apk");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        // No rows are offered; callers get a null cursor.
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
