package com.zalterex.simpleGallery;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies each source path into destDir. With addToGallery set, the source is deleted after
 * copying, making it a move. sourcePaths and mediaTypes are parallel, and so is fileIds when it is
 * used.
 */
public class CopyFilesTask extends AsyncTask<Void, Void, Void> {
  String destDir;
  ArrayList<String> sourcePaths;
  Runnable onFinished;
  ArrayList<Long> fileIds;
  ArrayList<String> mediaTypes;
  boolean addToGallery = false;
  Activity activity;
  Context context;
  DialogCallback callback;

  public CopyFilesTask(
      Activity activity,
      String destDir,
      ArrayList<String> sourcePaths,
      boolean addToGallery,
      DialogCallback callback,
      Runnable onFinished,
      Context context,
      ArrayList<Long> fileIds,
      ArrayList<String> mediaTypes) {
    this.destDir = destDir;
    this.activity = activity;
    this.sourcePaths = sourcePaths;
    this.onFinished = onFinished;
    this.addToGallery = addToGallery;
    this.context = context;
    this.fileIds = fileIds;
    this.mediaTypes = mediaTypes;
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    if (callback != null) callback.onDismissed();
  }

  @Override
  protected Void doInBackground(Void... params) {

    for (int index = 0; index < sourcePaths.size(); index++) {
      try {
        File file = new File(sourcePaths.get(index));
        File destFile = new File(destDir + File.separator + file.getName());
        if (destFile.exists()) {
          // The suffix goes after the full name, extension included: "a.jpg" becomes "a.jpg Copy".
          // The clash is only checked once.
          destFile = new File(destDir + File.separator + file.getName() + " Copy");
        }
        FileUtils.copyFile(file, destFile, mediaTypes.get(index), context);
        // When set, the source is removed after copying
        if (addToGallery)
          FileUtils.deleteFile(file, context, fileIds.get(index), mediaTypes.get(index));
      } catch (IOException e) {
        // If the copy throws, the delete after it is skipped, so the source is kept.
        e.printStackTrace();
      }
    }
    return null;
  }

  protected void onTaskFinished(Void file) {
    if (callback != null) callback.onConfirm();
    onFinished.run();
  }

  @Override
  protected void onPostExecute(Void file) {
    onTaskFinished(file);
  }
}
