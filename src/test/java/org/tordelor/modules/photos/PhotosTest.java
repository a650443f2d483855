/*
 * Walks the photos module end to end: from the launcher to the album list, an album's grid, the
 * detail slider and the full image. It also checks saving an image and setting one as something,
 * deep-link requests and module preferences. The helpers chain: openAlbums taps Photos on the
 * launcher, openCampus taps the first album row and waits for the grid, and next() builds whatever
 * activity the previous one started, asserting its class. The Scanner shadow captures the media
 * scan, so the test decides when the scan ends and the saved toast appears.
 */
package org.tordelor.modules.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.tordelor.R;
import org.tordelor.common.views.AutoAdjustingRemoteImageView;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;

/** The photos jobs, each from the app's start against the stub server. */
public class PhotosTest extends AppRun {

    /** Stands in for the system's media scanner, which Robolectric only records: the test ends the scan. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Path and listener of the latest scanFile call, kept static so the test can read them;
         * each scan overwrites them.
         */
        static String sPath;
        static MediaScannerConnection.OnScanCompletedListener sListener;

        /**
         * Keeps only paths[0] and ignores the mime types; the callback is stored rather than
         * called, so completion happens only when the test calls it.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            sPath = paths[0];
            sListener = callback;
        }
    }

    /** Starts the activity that a started; it must be of class cls. */
    static <T extends Activity> ActivityController<T> next(Activity a, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // built once; if nothing was started the intent is null and the next line throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs start-up through resume, so the returned controller can drive later lifecycle
        // steps.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static HomeActivity home() {
        // Built without waiting for its content, for tests that need only a context to launch
        // from.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The Campus album's grid, from a tap on Photos and on its row, with its first page shown. */
    static PhotosAlbumActivity openCampus() throws Exception {
        return openCampus(openAlbums());
    }

    /** The albums, from a tap on Photos. */
    static PhotosActivity openAlbums() throws Exception {
        HomeActivity home = launcher();
        tapModule(home, "Photos");
        return next(home, PhotosActivity.class).get();
    }

    /** The Campus album's grid, from a tap on its row, with its first page shown. */
    static PhotosAlbumActivity openCampus(PhotosActivity albums) throws Exception {
        ListView list = albums.findViewById(R.id.photoAlbumLV);
        // Waits until both album rows are laid out.
        waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("Campus", text(row, R.id.photoAlbumTitle));
        // The count is the album's total, which is larger than the first page the grid loads.
        assertEquals("26 photos", text(row, R.id.photoAlbumCount));
        list.performItemClick(row, 0, 0);
        PhotosAlbumActivity album = next(albums, PhotosAlbumActivity.class).get();
        PhotosGridView grid = album.findViewById(R.id.photoAlbumDetailGV);
        // More than six children means the first page of thumbnails has been laid out.
        waitFor(() -> grid.getChildCount() > 6);
        return album;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The slider's page that shows the photo with this title. */
    static View page(Activity detail, String title) {
        // Searches only the pages the pager has built, so a photo further on fails with its title.
        ViewGroup pager = detail.findViewById(R.id.newSliderMainContent);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.photoDetailTitle).equals(title)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    static AutoAdjustingRemoteImageView loadedImage(View page) throws Exception {
        AutoAdjustingRemoteImageView image = page.findViewById(R.id.photoDetailRemoteImage);
        // Save and set-as do nothing until the remote image holds a bitmap, so callers wait for it
        // here.
        waitFor(() -> image.getImageBitmap() != null);
        return image;
    }

    @Test
    public void albumsGridSliderFullImage() throws Exception {
        PhotosActivity albums = openAlbums();
        openCampus(albums).finish();   // back without scrolling: the album keeps its first page
        PhotosAlbumActivity album = openCampus(albums);
        PhotosGridView grid = album.findViewById(R.id.photoAlbumDetailGV);
        assertEquals("Campus", text(album.getWindow().getDecorView(), R.id.photoAlbumDetailSubtitle));
        // The first page holds 24 of the album's 26 photos.
        assertEquals(24, grid.getCount());
        // Row 0 holds the one tall thumbnail; once it has loaded its short neighbours take its height.
        View tall = grid.getChildAt(1);
        // The tall thumbnail is child 1; the wait ends once it has loaded and its row has grown
        // beyond the next row's height.
        waitFor(() -> tall.getHeight() > grid.getChildAt(3).getHeight());
        assertEquals(tall.getHeight(), grid.getChildAt(0).getHeight());
        assertEquals(tall.getHeight(), grid.getChildAt(2).getHeight());
        // Children 0 to 2 form row 0, so the grid has three columns here, and the next row starts
        // exactly at the tall item's bottom.
        assertEquals(tall.getBottom(), grid.getChildAt(3).getTop());
        grid.scrollListBy(2000);
        // Scrolling far down loads the next page, which brings the count to the full 26.
        waitFor(() -> grid.getCount() == 26);
        assertEquals("Orchard", ((PhotosItem) grid.getAdapter().getItem(24)).title);

        // A click at position 0 with no view opens the slider at the first photo.
        grid.performItemClick(null, 0, 0);
        PhotosDetailActivity detail = next(album, PhotosDetailActivity.class).get();
        waitFor(() -> true);
        View page = page(detail, "Old Main");
        // The subtitle joins the author and the formatted date with " | ".
        assertEquals("R. Ames | " + org.tordelor.lib.DateFormatter.displayTimestamp("MMM d, yyyy", 1300000000000L),
                text(page, R.id.photoDetailSubtitle));
        assertEquals("The Old Main on a clear morning.", text(page, R.id.photoDetailDescription));
        loadedImage(page).performClick();
        // Tapping the loaded image opens the full image screen.
        PhotosViewImageActivity full = next(detail, PhotosViewImageActivity.class).get();
        ImageView shown = full.findViewById(R.id.photosViewImager);
        assertEquals(160, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    @Config(shadows = Scanner.class)
    public void saveAndSetAs() throws Exception {
        PhotosAlbumActivity album = openCampus();
        ((PhotosGridView) album.findViewById(R.id.photoAlbumDetailGV)).performItemClick(null, 0, 0);
        ActivityController<PhotosDetailActivity> controller = next(album, PhotosDetailActivity.class);
        PhotosDetailActivity detail = controller.get();
        ShadowContentResolver gallery = shadowOf(detail.getContentResolver());
        // Robolectric's resolver records inserts; the test holds the files the gallery would write.
        gallery.setNextDatabaseIdForInserts(0);
        Uri first = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        Uri second = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2");
        // Only the first file's bytes are kept for checking; the second just needs a stream so its
        // write succeeds.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        gallery.registerOutputStream(first, saved);
        gallery.registerOutputStream(second, new ByteArrayOutputStream());

        // Two steps on, before that photo's image has reached the paused main looper: nothing happens.
        detail.findViewById(R.id.subSliderTitleBarRightArrow).performClick();
        detail.findViewById(R.id.subSliderTitleBarRightArrow).performClick();
        View page = page(detail, "North Quad");
        // North Quad has no bitmap yet, so save and set-as must be ignored: no insert and no
        // started activity.
        assertNull(((AutoAdjustingRemoteImageView) page.findViewById(R.id.photoDetailRemoteImage)).getImageBitmap());
        page.findViewById(R.id.photoSaveAction).performClick();
        page.findViewById(R.id.photoSetAsAction).performClick();
        assertTrue(gallery.getInsertStatements().isEmpty());
        assertNull(shadowOf(detail).getNextStartedActivity());

        loadedImage(page);
        page.findViewById(R.id.photoSaveAction).performClick();
        // Once the image is there, save inserts a gallery row named after the photo title and
        // writes bytes to its stream.
        assertEquals("North Quad", gallery.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(saved.size() > 0);
        // The scan is asked for the inserted URI as a string.
        assertEquals(first.toString(), Scanner.sPath);
        assertNull(ShadowToast.getTextOfLatestToast());
        Scanner.sListener.onScanCompleted(Scanner.sPath, first);
        // The saved toast waits for the scan to end; calling the captured listener produces it.
        assertEquals(detail.getString(R.string.photos_image_saved), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.photoSetAsAction).performClick();
        Intent attach = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Set-as inserts a second image and hands its URI to an ACTION_ATTACH_DATA intent.
        assertEquals(second, attach.getData());
        assertFalse(gallery.getDeletedUris().contains(second));
        controller.pause().resume();
        // That image is kept while the other activity has it and is deleted only once the detail
        // screen pauses and resumes.
        assertTrue(gallery.getDeletedUris().contains(second));
    }

    @Test
    public void requests() throws Exception {
        HomeActivity home = home();
        PhotosModule photos = (PhotosModule) TordelorSite.getCurrentSite().getModule("photos");
        assertTrue(photos.canHandleRequest(home, "index", ""));
        assertTrue(photos.canHandleRequest(home, "album", "feed=events"));
        assertTrue(photos.canHandleRequest(home, "show", "feed=campus&id=1"));
        assertFalse(photos.canHandleRequest(home, "show", "feed=campus"));
        // show needs both feed and id, album needs a feed and index needs nothing; a request
        // missing a required part is refused.
        assertFalse(photos.canHandleRequest(home, "album", ""));

        photos.handleRequest(home, "index", "");
        // next() asserts the class and builds it; the activity itself is not needed.
        next(home, PhotosActivity.class);

        photos.handleRequest(home, "album", "feed=events");
        PhotosAlbumActivity album = next(home, PhotosAlbumActivity.class).get();
        PhotosGridView grid = album.findViewById(R.id.photoAlbumDetailGV);
        // The events feed holds two photos.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Events", text(album.getWindow().getDecorView(), R.id.photoAlbumDetailSubtitle));

        photos.handleRequest(home, "show", "feed=campus&id=1");
        PhotosDetailActivity one = next(home, PhotosDetailActivity.class).get();
        // A show request builds a one-page slider holding only that photo.
        waitFor(() -> one.getSliderAdapter().getCount() == 1);
        loadedImage(page(one, "Library Steps"));

        photos.handleRequest(home, "show", "feed=campus&id=25");
        PhotosDetailActivity none = next(home, PhotosDetailActivity.class).get();
        ViewGroup content = none.findViewById(android.R.id.content);
        // The message is added to the content view after the fetch, so the test waits until a
        // TextView is its last child.
        waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof TextView);
        assertEquals(none.getString(R.string.photos_could_not_find_photo),
                ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());
        // An id the feed lacks gives the not-found message and an empty slider.
        assertEquals(0, none.getSliderAdapter().getCount());
    }

    @Test
    public void preferences() {
        HomeActivity home = home();
        PhotosModule photos = (PhotosModule) TordelorSite.getCurrentSite().getModule("photos");
        // An unset key returns the given default.
        assertEquals(7L, photos.getLong(home, "last_album", 7L));
        assertTrue(photos.putLong(home, "last_album", 42L));
        assertEquals(42L, photos.getLong(home, "last_album", 7L));
        // putLong reports success and writes to the module's own shared preferences, where the
        // same key reads back directly.
        assertEquals(42L, photos.getModuleSharedPreferences(home).getLong("last_album", 0));
    }
}
