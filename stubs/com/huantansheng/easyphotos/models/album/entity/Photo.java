// Stand-in for the EasyPhotos picker library (not served by any registry): one picked image or video.
package com.huantansheng.easyphotos.models.album.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {
    public String name;
    public String path;
    public String type;
    public long size;
    public long duration;

    public Photo(String name, String path, String type, long size, long duration) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.size = size;
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(type);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
