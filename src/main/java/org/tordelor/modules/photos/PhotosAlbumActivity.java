/*
 * Shows one album's photos and pages in more as the user scrolls. onCreate either fetches by a
 * feed from the intent params or takes the album that launchActivity put into sCache. mPageHandler
 * receives each page and calls showPhotos, which builds the adapter once over mAlbum.photos and
 * afterwards only notifies it. mLoading stops a second fetch while one is out, and a null mAdapter
 * marks that nothing has been shown yet.
 */
package org.tordelor.modules.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.common.views.SimpleArrayAdapter;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

/**
 * An album's photos in a grid whose rows take their tallest cell's height; scrolling to the end
 * fetches the next page. Opened with an album from PhotosActivity, or by an "album" request with
 * its "feed"; a tap opens the photo slider.
 */
public class PhotosAlbumActivity extends ModuleActivity {

    /** Intent extra holding the sCache id of the album handed over by launchActivity. */
    private static final String KEY = "key";

    /**
     * Static, so the album is handed from launchActivity to the new instance's onCreate by the id
     * that put returns.
     */
    static SmallActivityCache<PhotosCategoryItem> sCache = new SmallActivityCache<PhotosCategoryItem>();

    private PhotosCategoryItem mAlbum;
    private PhotosModel mModel;
    private PhotosGridView mGrid;
    private FullScreenLoader mLoader;
    private SimpleArrayAdapter<PhotosItem> mAdapter;
    // True while a page is on its way, and for good once a page failed.
    private boolean mLoading;

    /**
     * Only the cache id goes into the intent, and the album object stays in sCache.
     */
    static void launchActivity(Context context, Module module, PhotosCategoryItem album) {
        Intent intent = new Intent();
        intent.putExtra(KEY, sCache.put(album));
        TordelorSite.getCurrentSite().startActivity(context, module, intent, PhotosAlbumActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_photos_album);
        mGrid = (PhotosGridView) findViewById(R.id.photoAlbumDetailGV);
        mLoader = (FullScreenLoader) findViewById(R.id.photoAlbumDetailLoader);
        mModel = ((PhotosModule) getModule()).getModel();
        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // A page is fetched only when the last visible cell reaches the adapter's end, no
            // fetch is out, something is shown, and fewer photos are held than the total. For
            // example, with first 12, visible 9 and total 21, 21 >= 21, so with 21 of 40 photos
            // held the next page is requested.
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (!mLoading && mAdapter != null && first + visible >= total
                        && mAlbum.photos.size() < mAlbum.totalItems) {
                    // Set before the call so that the scroll events that follow do not start
                    // another request.
                    mLoading = true;
                    mModel.fetchPhotosForAlbum(PhotosAlbumActivity.this, mPageHandler, mAlbum);
                }
            }
        });
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotosDetailActivity.launchActivity(PhotosAlbumActivity.this, getModule(), mAlbum, position);
            }
        });

        // Set before any fetch so the scroll listener stays quiet until the first page arrives.
        mLoading = true;
        mLoader.showLoading();
        String feed = getIntentParams().get("feed");
        // With a feed, the album arrives later as msg.obj, so mAlbum stays null until then. The
        // scroll listener cannot read it earlier because mAdapter is still null.
        if (feed != null) {
            mModel.fetchPhotosForAlbum(this, mPageHandler, feed);
            return;
        }
        // When the extra is missing, the lookup uses 0. A null result closes the screen.
        mAlbum = sCache.get(getIntent().getLongExtra(KEY, 0));
        if (mAlbum == null) {
            finish();
        } else if (mAlbum.photos != null) {
            mLoading = false;
            showPhotos();
        } else {
            mModel.fetchPhotosForAlbum(this, mPageHandler, mAlbum);
        }
    }

    /** Receives a page: a new album for a feed, or nothing when the page was appended to mAlbum. */
    private Handler mPageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 != MobileWebApi.SUCCESS) {
                // Only a failed first load replaces the screen with the error. A failed later page
                // leaves the grid as it is.
                if (mAdapter == null) {
                    mLoader.showError();
                }
                return;
            }
            if (msg.obj != null) {
                mAlbum = (PhotosCategoryItem) msg.obj;
            }
            mLoading = false;
            showPhotos();
        }
    };

    private void showPhotos() {
        mLoader.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.photoAlbumDetailSubtitle)).setText(mAlbum.title);
        // The adapter wraps mAlbum.photos itself, so a page appended to that list needs only a
        // notify.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        // An album with no photos gets an empty list, so the adapter has a list to wrap.
        if (mAlbum.photos == null) {
            mAlbum.photos = new ArrayList<PhotosItem>();
        }
        final int columns = getResources().getInteger(R.integer.photosGridColumn);
        mAdapter = new SimpleArrayAdapter<PhotosItem>(this, mAlbum.photos, R.layout.module_photos_grid) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PhotosGridViewItemLayout cell = (PhotosGridViewItemLayout) super.getView(position, convertView, parent);
                cell.setParentView(mGrid);
                // The row is found by integer division. For example, with 3 columns, position 7 is
                // row 2, and positions 6 to 8 share that row.
                cell.setRow(position / columns);
                return cell;
            }

            @Override
            public void updateView(PhotosItem photo, View view) {
                ((TextView) view.findViewById(R.id.photoAlbumDetailText)).setText(photo.title);
                RemoteImageView image = (RemoteImageView) view.findViewById(R.id.photoAlbumDetailImage);
                image.setPlaceholderRes(R.drawable.common_photo_missing);
                image.setURL(photo.thumbnailUrl);
            }
        };
        mGrid.setAdapter(mAdapter);
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }

    @Override
    protected boolean isScrollable() {
        return false;
    }
}
