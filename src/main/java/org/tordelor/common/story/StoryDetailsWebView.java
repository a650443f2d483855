/*
 * Adds nothing to WebView beyond the two-argument constructor that layout inflation calls, so a
 * layout can name this class.
 */
package org.tordelor.common.story;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows a story's HTML in the story details layout.
 */
public class StoryDetailsWebView extends WebView {

    public StoryDetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
