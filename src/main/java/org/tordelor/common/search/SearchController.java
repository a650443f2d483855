/*
 * Supplies per-module search logic to SearchActivity. Subclasses start the search and report
 * through the given Handler, build the list adapter, and act on a chosen item. This base class
 * supplies the header strings and, by default, turns off load-more support. The unchecked wrappers
 * let a caller holding a SearchController<?> pass results and items by casting them.
 */
package org.tordelor.common.search;

import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;

import java.util.HashMap;

import org.tordelor.Module;
import org.tordelor.R;

public abstract class SearchController<ResultItem> {
    private Context mContext;
    private Module mModule;
    
    public SearchController(Context context,Module module) {
        mContext = context;
        mModule = module;
    }
    protected Context getContext() {
        return mContext;
    }
    protected Module getModule() {
    	
        return mModule;

    }
    
 
    /**
     * SearchActivity appends this name to the app package to form the recent-suggestions
     * authority.
     */
    protected abstract String getSuggestionsProviderSimpleName();
    
    protected String searchNoResultsString(Context context, String searchTerm) {
    	
        return context.getString(R.string.search_no_match_format, searchTerm); 
    }
    
    protected String searchResultsFoundString(Context context, int count, String searchTerm) {
    	
        // count is passed twice: once to choose the plural form and once as a format argument,
        // followed by the search term.
        return context.getResources().getQuantityString(R.plurals.search_matches_found_format, count, count, searchTerm);
    }

  
    protected String searchTooManyResultsFoundString(Context context, int count, String searchTerm) {
        // Only the count goes into this format; searchTerm is not used.
        return context.getString(R.string.search_too_many_match_format, count);
    }
    
    /**
     * Returning false means SearchActivity never adds the load-more footer.
     */
    protected boolean supportsMoreResult() {
    	
        return false;
    }
    
    protected boolean handleMoreResults(Context context, SearchResults<?> results) {
    	
        return false;
    }
    
    /**
     * SearchActivity's handler expects msg.arg1 to be SUCCESS, ERROR or CANCELLED, and on SUCCESS
     * expects msg.obj to be a SearchResults of this item type.
     */
    protected abstract void initiateSearch(String searchTerm, HashMap<String, String> options, Handler handler);
    protected void continueSearch(SearchResults<ResultItem> continuedFrom, Handler handler) {
    	
    }


    protected abstract ArrayAdapter<ResultItem> getListAdapter(SearchResults<ResultItem> results);
    
    @SuppressWarnings("unchecked")
    public ArrayAdapter<ResultItem> getTypedUncheckedListAdapter (SearchResults<?> results) {
    	
        // The cast is unchecked, so a mismatched results type shows up only later, as a
        // ClassCastException when items are read.
        return getListAdapter((SearchResults<ResultItem>)results);
    }
    
    protected abstract void onItemSelected(SearchResults<ResultItem> results, ResultItem item);
    
    @SuppressWarnings("unchecked")
    public void onItemSelectedTypeUnchecked(SearchResults<?> results, Object item) {
    	
        // Both casts are unchecked; a wrong item type fails inside onItemSelected, not here.
        onItemSelected((SearchResults<ResultItem>) results, (ResultItem) item);
    }

}
