/*
 * Holds one photo's fields, read from a JSON object through JSONHelper.optString, along with the
 * object's full text. The fields are package-private, and PhotosDetailActivity reads them
 * directly.
 */
package org.tordelor.modules.photos;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.JSONHelper;

/** Item containing information about a photo, like its title, thumbnail and image URLs.
 * 
 *
 */
public class PhotosItem {

	String id;

	String title;

	String imageUrl;

	String author;
	
	/**
	 * The whole source object as JSON text.
	 */
	String json;
	
	String description;
	
	String thumbnailUrl;
	
	/**
	 * Epoch seconds as text; PhotosDetailActivity multiplies by 1000 before formatting.
	 */
	String published;

	public PhotosItem(JSONObject object) throws JSONException {
	    this.json = object.toString();
		this.id = JSONHelper.optString(object, "id");
	    this.title = JSONHelper.optString(object, "title");
		this.thumbnailUrl = JSONHelper.optString(object, "thumbnailUrl");
		// The image URL comes from the "imgUrl" key, not "imageUrl".
		this.imageUrl = JSONHelper.optString(object, "imgUrl");
		this.author = JSONHelper.optString(object, "author");
        this.description = JSONHelper.optString(object, "description");
        this.published = JSONHelper.optString(object, "published");
	}
	
	 public String getId() {
	        return id;
	    }

	public String getTitle() {
	    return title;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getAuthor() {
	    return author;
	}
	
	public String getDescription() {
	    return description;
	}
}
