package org.tordelor.common.views;

import android.view.View;

/**
 * A screen exposes its view, plus hooks for reload, becoming current, and the activity's
 * destruction.
 */
public interface ScreenInterface {
	
	// This method will be called everytime the Screen
	// is reloaded. Whether a specific item has been 
	// invoked or not
	public void updateView();
	
	// This method will only be called if this Screen 
	// is the current screen where all other screens
	// are considered "off screen"
	public void onSelected();
	
	// Called on the Activity's onDestroy method
	public void onDestroy();
	
	public View getView();
}
