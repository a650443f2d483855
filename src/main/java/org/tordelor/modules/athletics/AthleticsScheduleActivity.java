/*
 * Shows schedule entries in a slider, one screen per entry. launchActivity stores the list in a
 * static SmallActivityCache and passes only the returned key and a start position in the intent.
 * onCreate looks the list up by that key, builds the screens and moves to the start position. If
 * the list is no longer cached, the activity finishes. Each screen inflates its layout in getView
 * and fills in its fields in onSelected.
 */
package org.tordelor.modules.athletics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.activity.SliderListActivity;
import org.tordelor.common.views.KGOSearchMenuItem;
import org.tordelor.common.views.SliderInterface;
import org.tordelor.common.views.TwoLineActionRow;
import org.tordelor.lib.CommonActions;
import org.tordelor.lib.DateFormatter;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

public class AthleticsScheduleActivity extends SliderListActivity {

    /**
     * Static, so the key put in the intent can be resolved by the new activity instance in the
     * same process.
     */
    static SmallActivityCache<List<AthleticsScheduleItem>> sCache = new SmallActivityCache<List<AthleticsScheduleItem>>();
    private static final String KEY = "key";
    private LayoutInflater mInflater;
    String mDateFormatString;
    
	static void launchActivity(Context context, Module module, List<AthleticsScheduleItem> items, int pos) {
		Intent intent = new Intent();
        long key = sCache.put(items);
        intent.putExtra(KEY, key);
        // START_POSITION is a key from the parent class, read back through getPositionValue.
        intent.putExtra(START_POSITION, pos);
        TordelorSite.getCurrentSite().startActivity(context, module, intent, AthleticsScheduleActivity.class);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mDateFormatString = getModuleString("schedule_date_format");
        Bundle extras = getIntent().getExtras();
        // Without the key extra, no screens are built and the activity stays open.
        if (extras != null && extras.containsKey(KEY)) {
            long key = extras.getLong(KEY);
            List<AthleticsScheduleItem> schedules = sCache.get(key);
            // The cache no longer holds the list for this key, so there is nothing to show.
            if (schedules == null) {
                finish();
                return;
            } else {
                createViews(schedules);
                // Screens must be added before setPosition, which picks among them.
                setPosition(getPositionValue());
            }
        }
    }

    private void createViews(List<AthleticsScheduleItem> schedules) {
    	AthleticsScheduleItem schedule;
    	int total = schedules.size();
		// A single entry gets the detail title. Otherwise each title counts its place, e.g. index
		// 1 of 5 gives "Schedule 2 of 5".
		if (1== total) {
			schedule = schedules.get(0);
			addScreen(new ScheduleDetailsScreen(this, schedule), getModuleString("schedule_detail_title"));			
    	}
		else{
	    	for (int index=0; index<total; index++) {
	    		schedule = schedules.get(index);
				addScreen(new ScheduleDetailsScreen(this, schedule), "Schedule " + Integer.toString(index+1)+" of "+ Integer.toString(total));
	    	}
		}
    }

	@Override
	protected void onOptionSelected(String itemId) {
		
	}

    private class ScheduleDetailsScreen implements SliderInterface {
    	TextView mTitleTV, mTimeTV, mLocationTV;
    	TwoLineActionRow mLinkRow;
    	View mLocationWrapper;
    	AthleticsScheduleItem mScheduleItem;
    	
    	public ScheduleDetailsScreen(ModuleActivity context, AthleticsScheduleItem schedule) {
    		mScheduleItem = schedule;
    	}
    	
    	@Override
    	public View getView() {
    		// The layout is inflated with no parent; the slider attaches the returned view.
    		View view = mInflater.inflate(R.layout.module_athletics_schedule, null);
    		mTitleTV = (TextView)view.findViewById(R.id.athleticsScheduleTitle);
    		mTimeTV = (TextView)view.findViewById(R.id.athleticsScheduleTime);
    		mLocationTV = (TextView)view.findViewById(R.id.athleticsScheduleLocation);
    		mLocationWrapper = view.findViewById(R.id.athleticsScheduleLocationWrapper);
    		mLinkRow = (TwoLineActionRow)view.findViewById(R.id.athleticsScheduleLinkRow);
    		return view;
    	}

		@Override
		public void onSelected() {
    		// The row opens the entry's URL but is only made visible when url is non-null;
    		// otherwise its visibility is left as the layout sets it.
    		mLinkRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonActions.viewURL(AthleticsScheduleActivity.this, mScheduleItem.url);
				}
    		
    		});
    		if(mScheduleItem.url!=null)
    		{
    			mLinkRow.setVisibility(View.VISIBLE);
    			mLinkRow.setTitle(mScheduleItem.url);
    		}
    		
    		mTitleTV.setText(mScheduleItem.title);
    		// unixTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
    		// e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
    		mTimeTV.setText(DateFormatter.displayTimestamp(mDateFormatString, (mScheduleItem.unixTime * 1000L)));
    		if(mScheduleItem.location!=null)
    		{
    			// The location block is only shown when a location exists.
    			mLocationWrapper.setVisibility(View.VISIBLE);
    			mLocationTV.setText(mScheduleItem.location);
    		}
		}

		@Override
		public void updateView() {
		}

		@Override
		public void onDestroy() {			
		}

		@Override
		public void onHide() {
		}
    }

    @Override
    protected List<String> getMenuItemBlackList() {
        List<String> blacklist = new ArrayList<String>();
        // The search item is hidden on this screen.
        blacklist.add(KGOSearchMenuItem.ID);
        return blacklist;
    }

	@Override
	protected boolean isModuleHomeActivity() {
		return false;
	}
}
