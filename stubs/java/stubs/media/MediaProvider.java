/*
 * Stand-in for the host's media provider (authority "media", MediaStore's images and video
 * tables): Robolectric has none. The start and the tests register it with Robolectric.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

/**
 * content://media/external/images/media and .../video/media over SQLite tables "images" and
 * "video". An insert carries _data and mime_type; the rest is derived from the file, as the real
 * provider does.
 */
public class MediaProvider extends ContentProvider {
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER,"
            + " mime_type TEXT)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows live in memory for this provider only; the real provider keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images" + COLUMNS);
        db.execSQL("CREATE TABLE video" + COLUMNS);
        return true;
    }

    /** "images" or "video", the second segment of external/images/media. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Wrapped in parentheses, as the real provider does: "1) GROUP BY 1,(2" groups by bucket.
        String where = selection == null ? null : "(" + selection + ")";
        Cursor cursor = db.query(table(uri), projection, where, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        File folder = file.getParentFile();
        // One row for each file: registering it again replaces its row.
        db.delete(table(uri), "_data = ?", new String[]{file.getAbsolutePath()});
        ContentValues row = new ContentValues(values);
        row.put("_display_name", file.getName());
        row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", folder.getName());
        row.put("datetaken", file.lastModified());
        Uri rowUri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and its arguments are ignored: only the row whose _id is the URI's last
        // segment is removed, so a table URI deletes nothing, unlike the real provider, which
        // applies the selection.
        int count = db.delete(table(uri), "_id = ?", new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0; the real provider updates the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null; the real provider gives a MIME type for its media URIs.
        return null;
    }

    /**
     * MediaStore.scanFile, which the platform calls for a file:// URI handed to another app (apps
     * targeting below 30) with the file's path: the file is registered and its content URI returned.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Every method name is handled as a scan of arg; the real provider acts on the method it
        // is given.
        out.putParcelable(Intent.EXTRA_STREAM, scan(getContext(), new File(arg)));
        return out;
    }

    /**
     * Registers a picture or video, or every one below a folder, as the system's media scanner
     * would; returns a file's row URI.
     */
    public static Uri scan(Context context, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) scan(context, child);
            return null;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        if (extension.matches("jpg|jpeg|png|gif")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + extension);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else if (extension.matches("mp4|3gp")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/" + extension);
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }
}
