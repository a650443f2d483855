/*
 * Holds an option's id, title and icon, fixed at construction. KGOTitleBar uses the icon and title
 * for the option's button and sets the id as its tag, and getOptionView and removeOption find the
 * button by that tag.
 */
package org.tordelor.common.views;

/**
 * An option of the title bar: an id that the activity and module act on, a title and an icon.
 */
public class KGOMenuItem {

    public final String id;
    public final String title;
    public final int iconResId;

    public KGOMenuItem(String id, String title, int iconResId) {
        this.id = id;
        this.title = title;
        this.iconResId = iconResId;
    }
}
