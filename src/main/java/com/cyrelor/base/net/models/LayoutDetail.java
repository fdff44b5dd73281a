/*
 * One row's slots and style name; Gson fills the empty-constructor form, code can use the
 * two-argument one.
 */
package com.cyrelor.base.net.models;

import java.util.ArrayList;

/** The slots of one row, left to right. */
public class LayoutDetail {
    public ArrayList<Slot> slots;
    /** Name of the row style; null for the plain row. */
    public String name;

    public LayoutDetail() {
    }

    public LayoutDetail(ArrayList<Slot> slots, String name) {
        this.slots = slots;
        this.name = name;
    }
}
