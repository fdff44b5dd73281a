/*
 * Row layout for a category, one LayoutDetail per screen form; Gson uses the empty constructor,
 * code can use the two-argument one.
 */
package com.cyrelor.base.net.models;

/** How a category's items fill a row: one detail for landscape, one for portrait tablets. */
public class Layout {
    public LayoutDetail landscape;
    public LayoutDetail portraitTablet;

    public Layout() {
    }

    public Layout(LayoutDetail landscape, LayoutDetail portraitTablet) {
        this.landscape = landscape;
        this.portraitTablet = portraitTablet;
    }
}
