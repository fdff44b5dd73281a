/*
 * Read by Item.GSON for items whose type is "video".
 */
package com.cyrelor.base.net.models;

/** A video to play. */
public class Video extends Item {
    public String url;
}
