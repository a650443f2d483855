/*
 * Flags that decide which story parts are shown, together with the custom link text. The
 * no-argument constructor turns everything on, while the JSON constructor turns on only the keys
 * present and true.
 */
package org.tordelor.common.story;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryItemViewOptions {
    public boolean showBodyImage;
    public boolean showBodyThumbnail;
    public boolean showBodyPubDate;
    public boolean showBodyAuthor;
    public boolean showImages;
    public boolean showPubDate;
    public boolean showAuthor;
    public String linkDisplayText;        
    
    /**
     * Used when a story has no "displayOptions" object, so that every part is shown.
     */
    public StoryItemViewOptions() {
    	// respect default values
    	showBodyAuthor = true;
    	showBodyImage = true;
    	showBodyPubDate = true;
    	showBodyThumbnail = true;
    	showImages = true;
    	showAuthor = true;
    	showPubDate = true;
    	linkDisplayText = "";
    }
    
    public StoryItemViewOptions(JSONObject obj) throws JSONException {
        // optBoolean returns false for a missing key, so a supplied options object hides any part
        // it does not set to true.
        showBodyAuthor = obj.optBoolean("show_body_author");
        showBodyImage = obj.optBoolean("show_body_image");
        showBodyPubDate = obj.optBoolean("show_body_pubdate");
        showBodyThumbnail = obj.optBoolean("show_body_thumbnail");
        showImages = obj.optBoolean("show_images");
        showAuthor = obj.optBoolean("show_author");
        showPubDate = obj.optBoolean("show_pubdate");
        // optString returns "" for a missing key, which matches the default constructor's link
        // text.
        linkDisplayText = obj.optString("show_link_display_text");
    }
}
