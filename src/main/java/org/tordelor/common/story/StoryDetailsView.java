/*
 * Renders one story as a screen: a native title header with two subtitle lines, share and bookmark
 * action buttons, and a web view whose HTML comes from a raw template resource. The constructor
 * inflates the layout and finds the web view, and populateView then fills everything in.
 * populateView calls populateHTMLTemplate, which swaps placeholder tokens for CSS, an image or
 * thumbnail block, the link footer and the body. The hosting activity forwards pause, resume and
 * destroy to the matching methods, which act on the same web view.
 */
package org.tordelor.common.story;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.tordelor.R;
import org.tordelor.common.bookmark.Bookmark;
import org.tordelor.common.views.CSSBuilder;
import org.tordelor.common.views.KGOContentActionItem;
import org.tordelor.common.views.PluginWebChromeClient;
import org.tordelor.lib.CommonActions;
import org.tordelor.lib.DateFormatter;
import org.tordelor.lib.ResourceReader;

/**
 * JavaScript is switched on for the story web view in populateView, and this annotation silences
 * the lint warning about that.
 */
@SuppressLint("SetJavaScriptEnabled")
public class StoryDetailsView extends LinearLayout {
	static final String TAG = "StoryDetailsView";
	StoryDetailsActivity mContext;

    protected StoryItem mStoryItem;
    protected String mDateFormatString;
    
    private StoryDetailsWebView webview;
    private Handler mHandler = new Handler();
    /**
     * Static, so the body CSS is built once on the first populateHTMLTemplate call and then reused
     * by every instance in the process.
     */
    private static String sBodyTextCSS;
    /**
     * Defaults to R.raw.common_story_detail; it is only read in populateHTMLTemplate, so a change
     * after populateView has no effect on the page already shown.
     */
    private int mHtmlTemplateId;
    
    public StoryDetailsView(StoryDetailsActivity context, StoryItem newsItem) {
        super(context);
        mContext = context;
        mStoryItem = newsItem;
        mDateFormatString = context.getResources().getString(R.string.common_story_date_format);
        mHtmlTemplateId = R.raw.common_story_detail;

        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.common_story_detail, this);
        
        // The layout must be inflated into this view before the lookup, or findViewById returns
        // null and the pause, resume and populate calls would fail.
        webview = (StoryDetailsWebView)findViewById(R.id.storyDetailsWV);
    }
    
    /**
     * Call this before populateView, since that is when the template resource is read.
     */
    public void setHtmlTemplateId(int id) {
    	mHtmlTemplateId = id;
    }    
    
    public void onPause() {
        PluginWebChromeClient.pauseWebView(webview);
    }
    
    public void onResume() {
        PluginWebChromeClient.resumeWebView(webview);
    }
    
    protected void populateHeaderSubtitles(TextView sub1, TextView sub2) {
        // StoryItem turns a missing author into "", so the length check is what hides it;
        // StoryItem also always sets view options, so there is no null check here.
        String author = mStoryItem.author != null && mStoryItem.author.length()>0 && mStoryItem.getViewOptions().showBodyAuthor ? mStoryItem.author : null;
    	Date pubdate =  mStoryItem.pubDate != null && mStoryItem.getViewOptions().showBodyPubDate ? mStoryItem.pubDate : null;
        
        // Whichever values survive fill the lines from the top; for example an author with no date
        // puts the author in the first line and hides the second.
        if (author!=null && pubdate!=null) {
        	sub1.setText(author);
        	sub2.setText(DateFormatter.displayDate(mDateFormatString, pubdate));
        	
        } else if (author==null && pubdate!=null){
        	sub1.setText(DateFormatter.displayDate(mDateFormatString, pubdate));
        	sub2.setVisibility(View.GONE);
        	
        } else if (author!=null && pubdate==null) {
        	sub1.setText(author);
        	sub2.setVisibility(View.GONE);
        	
        } else {
        	sub1.setVisibility(View.GONE);
        	sub2.setVisibility(View.GONE);
        }
    }
    
    /**
     * Call once after construction; it sets up the native header and actions first, then builds
     * the HTML and loads it into the web view last.
     */
    public void populateView() {
        TextView header = (TextView)findViewById(R.id.storyDetailTitle);
        TextView firstSub = (TextView)findViewById(R.id.storyFirstSubtitle);
        TextView secondSub = (TextView)findViewById(R.id.storySecondSubtitle);

        header.setText(mStoryItem.title);
        
        populateHeaderSubtitles(firstSub, secondSub);
                    
        KGOContentActionItem share = (KGOContentActionItem)findViewById(R.id.story_shareAction);
        share.setOnActionSelectedListener(new KGOContentActionItem.OnKGOContentActionItemListener() {
            @Override
            public void onActionSelected(KGOContentActionItem v, KGOContentActionItem.Toggle toggle) {
            	CommonActions.shareContent(mContext, mStoryItem.title, mStoryItem.description, mStoryItem.link);
            }
        });
        
        KGOContentActionItem bookmark = (KGOContentActionItem)findViewById(R.id.story_bookmarkAction);
        // When the activity disallows bookmarks the button is hidden and no listener is attached.
        if (mContext.allowBookmarks()) {
            bookmark.setToggleActiveWithAlternateAssets(mContext.getString(R.string.common_bookmarked),R.drawable.common_action_button_remove_bookmark);
            bookmark.setOnActionSelectedListener(new KGOContentActionItem.OnKGOContentActionItemListener() {
                @Override
                public void onActionSelected(KGOContentActionItem v, KGOContentActionItem.Toggle toggle) {
                    if (toggle == KGOContentActionItem.Toggle.ON) {
                        // The raw story JSON is stored, keyed by module tag and guid, with the
                        // current time in milliseconds.
                        Bookmark.saveBookmark(mContext, mStoryItem.json, mContext.getModule().getTag(), mStoryItem.guid, System.currentTimeMillis());
                        Toast.makeText(mContext, mContext.getString(R.string.common_story_bookmark_added), Toast.LENGTH_LONG).show();
                    } else if (toggle == KGOContentActionItem.Toggle.OFF) {
                        Bookmark.removeBookmark(mContext, mStoryItem.guid, mContext.getModule().getTag());
                        Toast.makeText(mContext, mContext.getString(R.string.common_story_bookmark_removed), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The toggle starts ON only when a saved bookmark already exists for this guid and
            // module.
            if (Bookmark.isBookmarked(mContext, mStoryItem.guid, mContext.getModule().getTag())) {
                bookmark.setToggle(KGOContentActionItem.Toggle.ON);
            }
        } else {
            bookmark.setVisibility(View.GONE);
        }
        
        webview.setFocusable(false);
        
        String htmlString = populateHTMLTemplate();
        
        webview.getSettings().setLightTouchEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(false);
        webview.setWebChromeClient(new PluginWebChromeClient(mContext));

        // Page scripts reach JavaScriptInterface through the global name newsDetail.
        webview.addJavascriptInterface(new JavaScriptInterface(), "newsDetail");
        // With this base URL, relative paths in the template resolve against the app's raw
        // resources.
        webview.loadDataWithBaseURL("file:///android_res/raw/", htmlString, "text/html", "UTF-8", null);
    }
    
    /**
     * Each placeholder is replaced at every occurrence, because String.replace replaces all
     * matches.
     */
    protected String populateHTMLTemplate() {
        String templateHtml = ResourceReader.readTextFromResource(mContext, mHtmlTemplateId);
        
        if (StoryDetailsView.sBodyTextCSS == null) {
            sBodyTextCSS = CSSBuilder.getCSSStyle(mContext, R.style.BodyText, "#body");
            sBodyTextCSS += CSSBuilder.linkColorRule(mContext,"#body");
        }
        // The same cached CSS text is scoped to the "#body" selector.
        templateHtml = templateHtml.replace("__BODY_CSS__", sBodyTextCSS);
        
        // Story images
        if (templateHtml.indexOf("__IMAGE_DIV__") != -1 && mStoryItem.imageSrc != null
        		&& mStoryItem.getViewOptions() != null && mStoryItem.getViewOptions().showBodyImage) {
            // The full image is used only when the template has an __IMAGE_DIV__ slot, the item
            // has an imageSrc and showBodyImage is true.
            String divHtml = "<div id=\"image\"><img class=\"image\" src=\"" + mStoryItem.imageSrc + "\" /></div>";
            // Both slots are always resolved, so at most one picture is rendered and no raw tokens
            // remain.
            templateHtml =  templateHtml.replace("__IMAGE_DIV__", divHtml)
            		.replace("__THUMBNAIL_DIV__", "");
        
        } else if (mStoryItem.thumbnailSrc != null
        		&& mStoryItem.getViewOptions() != null && mStoryItem.getViewOptions().showBodyThumbnail) {
        	// This branch also runs when imageSrc is set but the template has no __IMAGE_DIV__
        	// slot.
        	String divHtml = "<div id=\"thumbnail\"><img class=\"thumbnail\" src=\"" + mStoryItem.thumbnailSrc + "\" /></div>";
        	templateHtml =  templateHtml.replace("__IMAGE_DIV__", "")
        			.replace("__THUMBNAIL_DIV__", divHtml);
        
        } else {
            templateHtml = templateHtml.replace("__IMAGE_DIV__", "")
            		.replace("__THUMBNAIL_DIV__", "");
        }
        
        // Story link footer
        templateHtml = replaceLinkFooter(templateHtml);
        
        // Story body
        if (mStoryItem.body != null && mStoryItem.body.length()>0) {
            // The body is inserted as raw HTML; StoryItem sets a missing body to "", which falls
            // to the link branch below.
            templateHtml = templateHtml.replace("__BODY__", mStoryItem.body);
        } else { 
            // no body: show a link to the external story instead
            templateHtml = templateHtml.replace("__BODY__", "<a href=\"" + mStoryItem.link + "\">"
            		+ mContext.getString(R.string.common_story_external_story) + "</a>");
        }

        // Any placeholder not handled above stays in the returned HTML unchanged.
        return templateHtml;
    }

    /**
     * If the link is null or empty, __LINK_URL__ is left as it is in the returned string.
     */
    protected String replaceLinkFooter(String htmlString) {
        // Story link footer
        if (mStoryItem.link != null && mStoryItem.link.length()>0) {
            htmlString = htmlString.replace("__LINK_URL__", mStoryItem.link);
        }
        
        // Custom story link text
	    if (mStoryItem.getViewOptions() != null && mStoryItem.getViewOptions().linkDisplayText != null) {
	        // Default options and options parsed from JSON both give "" when no text was supplied,
	        // so this branch usually runs.
	        htmlString = htmlString.replace("__LINK_DISPLAY_TEXT__", mStoryItem.getViewOptions().linkDisplayText);
	    } else {
	         htmlString = htmlString.replace("__LINK_DISPLAY_TEXT__", "");           	
	    }
	    
	    return htmlString;
    }
    
    /**
     * This destroys the web view and then detaches all children, so populateView must not be
     * called afterwards.
     */
    public void destroy() {
    	StoryDetailsWebView wv = (StoryDetailsWebView)findViewById(R.id.storyDetailsWV);
        wv.destroy();
        removeAllViews();
    }
    
    /**
     * Its method is exposed to page scripts as newsDetail.clickViewImage; the post runs on the
     * looper of the thread that created this view.
     */
    final class JavaScriptInterface {
        public void clickViewImage() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }    
    }

}
