package com.zalterex.simpleGallery;

/**
 * Progress of a background task: onDismissed before the work, then onConfirm or onTaskCompleted
 * after it. onMediaChanged reports a MediaStore change. Each implementer overrides what it has.
 */
public interface DialogCallback {
    void onDismissed();

    default void onConfirm() {
    }

    default void onTaskCompleted() {
    }

    default void onMediaChanged() {
    }
}
