/*
 * Extends HomeSwitcher so the user can pick which selectable context of the current site the home
 * screen shows, plus an entry that opens the home screen settings activity. When the site has at
 * most one selectable context, the header text is dropped and the switcher is replaced by a single
 * customize button. Choosing a different context asks for confirmation if the site uses a custom
 * context, then has the HomeModel fetch modules for that context. A selection only takes effect
 * once setHomeModel has been called and the hosting Context implements OnModulesUpdatedListener.
 */
package org.tordelor.modules.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.tordelor.TordelorApplication;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.context.UserSelectableContext;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.site.TordelorSite;

public class ContextSwitcher extends HomeSwitcher {
	
	public interface LoadingStateInitiatedListener {
		public void onLoadingStateInitiated();
	}
	
	private HomeModel mHomeModel;
	private LoadingStateInitiatedListener mLoadingStateListener;
	
    public ContextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected String getDefaultHeaderText() {
		// Returning null for zero or one contexts matches the customize-only layout that
		// getSwitcherMainLayout picks in the same case.
		if(TordelorSite.getCurrentSite().getSelectableContexts().size()<=1)
			return null;
		else
			return mContext.getResources().getString(R.string.home_context_switcher_text);
	}
	
	public void setHomeModel(HomeModel homeModel) {
		mHomeModel = homeModel;
	}
	
	public void setLoadingStateInitiatedListener(LoadingStateInitiatedListener listener) {
		mLoadingStateListener = listener;
	}
	
	@Override
	public void setSelectedOptionId(String optionId) {
		// A null id is passed to the parent as "*". This happens, for example, when the dialog is
		// cancelled and there was no earlier selection.
		super.setSelectedOptionId(optionId==null?"*":optionId);
	}
	
	private void startCustomizeActivity() {
    	// Settings open only from a ModuleActivity, because its module is needed to start the
    	// activity; from any other Context the tap does nothing.
    	if (mContext instanceof ModuleActivity) {
    		Intent intent = new Intent();
    		ModuleActivity moduleActivity = (ModuleActivity) mContext;
    		TordelorSite.getCurrentSite().startActivity(mContext, moduleActivity.getModule(), intent, HomeScreenSettingsActivity.class);
    	}
    }
	
	@Override
	protected void onOptionSelected(final SimpleDataItem option) {
		if (option.id.equals(CUSTOM_OPTION_ID)) {
			startCustomizeActivity();
		
		} else if (mSelectedItem == null || !mSelectedItem.id.equals(option.id)) {
			
			// Reselecting the current option does nothing. While a custom context is in use,
			// mSelectedItem changes only when the user confirms; cancelling restores the segment
			// of the previous selection.
			if (TordelorSite.getCurrentSite().getUsesCustomContext()) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Customization will be lost. Are you sure you wish to proceed?")
					   .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   mSelectedItem = option;
							   TordelorSite.getCurrentSite().setUsesCustomContext(false);
							   // The custom-context flag and the model's customization are both
							   // cleared before updateContext, so the fetch runs with
							   // customization already off.
							   mHomeModel.clearCustomization();
							   updateContext(option.id);
							   dialog.dismiss();
						   }
					   })
					   .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   String previousSelectedId = mSelectedItem != null? mSelectedItem.id : null;
							   setSelectedOptionId(previousSelectedId);
							   dialog.dismiss();
						   }
					   });
				
				builder.create().show();
			
			} else {
				updateContext(option.id);
			}
		}
	}
	
	@Override
	protected void onSegmentButtonToggled(Button button, SimpleDataItem option) {
		// The customize entry launches an activity instead of becoming a selection, so its segment
		// is passed false right away.
		if (option.id.equals(CUSTOM_OPTION_ID)) {
			selectSegment(button, false);
		}
	}
	
	@Override
	protected LinearLayout getSwitcherMainLayout(String displayMode) {
		ArrayList<UserSelectableContext> userContexts = TordelorSite.getCurrentSite().getSelectableContexts();
		
		if (userContexts == null) {
			TordelorApplication.restartApplication(mContext);
		}
		
		LinearLayout mainLayout;
		
		if(userContexts.size() <= 1) {
			mainLayout = (LinearLayout) this.findViewById(R.id.contextOnlyCustomize);
			RemoteImageView ivIcon = (RemoteImageView) this.findViewById(R.id.contextOnlyCustomizeIcon);
			
			// A site-provided icon URL takes precedence; otherwise the bundled customize drawable
			// is decoded and shown.
			if (mHomeModel.getCustomizeOnlyIconURL() != null) {
				ivIcon.setURL(mHomeModel.getCustomizeOnlyIconURL());
			} else {
				ivIcon.showImage(BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.module_home_customize));
			}
			
			mainLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					startCustomizeActivity();
				}
			});
			
		} else {
			mainLayout = super.getSwitcherMainLayout(displayMode);
		}
		
		return mainLayout;
	}
	
	private void updateContext(String contextId) {
		// Returns silently unless there is a HomeModel and the Context is a listener, so the
		// loading callback fires only when a fetch will actually start.
		if (mHomeModel == null || !(mContext instanceof HomeModel.OnModulesUpdatedListener)) {
			return;
		}
		
		if (mLoadingStateListener != null) {
			mLoadingStateListener.onLoadingStateInitiated();
		}
		
		mHomeModel.fetchModules(mContext, (HomeModel.OnModulesUpdatedListener) mContext, contextId);
	}
	
}
