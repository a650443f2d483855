/*
 * Passes the context, authority and mode straight to SearchRecentSuggestions; the mode must match
 * the mode flags the provider was set up with.
 */
package org.tordelor.common.search;

import android.content.Context;
import android.provider.SearchRecentSuggestions;

/**
 * Saves search terms into a module's recent suggestions provider, which the search box offers
 * again.
 */
public class MITSearchRecentSuggestions extends SearchRecentSuggestions {

    public MITSearchRecentSuggestions(Context context, String authority, int mode) {
        super(context, authority, mode);
    }
}
