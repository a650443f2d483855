/*
 * Forwards each layout pass that moved or resized this view to one optional listener, passing the
 * new edges so other code can react to the view's bounds.
 */
package org.tordelor.common.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells a listener when its bounds change.
 */
public class ObservableRelativeLayout extends RelativeLayout {

    public interface OnBoundsChangedListener {
        public void onBoundsChanged(int left, int top, int right, int bottom);
    }

    private OnBoundsChangedListener mListener;

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBoundsChangedListener(OnBoundsChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // changed is true only when this view's size or position differs from the last layout, so
        // passes that leave the bounds unchanged do not reach the listener. The edges are relative
        // to the parent.
        if (changed && mListener != null) {
            mListener.onBoundsChanged(left, top, right, bottom);
        }
    }
}
