/*
 * Shows the photo module's album list. onCreate shows the loader and asks the module's model for
 * albums, mAlbumsHandler receives the reply, and showAlbums binds the list rows and their taps.
 * The handler expects arg1 to carry MobileWebApi.SUCCESS and obj to carry the List of
 * PhotosCategoryItem. On any other arg1 the loader switches to its error state and the list stays
 * empty.
 */
package org.tordelor.modules.photos;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.common.views.SimpleArrayAdapter;

/**
 * The module's home: the site's albums, each with its thumbnail, title and photo count; a tap
 * opens the album's grid.
 */
public class PhotosActivity extends ModuleActivity {

    private ListView mList;
    private FullScreenLoader mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_photos_main);
        mList = (ListView) findViewById(R.id.photoAlbumLV);
        mLoader = (FullScreenLoader) findViewById(R.id.photoAlbumLoader);
        // The loader covers the screen until the handler either hides it or shows the error.
        mLoader.showLoading();
        ((PhotosModule) getModule()).getModel().fetchAlbumItems(this, mAlbumsHandler);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there and may touch views.
     */
    private Handler mAlbumsHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.arg1 != MobileWebApi.SUCCESS) {
                mLoader.showError();
                return;
            }
            mLoader.setVisibility(View.GONE);
            showAlbums((List<PhotosCategoryItem>) msg.obj);
        }
    };

    private void showAlbums(final List<PhotosCategoryItem> albums) {
        // albums is final so that the click listener can index it, and list positions match the
        // adapter's items one to one.
        mList.setAdapter(new SimpleArrayAdapter<PhotosCategoryItem>(this, albums, R.layout.module_photos_album_list) {
            @Override
            public void updateView(PhotosCategoryItem album, View view) {
                ((TextView) view.findViewById(R.id.photoAlbumTitle)).setText(album.title);
                ((TextView) view.findViewById(R.id.photoAlbumCount)).setText(getResources().getQuantityString(
                        R.plurals.photos_album_count_format, album.totalItems, album.totalItems));
                RemoteImageView image = (RemoteImageView) view.findViewById(R.id.photoAlbumImage);
                image.setURL(album.thumbnailUrl);
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The album object itself is handed over, and PhotosAlbumActivity passes it
                // through its cache by id.
                PhotosAlbumActivity.launchActivity(PhotosActivity.this, getModule(), albums.get(position));
            }
        });
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return true;
    }

    @Override
    protected boolean isScrollable() {
        return false;
    }
}
