/*
 * Inflates two labels that share one tap handler. A tap on the unselected label makes its text the
 * current state, marks the views and then tells the listener. The state is the label's text, so
 * setLabels has to come before setSelected for the right view to be marked.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordelor.R;

/**
 * A two-way switch for a title bar: two labels, one selected; a tap on the other selects it and
 * tells the listener.
 */
public class KGOTitleBarSwitch extends LinearLayout {

    public interface OnToggledListener {
        public void onToggled(String selected);
    }

    private final TextView mLabel1;
    private final TextView mLabel2;
    /**
     * Null until setSelected or a tap first sets it.
     */
    private String mCurrentState;
    private OnToggledListener mListener;

    public KGOTitleBarSwitch(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.common_title_bar_switch, this);
        mLabel1 = (TextView) findViewById(R.id.titleBarSwitchLabel1);
        mLabel2 = (TextView) findViewById(R.id.titleBarSwitchLabel2);
        OnClickListener tap = new OnClickListener() {
            public void onClick(View v) {
                // The state is compared by text, so a tap on any label counts as a change while no
                // state is set.
                String label = ((TextView) v).getText().toString();
                // A tap on the label that is already selected neither changes anything nor calls
                // the listener.
                if (!label.equals(mCurrentState)) {
                    // The state is updated before the listener runs, so getCurrentState in the
                    // callback already returns the new label.
                    setSelected(label);
                    if (mListener != null) {
                        mListener.onToggled(label);
                    }
                }
            }
        };
        mLabel1.setOnClickListener(tap);
        mLabel2.setOnClickListener(tap);
    }

    public void setLabels(String label1, String label2) {
        mLabel1.setText(label1);
        // Changing texts does not redo the selection, so call setSelected afterwards to mark one
        // of the new labels.
        mLabel2.setText(label2);
    }

    /** Marks the label with this text as selected. */
    public void setSelected(String label) {
        // A label that matches neither text still becomes the current state, but it leaves both
        // views unselected.
        mCurrentState = label;
        mLabel1.setSelected(label.equals(mLabel1.getText().toString()));
        mLabel2.setSelected(label.equals(mLabel2.getText().toString()));
    }

    public String getCurrentState() {
        return mCurrentState;
    }

    public void setOnToggledListener(OnToggledListener listener) {
        mListener = listener;
    }
}
