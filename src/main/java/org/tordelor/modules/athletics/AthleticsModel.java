/*
 * Sends the athletics module's web requests (index, genders, news, schedule, sports and search)
 * through MobileWebApi and parses each reply, mostly via AthleticsParser. Every request uses a
 * 20-minute JSON cache policy. Each method hands its parsed list to the caller's Handler with
 * sendSuccessMessage. fetchStories differs: it writes results into the given AthleticsItem and
 * sends a success message with no payload, so callers read item.newsItems afterwards.
 * searchStories also keeps each result set in a small in-memory cache keyed by search term.
 */
package org.tordelor.modules.athletics;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.model.TabItem;
import org.tordelor.common.search.SearchResults;
import org.tordelor.common.story.StoryItem;
import org.tordelor.lib.FixedCache;

public class AthleticsModel {
    /**
     * Version of the module API sent with every request.
     */
    private static final int API_VERSION = 1;
	
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, the age after which cached JSON is refetched.
     */
    private static final long JSON_LIFE_TIME = 20 * 60 * 1000;	//20 minute
	
    private String mModuleTag;
    /**
     * Holds at most 10 search result sets; only searchStories writes to it, and nothing in this
     * class reads from it.
     */
    private HashMap<String, SearchResults<StoryItem>> searchCache = new FixedCache<String, SearchResults<StoryItem>>(10);
    
	public AthleticsModel(String moduleTag) {
		mModuleTag = moduleTag;
	}
	
	 void fetchIndexTabs(Context context, Handler uiHandler) {
        MobileWebApi api = new MobileWebApi(true, context, uiHandler);
        MobileWebApi.CachePolicy cachePolicy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
        api.setCachePolicy(cachePolicy);
        api.requestJSONObject(mModuleTag, API_VERSION, "index", null,
                new MobileWebApi.JSONObjectResponseListener(uiHandler) {

                    @Override
                    public void onResponse(JSONObject response, long timestamp)
                            throws MobileWebApi.ServerResponseException, JSONException {

						// getJSONArray throws JSONException when "sections" is missing, so a reply
						// without it never reaches sendSuccessMessage.
						JSONArray sections = response.getJSONArray("sections"); 
                        List<TabItem> items = new ArrayList<TabItem>();
                        for (int i = 0; i < sections.length(); i++) {
                        	JSONObject obj = sections.getJSONObject(i);
                        	items.add(new TabItem(obj));
                        }
                        
                        MobileWebApi.sendSuccessMessage(uiHandler, items);
                    }
                });
    }


    void fetchGenders(Context context, Handler uiHandler) {
        // The genders request sends an empty parameter map.
        HashMap<String, String> searchParms = new HashMap<String, String>();

        MobileWebApi api = new MobileWebApi(true, context,uiHandler);
        MobileWebApi.CachePolicy cachePolicy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
        api.setCachePolicy(cachePolicy);
        api.requestJSONArray(mModuleTag, API_VERSION, "genders", searchParms,
                new MobileWebApi.JSONArrayResponseListener(uiHandler) {

                    @Override
                    public void onResponse(JSONArray result, long timestamp)
                            throws MobileWebApi.ServerResponseException, JSONException {

                        List<AthleticsGenderItem> items = AthleticsParser.parseGenders(result);

                        MobileWebApi.sendSuccessMessage(uiHandler, items);
                    }
                });
    }
	
    /*
     * fetch stories/news for the given sport, starting after the stories already loaded, 10 at a time
     * If stories fetched is success, then to uiHandler will send success message!
     */
	void fetchStories(Context context, final AthleticsItem item, Handler uiHandler) {

		HashMap<String, String> searchParms = new HashMap<String, String>();	
        searchParms.put("sport", item.searchParm);

		// The page offset is the number of stories already held: with 10 loaded, start is 10 and
		// limit 10 asks for the 11th to 20th stories.
		int start = 0;
		if(item.newsItems!=null){
			start = item.newsItems.size();
		}
        searchParms.put("start", String.valueOf(start));
        searchParms.put("limit", "10");
        searchParms.put("mode", "full");

        MobileWebApi api = new MobileWebApi(true, context, uiHandler);
        MobileWebApi.CachePolicy cachePolicy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
        // Only the first page (start 0) has its cache policy marked as parent; later pages use the
        // plain 20-minute policy.
        if (start == 0) {
            cachePolicy.markAsParent();
        }
        
        api.setCachePolicy(cachePolicy);

        api.requestJSONObject(mModuleTag, API_VERSION, "news", searchParms,
                new MobileWebApi.JSONObjectResponseListener(uiHandler) {

                    @Override
                    public void onResponse(JSONObject response, long timestamp)
                            throws MobileWebApi.ServerResponseException, JSONException  {

                    	// parseStories appends the new stories to item.newsItems and updates
                    	// item.moreStories, so the success message carries no data.
                    	AthleticsParser.parseStories(response, item) ;

                        MobileWebApi.sendSuccessMessage(uiHandler);
                    }
            });
    }

	void fetchSchedules(Context context, final String searchParm, Handler uiHandler) {
	   HashMap<String, String> searchParms = new HashMap<String, String>();
       searchParms.put("sport", searchParm);

       MobileWebApi api = new MobileWebApi(true, context, uiHandler);
       MobileWebApi.CachePolicy cachePolicy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
       api.setCachePolicy(cachePolicy);
       api.requestJSONObject(mModuleTag, API_VERSION, "schedule", searchParms,
               new MobileWebApi.JSONObjectResponseListener(uiHandler) {

                   @Override
                   public void onResponse(JSONObject response, long timestamp)
                           throws MobileWebApi.ServerResponseException, JSONException {

                       List<AthleticsScheduleItem> items = AthleticsParser.parseSchedules(response);
                       MobileWebApi.sendSuccessMessage(uiHandler, items);
                   }
           });
   }
	
   void fetchCategoriesForSport(Context context, String category, Handler uiHandler) {

       HashMap<String, String> searchParms = new HashMap<String, String>();
       searchParms.put("gender", category);

       MobileWebApi api = new MobileWebApi(true, context, uiHandler);
       MobileWebApi.CachePolicy cachePolicy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
       // Only the sports request allows stale cached data to be used.
       cachePolicy.allowStaleCache();
       api.setCachePolicy(cachePolicy);
       api.requestJSONObject(mModuleTag, API_VERSION, "sports", searchParms,
               new MobileWebApi.JSONObjectResponseListener(uiHandler) {

                   @Override
                   public void onResponse(JSONObject response, long timestamp)
                           throws MobileWebApi.ServerResponseException, JSONException {

           			   // items stays null when the reply has no "sports" key, and that null is
           			   // sent as the success payload.
           			   List<AthleticsSportItem> items = null;
                       if(response.has("sports")){
                       	items = AthleticsParser.parseSports(response.getJSONArray("sports"));
                       }
                       
                       MobileWebApi.sendSuccessMessage(uiHandler, items);
                   }
           });
   }

   /*
    * Searches for the given stories with search keyword
    * stores the stories in search results
    * then sends them to the uiHandler
    */
	void searchStories(Context context, Handler uiHandler, final String searchTerm) {

		HashMap<String, String> searchParameters = new HashMap<String, String>();	
        searchParameters.put("filter", searchTerm);
        searchParameters.put("mode", "full");

        MobileWebApi webApi = new MobileWebApi(true, context, uiHandler);
        // Marks this request as a search query; its cache policy has no parent marking.
        webApi.setIsSearchQuery(true);
        webApi.setCachePolicy(new MobileWebApi.CachePolicy(JSON_LIFE_TIME));
        webApi.requestJSONObject(mModuleTag, API_VERSION, "search", searchParameters,
                new MobileWebApi.JSONObjectResponseListener(uiHandler) {

                    @Override
                    public void onResponse(JSONObject result, long timestamp)
                            throws MobileWebApi.ServerResponseException, JSONException {

						JSONArray stories = result.getJSONArray("stories"); 
                        List<StoryItem> items = AthleticsParser.parseStory(stories);

                        SearchResults<StoryItem> results =
                                new SearchResults<StoryItem>(searchTerm, items);
                        // A repeated search term replaces the earlier entry for that term.
                        searchCache.put(searchTerm, results);

                        MobileWebApi.sendSuccessMessage(uiHandler, results);
                    }
                });
    }

}
