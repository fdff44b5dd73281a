/*
 * Cell model of a LayoutDetail row; Gson uses the empty constructor.
 */
package com.cyrelor.base.net.models;

/** One cell of a row: its share of the row's width and its height / width ratio. */
public class Slot {
    public float widthFraction;
    public float aspect;
    /** Item type the slot is meant for; null takes any. */
    public String itemType;

    public Slot() {
    }

    /**
     * Example: 0.5 and 1.5 give a half-width cell half again as tall as it is wide.
     */
    public Slot(float widthFraction, float aspect, String itemType) {
        this.widthFraction = widthFraction;
        this.aspect = aspect;
        this.itemType = itemType;
    }
}
