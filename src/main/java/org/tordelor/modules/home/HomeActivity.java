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
import org.tordelor.site.TordelorSite;

/**
 * The launcher: lists the modules of the current context; a tap opens the module's home.
 */
public class HomeActivity extends ModuleActivity implements HomeModel.OnModulesUpdatedListener {

    private LinearLayout mList;
    private FullScreenLoader mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_home_springboard);
        mList = (LinearLayout) findViewById(R.id.homeSpringboardListLayout);
        mLoader = (FullScreenLoader) findViewById(R.id.homeLoaderBar);
        mLoader.showLoading();
        getModel().fetchModules(this, this, null);
    }

    HomeModel getModel() {
        return ((HomeModule) getNewModule()).getModel();
    }

    public void onModulesUpdated(List<Module> modules) {
        if (modules == null) {
            mLoader.showError();
            return;
        }
        mLoader.setVisibility(View.GONE);
        mList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final Module module : modules) {
            TextView row = (TextView) inflater.inflate(R.layout.module_home_list_item_primary, mList, false);
            row.setText(module.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TordelorSite.getCurrentSite().startActivity(HomeActivity.this, module, new Intent(),
                            module.getModuleHomeActivity(HomeActivity.this));
                }
            });
            mList.addView(row);
        }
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
