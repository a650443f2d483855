/*
 * Reports facts about the app and device, read from the running TordelorApplication: its package
 * name and whether the screen counts as a tablet.
 */
package org.tordelor;

import android.content.res.Configuration;

/**
 * Facts about the app and the device it runs on.
 */
public class Tordelor {

    public enum UserInterfaceLayout {
        HANDSET,
        TABLET
    }

    public static String getAppPackageName() {
        return TordelorApplication.getApplication().getPackageName();
    }

    /** A large or extra large screen is a tablet. */
    public static UserInterfaceLayout getUserInterfaceLayout() {
        // Masking screenLayout leaves only the size class, so a large or extra-large screen maps
        // to TABLET and a small or normal one to HANDSET.
        int size = TordelorApplication.getApplication().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? UserInterfaceLayout.TABLET
                : UserInterfaceLayout.HANDSET;
    }
}
