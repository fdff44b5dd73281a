/*
 * List of image maps that crosses process boundaries as a Parcel: writeToParcel writes the list
 * size, then for each map its entry count followed by key and value strings, and CREATOR reads the
 * same sequence back into HashMaps.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Images to show, each a map of aspect ratio to image URL (as Work.cover). */
public class ImageMapList extends ArrayList<Map<String, String>> implements Parcelable {

    /**
     * A null map or list yields an empty list rather than an error.
     */
    public ImageMapList(Map<String, String> image) {
        if (image != null) {
            add(image);
        }
    }

    public ImageMapList(List<Map<String, String>> images) {
        if (images != null) {
            addAll(images);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (Map<String, String> image : this) {
            dest.writeInt(image.size());
            for (Map.Entry<String, String> e : image.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeString(e.getValue());
            }
        }
    }

    public static final Creator<ImageMapList> CREATOR = new Creator<ImageMapList>() {
        @Override
        public ImageMapList createFromParcel(Parcel source) {
            // The cast picks the list constructor, since a bare null fits both; null leaves the
            // list empty before the loop fills it.
            ImageMapList list = new ImageMapList((List<Map<String, String>>) null);
            for (int i = source.readInt(); i > 0; i--) {
                // Entries come back in HashMap order, not the order they were written.
                Map<String, String> image = new HashMap<>();
                for (int j = source.readInt(); j > 0; j--) {
                    image.put(source.readString(), source.readString());
                }
                list.add(image);
            }
            return list;
        }

        @Override
        public ImageMapList[] newArray(int size) {
            return new ImageMapList[size];
        }
    };
}
