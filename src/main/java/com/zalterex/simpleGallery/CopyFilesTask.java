package com.zalterex.simpleGallery;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies each source path into destDir. With deleteSource set, the source is deleted after
 * copying, making it a move. sourcePaths and mediaTypes are parallel, and so is fileIds when it is
 * used.
 */
public class CopyFilesTask extends AsyncTask<Void, Void, Void> {
  String destDir;
  ArrayList<String> sourcePaths;
  Runnable onFinished;
  ArrayList<Long> fileIds;
  ArrayList<String> mediaTypes;
  boolean deleteSource = false;
  Activity activity;
  Context context;
  DialogCallback callback;
  boolean failed = false;

  public CopyFilesTask(
      Activity activity,
      String destDir,
      ArrayList<String> sourcePaths,
      boolean deleteSource,
      DialogCallback callback,
      Runnable onFinished,
      Context context,
      ArrayList<Long> fileIds,
      ArrayList<String> mediaTypes) {
    this.destDir = destDir;
    this.activity = activity;
    this.sourcePaths = sourcePaths;
    this.onFinished = onFinished;
    this.deleteSource = deleteSource;
    this.context = context;
    this.fileIds = fileIds;
    this.mediaTypes = mediaTypes;
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    if (callback != null) callback.onTaskStarted();
  }

  @Override
  protected Void doInBackground(Void... params) {

    for (int index = 0; index < sourcePaths.size(); index++) {
      try {
        File file = new File(sourcePaths.get(index));
        File destFile = new File(destDir + File.separator + file.getName());
        // On a clash " Copy" goes before a file's extension, as often as the name is taken: "a.jpg"
        // becomes "a Copy.jpg", then "a Copy Copy.jpg".
        int dot = file.isDirectory() ? -1 : file.getName().lastIndexOf('.');
        String name = dot > 0 ? file.getName().substring(0, dot) : file.getName();
        String extension = dot > 0 ? file.getName().substring(dot) : "";
        while (destFile.exists()) {
          name += " Copy";
          destFile = new File(destDir + File.separator + name + extension);
        }
        FileUtils.copyFile(file, destFile, mediaTypes.get(index), context);
        // When set, the source is removed after copying
        if (deleteSource)
          FileUtils.deleteFile(file, context, fileIds.get(index), mediaTypes.get(index));
      } catch (IOException e) {
        // If the copy throws, the delete after it is skipped, so the source is kept.
        e.printStackTrace();
        failed = true;
      }
    }
    return null;
  }

  protected void onTaskFinished(Void file) {
    if (failed) Toast.makeText(context, R.string.copy_failed_msg, Toast.LENGTH_LONG).show();
    if (callback != null) callback.onTaskCompleted();
    onFinished.run();
  }

  @Override
  protected void onPostExecute(Void file) {
    onTaskFinished(file);
  }
}
