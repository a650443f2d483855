/*
 * Builds an album from one server JSON object. Only id is required, and title, thumbnail and count
 * are optional reads through JSONHelper. photos and the three show flags are not set here, so they
 * stay null and false until other code in the package fills them.
 */
package org.tordelor.modules.photos;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.JSONHelper;

/**
 * An album: its id, title, thumbnail and photo count from the server's album JSON, the photos
 * fetched so far, and the flags that say which photo details to show.
 */
public class PhotosCategoryItem {

    String id;

    String title;

    String thumbnailUrl;

    int totalItems;

    /**
     * null means not fetched yet, and PhotosAlbumActivity treats that differently from an empty
     * list.
     */
    List<PhotosItem> photos;

    boolean showAuthor;

    boolean showDate;

    boolean showDescription;

    public PhotosCategoryItem(JSONObject object) throws JSONException {
        // getString throws JSONException when id is missing, so no album is built without one.
        this.id = object.getString("id");
        this.title = JSONHelper.optString(object, "title");
        this.thumbnailUrl = JSONHelper.optString(object, "thumbnailUrl");
        this.totalItems = JSONHelper.optInt(object, "totalItems");
    }

    public List<PhotosItem> getPhotos() {
        return photos;
    }

    public boolean getShowAuthor() {
        return showAuthor;
    }

    public boolean getShowDate() {
        return showDate;
    }

    public boolean getShowDescription() {
        return showDescription;
    }
}
