/*
 * Issues the photos module's three JSON requests through MobileWebApi under the module tag at API
 * version 1. Each uses a 20-minute cache policy that allows stale data. Each response listener
 * parses the result with PhotosParser and posts a success message to the caller's handler. The
 * album list is sent as a List of PhotosCategoryItem. A single album fetch by id sends a new
 * album. The paging overload appends to the album it is given and sends no payload, so the caller
 * reads that album afterwards.
 */
package org.tordelor.modules.photos;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.MobileWebApi;

public class PhotosModel {

	/**
	 * At most 24 photos per request; the paging overload moves start forward by the number of
	 * photos already held.
	 */
	private static int PAGE_SIZE = 24;
	public static final int API_VERSION = 1;
	
	/**
	 * 1000 * 60 * 20 = 1,200,000 ms.
	 */
	public static final long JSON_LIFE_TIME = 1000 * 60 * 20;  // 20 minutes
	
	private String mModuleTag;

	public PhotosModel(String moduleTag) {
		mModuleTag = moduleTag;
	}

	public void fetchAlbumItems(Context context, final Handler uiHandler) {
		HashMap<String, String> searchParams = new HashMap<String, String>();
		MobileWebApi api = new MobileWebApi(true, context, uiHandler);
		MobileWebApi.CachePolicy policy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
		policy.allowStaleCache();
		// Only the album-list request marks its cache policy as parent.
		policy.markAsParent();
		api.setCachePolicy(policy);

		api.requestJSONObject(mModuleTag, API_VERSION, "albums", searchParams,
				new MobileWebApi.JSONObjectResponseListener(uiHandler) {
			@Override
			public void onResponse(JSONObject obj, long timestamp) throws MobileWebApi.ServerResponseException, JSONException {
				List<PhotosCategoryItem> photosAlbums = PhotosParser.parseAlbumItems(obj);
				MobileWebApi.sendSuccessMessage(uiHandler, photosAlbums);
			}
		});
	}


	public void fetchPhotosForAlbum(Context context, final Handler uiHandler, String id) {
		
	    HashMap<String, String> searchParams = new HashMap<String, String>();
	    // PhotosDetailActivity passes the "feed" request parameter here. No start is sent, so this
	    // fetch covers the first page.
	    searchParams.put("id", id);
	    searchParams.put("limit", Integer.toString(PAGE_SIZE));
	    
	    MobileWebApi api = new MobileWebApi(true, context, uiHandler);
	    MobileWebApi.CachePolicy policy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
	    policy.allowStaleCache();
	    api.setCachePolicy(policy);

	    api.requestJSONObject(mModuleTag, API_VERSION, "list", searchParams,
	            new MobileWebApi.JSONObjectResponseListener(uiHandler) {
	        @Override
	        public void onResponse(JSONObject obj, long timestamp) throws MobileWebApi.ServerResponseException, JSONException {
	            // get the complete info about the album
	            PhotosCategoryItem album = new PhotosCategoryItem(obj.getJSONObject("album"));
	            // add the photos
	            PhotosParser.parseAlbumItem(obj, album);
	            // The new album becomes msg.obj, which PhotosDetailActivity's handler casts back
	            // to PhotosCategoryItem.
	            MobileWebApi.sendSuccessMessage(uiHandler, album);
	        }
	    });
	}
	
	 public void fetchPhotosForAlbum(Context context, final Handler uiHandler, final PhotosCategoryItem categoryItem) {
	        
	        HashMap<String, String> searchParams = new HashMap<String, String>();
	        searchParams.put("id", categoryItem.id);
	        searchParams.put("limit", Integer.toString(PAGE_SIZE));
	        
	        // Start is the count of photos already loaded, or 0 when the list is null; after two
	        // full pages it is 48.
	        int start = 0;
	        if(categoryItem.photos != null)
	            start = categoryItem.photos.size();
	        
	        searchParams.put("start", Integer.toString(start));
	        
	        MobileWebApi api = new MobileWebApi(true, context, uiHandler);
	        MobileWebApi.CachePolicy policy = new MobileWebApi.CachePolicy(JSON_LIFE_TIME);
	        policy.allowStaleCache();
	        api.setCachePolicy(policy);

	        api.requestJSONObject(mModuleTag, API_VERSION, "list", searchParams,
	                new MobileWebApi.JSONObjectResponseListener(uiHandler) {
	            @Override
	            public void onResponse(JSONObject obj, long timestamp) throws MobileWebApi.ServerResponseException, JSONException {
	                // just add the photos
	                PhotosParser.parseAlbumItem(obj, categoryItem);
	                // The new photos are already appended to categoryItem, so the message carries
	                // nothing.
	                MobileWebApi.sendSuccessMessage(uiHandler);
	            }
	        });
	    }

}
