/*
 * Pairs a search term with the list of items found for it, and judges from the list's size whether
 * more matches may exist.
 */
package org.tordelor.common.search;

import java.util.List;

/**
 * The items found for a search term.
 */
public class SearchResults<T> {

    /** The server sends at most this many matches for a term. */
    public static final int MAX_RESULTS = 10;

    private final String mSearchTerm;
    private final List<T> mItems;

    public SearchResults(String searchTerm, List<T> items) {
        mSearchTerm = searchTerm;
        mItems = items;
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }

    public List<T> getResultsList() {
        return mItems;
    }

    /** A full list may have left matches out. */
    public boolean isPartialResult() {
        // With MAX_RESULTS at 10, a list of 10 items counts as partial and a list of 9 does not.
        return mItems.size() >= MAX_RESULTS;
    }

    public int getItemPosition(T item) {
        // indexOf compares with equals and returns -1 when the item is not in the list.
        return mItems.indexOf(item);
    }
}
