/*
 * Grid cell that, after its normal measure, records its height under its row in the parent grid's
 * mRowHeights and then takes the row's maximum as its own height. setRow and setParentView must be
 * called before it is measured.
 */
package org.tordelor.modules.photos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PhotosGridViewItemLayout extends LinearLayout {

    private PhotosGridView mGridView;
    private int mRow;

    public PhotosGridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // All items of a row share the tallest height measured for that row
        Integer rowHeight = mGridView.mRowHeights.get(mRow);
        if (rowHeight == null || rowHeight < getMeasuredHeight()) {
            mGridView.mRowHeights.put(mRow, getMeasuredHeight());
        }

        // If a row's cells measure 120 and then 150, the map ends at 150, and the grid's second
        // pass raises the first cell to 150.
        setMeasuredDimension(getMeasuredWidth(), mGridView.mRowHeights.get(mRow));
    }

    public void setRow(int row) {
        mRow = row;
    }

    public void setParentView(PhotosGridView parent) {
        mGridView = parent;
    }

}
