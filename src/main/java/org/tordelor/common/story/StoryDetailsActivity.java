/*
 * Pages through a list of stories in a slider, one screen per story. The list comes from a static
 * SmallActivityCache, looked up by the long stored under KEY in the intent extras; if it is
 * missing or empty, the activity finishes at once. createScreens adds one StoryDetailsScreen per
 * story with an "x of y" header, then moves to the start position. Each screen builds its
 * StoryDetailsView when getView is first called and passes slider events (hide, select, update,
 * destroy) on to it.
 */
package org.tordelor.common.story;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.List;

import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.activity.SliderListActivity;
import org.tordelor.common.views.SliderInterface;
import org.tordelor.lib.SmallActivityCache;

public abstract class StoryDetailsActivity extends SliderListActivity {
	
    static final String TAG = "StoryDetailsActivity";
    public static final String CATEGORY_ID_KEY = "category_id";
    
    static final String SEARCH_TERM_KEY = "search_term";
    static final String BOOKMARKS_KEY = "bookmarks";
    

    
    ModuleActivity mContext;
    
    
    boolean mBookmarks = false;
    int mCategoryId = -1;
	String mSearchTerm = null;
    
	protected static final String KEY = "key";
	
    protected List<StoryItem> mStoryItems = null;
    protected int mStartPosition;
    
    /**
     * Static so the lists outlive any single activity instance; onCreate looks up its list by the
     * long stored under KEY.
     */
    protected static SmallActivityCache<List<StoryItem>> sStoryCache = new SmallActivityCache<List<StoryItem>>();
    
	  
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        
        Bundle extras = getIntent().getExtras();
        

        if (extras != null) {
        	
        	if (extras.containsKey(KEY)) {

        		mStoryItems =  sStoryCache.get(extras.getLong(KEY));
        	
        		// Finishing and returning here keeps createScreens from running with no stories.
        		if (mStoryItems == null || mStoryItems.isEmpty()) {
	        			
	        		    this.finish();
	        			return;
        		}

            }
        
            
        	// When the extras lack KEY, mStoryItems stays null and createScreens adds no screens.
        	mStartPosition = getPositionValue();
            createScreens();
            
        }
        
    }
    @Override
    protected void onDestroy() {
    	
    	// Drops only this activity's reference; the entry in the static cache is not touched here.
    	mStoryItems = null;
    	
    	super.onDestroy();
    }
    
    
    protected void createScreens() {
        
        if (mStoryItems != null) {
          
            StoryItem newsItem;
            int numScreens = mStoryItems.size();

            String headerTitle;
            final String FORMAT = getResources().getString(R.string.common_story_x_of_y);

            // General slider pattern below when dealing with multiple screens.
            // It should be used for browsing through search results.
            if (1 != numScreens) {
            
                for (int i = 0; i < numScreens; i++) {
                    newsItem = mStoryItems.get(i);
                    headerTitle = String.format(FORMAT, i + 1, numScreens);
                    addScreen(new StoryDetailsScreen(this, newsItem, getStoryDetailResourceId()), headerTitle);
                }

            } else {

                // Special pattern below for one search result.
      
                newsItem = mStoryItems.get(0);
                headerTitle = String.format(FORMAT, 1, 1);
                addScreen(new StoryDetailsScreen(this, newsItem, getStoryDetailResourceId()), headerTitle);
                
            }
            
            // The position is set only after every screen has been added, so the start index can
            // refer to any of them.
            setPosition(mStartPosition);
        }
    }


	protected int getStoryDetailResourceId() {

		// Raw HTML template used for each story's detail view; subclasses can return another
		// resource.
		return R.raw.module_news_story_detail;
	}
	
	protected boolean allowBookmarks() {
		return true;
	}
    
    protected static class StoryDetailsScreen implements SliderInterface {
        protected ModuleActivity mContext;
        
        protected StoryDetailsView mStoryDetailView;
        protected StoryItem mStoryItem;
         
        protected int mStoryTemplateResourceId;
        
        public StoryDetailsScreen(ModuleActivity context, StoryItem newsItem, int storyTemplateResourceId) {
            mContext = context;
            mStoryItem = newsItem;
            mStoryTemplateResourceId = storyTemplateResourceId;
           
        }
        
        public void onHide() {
            
            // onHide, onSelected and updateView all expect getView to have already created the
            // detail view.
            mStoryDetailView.onPause();
        }
        
        public View getView() {
            if (mStoryDetailView == null) {
                // The cast requires the context to be a StoryDetailsActivity.
                mStoryDetailView = new StoryDetailsView((StoryDetailsActivity) mContext, mStoryItem);
                mStoryDetailView.setHtmlTemplateId(mStoryTemplateResourceId);
                
            } else {
                // A repeat call reuses the existing view and only logs a warning.
                Log.w("Slider", "getView() called on existing StoryDetailsScreen");
            }
            return mStoryDetailView;
        }
        
        public void onSelected() {
            mStoryDetailView.onResume();
        }
        
        public void updateView() {
            mStoryDetailView.populateView();
        }
        
        public void onDestroy() {
            mStoryDetailView.destroy();
            // Cleared so a later getView builds a fresh view.
            mStoryDetailView = null;
        }
    }
    
    @Override
    protected boolean isScrollable() { return false; }
    
    @Override
    protected String getCurrentHeaderTitle() {
        // Returns an empty string for the header title.
        return "";
    }
    
    @Override
    protected void onOptionSelected(String optionId) {

    }
   
    @Override
    protected boolean isModuleHomeActivity() { 
    	return false;
    }
  
}
