/*
 * Picks the asset subfolder that matches the device's current locale, so callers can put it in
 * front of locale-specific asset names. One lazily created instance serves the whole app, and
 * lookups read the asset list through the running TordelorApplication.
 */
package org.tordelor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds the locale-specific parts of the settings that ship with the app.
 */
public class ConfigurationManager {

    private static ConfigurationManager sInstance;

    /**
     * Synchronized so that two threads can't each create an instance on first use.
     */
    public static synchronized ConfigurationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigurationManager();
        }
        return sInstance;
    }

    /**
     * The folder under the asset folder that holds the current locale's files ("en_US/", else
     * "en/"), or "" when there is none.
     */
    public String findLocalePath(String assetFolder) {
        Locale locale = Locale.getDefault();
        try {
            List<String> entries = Arrays.asList(
                    TordelorApplication.getApplication().getAssets().list(assetFolder));
            // Tries the full locale before the language alone. For a default of fr_CA, a folder
            // named "fr_CA" wins over "fr", and with only "fr" present the result is "fr/".
            for (String name : new String[] { locale.toString(), locale.getLanguage() }) {
                if (name.length() > 0 && entries.contains(name)) {
                    return name + "/";
                }
            }
        } catch (IOException e) {
            // no such folder: no locale path
        }
        return "";
    }
}
