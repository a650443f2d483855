/*
 * Shows the news stories for one sport item, fetched a page at a time through the module's shared
 * AthleticsModel, with a footer row that loads the next page. setAthleticsItem and setLoadingView
 * must be called before loadTopNews, because the fetch and its handler use both. A successful
 * fetch appends stories to the item's own newsItems list. The adapter is built once over that same
 * list and is only notified after later pages. Tapping the footer clears mIsLoaded and fetches
 * again. Tapping a story opens the details activity or a browser.
 */
package org.tordelor.modules.athletics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.story.StoryItem;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.common.views.SimpleArrayAdapter;
import org.tordelor.common.views.TwoLineActionRow;

/*
 * List shows the top news for the selected sport
 * 			and user has option to load more news
 */

public class AthleticsListView extends ListView{
    /**
     * Set by casting the constructor's context, so this view must be inflated from a
     * ModuleActivity or construction throws ClassCastException.
     */
    private ModuleActivity mContext;
	private static final int IMAGE_CACHE_SIZE = 8;

	private TwoLineActionRow mFooterView;
	private AthleticsItem mAthleticsItem;
    private FullScreenLoader mLoader;
    SimpleArrayAdapter<StoryItem> mTopNewsAdapter;

    private boolean mIsLoaded = false;
	/**
	 * One cache is shared by every row's RemoteImageView, so thumbnails scrolled back into view
	 * can be reused; it holds up to 8 entries.
	 */
	RemoteImageView.RemoteImageViewCache mImageCache = new RemoteImageView.RemoteImageViewCache(IMAGE_CACHE_SIZE);
	

	public AthleticsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (ModuleActivity) context;
		
		mFooterView = new TwoLineActionRow(mContext);
		mFooterView.setTitle(mContext.getModuleString("load_more_news"));
		// The list stays hidden until updateView runs after the first successful fetch that
		// returns at least one story.
		setVisibility(GONE);
        setOnItemClickListener(itemListener);
	}

	/*
	 * Method used to load top news for the given sport
	 * */
	public void loadTopNews(){
		// A fetch is skipped only when a page has already loaded and stories exist; the footer
		// click resets mIsLoaded to force the next page.
		if(!mIsLoaded || mAthleticsItem.newsItems == null)
		{
			mLoader.setVisibility(View.VISIBLE);
			mLoader.showLoading();
			mFooterView.setTitle(mContext.getModuleString("loading_articles"));
			AthleticsModel athleticsModel = ((AthleticsModule) mContext.getModule()).getModel();
			// fetchStories starts at the current number of stories, so each call asks for the page
			// after those already held.
			athleticsModel.fetchStories(mContext, mAthleticsItem, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (MobileWebApi.SUCCESS == msg.arg1) {
						mLoader.setVisibility(View.GONE);
						// A successful but empty response leaves the list hidden and mIsLoaded
						// false, so a later call fetches again.
						if(mAthleticsItem.newsItems == null || mAthleticsItem.newsItems.isEmpty()){
							mIsLoaded = false;
						}
						else{
							updateView();
							mIsLoaded = true;
						}
					}
					else {
						mLoader.showError();
						mIsLoaded = false;
					}
				}
			});
		}
	}

	public void setAthleticsItem(AthleticsItem athleticsItem) {
		this.mAthleticsItem = athleticsItem;
		
	}
	
	public void setLoadingView(FullScreenLoader loader)
	{
		mLoader = loader;
	}

	private void updateView() {
		setVisibility(View.VISIBLE);
		mFooterView.setTitle(mContext.getModuleString("load_more_news"));
		if(mTopNewsAdapter!=null){
			mTopNewsAdapter.notifyDataSetChanged();
		}
		else{
	       	// Removing first keeps the footer from being added twice. It is added before
	       	// setAdapter, which older ListView versions require for footers.
	       	removeFooterView(mFooterView);
			addFooterView(mFooterView);
	        // The adapter wraps mAthleticsItem.newsItems itself, so stories appended by the parser
	        // appear after notifyDataSetChanged without a new adapter.
	        mTopNewsAdapter = createAdapterForTopNews();
	        setAdapter(mTopNewsAdapter);
		}
		// moreStories of zero or less means the server reports no further pages, so the load-more
		// footer is dropped.
		if(mAthleticsItem.moreStories<=0){
			removeFooterView(mFooterView);
		}
	}
	
	private SimpleArrayAdapter<StoryItem> createAdapterForTopNews() {
		mTopNewsAdapter = new SimpleArrayAdapter<StoryItem>(mContext, mAthleticsItem.newsItems, R.layout.module_athletics_topnews_list) {

			public void updateView(StoryItem item, View view) {
				// The footer row is not a story layout, so it must not be bound to an item.
				if (view != mFooterView) {
					RemoteImageView image = (RemoteImageView) view.findViewById(R.id.athleticsTopNewsItemImage);
					TextView itemTitle = (TextView) view.findViewById(R.id.athleticsTopNewsItemTitle);
					TextView itemDesc = (TextView) view.findViewById(R.id.athleticsTopNewsItemDesc);
					itemTitle.setText(item.title);
					itemDesc.setText(item.description);
					image.setCache(mImageCache);
					image.setPlaceholderRes(R.drawable.module_athletics_placeholder);
					image.setURL(item.thumbnailSrc);
				}
			}
		};
		return mTopNewsAdapter;
	}
	
	/*
	 * Item click listener for the sport news
	 * 			launches details activity for each news with a body,
	 * 			otherwise opens the news link in a browser
	 * */
   private OnItemClickListener itemListener = new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {
    		if (view == mFooterView) {
				mIsLoaded = false;
				loadTopNews();
    		} else {
    			// No header views are added, so pos indexes newsItems directly; the footer follows
    			// the last story.
    			StoryItem item = mAthleticsItem.newsItems.get(pos);
				// A story with a non-empty body opens in the details activity, which gets the
				// whole list and can page from pos; any other story opens its link through
				// ACTION_VIEW.
				if(item.hasBody && !item.body.equals("")){
					AthleticsDetailsActivity.launchActivity(mContext, mContext.getModule(), mAthleticsItem.newsItems, pos);	
				} else {
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse(item.link));
	    			mContext.startActivity(intent);
				}
			}
    	}
        
    };

}
