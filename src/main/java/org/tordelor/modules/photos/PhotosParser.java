package org.tordelor.modules.photos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parser class, which parses json and returns list of PhotosCategoryItem.
 * 
 *
 */
public class PhotosParser {
	
	/**
	 * Parse list of PhotosCategoryItems
	 * 
	 * @throws JSONException
	 */
	static List<PhotosCategoryItem> parseAlbumItems(JSONObject obj) throws JSONException {
		// A reply without an "albums" array throws JSONException.
		List<PhotosCategoryItem> result = new ArrayList<PhotosCategoryItem>();
		JSONArray albumArray = obj.getJSONArray("albums");
		for (int i = 0; i < albumArray.length(); i++) {
			JSONObject object = albumArray.getJSONObject(i);
			PhotosCategoryItem item = new PhotosCategoryItem(object);
			result.add(item);
		}
		return result;
	}
	
	/**
	 * Update a CategoryItem, by adding (appending to the list) new PhotoItems.
	 * 
	 * @param albumItem object that needs to be update
	 * @param obj JSONObject that contains the album and details
	 * 
	 * @throws JSONException
	 */
	static void parseAlbumItem(JSONObject obj, PhotosCategoryItem albumItem) throws JSONException {
		// New photos are appended, never replaced. The list is only created when a "photos" array
		// arrives.
		if (obj.has("photos")) {
			JSONArray photosArray = obj.getJSONArray("photos");
			if (photosArray == null)  // no other photos
				return;
			
			if (albumItem.photos == null)
				albumItem.photos = new ArrayList<PhotosItem>();
			for (int i = 0; i < photosArray.length(); i++) {
				JSONObject object = photosArray.getJSONObject(i);
				if (object != null) {
					PhotosItem photoItem = new PhotosItem(object);
					albumItem.photos.add(photoItem);
				}
			}
		}
		
		// Each flag is overwritten only when its key is present, and any nonzero value turns it
		// on. A missing key keeps the previous value.
		if (obj.has("show_author")) {
			int showAuthorSetting = obj.getInt("show_author");
			albumItem.showAuthor = (showAuthorSetting != 0);
		}
		if (obj.has("show_date")) {
		    int showDateSetting = obj.getInt("show_date");
		    albumItem.showDate = (showDateSetting != 0);
		}
		
		if (obj.has("show_description")) {
		    int showDescriptionSetting = obj.getInt("show_description");
		    albumItem.showDescription = (showDescriptionSetting != 0);
		}
	}
}
