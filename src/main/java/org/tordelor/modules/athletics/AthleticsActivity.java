/*
 * Builds a tabbed screen in one of two modes, chosen by the intent. With a sport extra it shows
 * that sport's news and schedule tabs at once. Without one it adds a search bar and asks the model
 * for the index tabs, adding a tab for each when the answer comes. Each tab is a button in the tab
 * row plus a content view stacked in the same vertical layout; the button's tag links the two, and
 * selectTab shows exactly one content at a time. The sports tab fills a shared list gender by
 * gender through chained requests, and a tapped sport restarts this activity in sport mode.
 */
package org.tordelor.modules.athletics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.model.TabItem;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.SearchBar;
import org.tordelor.common.views.SimpleArrayAdapter;
import org.tordelor.common.views.TwoLineActionRow;
import org.tordelor.lib.DateFormatter;
import org.tordelor.site.TordelorSite;

/**
 * The athletics module's home: a search bar over the server's tabs (the sports tab lists the
 * sports of each gender, every other tab is a news list). Started with a sport, the same screen
 * shows that sport's news and schedule.
 */
public class AthleticsActivity extends ModuleActivity {

    /**
     * Extra keys read by onCreate. A sport key switches the screen into sport mode, and
     * isModuleHomeActivity treats its presence as not being the module's home.
     */
    static final String EXTRA_SPORT = "sport";
    static final String EXTRA_SPORT_TITLE = "sport_title";
    /**
     * Id of the index tab that gets the list of sports instead of a news list.
     */
    static final String SPORTS_TAB = "sports";

    private AthleticsModel mModel;
    private LinearLayout mContent;
    private LinearLayout mTabs;

    /**
     * Filled gender by gender by loadSports and read by position in the item click listener. The
     * adapter wraps this same list, so additions show once notifyDataSetChanged is called.
     */
    private final List<AthleticsSportItem> mSports = new ArrayList<AthleticsSportItem>();
    private SimpleArrayAdapter<AthleticsSportItem> mSportsAdapter;
    /**
     * Set only when the sports tab is built; loadSports uses it to hide the loader at the end or
     * to show an error.
     */
    private FullScreenLoader mSportsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = ((AthleticsModule) getModule()).getModel();
        // Inflated with no parent and then set as the content view; each tab's content is appended
        // to it below the tab row.
        mContent = (LinearLayout) getLayoutInflater().inflate(R.layout.module_athletics_main, null);
        mTabs = (LinearLayout) mContent.findViewById(R.id.athleticsMainTH);
        setContentView(mContent);
        String sport = getIntent().getStringExtra(EXTRA_SPORT);
        if (sport != null) {
            // The title comes from the extra set by the sports tab's click: the gender title and
            // the sport title joined by a space.
            getTitleBar().setTitle(getIntent().getStringExtra(EXTRA_SPORT_TITLE));
            addTab(getModuleString("news_title"), newsTab(sport));
            addTab(getModuleString("schedule_title"), scheduleTab(sport));
            // Sport mode has no search bar and no index tabs.
            return;
        }
        SearchBar searchBar = new SearchBar(this, null);
        searchBar.setSearchHint(getModuleString("search"));
        searchBar.setSystemSearchInvoker(this);
        // Index 0 puts the search bar above the layout's own children.
        mContent.addView(searchBar, 0);
        final FullScreenLoader loader = (FullScreenLoader) mContent.findViewById(R.id.athleticMainLoader);
        loader.setVisibility(View.VISIBLE);
        loader.showLoading();
        // The handler is bound to this thread's looper, so the callback runs on the UI thread.
        // Tabs are added only in the callback, so the tab row stays empty until the answer
        // arrives.
        mModel.fetchIndexTabs(this, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // On failure the loader stays on screen showing its error, and no tab is added.
                if (msg.arg1 != MobileWebApi.SUCCESS) {
                    loader.showError();
                    return;
                }
                loader.setVisibility(View.GONE);
                for (TabItem tab : (List<TabItem>) msg.obj) {
                    // Tabs keep the server's order, and addTab selects the first one added.
                    addTab(tab.title, SPORTS_TAB.equals(tab.id) ? sportsTab() : newsTab(tab.id));
                }
            }
        });
    }

    /** Adds a tab button and its content under the tabs; the first tab shows. */
    private void addTab(String title, View content) {
        TextView tab = new TextView(this);
        tab.setText(title);
        // The tag ties the button to its content; selectTab reads it to show or hide that content.
        tab.setTag(content);
        tab.setTextColor(getResources().getColorStateList(R.color.common_tab_text_color));
        int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTab(v);
            }
        });
        mTabs.addView(tab);
        // Height 0 with weight 1 lets the visible content fill the space under the tabs. The
        // hidden contents are GONE and take no room.
        mContent.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The child count is 1 only right after the first button is added, so the first tab is
        // selected and every later content starts hidden.
        if (mTabs.getChildCount() == 1) {
            selectTab(tab);
        } else {
            content.setVisibility(View.GONE);
        }
    }

    private void selectTab(View selected) {
        // Walks every button so that exactly one is selected and only its content is visible. A
        // view that is not in the tab row would match no button and hide every content.
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            View tab = mTabs.getChildAt(i);
            tab.setSelected(tab == selected);
            ((View) tab.getTag()).setVisibility(tab == selected ? View.VISIBLE : View.GONE);
        }
    }

    /** The news of the sport (or of the top news) with "load more". */
    private View newsTab(String sport) {
        View content = getLayoutInflater().inflate(R.layout.module_athletics_topnews_tab, null);
        // Each tab gets a new item. The sport key, or the index tab's id, is what the list sends
        // to the server.
        AthleticsItem item = new AthleticsItem();
        item.searchParm = sport;
        AthleticsListView list = (AthleticsListView) content.findViewById(R.id.athleticsTopNewsList);
        list.setAthleticsItem(item);
        list.setLoadingView((FullScreenLoader) content.findViewById(R.id.athleticsSportNewsLoadingView));
        // Loading starts as soon as the tab is built, even while the tab is hidden.
        list.loadTopNews();
        return content;
    }

    /** The sports of every gender, gender by gender; a tap opens the sport. */
    private View sportsTab() {
        View content = getLayoutInflater().inflate(R.layout.module_athletics_sports_tab, null);
        mSportsLoader = (FullScreenLoader) content.findViewById(R.id.athleticsSportsTabLoader);
        mSportsLoader.showLoading();
        // The adapter wraps mSports itself, so the rows follow later additions to that list.
        mSportsAdapter = new SimpleArrayAdapter<AthleticsSportItem>(this, mSports, R.layout.common_boring_action_row) {
            @Override
            public void updateView(AthleticsSportItem sport, View view) {
                ((TwoLineActionRow) view).setTitle(sport.title);
                ((TwoLineActionRow) view).setSubtitle(sport.gendertitle);
            }
        };
        ListView list = (ListView) content.findViewById(R.id.athleticsSportsTabList);
        list.setAdapter(mSportsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mSports directly, which matches the adapter built over the
                // same list.
                AthleticsSportItem sport = mSports.get(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SPORT, sport.key);
                // For example, gender title "Women's" and sport title "Soccer" make the title
                // "Women's Soccer".
                intent.putExtra(EXTRA_SPORT_TITLE, sport.gendertitle + " " + sport.title);
                // Starts a new instance of this same activity, which onCreate then builds in sport
                // mode.
                TordelorSite.getCurrentSite().startActivity(AthleticsActivity.this, getModule(), intent,
                        AthleticsActivity.class);
            }
        });
        mModel.fetchGenders(this, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // The chain starts at the first gender. Making one request at a time keeps the
                    // sports in the server's order of genders.
                    loadSports((List<AthleticsGenderItem>) msg.obj, 0);
                } else {
                    mSportsLoader.showError();
                }
            }
        });
        return content;
    }

    /** Adds the sports of the genders from index on, one gender after the other. */
    private void loadSports(final List<AthleticsGenderItem> genders, final int index) {
        // An index equal to the size ends the chain; with an empty gender list this happens at
        // once. With two genders, for example, calls go 0, 1, and then 2 hides the loader.
        if (index == genders.size()) {
            mSportsLoader.setVisibility(View.GONE);
            return;
        }
        mModel.fetchCategoriesForSport(this, genders.get(index).gender, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // A failure stops the chain. Sports of earlier genders stay listed, and the loader
                // shows the error.
                if (msg.arg1 != MobileWebApi.SUCCESS) {
                    mSportsLoader.showError();
                    return;
                }
                // A null list for a gender adds nothing, but the chain still moves on to the next
                // gender.
                if (msg.obj != null) {
                    mSports.addAll((List<AthleticsSportItem>) msg.obj);
                    mSportsAdapter.notifyDataSetChanged();
                }
                // The next request is made from inside this callback, so the genders load strictly
                // one after another. The stack does not grow, because loadSports returns as soon
                // as it has made its request.
                loadSports(genders, index + 1);
            }
        });
    }

    /** The sport's games; a tap opens the game's details. */
    private View scheduleTab(String sport) {
        View content = getLayoutInflater().inflate(R.layout.module_athletics_sport, null);
        final FullScreenLoader loader = (FullScreenLoader) content.findViewById(R.id.athleticsSportSheduleLoadingView);
        final View empty = content.findViewById(R.id.athleticsSportScheduleEmptyList);
        final ListView list = (ListView) content.findViewById(R.id.athleticsSportSheduleList);
        // Read once here and captured by the row binder below.
        final String dateFormat = getModuleString("schedule_date_format");
        loader.showLoading();
        mModel.fetchSchedules(this, sport, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 != MobileWebApi.SUCCESS) {
                    loader.showError();
                    return;
                }
                loader.setVisibility(View.GONE);
                final List<AthleticsScheduleItem> games = (List<AthleticsScheduleItem>) msg.obj;
                // A null or empty schedule shows the empty view and leaves the list without an
                // adapter.
                if (games == null || games.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                    return;
                }
                list.setAdapter(new SimpleArrayAdapter<AthleticsScheduleItem>(AthleticsActivity.this, games,
                        R.layout.module_athletics_three_line_action_row) {
                    // unixTime is in seconds and the formatter takes milliseconds, so 1000L
                    // converts it in long arithmetic; for example, 1,000 s becomes 1,000,000 ms.
                    @Override
                    public void updateView(AthleticsScheduleItem game, View view) {
                        ((TextView) view.findViewById(R.id.athleticsRowTitle)).setText(game.title);
                        ((TextView) view.findViewById(R.id.athleticsRowDate))
                                .setText(DateFormatter.displayTimestamp(dateFormat, game.unixTime * 1000L));
                        TextView location = (TextView) view.findViewById(R.id.athleticsRowLocation);
                        location.setText(game.location);
                        // Rows are reused, so visibility is set both ways on every bind.
                        location.setVisibility(game.location == null ? View.GONE : View.VISIBLE);
                    }
                });
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The whole games list and the tapped position go to the schedule screen.
                        AthleticsScheduleActivity.launchActivity(AthleticsActivity.this, getModule(), games, position);
                    }
                });
            }
        });
        return content;
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return !getIntent().hasExtra(EXTRA_SPORT);
    }

    @Override
    protected boolean isScrollable() {
        // Each tab's content holds its own ListView, which scrolls by itself.
        return false;
    }
}
