package com.zalterex.simpleGallery;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * Background delete. Each file goes through FileUtils.deleteFile, then its MediaStore row is
 * removed, then any extra raw paths are deleted. files, fileIds and mediaTypes are parallel lists
 * and must be the same length.
 */
public class DeleteFilesTask extends AsyncTask<Void, Void, Void> {
  List<File> files;
  Context context;
  List<Long> fileIds;
  List<String> mediaTypes, filePaths;
  Runnable onFinished;
  DialogCallback callback;

  DeleteFilesTask(
      List<File> files,
      Context context,
      List<Long> fileIds,
      List<String> mediaTypes,
      List<String> filePaths,
      DialogCallback callback,
      Runnable onFinished) {
    this.files = files;
    this.context = context;
    this.fileIds = fileIds;
    this.mediaTypes = mediaTypes;
    this.filePaths = filePaths;
    this.onFinished = onFinished;
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    // Runs on the UI thread before the work starts. onTaskCompleted follows once the work is done.
    if (callback != null) callback.onTaskStarted();
  }

  @Override
  protected Void doInBackground(Void... params) {
    Uri contentUri = null;
    int index = 0;

    // An exception for one file is logged and the loop moves on to the next.
    for (File file : files) {
      try {
        FileUtils.deleteFile(file, context, fileIds.get(index), mediaTypes.get(index));
      } catch (Exception e) {
        e.printStackTrace();
      }
      index++;
    }
    for (index = 0; index < files.size(); index++) {
      File file = files.get(index);
      try {
        // Delete the files from Media Content Provider
        contentUri = null;
        // Only "Image" and "Video" (case-insensitive) map to a content URI. Other types leave
        // contentUri null. Any exception from the delete is logged per item.
        if (mediaTypes.get(index).equalsIgnoreCase("Image")) {
          contentUri =
              ContentUris.withAppendedId(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileIds.get(index));
        } else if (mediaTypes.get(index).equalsIgnoreCase("Video")) {
          contentUri =
              ContentUris.withAppendedId(
                  MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileIds.get(index));
        }
        context.getContentResolver().delete(contentUri, null, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Delete the files listed in filePaths
    if (filePaths != null && filePaths.size() > 0) {
      for (index = 0; index < filePaths.size(); index++) {
        new File(filePaths.get(index)).delete();
      }
    }
    return null;
  }

  /**
   * onFinished must be non-null. It runs after callback.onTaskCompleted.
   */
  protected void onTaskFinished(Void file) {
    if (callback != null) callback.onTaskCompleted();
    onFinished.run();
  }

  @Override
  protected void onPostExecute(Void file) {
    onTaskFinished(file);
  }
}
