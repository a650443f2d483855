/*
 * A tappable action row that shows a title and, in the default style, an icon, and can flip
 * between an OFF and an ON state. Both constructors inflate one shared layout that holds both
 * style containers, and one init helper shows the chosen container, binds mTitleView (and the icon
 * view) and installs a click handler. On a click with a listener registered, updateToggle flips
 * the state only when toggling is enabled, toggleOn or toggleOff swap the text and icon for the
 * current style, and the listener receives the resulting state. setStyle reruns an init helper,
 * which resets the state to OFF and reuses the stored OFF text.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordelor.R;

public class KGOContentActionItem extends LinearLayout {

/***********************
 * 
 * Constants and Enums
 * 
 ***********************/
	
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	/**
	 * Namespace for the custom "style" attribute, which the XML constructor reads as a text
	 * appearance resource.
	 */
	private static final String TORDELOR_NAMESPACE = "http://schemas.tordelor.org/android";

	/**
	 * Default shows an icon next to the title; Block shows only an upper-cased title.
	 */
	public static enum KGOContentActionItemStyle {
		KGOContentActionItemStyleDefault,
		KGOContentActionItemStyleBlock
	};
	
	public static enum Toggle {
		ON,
		OFF
	};
	
/***********************
 * 
 * Member variables
 * 
 ***********************/

	private KGOContentActionItemStyle mCurrentStyle;
	/**
	 * Each init helper resets this to OFF; clicks flip it only while mToggleActive is true.
	 */
	private Toggle mCurrentToggle;
	/**
	 * False until a setToggleActive method enables click toggling.
	 */
	private boolean mToggleActive;

	private TextView mTitleView;
	/**
	 * Also the title that setStyle reapplies when switching styles.
	 */
	private String mActionTextToggleOff;
	/**
	 * Stays null until set; in the default style a null value means toggling never changes the
	 * title.
	 */
	private String mActionTextToggleOn;
	
	private ImageView mActionIconView;
	/**
	 * Set by setIconResId, so toggling OFF restores whatever icon was last applied that way.
	 */
	private int mActionIconToggleOffResource;
	private int mActionIconToggleOnResource;

	private OnKGOContentActionItemListener mClickListener;
	
	/**
	 * Captured at the end of each constructor, after any textColor attribute has been applied.
	 */
	private ColorStateList mInitialColorList;
	

/***********************
 * 
 * Constructors
 * 
 ***********************/
	
	public KGOContentActionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		if (attrs != null) {
			// getAttributeResourceValue returns -1 for a literal or missing value, so only a
			// string resource reference sets the initial text; otherwise the title starts empty.
			int textId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "text", -1);

			String initialText = "";
			if (textId > 0) {
				initialText = getResources().getString(textId);
			}
			
			int resId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", -1);
			// Items inflated from XML always start in the default style.
			initHelperStyleDefault(context, initialText, resId);
			
			Log.d("Tordelor", attrs.toString());
			int styleId = attrs.getAttributeResourceValue(TORDELOR_NAMESPACE, "style", -1);
			if (styleId != -1) {
				mTitleView.setTextAppearance(context, styleId);
			}

			// The text color may be given either as a color resource or as a literal color string
			int textColorResId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "textColor", -1); 
			// A resource reference such as @color/x is resolved here; a literal such as "#FF0000"
			// falls through to Color.parseColor, which throws IllegalArgumentException on an
			// unrecognised string.
			if (textColorResId > 0) {
				int textColor = context.getResources().getColor(textColorResId);
				mTitleView.setTextColor(textColor);
			} else {
				String colorString = attrs.getAttributeValue(ANDROID_NAMESPACE, "textColor"); 
				if (colorString!= null) {
					mTitleView.setTextColor(Color.parseColor(colorString));
				}
			}
		}
		
		mInitialColorList = mTitleView.getTextColors();
	}
	
	public KGOContentActionItem(Context context, 
			                    KGOContentActionItemStyle style, 
			                    String initialText, 
			                    int iconResId) {
		super(context);

		// The block style has no icon view, so iconResId is ignored for it.
		switch (style) {
			case KGOContentActionItemStyleDefault:
				initHelperStyleDefault(context, initialText, iconResId);
				break;
				
			case KGOContentActionItemStyleBlock:
				initHelperStyleBlock(context, initialText);
				break;
			default:
				break;
		}
		mInitialColorList = mTitleView.getTextColors();
	}
	
/**************************
 * 
 * Initialization helpers
 * 
 **************************/
	
	private void setNoViewVisible() {
		// Requires the layout to be inflated already, otherwise findViewById returns null here.
		View defaultStyle = findViewById(R.id.content_action_style_default);
		defaultStyle.setVisibility(View.GONE);
	
		View blockStyle = findViewById(R.id.content_action_style_block);
		blockStyle.setVisibility(View.GONE);
	}
	
	private void initHelperStyleDefault(Context context, String initialText, int iconResId) {
		mCurrentStyle = KGOContentActionItemStyle.KGOContentActionItemStyleDefault;
		
		// Adds the layout's children to this view once; both style containers come from the same
		// layout.
		if (findViewById(R.id.content_action_style_default) == null) {
			inflate(context, R.layout.common_content_action_item, this);
		}
		
		// Hiding both containers first ensures that, after setStyle, only the chosen one stays
		// visible.
		setNoViewVisible();
		
		View defaultStyle = findViewById(R.id.content_action_style_default);
		defaultStyle.setVisibility(View.VISIBLE);
		
		mActionIconView = (ImageView) findViewById(R.id.content_action_icon);
		mTitleView = (TextView) findViewById(R.id.content_action_title_default);
		
		mCurrentToggle = Toggle.OFF;
		// mCurrentStyle is set before this call, so setTitle applies the right casing.
		setTitle(initialText);
		
		mActionTextToggleOff = initialText;
		
		if (iconResId > 0) {
			setIconResId(iconResId);
		}
		
		// setOnClickListener replaces any earlier handler, so rerunning an init helper does not
		// stack click handlers.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, clicks leave the toggle state unchanged.
				if (mClickListener != null) {
					// The flip happens before the callback, so the listener sees the new state.
					updateToggle();
					mClickListener.onActionSelected((KGOContentActionItem)v, mCurrentToggle);
				}
			}
		});
	}
	
	private void initHelperStyleBlock(Context context, String initialText) {
		
		mCurrentStyle = KGOContentActionItemStyle.KGOContentActionItemStyleBlock;
		
		if (findViewById(R.id.content_action_style_block) == null) {
			inflate(context, R.layout.common_content_action_item, this);
		}
		
		setNoViewVisible();
		
		View blockViewGroup = findViewById(R.id.content_action_style_block);
		blockViewGroup.setVisibility(View.VISIBLE);
		
        mTitleView = (TextView)findViewById(R.id.content_action_title_block);
        mCurrentToggle = Toggle.OFF;
        setTitle(initialText);
        
        mActionTextToggleOff = initialText;
        setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null) {
					updateToggle();
					mClickListener.onActionSelected((KGOContentActionItem)v, mCurrentToggle);
				}
			}
		});
	}

/****************************
 * 
 * Helpers for update Toggle
 * 
 ****************************/
	
	private void updateToggle() {
		// Example: toggling enabled, state OFF, click: the state becomes ON, the ON icon is shown
		// and the listener gets ON; with toggling disabled the listener gets the unchanged OFF.
		if (mToggleActive) {
			switch (mCurrentToggle) {
				case ON:
					mCurrentToggle = Toggle.OFF;
					toggleOff();
					break;
				case OFF:
					mCurrentToggle = Toggle.ON;
					toggleOn();
					break;
				default:
					break;
			}
		}
	}
	
	private void toggleOff() {
		switch (mCurrentStyle) {
		case KGOContentActionItemStyleDefault:
			mActionIconView.setImageResource(mActionIconToggleOffResource);
			// The OFF title is restored only when an ON text exists, matching toggleOn, which
			// changes the title only in that case.
			if (mActionTextToggleOn != null) {
				setTitle(mActionTextToggleOff);				
			}
			break;
			
		case KGOContentActionItemStyleBlock:
			setTitle(mActionTextToggleOff);
			break;
		default:
			break;
		}
	}
	
	private void toggleOn() {
		switch (mCurrentStyle) {
		case KGOContentActionItemStyleDefault:
			mActionIconView.setImageResource(mActionIconToggleOnResource);
			if (mActionTextToggleOn != null) {
				setTitle(mActionTextToggleOn);				
			}
			break;
			
		case KGOContentActionItemStyleBlock:
			setTitle(mActionTextToggleOn);
			break;
		default:
			break;
		}
	}

	
/***********************
 * 
 * Public API methods
 * 
 ***********************/
	
	public void setStyle(Context context, KGOContentActionItemStyle style) {
		// Returns early on the same style, so the current toggle and title are kept.
		if (mCurrentStyle == style) return;
		
		switch (style) {
			case KGOContentActionItemStyleDefault:
				// -1 means no new icon is applied; the icon view keeps the one it shows.
				initHelperStyleDefault(context, mActionTextToggleOff, -1);
				break;
			
			case KGOContentActionItemStyleBlock:
				initHelperStyleBlock(context, mActionTextToggleOff);
				break;
				
			default:
				break;
		}
	}
	
	public void setToggle(Toggle toggle) {
		// Applies the state's text and icon directly, even while toggling is disabled, and does
		// not notify the listener.
		mCurrentToggle = toggle;
		switch (toggle) {
			case ON:
				toggleOn();
				break;
				
			case OFF:
				toggleOff();
				break;
				
			default:
				break;
		}
	}
	
	// Restores the title's text color to the default color it had after construction
 	public void setTitleColorAsDefault() {
		mTitleView.setTextColor(mInitialColorList.getDefaultColor());
	}
	
	public void setTitle(String title) {
		// Block style upper-cases with the default locale, for example "Share" becomes "SHARE".
		mTitleView.setText(
				mCurrentStyle == KGOContentActionItemStyle.KGOContentActionItemStyleBlock ? 
						title.toUpperCase() : title);
	}
	
	public void setToggleOffText(String text) {
		// Only stored; it is shown on the next switch to OFF or the next setStyle.
		mActionTextToggleOff = text;
	}
	
	public void setToggleOnText(String text) {
		// Only stored; it is shown on the next switch to ON.
		mActionTextToggleOn = text;
	}
	
	public void setToggleText(String textToggleOff, String textToggleOn) {
		
		mActionTextToggleOff = textToggleOff;
		mActionTextToggleOn = textToggleOn;
	}
	
	public void setIconResId(int resId) {
		// Also recorded as the OFF icon, so switching back to OFF restores it.
		mActionIconToggleOffResource = resId;
		mActionIconView.setImageResource(resId);
	}
	
	public void setToggleActiveWithResourceId(int resId) {
		// Stored as the ON icon and enables click toggling; the title stays fixed unless an ON
		// text is set as well.
		mActionIconToggleOnResource = resId;
		mToggleActive = true;
	}
	
	public void setToggleActiveWithAlternateText(String text) {
		mActionTextToggleOn = text;
		mToggleActive = true;
	}
	
	public void setToggleActiveWithAlternateAssets(String toggleOnText, int toggleOnResId) {
		mActionTextToggleOn = toggleOnText;
		mActionIconToggleOnResource = toggleOnResId;
		mToggleActive = true;
	}
	
	public void setToggleActive(boolean isActive) {
		// Passing false stops clicks from flipping the state, but clicks still reach the listener.
		mToggleActive = isActive;
	}
	
	public void setOnActionSelectedListener(OnKGOContentActionItemListener listener) {
		mClickListener = listener;
	}

/***************************
 * 
 * Interface for ClickListener
 * 
 ***************************/
	
	public interface OnKGOContentActionItemListener {
		/**
		 * Receives the clicked item and its state after any flip.
		 */
		public void onActionSelected(KGOContentActionItem item, Toggle toggle);
	}
}
