/*
 * Progress callbacks for background work; implementers may skip onMediaChanged, whose default does
 * nothing.
 */
package com.zalterex.simpleGallery;

/**
 * Progress of a background task: onTaskStarted before the work, then onTaskCompleted after it.
 * onMediaChanged reports a MediaStore change.
 */
public interface DialogCallback {
    void onTaskStarted();

    void onTaskCompleted();

    default void onMediaChanged() {
    }
}
