package org.tordelor.common.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.R;
import org.tordelor.common.views.SliderInterface;

/**
 * Screens side by side that the user swipes through or steps through with the header's arrows;
 * the header shows the current screen's title.
 */
public abstract class SliderListActivity extends ModuleActivity {

    public static final String START_POSITION = "start_position";

    private ViewPager mPager;
    private SliderAdapter mAdapter;
    private TextView mHeaderView;
    private View mPreviousArrow;
    private View mNextArrow;
    private int mSelected = -1;

    /** Holds the screens and their header titles for the pager. */
    public static class SliderAdapter extends PagerAdapter {
        private final List<SliderInterface> mScreens = new ArrayList<SliderInterface>();
        private final List<String> mTitles = new ArrayList<String>();
        private final List<View> mViews = new ArrayList<View>();

        public SliderInterface getSliderInterface(int position) {
            return mScreens.get(position);
        }

        public String getHeaderTitle(int position) {
            return mTitles.get(position);
        }

        /** The screen's view: its getView runs once, so the pager and the screen share one view. */
        View getScreenView(int position) {
            if (mViews.get(position) == null) {
                mViews.set(position, mScreens.get(position).getView());
            }
            return mViews.get(position);
        }

        @Override
        public int getCount() {
            return mScreens.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getScreenView(position);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_slider);
        mPager = (ViewPager) findViewById(R.id.newSliderMainContent);
        mHeaderView = (TextView) findViewById(R.id.subSliderTitleBarTitleText);
        mPreviousArrow = findViewById(R.id.subSliderTitleBarLeftArrow);
        mNextArrow = findViewById(R.id.subSliderTitleBarRightArrow);
        mAdapter = new SliderAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        mPreviousArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPosition(getPosition() - 1);
            }
        });
        mNextArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPosition(getPosition() + 1);
            }
        });
    }

    public void addScreen(SliderInterface screen, String headerTitle) {
        mAdapter.mScreens.add(screen);
        mAdapter.mTitles.add(headerTitle);
        mAdapter.mViews.add(null);
        mAdapter.notifyDataSetChanged();
    }

    public SliderAdapter getSliderAdapter() {
        return mAdapter;
    }

    /** Shows the screen at position; a position outside the screens is ignored. */
    public void setPosition(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        mPager.setCurrentItem(position, false);
        if (mSelected != position) {
            select(position);
        }
    }

    public int getPosition() {
        return mPager.getCurrentItem();
    }

    /** The start position the screen was launched with. */
    protected int getPositionValue() {
        return getIntent().getIntExtra(START_POSITION, 0);
    }

    private void select(int position) {
        if (mSelected == position) {
            return;
        }
        if (mSelected >= 0 && mSelected < mAdapter.getCount()) {
            mAdapter.getSliderInterface(mSelected).onHide();
        }
        mSelected = position;
        SliderInterface screen = mAdapter.getSliderInterface(position);
        mAdapter.getScreenView(position);
        screen.updateView();
        screen.onSelected();
        mHeaderView.setText(mAdapter.getHeaderTitle(position));
        mPreviousArrow.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        mNextArrow.setVisibility(position < mAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        setTitle(getCurrentHeaderTitle());
    }

    /** The current screen's header title. */
    protected String getCurrentHeaderTitle() {
        return mSelected < 0 ? "" : mAdapter.getHeaderTitle(mSelected);
    }

    @Override
    protected boolean isScrollable() {
        return false;
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            for (SliderInterface screen : mAdapter.mScreens) {
                screen.onDestroy();
            }
        }
        super.onDestroy();
    }
}
