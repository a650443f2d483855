/*
 * Checks two photo rules: how a slider page fills or hides its subtitle and description, and how
 * parseAlbumItem sets an album's show flags and adds photos across calls. pages() parses four
 * photos that each have different fields into one album and sets the flags by hand. It then
 * launches the detail activity from a home activity and reads every page as a
 * "subtitle/description" string. parserFlagsAndAppending feeds several responses in turn to one
 * album and checks what each one changes and what it keeps.
 */
package org.tordelor.modules.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.tordelor.R;
import org.tordelor.lib.DateFormatter;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;

/** The rules the photo jobs rest on: the slider's subtitle and description, the parser's flags and appending. */
public class PhotosRulesTest extends AppRun {

    /**
     * Made from 1300000000000 ms, the same instant as the photos' published value "1300000000" in
     * seconds, so expectations follow the formatter instead of a fixed string.
     */
    static final String DATE = DateFormatter.displayTimestamp("MMM d, yyyy", 1300000000000L);

    /**
     * putOpt skips null values, so a null author, published or description leaves that key out
     * entirely, while an empty string is still put.
     */
    static JSONObject photo(String title, String author, String published, String description) throws Exception {
        return new JSONObject().put("title", title).putOpt("author", author).putOpt("published", published)
                .putOpt("description", description);
    }

    /** Each photo's page in a slider over an album with the given flags, as "subtitle/description"; "-" is hidden. */
    static String[] pages(boolean author, boolean date, boolean description) throws Exception {
        // The album needs only an id for this check.
        PhotosCategoryItem album = new PhotosCategoryItem(new JSONObject().put("id", "a"));
        PhotosParser.parseAlbumItem(new JSONObject().put("photos", new org.json.JSONArray()
                .put(photo("both", "Ann", "1300000000", "Text"))
                .put(photo("author", "Ann", null, ""))
                .put(photo("date", null, "1300000000", null))
                .put(photo("neither", null, null, null))), album);
        // Set after parsing, so these flags override anything parseAlbumItem took from the JSON,
        // which here has no show_ keys.
        album.showAuthor = author;
        album.showDate = date;
        album.showDescription = description;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The launch goes through the home activity, and the intent it starts is taken from the
        // shadow to build the detail activity.
        PhotosDetailActivity.launchActivity(home, TordelorSite.getCurrentSite().getModule("photos"), album, 0);
        PhotosDetailActivity detail = Robolectric.buildActivity(PhotosDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        String[] result = new String[4];
        for (int i = 0; i < 4; i++) {
            // Pages are read from the slider adapter by index, in the order the photos were put.
            View page = detail.getSliderAdapter().getSliderInterface(i).getView();
            result[i] = shown(page.findViewById(R.id.photoDetailSubtitle)) + "/" + shown(page.findViewById(R.id.photoDetailDescription));
        }
        return result;
    }

    static String shown(TextView view) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give "-".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void subtitleAndDescription() throws Exception {
        String[] all = pages(true, true, true);
        // With every flag on, author and date are joined by " | ", and a photo that lacks a field
        // simply drops that part.
        assertEquals("Ann | " + DATE + "/Text", all[0]);
        // An empty description hides the view just as a missing one does.
        assertEquals("Ann/-", all[1]);
        assertEquals(DATE + "/-", all[2]);
        assertEquals("-/-", all[3]);
        // Each flag hides its part even when the photo has the field: with date only, the
        // author-only photo shows nothing at all.
        String[] dateOnly = pages(false, true, false);
        assertEquals(DATE + "/-", dateOnly[0]);
        assertEquals("-/-", dateOnly[1]);
        assertEquals("Ann/-", pages(true, false, false)[0]);
    }

    @Test
    public void parserFlagsAndAppending() throws Exception {
        PhotosCategoryItem album = new PhotosCategoryItem(new JSONObject().put("id", "a").put("title", "A"));
        // A response without "photos" leaves the list null but still applies show_author, where 1
        // reads as true.
        PhotosParser.parseAlbumItem(new JSONObject().put("show_author", 1), album);
        assertNull(album.getPhotos());
        assertTrue(album.getShowAuthor());

        // Set by hand to show that later parses without show_date leave it alone.
        album.showDate = true;
        PhotosParser.parseAlbumItem(new JSONObject().put("photos", new org.json.JSONArray().put(photo("1", null, null, null)))
                .put("show_author", 0).put("show_description", 2), album);
        // The second parse adds to the list instead of replacing it: two photos, with the newest
        // last.
        PhotosParser.parseAlbumItem(new JSONObject().put("photos", new org.json.JSONArray().put(photo("2", null, null, null))), album);
        assertEquals(2, album.getPhotos().size());
        assertEquals("2", album.getPhotos().get(1).getTitle());
        assertFalse(album.getShowAuthor());
        // Neither response had show_date, so the hand-set true survives both parses.
        assertTrue(album.getShowDate());
        assertTrue(album.getShowDescription());
    }
}
