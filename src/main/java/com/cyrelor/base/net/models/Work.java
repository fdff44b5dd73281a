/*
 * Work model read from the service and carried between components as a Parcel that holds its JSON,
 * written and read with Item.GSON.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/** One work (an issue). It travels in Bundles as its JSON. */
public class Work extends Item implements Parcelable {

    public String fullName;
    public String slug;
    public boolean rightToLeft;
    /** Release date, ISO yyyy-MM-dd, so it sorts as text. */
    public String released;
    public Series series;
    /** Cover image per aspect ratio ("16:9" → image URL or server path). */
    public Map<String, String> cover;
    /** Preview images, each a map like {@link #cover}. */
    public List<Map<String, String>> previews;
    /** Paths of the page images on the server, in reading order. */
    public List<String> pages;
    public Work nextWork;
    public List<Work> related;

    public boolean hasNextWork() {
        return nextWork != null;
    }

    /**
     * False for a null list and an empty one alike.
     */
    public boolean hasRelatedWork() {
        return related != null && !related.isEmpty();
    }

    /**
     * Builds a new list on each call; null previews give an empty list.
     */
    public ImageMapList getPreviewImagesAsImageMapList() {
        return new ImageMapList(previews);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serialised as Work.class, so the reflective adapter writes every field, nested series,
        // nextWork and related included.
        dest.writeString(GSON.toJson(this, Work.class));
    }

    public static final Creator<Work> CREATOR = new Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel source) {
            // Must mirror writeToParcel: one JSON string per work.
            return GSON.fromJson(source.readString(), Work.class);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
}
