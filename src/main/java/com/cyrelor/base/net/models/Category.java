/*
 * Read by Item.GSON when type is "category"; objects, declared as Item, each become their own
 * subclass.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/** A section of a collection: its items, laid out in rows by layout. */
public class Category extends Item {
    public String subName;
    public String fullName;
    public List<Item> objects;
    public Layout layout;
}
