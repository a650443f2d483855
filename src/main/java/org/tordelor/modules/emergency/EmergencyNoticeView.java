/*
 * Displays one emergency notice as a title, a date, an HTML summary and an optional image, all
 * inside a layout that is inflated when the view is built. Each setter either fills its child view
 * and shows it, or hides it with GONE when given null or empty text or a non-positive resource id,
 * so callers may set any subset of the fields. The summary is rendered by filling placeholders in
 * a raw HTML template with CSS built from the BodyText style. getSubView gives direct access to
 * the children through the integer constants.
 */
package org.tordelor.modules.emergency;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.tordelor.R;
import org.tordelor.common.views.CSSBuilder;
import org.tordelor.lib.ResourceReader;

public class EmergencyNoticeView extends RelativeLayout {

	/**
	 * These are the keys accepted by getSubView; any other value makes it return null.
	 */
	public static final int TITLE = 0;
	public static final int DATE = 1;
	public static final int SUMMARY = 2;
	public static final int IMAGE = 3;
	
	TextView mTitleTV;
	TextView mDateTV;
	WebView mSummaryTV;
	ImageView mAccessoryIMG;
	
	public EmergencyNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper(context);
	}
	
	private void initHelper(Context context) {
		
		// Inflation must come before the lookups below, because the child ids exist only once the
		// layout is attached to this view.
		inflate(context,R.layout.module_emergency_emergency_notice_view,this);
		
		mTitleTV = (TextView) findViewById(R.id.NoticeTitleTV);
		mDateTV = (TextView) findViewById(R.id.NoticeDateTV);
		mSummaryTV = (WebView) findViewById(R.id.NoticeSummaryWV);
		mAccessoryIMG = (ImageView) findViewById(R.id.NoticeAccessoryIMG);
	}
	

	public void setTitleText(String titleText) {
		if(titleText != null && titleText.length() > 0) {
			mTitleTV.setText(titleText);
			mTitleTV.setVisibility(View.VISIBLE);
		}
		else {
			mTitleTV.setVisibility(View.GONE);
		}
	}
	
	public void setDateText(String dateText) {
		if(dateText != null && dateText.length() > 0) {
			mDateTV.setText(dateText);
			mDateTV.setVisibility(View.VISIBLE);
		}
		else {
			mDateTV.setVisibility(View.GONE);
		}
	}
	
	public void setSummaryText(String summary) {
		if(summary != null && summary.length() > 0) {
			// The template is read from the raw resource on every call. Its __CSS__ placeholder is
			// replaced by the style block and its __BODY__ placeholder by the summary.
			String htmltext = ResourceReader.readTextFromResource(this.getContext(), R.raw.module_emergency_notice_template);
			
			String css = CSSBuilder.getCSSStyle(this.getContext(), R.style.BodyText, "body");
			
			htmltext = htmltext.replace("__CSS__", css).replace("__BODY__", summary);
			
			mSummaryTV.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
			mSummaryTV.setVisibility(View.VISIBLE);
			
		}
		else {
			mSummaryTV.setVisibility(View.GONE);
		}
	}
	
	public void setAccessoryResourceId(int resourceId) {
		if(resourceId > 0) {
			mAccessoryIMG.setImageResource(resourceId);
			mAccessoryIMG.setVisibility(View.VISIBLE);
		}
		else {
			mAccessoryIMG.setVisibility(View.GONE);
		}
	}
	
	public View getSubView(int whichView) {
		View returnView = null;
		
		switch(whichView) {
		case TITLE:
			returnView = mTitleTV;
			break;
		case DATE:
			returnView = mDateTV;
			break;
		case SUMMARY:
			returnView = mSummaryTV;
			break;
		case IMAGE:
			returnView = mAccessoryIMG;
			break;
		}
		
		return returnView;
	}
	
	
	
}
