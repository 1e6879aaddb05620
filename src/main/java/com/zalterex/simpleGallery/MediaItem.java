/*
 * Immutable value holder for a media entry or a folder tile, which can travel through fragment
 * arguments as a Parcel and be rebuilt on the other side.
 */
package com.zalterex.simpleGallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video, or on the home screen one folder (bucket): then id is the bucket id, count
 * the folder's media and filePath its newest picture. Parcelable so dialogs receive lists of it.
 */
public class MediaItem implements Parcelable {
    private final String parentPath;
    public final String filePath;
    private final int count;
    private final long id;
    private final String name;
    private final String type;

    public MediaItem(String parentPath, String filePath, int count, long id, String name, String type) {
        this.parentPath = parentPath;
        this.filePath = filePath;
        this.count = count;
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getPath() {
        return filePath;
    }

    public int getCount() {
        return count;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the constructor argument order used in createFromParcel;
        // changing one without the other would silently swap values between fields of the same
        // type.
        dest.writeString(parentPath);
        dest.writeString(filePath);
        dest.writeInt(count);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(type);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order exactly:
            // parentPath, filePath, count, id, name, type.
            return new MediaItem(in.readString(), in.readString(), in.readInt(), in.readLong(), in.readString(), in.readString());
        }

        @Override
        public MediaItem[] newArray(int size) {
            // Used by Parcel when a whole array or list of items is read back.
            return new MediaItem[size];
        }
    };
}
