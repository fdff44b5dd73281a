/*
 * Reply model of the collection and search endpoints, read by Gson field by field.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/** A browsable collection: its sections in order. */
public class Collection {
    public String id;
    public String name;
    public List<Category> sections;
}
