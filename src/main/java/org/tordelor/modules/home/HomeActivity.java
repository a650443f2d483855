/*
 * Shows a loader, asks HomeModel for the modules, and fills a list of rows when the listener
 * callback arrives. The same fetch runs on create and on every restart. The context switcher
 * shares the model and calls onLoadingStateInitiated when it starts a switch, so the loader shows
 * again until onModulesUpdated brings the new list, or null.
 */
package org.tordelor.modules.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.lib.DateFormatter;
import org.tordelor.modules.emergency.EmergencyNoticeView;

/**
 * The launcher: the home alert, the modules of the current context (or the user's own list) and
 * the context switcher; a tap opens the module's home.
 */
public class HomeActivity extends ModuleActivity implements HomeModel.OnModulesUpdatedListener,
        ContextSwitcher.LoadingStateInitiatedListener {

    private LinearLayout mList;
    private FullScreenLoader mLoader;
    private EmergencyNoticeView mNotice;
    private ContextSwitcher mSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_home_springboard);
        mList = (LinearLayout) findViewById(R.id.homeSpringboardListLayout);
        mLoader = (FullScreenLoader) findViewById(R.id.homeLoaderBar);
        mNotice = (EmergencyNoticeView) findViewById(R.id.homeSpringNotice);
        mSwitcher = (ContextSwitcher) findViewById(R.id.springboardFooterContextSwitcher);
        mSwitcher.setHomeModel(getModel());
        mSwitcher.setLoadingStateInitiatedListener(this);
        // The loader is shown before the request, so it stays visible while the answer is pending.
        onLoadingStateInitiated();
        // A null context asks again for the current context. The activity serves as both the
        // Android context and the listener.
        getModel().fetchModules(this, this, null);
    }

    /** Back from the customize screen: shows the list anew. */
    @Override
    protected void onRestart() {
        super.onRestart();
        onLoadingStateInitiated();
        // Refetches on every restart, so changes saved in the settings screen are picked up.
        getModel().fetchModules(this, this, null);
    }

    HomeModel getModel() {
        return ((HomeModule) getModule()).getModel();
    }

    public void onLoadingStateInitiated() {
        mLoader.setVisibility(View.VISIBLE);
        mLoader.showLoading();
    }

    public void onModulesUpdated(List<Module> modules) {
        if (modules == null) {
            mLoader.showError();
            // The switch did not go through: the context in effect stays selected.
            mSwitcher.setSelectedOptionId(getModel().getContextId());
            return;
        }
        mLoader.setVisibility(View.GONE);
        // The alert is read from the model after the fetch that set it, so it matches this list.
        showAlert(getModel().getAlert());
        // Rows are rebuilt from scratch on each update, so repeated fetches never duplicate them.
        mList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final Module module : modules) {
            // Passing the list as parent gives the row its layout params; false keeps it detached
            // until addView.
            TextView row = (TextView) inflater.inflate(R.layout.module_home_list_item_primary, mList, false);
            row.setText(module.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each row's listener captures its own final module from the loop.
                    module.launchModuleWithIntent(HomeActivity.this, new Intent());
                }
            });
            mList.addView(row);
        }
        // This home screen lays its modules out as a list.
        mSwitcher.showSwitcher("list");
        // showSwitcher rebuilds the buttons and keeps the previous pick. This call then moves the
        // selection to the context the model now holds.
        mSwitcher.setSelectedOptionId(getModel().getContextId());
    }

    private void showAlert(HomeAlert alert) {
        // With no alert, the notice is hidden.
        if (alert == null) {
            mNotice.setVisibility(View.GONE);
            return;
        }
        mNotice.setTitleText(alert.getTitle());
        mNotice.setDateText(DateFormatter.displayDate("MMM d, yyyy", alert.getDate()));
        mNotice.setSummaryText(alert.getText());
        // Only a linked module makes the notice tappable. Without one, the accessory id is 0, the
        // listener is cleared and clicks are turned off.
        final Module linked = alert.hasLink() ? alert.getModule() : null;
        mNotice.setAccessoryResourceId(linked != null ? R.drawable.common_action_button_chevron : 0);
        mNotice.setOnClickListener(linked == null ? null : new View.OnClickListener() {
            public void onClick(View v) {
                linked.launchModuleWithIntent(HomeActivity.this, new Intent());
            }
        });
        mNotice.setClickable(linked != null);
        mNotice.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return true;
    }

    @Override
    protected boolean isScrollable() {
        return true;
    }
}
