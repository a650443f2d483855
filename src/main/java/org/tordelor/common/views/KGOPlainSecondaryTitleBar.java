/*
 * A secondary title bar that shows its plain title view and forwards taps on that title to an
 * optional listener.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.tordelor.R;

public class KGOPlainSecondaryTitleBar extends KGOSecondaryTitleBar {

    private TextView mTitleView;
    private KGOTitleBarTapListener mTapListener;

    public interface KGOTitleBarTapListener {
        public void onTap(View v);
    }

    public KGOPlainSecondaryTitleBar(Context context) {
        super(context);
        // mContainer is inherited; this plain title view inside it is made visible here.
        mTitleView = (TextView) mContainer.findViewById(R.id.secondaryTitleBarPlainTitle);
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored until setTapListener supplies a listener.
                if (mTapListener != null) {
                    mTapListener.onTap(v);
                }
            }
        });
    }
    
    public void setTitle(String title) {
        mTitleView.setText(title);
    }
    
    public void setTapListener(KGOTitleBarTapListener l) {
        mTapListener = l;
    }
}
