/*
 * Sizes the view from the width its parent allows. The height follows the loaded bitmap's
 * width-to-height ratio, or the set ratio while no bitmap is shown. decode lets a caller set
 * decode options and a density for the bitmap, and showImage requests a new layout so the height
 * follows the image once it arrives.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * A RemoteImageView as wide as its parent gives it, whose height follows the loaded image's
 * aspect ratio, or the given ratio until the image is there.
 */
public class AutoAdjustingRemoteImageView extends RemoteImageView {

    /**
     * Null leaves the density that the decoder set on the bitmap.
     */
    private Integer mScreenDensity;
    private float mAspectRatio = 1.0f;
    /**
     * Null makes BitmapFactory use its default decode settings.
     */
    private BitmapFactory.Options mDecodeOptions;

    public AutoAdjustingRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER scales the image to fit inside the view and keeps its proportions.
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** The density the decoded image is drawn at; null keeps the decoder's. */
    public void setScreenDensity(Integer density) {
        mScreenDensity = density;
    }

    /** Width divided by height, used until the image has loaded. */
    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        // A new layout pass makes onMeasure work out the height again from the new ratio.
        requestLayout();
    }

    public void setBitmapDecodeOptions(BitmapFactory.Options options) {
        mDecodeOptions = options;
    }

    public void setImageClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    /** The loaded image; null until it has loaded. */
    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    @Override
    protected Bitmap decode(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mDecodeOptions);
        if (bitmap != null && mScreenDensity != null) {
            bitmap.setDensity(mScreenDensity);
        }
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The real bitmap's ratio wins once it is loaded; the height check avoids dividing by
        // zero. For an 800x400 bitmap the ratio is 2.0, so a width of 360 gives a height of 180;
        // with the default ratio of 1.0 the view is square.
        float ratio = mBitmap != null && mBitmap.getHeight() > 0
                ? (float) mBitmap.getWidth() / mBitmap.getHeight() : mAspectRatio;
        // The height comes from the width alone; heightMeasureSpec is not consulted.
        setMeasuredDimension(width, Math.round(width / ratio));
    }

    @Override
    public void showImage(Bitmap bitmap) {
        super.showImage(bitmap);
        // The new bitmap may have a different ratio, so the view is measured again.
        requestLayout();
    }
}
