/*
 * Lets a screen tell its host which toolbar button to show. true means Up.
 */
package com.cyrelor.base.drawer;

/**
 * The host of drawer screens (DrawerFragment). A screen that is not top level shows Up in its
 * toolbar instead of the drawer toggle.
 */
public interface DrawerHost {

    void setShowUp(boolean showUp);
}
