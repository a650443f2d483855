/*
 * Shows one bitmap full screen. launchActivity stores the bitmap in sCache and puts only the
 * returned id in the intent. onCreate looks the bitmap up again and closes at once when nothing is
 * found, such as when the extra is missing and the default 0 is used. The title bar is skipped by
 * setting the window's content directly.
 */
package org.tordelor.modules.photos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

/**
 * A loaded photo alone, full screen, without the title bar.
 */
public class PhotosViewImageActivity extends ModuleActivity {

    /** Intent extra holding the sCache id of the bitmap; a bitmap is too big for an intent. */
    private static final String KEY = "key";

    static SmallActivityCache<Bitmap> sCache = new SmallActivityCache<Bitmap>();

    static void launchActivity(Context context, Module module, Bitmap image) {
        Intent intent = new Intent();
        intent.putExtra(KEY, sCache.put(image));
        TordelorSite.getCurrentSite().startActivity(context, module, intent, PhotosViewImageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap image = sCache.get(getIntent().getLongExtra(KEY, 0));
        if (image == null) {
            // The return keeps the rest of onCreate from running with a null bitmap after finish.
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window's own content: ModuleActivity.setContentView would add the title bar.
        getWindow().setContentView(R.layout.module_photos_image_view);
        ((ImageView) findViewById(R.id.photosViewImager)).setImageBitmap(image);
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
