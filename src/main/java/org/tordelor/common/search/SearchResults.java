package org.tordelor.common.search;

import java.util.List;

/**
 * The items found for a search term.
 */
public class SearchResults<T> {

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

    /** The server sends every match at once, so a result is never partial. */
    public boolean isPartialResult() {
        return false;
    }

    public int getItemPosition(T item) {
        return mItems.indexOf(item);
    }
}
