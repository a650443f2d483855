/*
 * Drives the athletics module end to end under Robolectric: each test starts from the launcher
 * that AppRun provides, taps into the athletics screens, waits for the stub server's answers to
 * reach the views, then checks texts, visibility and the intents the screens start. The helpers
 * chain together: tapAthletics and follow turn a queued start intent into a built activity,
 * openAthletics waits for both tabs, topNews waits for the list, and openStory joins them to reach
 * the details slider. Started intents are taken from a queue in order, so each follow must come
 * right after the action that started its activity. One test changes the JVM-wide base URL
 * property and restores it.
 */
package org.tordelor.modules.athletics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.tordelor.R;
import org.tordelor.common.story.StoryItem;
import org.tordelor.common.views.KGOContentActionItem;
import org.tordelor.common.views.KGOContentActionItem.Toggle;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;

/** The athletics jobs, each from the app's start against the stub server, then the rules they rest on. */
public class AthleticsTest extends AppRun {

    /** Follows the activity's last start into the started activity. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the oldest start not yet read, so calling it twice for
        // one start fails; with nothing started it returns null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views are built before
        // any assertion reads them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Clicks the first direct child TextView whose text matches exactly. Only one level is
     * searched, so a label nested deeper is not found, and the AssertionError names the missing
     * text.
     */
    static void tap(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    static View row(ListView list, int position) {
        // No convertView is passed, so the adapter builds a fresh row from its data; this works
        // for positions the list has not drawn on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) {
        // The position is passed as both the position and the id, so a listener that reads either
        // one sees the same value.
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * The id must resolve under parent to a TextView; otherwise the test fails with a
     * NullPointerException or ClassCastException rather than a clear message.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The athletics home, opened from the launcher. */
    static AthleticsActivity tapAthletics(HomeActivity home) throws Exception {
        tapModule(home, "Athletics");
        return follow(home, AthleticsActivity.class);
    }

    /** The athletics home, opened from the launcher, with its tabs loaded. */
    static AthleticsActivity openAthletics() throws Exception {
        AthleticsActivity athletics = tapAthletics(launcher());
        // The tab bar gets its children only after the server answers, so the test polls for two
        // tabs instead of sleeping; the loader must be hidden by then.
        waitFor(() -> ((ViewGroup) athletics.findViewById(R.id.athleticsMainTH)).getChildCount() == 2);
        assertFalse(athletics.findViewById(R.id.athleticMainLoader).isShown());
        return athletics;
    }

    /** The top news of the athletics home, loaded. */
    static ListView topNews(AthleticsActivity athletics) throws Exception {
        ListView news = athletics.findViewById(R.id.athleticsTopNewsList);
        waitFor(() -> news.isShown());
        return news;
    }

    /** The details slider of the top news story at position. */
    static AthleticsDetailsActivity openStory(int position) throws Exception {
        // Each call builds a new launcher and athletics home, so only state kept outside the
        // activities, such as bookmarks, carries over between calls.
        AthleticsActivity athletics = openAthletics();
        click(topNews(athletics), position);
        return follow(athletics, AthleticsDetailsActivity.class);
    }

    @Test
    public void homeTabsAndTopNews() throws Exception {
        AthleticsActivity athletics = openAthletics();
        ViewGroup tabs = athletics.findViewById(R.id.athleticsMainTH);
        assertEquals("Top News", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Sports", ((TextView) tabs.getChildAt(1)).getText().toString());
        ListView news = topNews(athletics);
        assertEquals("Tigers rout Hawks 88-61", text(row(news, 0), R.id.athleticsTopNewsItemTitle));
        // Eleven rows come back with the first answer. Clicking the last row, index 10, fetches
        // another page and the count reaches 21, with the load-more row now at index 20; one more
        // click brings the count to 22.
        assertEquals(11, news.getCount());
        click(news, 10);
        waitFor(() -> news.getCount() == 21);
        assertEquals("Load more stories", text(row(news, 20), R.id.simpleRowTitle));
        click(news, 20);
        waitFor(() -> news.getCount() == 22);
        // The load-more entry is an adapter row, not a list footer, so the footer count stays
        // zero.
        assertEquals(0, news.getFooterViewsCount());
        // Row 0 opens the details slider, while row 2 starts a VIEW intent for the story's link,
        // so which screen a tap opens depends on the story's data.
        click(news, 0);
        assertEquals(AthleticsDetailsActivity.class.getName(),
                shadowOf(athletics).getNextStartedActivity().getComponent().getClassName());
        click(news, 2);
        Intent view = shadowOf(athletics).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://athletics.example.edu/news/3", view.getDataString());
    }

    @Test
    public void homeShowsTheLoadersErrorWhenTheTabsFail() throws Exception {
        HomeActivity home = launcher();
        String baseUrl = System.getProperty(TordelorSite.BASE_URL_PROPERTY);
        // The property is read process-wide, so the launcher is built before the change and only
        // the athletics fetch sees the bad path.
        System.setProperty(TordelorSite.BASE_URL_PROPERTY, baseUrl + "/nowhere");   // the stub answers 404
        try {
            AthleticsActivity athletics = tapAthletics(home);
            View error = athletics.findViewById(R.id.athleticMainLoader).findViewById(R.id.fullScreenLoadingErrorTV);
            waitFor(() -> error.isShown());
            // A failed fetch leaves the tab bar empty rather than half filled.
            assertEquals(0, ((ViewGroup) athletics.findViewById(R.id.athleticsMainTH)).getChildCount());
        } finally {
            System.setProperty(TordelorSite.BASE_URL_PROPERTY, baseUrl);
        }
    }

    @Test
    public void sportsAndSchedules() throws Exception {
        AthleticsActivity athletics = openAthletics();
        tap((ViewGroup) athletics.findViewById(R.id.athleticsMainTH), "Sports");
        ListView sports = athletics.findViewById(R.id.athleticsSportsTabList);
        waitFor(() -> sports.getCount() == 4);
        assertEquals("Soccer", text(row(sports, 3), R.id.simpleRowTitle));
        assertEquals("Women's", text(row(sports, 3), R.id.simpleRowSubtitle));
        click(sports, 0);
        // Choosing a sport restarts AthleticsActivity for that sport, whose own top news answer
        // holds six rows.
        AthleticsActivity sport = follow(athletics, AthleticsActivity.class);
        ListView news = topNews(sport);
        assertEquals(6, news.getCount());
        tap((ViewGroup) sport.findViewById(R.id.athleticsMainTH), "Schedule");
        ListView games = sport.findViewById(R.id.athleticsSportSheduleList);
        // The schedule list has no adapter until its answer arrives, so the test waits for the
        // adapter rather than for a count.
        waitFor(() -> games.getAdapter() != null);
        assertEquals(5, games.getCount());
        click(games, 1);
        AthleticsScheduleActivity game = follow(sport, AthleticsScheduleActivity.class);
        // The title counts from 1: slider position 1 out of 5 games reads "Schedule 2 of 5".
        assertEquals("Schedule 2 of 5", text(game.getWindow().getDecorView(), R.id.subSliderTitleBarTitleText));
        View screen = game.getSliderAdapter().getScreenView(1);
        assertEquals("at Central", text(screen, R.id.athleticsScheduleTitle));
        // The expected time is formatted with the same pattern in the default locale and zone, so
        // the check holds in any time zone.
        assertEquals(new SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(new Date(1775329200000L)),
                text(screen, R.id.athleticsScheduleTime));
        // This game has neither a location nor a link, so both rows are hidden instead of showing
        // empty values.
        assertEquals(View.GONE, screen.findViewById(R.id.athleticsScheduleLocationWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.athleticsScheduleLinkRow).getVisibility());
        game.setPosition(0);
        screen = game.getSliderAdapter().getScreenView(0);
        assertEquals("Tiger Arena", text(screen, R.id.athleticsScheduleLocation));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.athleticsScheduleLocationWrapper).getVisibility());
        // The first game has a link row, and a tap on it starts an intent whose data is that
        // game's link.
        screen.findViewById(R.id.athleticsScheduleLinkRow).performClick();
        assertEquals("https://athletics.example.edu/games/1", shadowOf(game).getNextStartedActivity().getDataString());
        // When the slider is launched with a single game, the title reads "Game details" instead
        // of "Schedule i of n".
        AthleticsScheduleActivity.launchActivity(sport, sport.getModule(), Collections.singletonList((AthleticsScheduleItem) games.getAdapter().getItem(4)), 0);
        game = follow(sport, AthleticsScheduleActivity.class);
        assertEquals("Game details", text(game.getWindow().getDecorView(), R.id.subSliderTitleBarTitleText));
    }

    @Test
    public void search() throws Exception {
        AthleticsActivity athletics = openAthletics();
        TextView searchBar = athletics.findViewById(R.id.commonSearchBarText);
        assertEquals("Search athletics news", searchBar.getText().toString());
        ((View) searchBar.getParent()).performClick();
        // The search intent is built directly rather than taken from the tap above, since the
        // query has to be supplied as the extra.
        Intent intent = new Intent(athletics, AthleticsSearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "WIN");
        AthleticsSearchActivity search = Robolectric.buildActivity(AthleticsSearchActivity.class, intent).setup().get();
        ListView results = search.findViewById(R.id.searchResultsList);
        waitFor(() -> results.isShown());
        // The upper-case query still finds three stories, and the title quotes the query exactly
        // as it was typed.
        assertEquals("3 matches for \"WIN\"", text(search.getWindow().getDecorView(), R.id.secondaryTitleBarPlainTitle));
        // The deck joins the formatted date, the author and the deck text with " - ". The date is
        // a base value in epoch seconds minus eleven days of 86400 seconds, multiplied by 1000 to
        // give milliseconds.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date((1772000000L - 11 * 86400) * 1000))
                + " - Lee Park - Basketball: tigers win season finale in overtime.", text(row(results, 1), R.id.storyRowDeckTV));
        Uri suggestions = Uri.parse("content://org.tordelor.AthleticsSearchSuggestionsProvider/suggestions");
        // The suggestion is stored in the background, so the provider is polled; each poll closes
        // its cursor, and the saved query is lowercase.
        waitFor(() -> {
            try (Cursor cursor = search.getContentResolver().query(suggestions, null, null, null, null)) {
                return cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("query")).equals("win");
            }
        });
    }

    @Test
    public void storyDetails() throws Exception {
        AthleticsDetailsActivity details = openStory(0);
        View screen = details.getSliderAdapter().getScreenView(0);
        // The slider holds the ten stories of the first page, and its title counts from 1.
        assertEquals("1 of 10", text(details.getWindow().getDecorView(), R.id.subSliderTitleBarTitleText));
        assertEquals("Tigers rout Hawks 88-61", text(screen, R.id.storyDetailTitle));
        assertEquals("Sam Ortiz", text(screen, R.id.storyFirstSubtitle));
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date((1772000000L - 86400) * 1000)),
                text(screen, R.id.storySecondSubtitle));
        // The body is read from the HTML last passed to loadDataWithBaseURL, not from a rendered
        // page.
        String html = shadowOf((android.webkit.WebView) screen.findViewById(R.id.storyDetailsWV)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Tigers rout Hawks 88-61. The full story of the day.</p>"));
        // The thumbnail's src is the stub server's base URL plus the file path, so the check
        // follows whatever port the server uses.
        assertTrue(html.contains("<div id=\"thumbnail\"><img class=\"thumbnail\" src=\"" + sServer.getBaseUrl() + "/files/athletics/story.png\" /></div>"));
        assertTrue(html.contains("<a href=\"https://athletics.example.edu/news/1\">"));
        screen.findViewById(R.id.story_shareAction).performClick();
        Intent share = shadowOf(details).getNextStartedActivity();
        // Share starts a chooser, and the SEND intent is carried inside its EXTRA_INTENT rather
        // than started directly.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        screen.findViewById(R.id.story_bookmarkAction).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertEquals("Bookmarked", text(screen.findViewById(R.id.story_bookmarkAction), R.id.content_action_title_default));
        // Reopening the same story still shows "Bookmarked", so the bookmark is kept outside the
        // activity; the second click removes it and the label returns to "Bookmark".
        screen = openStory(0).getSliderAdapter().getScreenView(0);
        View bookmark = screen.findViewById(R.id.story_bookmarkAction);
        assertEquals("Bookmarked", text(bookmark, R.id.content_action_title_default));
        bookmark.performClick();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Bookmark", text(bookmark, R.id.content_action_title_default));
    }

    @Test
    public void contentActionItem() throws Exception {
        AthleticsDetailsActivity details = openStory(0);
        KGOContentActionItem share = details.getSliderAdapter().getScreenView(0).findViewById(R.id.story_shareAction);
        TextView title = share.findViewById(R.id.content_action_title_default);
        assertEquals("Share", title.getText().toString());
        // The default style colours its title with linkColor.
        assertEquals(details.getColor(R.color.linkColor), title.getCurrentTextColor());
        KGOContentActionItem block = new KGOContentActionItem(details,
                KGOContentActionItem.KGOContentActionItemStyle.KGOContentActionItemStyleBlock, "Follow", 0);
        // The block style shows its title in upper case.
        assertEquals("FOLLOW", text(block, R.id.content_action_title_block));
        int color = block.<TextView>findViewById(R.id.content_action_title_block).getCurrentTextColor();
        block.setTitleColorAsDefault();
        assertEquals(color, block.<TextView>findViewById(R.id.content_action_title_block).getCurrentTextColor());
        // An array holds the reported value because a lambda can only capture effectively final
        // locals.
        final Toggle[] told = new Toggle[1];
        block.setOnActionSelectedListener((item, toggle) -> told[0] = toggle);
        // A plain item reports OFF when clicked. Once setToggleActiveWithAlternateText has been
        // called, the next click reports ON and shows the alternate text in upper case.
        block.performClick();
        assertEquals(Toggle.OFF, told[0]);
        block.setToggleActiveWithAlternateText("Following");
        block.performClick();
        assertEquals(Toggle.ON, told[0]);
        assertEquals("FOLLOWING", text(block, R.id.content_action_title_block));
        told[0] = null;
        // Setting the toggle from code does not call the listener, yet it restores the original
        // title.
        block.setToggle(Toggle.OFF);
        assertEquals(null, told[0]);
        assertEquals("FOLLOW", text(block, R.id.content_action_title_block));

        // After setStyle only the chosen style's views show, for an item from the layout as from code.
        share.setStyle(details, KGOContentActionItem.KGOContentActionItemStyle.KGOContentActionItemStyleBlock);
        assertEquals(List.of("SHARE"), shownTitles(share));
        block.setStyle(details, KGOContentActionItem.KGOContentActionItemStyle.KGOContentActionItemStyleDefault);
        assertEquals(List.of("Follow"), shownTitles(block));
        share.setStyle(details, KGOContentActionItem.KGOContentActionItemStyle.KGOContentActionItemStyleDefault);
        assertEquals(List.of("Share"), shownTitles(share));
        // Switching styles changes which container is visible and adds no views, so the item keeps
        // its two containers.
        assertEquals(2, share.getChildCount());
    }

    /** The texts of the item's style containers that are visible. */
    private static List<String> shownTitles(ViewGroup item) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < item.getChildCount(); i++) {
            View style = item.getChildAt(i);
            if (style.getVisibility() == View.VISIBLE) {
                ViewGroup group = (ViewGroup) style;
                // The title is taken to be the last child of each visible container; a container
                // that is not a ViewGroup, or whose last child is not a TextView, fails the cast.
                titles.add(((TextView) group.getChildAt(group.getChildCount() - 1)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void newsListLoadsOnceAndRetriesAnEmptyAnswer() throws Exception {
        AthleticsActivity athletics = openAthletics();
        ListView news = topNews(athletics);
        AthleticsListView list = (AthleticsListView) news;
        // Loading again after the news has arrived does not bring the loading view back.
        list.loadTopNews();
        assertFalse(athletics.findViewById(R.id.athleticsSportNewsLoadingView).isShown());
        AthleticsItem none = new AthleticsItem();
        // This search term gets an empty answer from the stub. newsItems becomes non-null once
        // that answer is stored, and a later load shows the loading view again instead of treating
        // the empty list as loaded.
        none.searchParm = "curling";
        list.setAthleticsItem(none);
        list.loadTopNews();
        waitFor(() -> none.newsItems != null);
        list.loadTopNews();
        assertTrue(athletics.findViewById(R.id.athleticsSportNewsLoadingView).isShown());
    }

    @Test
    public void storyViewOptions() throws Exception {
        AthleticsDetailsActivity details = openStory(1);
        View screen = details.getSliderAdapter().getScreenView(1);
        // This story has no author, so its date moves up into the first subtitle and the second is
        // hidden; its body gets a "Full story" link and no image.
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date((1772000000L - 2 * 86400) * 1000)),
                text(screen, R.id.storyFirstSubtitle));
        assertEquals(View.GONE, screen.findViewById(R.id.storySecondSubtitle).getVisibility());
        String html = shadowOf((android.webkit.WebView) screen.findViewById(R.id.storyDetailsWV)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(">Full story</a>"));
        assertFalse(html.contains("<img"));
        details.setPosition(3);
        screen = details.getSliderAdapter().getScreenView(3);
        // Story 3 has an author but no date, so again only the first subtitle shows; story 4 has
        // neither, so the first subtitle is hidden as well.
        assertEquals("Dana Reed", text(screen, R.id.storyFirstSubtitle));
        assertEquals(View.GONE, screen.findViewById(R.id.storySecondSubtitle).getVisibility());
        details.setPosition(4);
        screen = details.getSliderAdapter().getScreenView(4);
        assertEquals(View.GONE, screen.findViewById(R.id.storyFirstSubtitle).getVisibility());
        StoryItem story = new StoryItem(new org.json.JSONObject("{\"title\": \"Photo day\", \"image\": {\"src\": \"t.png\"}}"));
        // The JSON supplies a thumbnail and imageSrc is set by hand. The page shows imageSrc
        // inside the image div, and the thumbnail's file appears nowhere in the HTML.
        story.imageSrc = "i.png";
        AthleticsDetailsActivity.launchActivity(details, details.getModule(), Collections.singletonList(story), 0);
        screen = follow(details, AthleticsDetailsActivity.class).getSliderAdapter().getScreenView(0);
        html = shadowOf((android.webkit.WebView) screen.findViewById(R.id.storyDetailsWV)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<div id=\"image\"><img class=\"image\" src=\"i.png\" /></div>"));
        assertFalse(html.contains("t.png"));
    }

    /** Runs the search for term from the athletics home. */
    static AthleticsSearchActivity search(String term) throws Exception {
        Intent intent = new Intent(openAthletics(), AthleticsSearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, term);
        AthleticsSearchActivity search = Robolectric.buildActivity(AthleticsSearchActivity.class, intent).setup().get();
        // The search is done once its loading view is hidden, whether the result is a list, an
        // empty message or an error.
        waitFor(() -> !search.findViewById(R.id.searchResultsLoading).isShown());
        return search;
    }

    @Test
    public void searchAnswers() throws Exception {
        // A single match skips the list: the search activity finishes and opens that story's
        // details.
        AthleticsSearchActivity one = search("rout");
        assertTrue(one.isFinishing());
        assertEquals(AthleticsDetailsActivity.class.getName(),
                shadowOf(one).getNextStartedActivity().getComponent().getClassName());
        AthleticsSearchActivity none = search("zzz");
        assertTrue(none.findViewById(R.id.searchResultsNoMatchesLayout).isShown());
        assertEquals("No matches for \"zzz\"", text(none.getWindow().getDecorView(), R.id.secondaryTitleBarPlainTitle));
        AthleticsSearchActivity many = search("season");
        // More matches than the limit are cut to the first ten, and the title says so.
        assertEquals("Too many matches: showing the first 10", text(many.getWindow().getDecorView(), R.id.secondaryTitleBarPlainTitle));
        assertEquals(10, ((ListView) many.findViewById(R.id.searchResultsList)).getCount());
        // The list's author flag is its own: this story shows its author in the body only.
        assertEquals("Basketball: season tickets on sale for spring.",
                text(row(many.findViewById(R.id.searchResultsList), 1), R.id.storyRowDeckTV));
        // An empty term leaves the result list hidden.
        AthleticsSearchActivity error = search("");
        assertFalse(error.findViewById(R.id.searchResultsList).isShown());
        // A later window focus change does not close the search screen.
        error.onWindowFocusChanged(true);
        assertFalse(error.isFinishing());
    }
}
