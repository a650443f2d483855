/*
 * Inflates a title and a subtitle text view into itself. When the XML sets android:text as a
 * string resource, that string becomes the title. setSubtitle shows the second line only when
 * there is text for it.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordelor.R;

/**
 * A row with a title and, when there is one, a subtitle under it.
 */
public class TwoLineActionRow extends LinearLayout {

    private TextView mTitleView;
    private TextView mSubtitleView;

    public TwoLineActionRow(Context context) {
        // Code creation passes null attributes, which skips the XML text lookup.
        this(context, null);
    }

    public TwoLineActionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_two_line_action_row, this);
        mTitleView = (TextView) findViewById(R.id.simpleRowTitle);
        mSubtitleView = (TextView) findViewById(R.id.simpleRowSubtitle);
        if (attrs != null) {
            // getAttributeResourceValue returns the default 0 when android:text is missing or is a
            // literal string rather than a resource reference, so only a resource is used.
            int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textId != 0) {
                setTitle(context.getString(textId));
            }
        }
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    /** An empty or null subtitle hides the second line. */
    public void setSubtitle(CharSequence subtitle) {
        mSubtitleView.setText(subtitle);
        // Both null and "" hide the subtitle, and its text is set either way.
        mSubtitleView.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
