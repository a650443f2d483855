/*
 * Holds an immutable id and title pair, with both fields final and set only by the constructor.
 */
package org.tordelor.modules.home;

/**
 * An option of a switcher: its id and the title its button shows.
 */
public class SimpleDataItem {

    public final String id;
    public final String title;

    public SimpleDataItem(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
