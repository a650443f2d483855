/*
 * Grid that, after its normal measure, remeasures every child at its current width with an
 * unspecified height. Each child is a PhotosGridViewItemLayout that raises itself to the tallest
 * height recorded for its row in mRowHeights. The map is shared with those children and emptied
 * whenever the grid's size changes.
 */
package org.tordelor.modules.photos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import java.util.HashMap;

public class PhotosGridView extends GridView {
    
    /**
     * Maps a row index to the tallest height measured so far for that row; the item layouts write
     * to it.
     */
    HashMap<Integer, Integer> mRowHeights = new HashMap<Integer, Integer>();
    
    
    public PhotosGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An unspecified height lets each child report its natural height before the item layout
        // applies the row maximum.
        int heightMeasurespec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        // Twice, and forced past the measure cache: a cell measured before a taller one in its
        // row gets that row's height too.
        for (int pass = 0; pass < 2; pass++)
        for (int i = 0; i < getChildCount(); i++) {
            int widthMeasurespec = MeasureSpec.makeMeasureSpec(getChildAt(i)
                    .getMeasuredWidth(), MeasureSpec.EXACTLY);
            getChildAt(i).forceLayout();
            getChildAt(i).measure(widthMeasurespec, heightMeasurespec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared before super so that heights from the old width never carry into the new layout.
        mRowHeights.clear();
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
