/*
 * Turns ContentObserver change notices into DialogCallback.onMediaChanged calls, delivered on the
 * main thread.
 */
package com.zalterex.simpleGallery;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches MediaStore's image and video URIs and reports each change through onMediaChanged.
 */
public class MediaContentObserver extends ContentObserver {
    private final DialogCallback callback;

    public MediaContentObserver(DialogCallback callback) {
        // The main-looper Handler makes onChange run on the UI thread, so the callback may touch
        // views directly.
        super(new Handler(Looper.getMainLooper()));
        this.callback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        callback.onMediaChanged();
    }
}
