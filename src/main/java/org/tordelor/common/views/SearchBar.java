/*
 * A bar inflated from its own layout that displays a search hint and, once given an activity,
 * starts that activity's search when tapped.
 */
package org.tordelor.common.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordelor.R;

public class SearchBar extends LinearLayout {
    
    TextView mSearchHintTV;
    
    public interface OnInitiateSearchListener {
        public void onInitiateSearch(String searchText);
    }

    public SearchBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The layout is inflated straight into this LinearLayout, so findViewById can find the
        // hint view right after.
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.common_search_bar, this);
        
        mSearchHintTV = (TextView)findViewById(R.id.commonSearchBarText);
    }
    
    public void setSearchHint(String searchHint) {
        mSearchHintTV.setText(searchHint);
    }
    
    /**
     * Tapping anywhere on the bar calls onSearchRequested, the platform hook that opens the
     * activity's search.
     */
    public void setSystemSearchInvoker(final Activity activity) {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.onSearchRequested();
            }
        });
    }
}
