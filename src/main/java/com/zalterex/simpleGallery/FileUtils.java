/*
 * Static helpers that delete, copy and open files on disk and keep the MediaStore in step.
 * deleteFile and copyFile recurse through directories. For each regular file they touch, they
 * remove or add a MediaStore row chosen by the "Image" or "Video" type string. openFile turns a
 * path into a viewing intent for whatever app can show the file's MIME type.
 */
package com.zalterex.simpleGallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Every file below a directory gets the same id and type, so each regular file in the tree
     * asks to delete that one MediaStore row; any type other than Image or Video deletes from disk
     * only.
     */
    public static void deleteFile(File file, Context context, long id, String type) {

        // # delete directory
        if (file.isDirectory()) {

            File[] childFiles = file.listFiles();
            // Children are removed first because File.delete does not remove a directory that
            // still has entries.
            for (int i = 0; i < childFiles.length; i++)
                deleteFile(childFiles[i], context, id, type);

            file.delete();
        } else{
            file.delete();

            ContentResolver resolver = context.getContentResolver();

            if(type.equalsIgnoreCase("Image"))
                resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
            else if(type.equalsIgnoreCase("Video"))
                resolver.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
        }
    }

    /**
     * A directory is copied by recreating it at dst and recursing for each entry name. A regular
     * file is streamed byte for byte and then inserted into the MediaStore under its new absolute
     * path.
     */
    public static void copyFile(File src, File dst, String type, Context context) throws IOException {

        //if source is a directory
        if (src.isDirectory()) {
            if (!dst.exists())
                dst.mkdir();

            String files[] = src.list();

            for (int i = 0; i < files.length; i++)
                copyFile(new File(src, files[i]), new File(dst, files[i]), type, context);

        }
        else {
            // Both streams close even when opening the destination, a read or a write fails.
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; the last chunk
                // can be shorter than 1024, so only len bytes are written.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            // # register the copied file with the MediaStore
            ContentValues contentValues = new ContentValues(2);
            // DATA and MIME_TYPE come from MediaColumns, which both the image and the video tables
            // share, so one ContentValues serves either insert.
            contentValues.put(android.provider.MediaStore.Images.Media.DATA, dst.getAbsolutePath());

            // Image and Video rows go to their own tables; any other type keeps the copy on disk
            // without a MediaStore row.
            if(type.equalsIgnoreCase("Image")) {
                contentValues.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "Image/*");
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            else if(type.equalsIgnoreCase("Video")) {
                contentValues.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "video/*");
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            else
                return;
        }
    }

    // # open a file with any application which are available
    public static void openFile(String filePath, Activity activity) {

        MimeTypeMap map = MimeTypeMap.getSingleton();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Takes the text after the last dot, e.g. "/sdcard/a.b/c.mp4" gives "mp4". With no dot at
        // all, lastIndexOf returns -1 and the whole path is used. An unknown extension leaves type
        // null.
        String extension = filePath.substring(filePath.lastIndexOf(".")+1);

        String type = map.getMimeTypeFromExtension(extension);

        File fileToOpen = new File(filePath);
        Uri data = null;

        // # newer versions need a content uri instead of a file uri
        if(Build.VERSION.SDK_INT>21) {
            // The authority is the package name plus ".fileprovider". It must match a FileProvider
            // declared in the manifest with a path that covers this file, or getUriForFile throws
            // IllegalArgumentException.
            data = FileProvider.getUriForFile(activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider", fileToOpen);
        }
        else
            data = Uri.fromFile(fileToOpen);

        intent.setDataAndType(data, type);
        // setFlags replaces any existing flags, so the read grant is added afterwards with
        // addFlags; the grant lets the receiving app open the content uri.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no installed app handles the type, a toast is shown instead of letting
        // ActivityNotFoundException propagate.
        try {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(activity,activity.getResources().getString(R.string.activity_not_found_exception_msg) , Toast.LENGTH_LONG).show();
        }
    }
}
