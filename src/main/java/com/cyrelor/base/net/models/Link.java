/*
 * Read by Item.GSON for items whose type is "link".
 */
package com.cyrelor.base.net.models;

import java.util.List;

/** A link to outside content: URLs to try in order. */
public class Link extends Item {
    public List<String> urls;
}
