/*
 * An Activity already provides runOnUiThread, so implementing this interface only needs
 * setMenuOpen.
 */
package com.tortetor.utils;

/** The activity that shows a GTMenu: it is told when the menu opens or closes. */
public interface MenuHost {

    void setMenuOpen(boolean open);

    void runOnUiThread(Runnable action);
}
