/*
 * Displays an album's photos as slider screens, one per photo, each showing the image, title, an
 * optional author/date subtitle and description, plus "set as" and "save" actions. The album
 * arrives in one of two ways. launchActivity puts it in sCache and passes only the cache id.
 * Alternatively, request parameters carry "feed" and "id", and the album is fetched through
 * PhotosModel, with photosHandler keeping only the photo at index id. mCategory is the shared
 * album that every screen and the save helpers read. "Set as" inserts a temporary gallery image,
 * and onResume deletes it after the chooser returns.
 */
package org.tordelor.modules.photos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.SliderListActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.views.AutoAdjustingRemoteImageView;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.KGOContentActionItem;
import org.tordelor.common.views.SliderInterface;
import org.tordelor.lib.DateFormatter;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

/** Displays the details of the photos of an album
 */
public class PhotosDetailActivity extends SliderListActivity {

    /**
     * Intent extra holding the long id under which the album was stored in sCache.
     */
    private static final String KEY = "key";

    private PhotosCategoryItem mCategory;
    /**
     * Request code sent with the ACTION_ATTACH_DATA intent started by setImageAs.
     */
    private static final int MENU_SET_REQUEST_CODE = 0;
    /**
     * Content Uri of the image inserted for "set as"; onResume deletes it.
     */
    private Uri mSavedImageUri;

    // The saved image is only deleted in onResume() when it followed
    // a "Set Image" action.
    private boolean mIsSetDialogPopped = false;
    
    /**
     * Created only on the request-parameter path, which is the only path that fetches and so
     * reaches photosHandler.
     */
    private FullScreenLoader mLoaderView;

    /**
     * Albums are handed over through this cache so the intent carries only a long id instead of
     * the album itself.
     */
    static SmallActivityCache<PhotosCategoryItem> sCache = new SmallActivityCache<PhotosCategoryItem>();    

    /**
     * The position indexes the album's photo list and becomes the slider's initial screen.
     */
    static void launchActivity(Context context, Module module, PhotosCategoryItem photoCategoryItem, int position) {
        long cacheId = sCache.put(photoCategoryItem);
        Intent intent = new Intent();
        intent.putExtra(KEY, cacheId);
        intent.putExtra(START_POSITION, position);
        TordelorSite.getCurrentSite().startActivity(context, module, intent, PhotosDetailActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the album from the cache
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(KEY))
                mCategory = sCache.get(extras.getLong(KEY));                

            Map<String, String> params = getIntentParams();
            
            // If there are no parameters and the cache gave no album or an album without photos,
            // there is nothing to show, so the activity closes.
            if (params.isEmpty() && 
                    (mCategory == null || mCategory.getPhotos() == null || mCategory.getPhotos().isEmpty())) {
                finish();
                return;                
            }           
            
            // On this path the screens are built later in photosHandler, once the album has
            // arrived.
            if (!params.isEmpty()) {
                // launched with request parameters, get the album from the server
                String feed = params.get("feed");

                PhotosModel model = ((PhotosModule)getModule()).getModel();
                // The "feed" value is sent as the album id; the parsed album comes back as
                // msg.obj.
                model.fetchPhotosForAlbum(this, photosHandler, feed);

                // A full-screen loader covers the content view until photosHandler hides it in
                // each of its branches.
                mLoaderView = new FullScreenLoader(this, null);
                FrameLayout v = (FrameLayout) findViewById(android.R.id.content);
                v.addView(mLoaderView);
                mLoaderView.showLoading();
            }
        }

        // On the cache path the album is already known, so screens are built at once.
        if (mCategory != null) 
            createScreens();
    }


    /**
     * On success, "id" is read as an index into the fetched album, and the album is narrowed to
     * that single photo. The request asks for at most 24 photos, so id "3" shows the fourth photo
     * as the only screen, while id "30" takes the error branch. A non-numeric id makes
     * Integer.parseInt throw.
     */
    private Handler photosHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (MobileWebApi.SUCCESS == msg.arg1) {
                int position = Integer.parseInt(getIntentParams().get("id"));
                // update album
                mCategory = (PhotosCategoryItem) msg.obj;
                if(position < mCategory.photos.size()) { // if we have this photo
                    ArrayList<PhotosItem> singlePhoto = new ArrayList<PhotosItem>();
                    singlePhoto.add(mCategory.photos.get(position));
                    mCategory.photos = singlePhoto;
                    // After narrowing, index 0 is the only valid position.
                    getIntent().putExtra(START_POSITION, 0);
                    createScreens();
                    mLoaderView.setVisibility(View.GONE);
                } else {
                    showError();
                    mLoaderView.setVisibility(View.GONE);
                }
            } else {
                showError();
                mLoaderView.setVisibility(View.GONE);
            }
        }
    };


    private void showError() {
        FrameLayout v = (FrameLayout) findViewById(android.R.id.content);
        
        TextView text = new TextView(this);
        text.setTextAppearance(this, R.style.BodyText);
        int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
        // The action bar height is added so the message starts below the action bar.
        int topPadding = getResources().getDimensionPixelSize(R.dimen.ActionBarHeight) + padding;
        text.setPadding(padding, topPadding, padding, padding);
        text.setText(getModuleString("could_not_find_photo")); 
        v.addView(text);
    }


    /**
     * Adds one screen per photo in list order, so a slider position equals the photo's index in
     * mCategory.getPhotos(). mCategory must be non-null.
     */
    private void createScreens() {
        for (PhotosItem photoItem : mCategory.getPhotos()) {
            addScreen(new PhotoDetailScreen(photoItem), photoItem.title);
        }
        setPosition(getPositionValue());
    }


    /**
     * Builds its view only when getView is called; the lifecycle callbacks do nothing.
     */
    private class PhotoDetailScreen implements SliderInterface {

        private PhotosItem photoItem;
        /**
         * Set each time getView inflates the layout; getBitmap reads it to reach the displayed
         * image.
         */
        private AutoAdjustingRemoteImageView mRemoteView;

        public PhotoDetailScreen(PhotosItem photoItem) {
            this.photoItem = photoItem;
        }

        @Override
        public void updateView() {}

        @Override
        public void onSelected() {}

        @Override
        public void onDestroy() { }

        @Override
        public void onHide() { }

        @Override
        public View getView() {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View result = inflater.inflate(R.layout.module_photos_detail, null);

            mRemoteView = (AutoAdjustingRemoteImageView)result.findViewById(R.id.photoDetailRemoteImage);
            mRemoteView.setScreenDensity(null);
            mRemoteView.setAspectRatio(1.0f);
            mRemoteView.setURL(photoItem.imageUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Purgeable, input-shareable decoding lets the system reclaim decoded pixels under
            // memory pressure.
            options.inPurgeable = true;
            options.inInputShareable = true;
            mRemoteView.setBitmapDecodeOptions(options);
            mRemoteView.setImageClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The bitmap is null until the remote image has loaded, so taps before then do
                    // nothing.
                    Bitmap image = mRemoteView.getImageBitmap();
                    if (image != null) {
                        PhotosViewImageActivity.launchActivity(PhotosDetailActivity.this,
                                getModule(), image);
                    }

                }
            });

            KGOContentActionItem setAs = (KGOContentActionItem) result.findViewById(R.id.photoSetAsAction);
            setAs.setOnActionSelectedListener(new KGOContentActionItem.OnKGOContentActionItemListener() {
                @Override
                public void onActionSelected(KGOContentActionItem item, KGOContentActionItem.Toggle toggle) {
                    setImageAs();
                }
            });
            KGOContentActionItem save = (KGOContentActionItem) result.findViewById(R.id.photoSaveAction);
            save.setOnActionSelectedListener(new KGOContentActionItem.OnKGOContentActionItemListener() {
                @Override
                public void onActionSelected(KGOContentActionItem item, KGOContentActionItem.Toggle toggle) {
                    saveImageToGallery();
                }
            });

            TextView title = (TextView) result.findViewById(R.id.photoDetailTitle);
            title.setText(photoItem.title);

            TextView subtitle = (TextView) result.findViewById(R.id.photoDetailSubtitle);
            String subtitleString = "";

            // Author and date are both shown only when both flags are on and both fields are
            // non-null, for example "author | formatted date". Otherwise whichever single allowed,
            // non-null value exists is used. If showDate is on but published is null, only the
            // author appears. If neither applies, the subtitle is hidden.
            if (mCategory.getShowAuthor() && mCategory.getShowDate() && photoItem.author != null  && photoItem.published != null) {
                subtitleString = photoItem.author + " | " + formatDate(photoItem.published);

            } else if (mCategory.getShowAuthor() && photoItem.author != null) {
                subtitleString = photoItem.author;

            } else if (mCategory.getShowDate() && photoItem.published != null) {
                subtitleString = formatDate(photoItem.published);

            } else {
                subtitle.setVisibility(View.GONE);
            }
            subtitle.setText(subtitleString);

            TextView description = (TextView) result.findViewById(R.id.photoDetailDescription);
            // Hidden when the album disables descriptions or the text is null or empty.
            if (mCategory.getShowDescription() && photoItem.description != null && photoItem.description.length() > 0) {
                description.setText(photoItem.description);
            } else {
                description.setVisibility(View.GONE);
            }


            return result;
        }	

        /**
         * "published" holds epoch seconds as text; "1000" becomes 1,000,000 ms. Non-numeric text
         * makes Long.parseLong throw.
         */
        private String formatDate(String date) {
            String formatString = getString(R.string.photos_date_format);
            return DateFormatter.displayTimestamp(formatString, Long.parseLong(date) * 1000);
        }

    }


    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }

    /** Returns the Bitmap on the current screen
     */
    private Bitmap getBitmap() {
        // The cast holds because createScreens adds only PhotoDetailScreen instances. The result
        // is null while the image is still loading.
        PhotoDetailScreen photoScreen = (PhotoDetailScreen)getSliderAdapter().getSliderInterface(getPosition());
        return photoScreen.mRemoteView.getImageBitmap();
    }

    /** Saves the image to the Gallery and returns its URL
     */
    private String saveImage() {
        // insertImage returns the new content URL string, or null if the insert fails. The title
        // and description come from the photo at the slider's current index.
        String url = null;
        Bitmap image = getBitmap();
        if (image != null) {
            PhotosItem photoItem = mCategory.getPhotos().get(getPosition());
            url = MediaStore.Images.Media.insertImage(getContentResolver(), image, photoItem.title, photoItem.description);
        }
        return url;
    }

    /**
     * Does nothing if saving failed. The flag is set before the chooser starts so that the resume
     * after it returns deletes the temporary copy.
     */
    private void setImageAs() {
        String url = saveImage();
        if (url != null) {
            mSavedImageUri = Uri.parse(url);
            mIsSetDialogPopped = true;
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_ATTACH_DATA);
            myIntent.setType("image/jpeg");
            myIntent.setData(mSavedImageUri);
            startActivityForResult(myIntent, MENU_SET_REQUEST_CODE);
        }
    }

    private void saveImageToGallery() {
        String url = saveImage();
        if (url == null) {
            return;
        }
        // Saving doesn't provide any user visual feedback, therefore send toast
        final Toast t = Toast.makeText(PhotosDetailActivity.this, getModuleString("image_saved"), Toast.LENGTH_SHORT);
        MediaScannerConnection.scanFile(this, new String[]{url}, null, 
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                t.show();
            }
        });  
    }

    /**
     * Only images inserted by "set as" are deleted; saves to the gallery never set the flag.
     * Clearing the flag first stops a later resume from deleting again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsSetDialogPopped && mSavedImageUri != null) {
            mIsSetDialogPopped = false;
            getContentResolver().delete(mSavedImageUri, null, null);
        }
    }

}
