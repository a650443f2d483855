/*
 * Builds a vertical bar from the title layout, with a title text and a row of option buttons. Each
 * option's button is tagged with the option's id, so later calls can find or remove it by id. Taps
 * are sent to one listener, and secondary bars are stacked below in the order they are added.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordelor.R;

/**
 * The bar over every module screen: the title, the option buttons, and the secondary bars below.
 */
public class KGOTitleBar extends LinearLayout {

    public interface OnOptionSelectedListener {
        public void onOptionSelected(KGOMenuItem item);
    }

    private final TextView mTitleView;
    private final LinearLayout mOptions;
    private OnOptionSelectedListener mListener;

    public KGOTitleBar(Context context) {
        super(context);
        // With vertical orientation, bars added by addSecondaryBar sit below the inflated title
        // content.
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.common_kgo_title_bar, this);
        mTitleView = (TextView) findViewById(R.id.titleModuleHomeBtn);
        mOptions = (LinearLayout) findViewById(R.id.titlePrimaryList);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        mListener = listener;
    }

    /** Adds a button for the option, first or last; its tag is the option's id. */
    public void addOption(final KGOMenuItem item, boolean first) {
        ImageButton button = (ImageButton) LayoutInflater.from(getContext())
                .inflate(R.layout.common_titlebar_menu_item, mOptions, false);
        button.setImageResource(item.iconResId);
        button.setContentDescription(item.title);
        button.setTag(item.id);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The listener is read at tap time, so it may be set before or after options are
                // added, and with none set taps do nothing.
                if (mListener != null) {
                    mListener.onOptionSelected(item);
                }
            }
        });
        // With two buttons present, first=true inserts at index 0 and first=false at index 2,
        // after them.
        mOptions.addView(button, first ? 0 : mOptions.getChildCount());
    }

    public void removeOption(KGOMenuItem item) {
        // If two options share an id, only the first button found with that tag is removed.
        View button = getOptionView(item.id);
        if (button != null) {
            mOptions.removeView(button);
        }
    }

    public View getOptionView(String id) {
        // Null when no button carries this id.
        return mOptions.findViewWithTag(id);
    }

    /**
     * Each bar is appended, so bars appear in the order they are added, all under the title
     * content.
     */
    public void addSecondaryBar(KGOSecondaryTitleBar bar) {
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
