/*
 * Stores recent athletics queries through the platform's recent-suggestions database.
 */
package org.tordelor.modules.athletics;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The athletics search terms used before, offered again by the search box; its authority is the
 * one SearchActivity saves them under (app package + "." + this class's simple name).
 */
public class AthleticsSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

    @Override
    public boolean onCreate() {
        // DATABASE_MODE_QUERIES keeps only the query text, with no second description line.
        setupSuggestions(getContext().getPackageName() + "." + getClass().getSimpleName(), DATABASE_MODE_QUERIES);
        return super.onCreate();
    }
}
