/*
 * Inflates the shared bar layout and adds it as a full-width child, then keeps the layout's action
 * container. Subclasses change what mContainer shows, and addActionView appends views to that
 * action container.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.tordelor.R;

/**
 * A bar under the title bar; subclasses fill its container, and action views go to its right.
 */
public class KGOSecondaryTitleBar extends LinearLayout {

    protected View mContainer;
    private final LinearLayout mActionItems;

    public KGOSecondaryTitleBar(Context context) {
        super(context);
        // Inflating without attaching lets the next line add the view with explicit full-width
        // layout params.
        mContainer = LayoutInflater.from(context).inflate(R.layout.common_kgo_secondary_title_bar, this, false);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mActionItems = (LinearLayout) mContainer.findViewById(R.id.secondaryTitleBarActionItems);
    }

    public void addActionView(View view) {
        // Views are appended in call order, so the view added last ends up last in the container.
        mActionItems.addView(view);
    }
}
