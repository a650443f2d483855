/*
 * Holds one story parsed from a JSON object. It copies the fields into public members and keeps
 * the original JSON text for bookmarking. It also builds the view options, which are never null
 * after construction.
 */
package org.tordelor.common.story;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.JSONHelper;

public class StoryItem {
    public String guid;
    public String title;
    public String description;
    public String link;
    public String body;
    public String author;
    public String imageSrc;
    public String thumbnailSrc;
    public int width;
    public int height;
    public boolean hasBody;
    public Date pubDate;
    
    /**
     * The unmodified source JSON is what gets saved as the bookmark payload.
     */
    public String json;
    
    protected StoryItemViewOptions viewOptions;

    public StoryItem(JSONObject object) throws JSONException {
       json = object.toString();    
       
       guid = JSONHelper.optString(object, "GUID");
       title = JSONHelper.optString(object, "title");
       // Title, body and author fall back to "", while description and link may stay null.
       if (title==null) {title = "";}
       description = JSONHelper.optString(object, "description");
       body = JSONHelper.optString(object, "body");
       if (body==null) {body = "";}
       author = JSONHelper.optString(object, "author");
       if (author==null) {author = "";}
       link = JSONHelper.optString(object, "link");
       hasBody = JSONHelper.optBoolean(object, "hasBody");
       
       if (object.has("pubDate") && !object.isNull("pubDate")) {
           // The value is multiplied from seconds to milliseconds; for example 60 becomes 60000.
           pubDate = new Date(object.getLong("pubDate") * 1000);
       }
       if (object.has("image")) {
    	   // The image "src" goes into thumbnailSrc, not imageSrc; a missing "src" makes getString
    	   // throw, and the exception leaves the constructor.
    	   thumbnailSrc = object.getJSONObject("image").getString("src");
       }
       // Without "displayOptions" the all-true defaults apply, so the options are never null.
       if (object.has("displayOptions")) {
           JSONObject displayOptions = object.getJSONObject("displayOptions");
           viewOptions = new StoryItemViewOptions(displayOptions);
	    } else {
	        viewOptions = new StoryItemViewOptions();
	    }
    }
    
    public StoryItemViewOptions getViewOptions() {
        return viewOptions;
    }
}
