/*
 * Static helpers that turn JSON from the athletics endpoints into model objects. Keys read with
 * getString, getJSONArray or getJSONObject throw JSONException when absent, which ends the parse.
 * parseStory, parseSchedules and parseSports return null when there is no array to read.
 * parseStories instead writes into the AthleticsItem it is given.
 */
package org.tordelor.modules.athletics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.JSONHelper;
import org.tordelor.common.story.StoryItem;

public class AthleticsParser {
	
	/*
	 * Method returns the tabs found in the json array
	 * 			as a map of tab id to tab title */
    static HashMap<String,String> parseFrontPageTabs(JSONArray json) throws JSONException{

    	HashMap<String,String> tabs = new HashMap<String, String>();
		for(int i = 0; i<json.length(); i++){
			JSONObject jsonTab = json.getJSONObject(i);
			String tabId = jsonTab.getString("id");
			String tabTitle = jsonTab.getString("title");
			// When two tabs share an id, the later one's title wins.
			tabs.put(tabId, tabTitle);
		}
		return tabs;
    	
    }
	
	/*
	 * Return the list of genders from the given json 
	 * */
    static List<AthleticsGenderItem> parseGenders(JSONArray json) throws JSONException{

    	List<AthleticsGenderItem> genders = new ArrayList<AthleticsGenderItem>();
		for(int i = 0; i<json.length(); i++){
			JSONObject genderJSON = json.getJSONObject(i);
			AthleticsGenderItem item = new AthleticsGenderItem();
			item.gender = genderJSON.getString("key");
			item.title = genderJSON.getString("title");
			genders.add(item);
		}
    	return genders;
    }
	
    static void parseStories(JSONObject response,AthleticsItem item) throws JSONException{
    	// moreStories is only overwritten when the key is present; otherwise the item keeps its
    	// earlier count.
    	if(response.has("moreStories")){
    		item.moreStories = JSONHelper.optInt(response,"moreStories");
    	} 
		JSONArray jsonNewsItems = response.getJSONArray("stories");
		List<StoryItem> newsItems = parseStory(jsonNewsItems);
    	if(newsItems != null){
    		// Later pages are appended to the existing list, so an adapter already holding that
    		// list sees them. The first page's list becomes the item's list.
    		if(item.newsItems!=null){
        		for(StoryItem story: newsItems){
        			item.newsItems.add(story);
        		}	
    		} else {
    			item.newsItems = newsItems;
    		}
    	}
    }
    
    /*
     * Gets a athletics story/news from the json response
     * Returns the list of parsed stories/news
     */
    static List<StoryItem> parseStory(JSONArray json) throws JSONException {
		List<StoryItem> newsItems = null;
		if(json!=null){
			newsItems = new ArrayList<StoryItem>();
			for(int i=0; i<json.length(); i++){
				JSONObject obj = json.getJSONObject(i);
				// Every story object gets show_body_thumbnail set to true before StoryItem reads
				// it; the passed JSON array is changed in place.
				obj.put("show_body_thumbnail", true);
				StoryItem story = new StoryItem(obj);
				newsItems.add(story);
			}
		}
		return newsItems;
    }
    
    /*
     * Gets the athletics schedules from the json response
     * Returns the list of parsed schedules
	 * */   
	static List<AthleticsScheduleItem> parseSchedules(JSONObject response) throws JSONException{
		JSONArray jsonScheduleItems = null;
		List<AthleticsScheduleItem> scheduleItems = null;
 		// A missing or JSON-null "results" yields null, not an empty list; an empty array yields
 		// an empty list.
 		if(response.has("results") && !response.isNull("results")){
			jsonScheduleItems = response.getJSONArray("results");
		}
		if(jsonScheduleItems!=null){
			scheduleItems = new ArrayList<AthleticsScheduleItem>();
			for(int i=0; i<jsonScheduleItems.length(); i++){
				AthleticsScheduleItem schedule = new AthleticsScheduleItem(jsonScheduleItems.getJSONObject(i));
				scheduleItems.add(schedule);
			}
		}
		return scheduleItems;
	}
	
	/*
	 * json has all the sports with key, title, gender title and icon
	 * */
    static List<AthleticsSportItem> parseSports(JSONArray json) throws JSONException{
		List<AthleticsSportItem> sportsItem = null;
		if(json!=null){
			sportsItem = new ArrayList<AthleticsSportItem>();
			for(int i = 0; i< json.length(); i++){
				AthleticsSportItem item = new AthleticsSportItem();
				JSONObject obj = json.getJSONObject(i);
				// All four fields are required; one missing key aborts the whole parse.
				item.key = obj.getString("key");
				item.title = obj.getString("title");
				item.gendertitle = obj.getString("gendertitle");
				item.icon = obj.getString("icon");
				sportsItem.add(item);
			}
		}
    	return sportsItem;
    	
    }

}
