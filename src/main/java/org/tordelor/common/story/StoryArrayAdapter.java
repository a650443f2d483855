/*
 * Renders a list of StoryItem rows, each with a title, an optional deck line and an optional
 * remote thumbnail, following each item's view options. The deck joins the publication date,
 * author and description with " - ". Every row's image view uses one shared image cache of eight
 * entries. The constructor also fills a guid-keyed story map of fixed capacity.
 */
package org.tordelor.common.story;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.tordelor.R;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.lib.FixedCache;

public class StoryArrayAdapter extends ArrayAdapter<StoryItem> {
    
	//TODO: modify all references to news / article etc.
	
    static final int IMAGE_CACHE_SIZE = 8;
    Context mContext;
    /**
     * Shared by all rows so that recycled row views reuse images already fetched.
     */
    RemoteImageView.RemoteImageViewCache mImageCache = new RemoteImageView.RemoteImageViewCache(
            IMAGE_CACHE_SIZE);
    
    /**
     * FixedCache with a capacity of 10, keyed by guid; a duplicate guid keeps the later item
     * because put replaces the earlier one.
     */
    private HashMap<String, StoryItem> mStoriesCache = new FixedCache<String, StoryItem>(10);
    
    public StoryArrayAdapter(Context context, int textViewResourceId,
            List<StoryItem> news) {
        super(context, textViewResourceId, news);
        mContext = context;
        
        // load the items into the cache
        for (StoryItem item : news)
        {
        	mStoriesCache.put(item.guid, item);
        }
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
    	StoryItem storyItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the
        // view
        View v = convertView;
        // Inflates a new row only when the list offers no recycled view.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.common_story_row, null);

        }

        // Lookup view for data population
        TextView newsTitleTV = (TextView) v.findViewById(R.id.storyRowTV);
        newsTitleTV.setText(storyItem.title);


        // Builds the deck line. For example, showPubDate off, author "X" and description "Line
        // one\nLine two" give "X - Line one Line two".
        String pubString = "";
        boolean needSpacer = false;
        String spacer = " - ";

        
        if (storyItem.getViewOptions().showPubDate && storyItem.pubDate != null) {
        	// The date pattern gives a short month name, a two-digit day and a four-digit year.
        	pubString += DateFormat.format("MMM dd, yyyy", storyItem.pubDate);

        	needSpacer = true;
        }
        
        // A blank or whitespace-only author is skipped, so no stray spacer appears.
        if (storyItem.getViewOptions().showAuthor && storyItem.author != null && storyItem.author.trim().length() > 0)
        {
        	
        	 if (needSpacer) pubString += spacer;
        	 
        	pubString += storyItem.author;
        	
        	
        	needSpacer= true;
        }
       
        // The description is added whatever the view options say; newlines are flattened to spaces
        // to keep the deck on one line.
        if ((storyItem.description != null) && (storyItem.description.trim().length() > 0) )
        {
        	 if (needSpacer) pubString += spacer;
        	 
        	pubString+= storyItem.description.replace("\n", " ");
        }

        
        TextView newsDeckTV = (TextView) v.findViewById(R.id.storyRowDeckTV);
        // An empty deck is hidden rather than left as a blank line.
        if (pubString.length() > 0)
        {
        	newsDeckTV.setText(pubString);
        	newsDeckTV.setVisibility(View.VISIBLE);
        } else
        {
        	newsDeckTV.setVisibility(View.GONE);
       
        }

        if (storyItem.getViewOptions().showImages) {
	        v.findViewById(R.id.storyRowIVWrapper).setVisibility(View.VISIBLE);
	        // set image view
	        RemoteImageView newsIV = (RemoteImageView) v
	                .findViewById(R.id.storyRowIV);
	        // Cache, placeholder and URL are set on every bind because the view may have been
	        // recycled from another story's row.
	        newsIV.setCache(mImageCache);
	        newsIV.setPlaceholderRes(R.drawable.module_news_placeholder);
	        newsIV.setURL(storyItem.thumbnailSrc);
        } else
        {
        	// The wrapper is hidden too, so a recycled row does not keep an earlier story's image
        	// visible.
        	v.findViewById(R.id.storyRowIVWrapper).setVisibility(View.GONE);
         
        }
        
        
        
        return v;
    }

 

}
