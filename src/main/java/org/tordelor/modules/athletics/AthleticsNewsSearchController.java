/*
 * Connects the shared search screen to athletics news. A search is delegated to the model's
 * searchStories, and the results are shown with StoryArrayAdapter. A selected story opens in the
 * details activity when it has a non-empty body, otherwise its link opens in a browser, the same
 * rule the list view applies.
 */
package org.tordelor.modules.athletics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

import org.tordelor.Module;
import org.tordelor.common.search.SearchController;
import org.tordelor.common.search.SearchResults;
import org.tordelor.common.story.StoryArrayAdapter;
import org.tordelor.common.story.StoryItem;

public class AthleticsNewsSearchController extends SearchController<StoryItem> {

    public AthleticsNewsSearchController(Context context, Module module) {
        super(context, module);
    }

	@Override
	protected ArrayAdapter<StoryItem> getListAdapter(
			SearchResults<StoryItem> results) {
        List<StoryItem> newsItems = results.getResultsList();
        // A resource id of 0 is passed, so StoryArrayAdapter builds its rows without a layout from
        // this call.
        return new StoryArrayAdapter(getContext(), 0,
                newsItems);
	}

	@Override
	protected String getSuggestionsProviderSimpleName() {
		// Simple class name of the provider that supplies search suggestions.
		return "AthleticsSearchSuggestionsProvider";
	}

	@Override
	protected void initiateSearch(String searchTerm,
			HashMap<String, String> searchOptions, Handler uiHandler) {
        ((AthleticsModule) getModule()).getModel().searchStories(getContext(), uiHandler, searchTerm);
	}

	@Override
	protected void onItemSelected(SearchResults<StoryItem> results,
			StoryItem item) {
    	if(item.hasBody && !item.body.equals("")){
    		// getItemPosition supplies the start page, so the details screen can swipe through all
    		// search results.
    		AthleticsDetailsActivity.launchActivity(getContext(), 
    				getModule(), 
    				results.getResultsList(), 
    				results.getItemPosition(item));
    	} else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.link));
            getContext().startActivity(intent);
    	}
	}

}
