/*
 * Runs a search from an ACTION_SEARCH intent: it shows a loader, hands the query to the module's
 * SearchController, and shows the results that come back through a Handler. onCreate wires the
 * views and the controller, then calls doSearch; onNewIntent calls doSearch again for a new query.
 * Each query gets its own handler, which ignores replies whose term no longer equals mSearchTerm,
 * so a late reply cannot overwrite a newer search. On error, on cancel, or when the try-again
 * button is tapped, resetBackToSearch reopens the search box. If the window lacks focus, that
 * reset is put off until onWindowFocusChanged runs it. onWindowFocusChanged also closes the
 * activity when nothing is loading and nothing is shown.
 */
package org.tordelor.common.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Locale;

import org.tordelor.Tordelor;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.KGOPlainSecondaryTitleBar;
import org.tordelor.common.views.TwoLineActionRow;

@SuppressWarnings("rawtypes")
public abstract class SearchActivity<ResultItem> extends ModuleActivity {
    public static final String EXTRA_AUTHORITY = "authority";

    private SearchResults<ResultItem> mSearchResults;
    private String mSearchTerm;
    /**
     * Set when resetBackToSearch runs without window focus; onWindowFocusChanged checks it and
     * runs the reset once focus returns.
     */
    private boolean mResetSearchScheduled = false;
    /**
     * Starts true so onWindowFocusChanged does not finish the activity before the first reply
     * arrives; the handler clears it when a reply for the current term comes in.
     */
    protected boolean mSearching = true;
    protected boolean mResultsDisplayed = false;

    protected TwoLineActionRow mLoadMore;
    protected FullScreenLoader mLoadingView;
    
    /**
     * Mode flag given to the recent-suggestions helper when each query is saved.
     */
    protected static int SUGGESTIONS_MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

    protected KGOPlainSecondaryTitleBar mSearchResultsHeader;
    protected ListView mSearchListView;
    
    private View mNoMatchesLayout;
    private View mTryAgainButton;
    private SearchController<ResultItem> mSearchController;

    /**
     * Builds an explicit intent with ACTION_SEARCH and the QUERY extra, the only form that
     * doSearch acts on.
     */
    protected static void launchSearch(Context context, String searchTerm, Class<? extends SearchActivity<?>> searchActivityClass) {
        Intent intent = new Intent(context, searchActivityClass);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, searchTerm);
        context.startActivity(intent);
    }
    
    /**
     * Captures the term this handler belongs to, so replies can be matched against the term
     * currently on screen.
     */
    private Handler searchHandler(final String searchTerm) {
        
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Drops replies for a term that a newer doSearch has replaced.
                if (searchTerm.equals(mSearchTerm)) {
                    mLoadingView.setVisibility(View.GONE);
                    mSearching = false;
                    // msg.arg1 carries the status (SUCCESS, ERROR or CANCELLED); on success
                    // msg.obj carries the SearchResults.
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        // mobile web api search success; move on to showing results
                    	mResultsDisplayed = true;
                    	
                        @SuppressWarnings("unchecked")
                        SearchResults<ResultItem> tempSearchResults = (SearchResults<ResultItem>) msg.obj; // down cast b/c objects are returned generically
                        mSearchResults = tempSearchResults;
                        
                        // An empty list shows the no-match layout but still takes the else branch
                        // below (0 is not 1), so the header shows the no-results string over an
                        // empty adapter.
                        if (mSearchResults.getResultsList().size() == 0) {
                            mNoMatchesLayout.setVisibility(View.VISIBLE);
                        }
                        
                        // single result found
                        if (mSearchResults.getResultsList().size() == 1) {
                            // With exactly one result, the item is handed straight to the
                            // controller and the activity closes without showing a list.
                            mSearchController.onItemSelected(tempSearchResults, tempSearchResults.getResultsList().get(0));
                            finish();
                        } else {
                            // Takes the term from the results object, which the header strings
                            // then use.
                            mSearchTerm = mSearchResults.getSearchTerm();

                            // add header
                            showSummaryView();
                            // The footer is added before setAdapter, which older ListView versions
                            // require for footers to appear.
                            if (mSearchController.supportsMoreResult() && mSearchResults.isPartialResult()) {
                                mSearchListView.addFooterView(mLoadMore);
                            }
                            
                            mSearchListView.setAdapter(mSearchController.getListAdapter(mSearchResults));
                            mSearchListView.setVisibility(View.VISIBLE);
                        }
                        
                    } else if (msg.arg1 == MobileWebApi.ERROR) {
                    	
                    	mResultsDisplayed = false;
                    	// Error and cancel both send the user back to the search box with the same
                    	// term.
                    	resetBackToSearch();
                    	
                        // Problem with mobile web api
                        // TODO: do nicer error handling
                    	
                    } else if (msg.arg1 == MobileWebApi.CANCELLED) {
                    	mResultsDisplayed = false;
                    	resetBackToSearch();
                    }
                }
            }
        };
    }
    private void doSearch(Intent intent) {
        // Intents with any other action are ignored and leave the screen unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchTerm = intent.getStringExtra(SearchManager.QUERY);
            
            Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                // Options come from the APP_DATA bundle under "options"; without APP_DATA, the
                // previous mSearchOptions value is kept.
                mSearchOptions = (HashMap<String, String>) appData.getSerializable("options");
            }
            
            // save query for search suggestions
            String suggestionsProviderSimpleName = mSearchController.getSuggestionsProviderSimpleName();
            // The suggestions authority is the app package plus the controller's simple name. For
            // example, package org.x and name NewsSuggestions give org.x.NewsSuggestions.
            String suggestionsAuthority = Tordelor.getAppPackageName() + "." + suggestionsProviderSimpleName;
            MITSearchRecentSuggestions suggestions = new MITSearchRecentSuggestions(this, suggestionsAuthority, SUGGESTIONS_MODE);
            // Lowercased with Locale.US so the saved text does not depend on the device locale's
            // case rules.
            suggestions.saveRecentQuery(searchTerm.toLowerCase(Locale.US), null);
            
            // Hides any earlier results, header and no-match message before the loader is shown.
            mSearchListView.setVisibility(View.GONE);
            mSearchResultsHeader.setVisibility(View.GONE);
            mNoMatchesLayout.setVisibility(View.GONE);
            
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.showLoading();
        
            // State is reset and mSearchTerm is set before initiateSearch, so the new handler's
            // term check matches even if the reply comes back quickly.
            mResultsDisplayed = false;
            mSearching = true;
            mResetSearchScheduled = false;
            mSearchTerm = searchTerm;
            mSearchController.initiateSearch(searchTerm, mSearchOptions, searchHandler(searchTerm));
        }
    }

    /**
     * The load-more row is disabled and retitled "Loading..." to block repeat taps. The handler
     * restores it only if mSearchResults is still the same object, meaning no new search has
     * replaced it.
     */
    private void doContinueSearch() {
        final SearchResults<ResultItem> currentSearchResults = mSearchResults;
        mLoadMore.setEnabled(false);
        final String LOADING = "Loading...";
        final String LOAD_MORE = "Load more";
        mLoadMore.setTitle(LOADING);
        // The base continueSearch in this class does nothing, so this handler is called only if a
        // subclass overrides continueSearch.
        continueSearch(currentSearchResults, new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                if (currentSearchResults == mSearchResults) {
                    mLoadMore.setEnabled(true);
                    mLoadMore.setTitle(LOAD_MORE);
                    showSummaryView();
                    // Once the results are no longer partial, the footer is removed so no more
                    // pages can be requested.
                    if (!mSearchResults.isPartialResult()) {
                        mSearchListView.removeFooterView(mLoadMore);
                    }
                }
            }
        });
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A query delivered to this running instance replaces the current search.
        doSearch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_search_results);
        
        mSearchListView = (ListView)findViewById(R.id.searchResultsList);
        mSearchResultsHeader = new KGOPlainSecondaryTitleBar(this);
        mLoadingView = (FullScreenLoader) findViewById(R.id.searchResultsLoading);
        mNoMatchesLayout = findViewById(R.id.searchResultsNoMatchesLayout);

        mTryAgainButton = findViewById(R.id.searchTryAgainButton);

        // The results header sits in the title bar's secondary area, not inside the list.
        getTitleBar().addSecondaryBar(mSearchResultsHeader);  
                
        mLoadMore = new TwoLineActionRow(this);
        final String LOAD_MORE = "Load more";
        mLoadMore.setTitle(LOAD_MORE);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The load-more footer is recognised by comparing view identity, because footer
                // rows pass through the same click listener.
                if (view == mLoadMore) {
                    doContinueSearch();
                } else {
                    // getItemAtPosition allows for header and footer rows, so position maps to the
                    // right adapter item.
                    ResultItem item = (ResultItem) parent.getItemAtPosition(position);
                    mSearchController.onItemSelected(mSearchResults, item);
                }
            }
            
        });
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetBackToSearch();
            }
        });
        
        // The controller must be set before doSearch, which uses it for suggestions and to start
        // the query.
        mSearchController = (SearchController<ResultItem>)getSearchController();
        
        doSearch(getIntent());
        
    }
    // TODO: move this stuff to the controller
    private void showSummaryView() {
    	
        String headerText;
        // Picks one of three header strings. For example, 0 results gives the no-results text, 12
        // complete results gives the found text, and 50 partial results gives the too-many text.
        int numResults = mSearchResults.getResultsList().size();

        if (numResults == 0) {
            headerText = mSearchController.searchNoResultsString(this, mSearchTerm);
        } else if (!mSearchResults.isPartialResult()) {
            headerText = mSearchController.searchResultsFoundString(this, numResults, mSearchTerm);
        } else {
            headerText = mSearchController.searchTooManyResultsFoundString(this, numResults, mSearchTerm);
        }
        
        mSearchResultsHeader.setTitle(headerText);
        mSearchResultsHeader.setVisibility(View.VISIBLE);
    }

    private void resetBackToSearch() {
        
        // startSearch reopens the search UI prefilled with mSearchTerm. Without window focus this
        // is only flagged, to be run once focus comes back.
        if (hasWindowFocus()) {
            mResetSearchScheduled = false;
            mResultsDisplayed = false;
            startSearch(mSearchTerm, false, null, false);
        } else {
            mResetSearchScheduled = true;
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (mResetSearchScheduled) {
                // A reset deferred while the window lacked focus is carried out now.
                resetBackToSearch();
                
            } else if (!mSearching && !mResultsDisplayed) {
                // With no search running and no results shown, for example after the reopened
                // search box closes without a new query, nothing is left to show, so the activity
                // finishes.
                finish();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Does nothing here; doContinueSearch relies on an override to fetch more results and send a
     * message to its handler.
     */
    protected void continueSearch(SearchResults<ResultItem> continuedFrom, Handler handler) {
    	
    }
    protected SearchResults<ResultItem> getSearchResults() {
    	
        return mSearchResults;
    }

    protected ListView getListView() {
        return mSearchListView;
    }
    
    protected SearchController<?> getSearchController() {
        // The controller comes from the activity's module; onCreate casts it to this activity's
        // item type.
        return getModule().getSearchController(this);
    }
    	


}
