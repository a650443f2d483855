/*
 * Inflates its own layout into itself and keeps its two children. showLoading and showError switch
 * between them, so exactly one is visible after either call.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.tordelor.R;

/**
 * Covers a screen while its content loads: a busy indicator, or an error text when loading failed.
 */
public class FullScreenLoader extends FrameLayout {

    private final View mBusyBox;
    private final View mError;

    public FullScreenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's views as children, so the
        // findViewById calls after it can find them.
        LayoutInflater.from(context).inflate(R.layout.common_full_screen_loader, this);
        mBusyBox = findViewById(R.id.fullScreenBusyBox);
        mError = findViewById(R.id.fullScreenLoadingErrorTV);
    }

    public void showLoading() {
        mBusyBox.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
    }

    public void showError() {
        mBusyBox.setVisibility(View.GONE);
        mError.setVisibility(View.VISIBLE);
    }
}
