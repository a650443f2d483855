/*
 * Base screen for a module. onCreate works out which module the screen serves, and setContentView
 * places whatever layout a subclass sets under a lazily built title bar carrying the module's
 * title and primary options. A tap on a title bar option goes first to the module's
 * onItemSelected, then to the search request if it is the search option, and last to the
 * subclass's onOptionSelected. The module tag is saved with the instance state, so a recreated
 * screen finds the same module. Subclasses must call super.onCreate before setContentView, because
 * the title bar reads the module when it is first built.
 */
package org.tordelor.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.tordelor.Module;
import org.tordelor.common.views.KGOMenuItem;
import org.tordelor.common.views.KGOSearchMenuItem;
import org.tordelor.common.views.KGOTitleBar;
import org.tordelor.site.TordelorSite;

/**
 * A screen of a module: the module's title bar over the screen's own content.
 */
public abstract class ModuleActivity extends FragmentActivity {

    /**
     * Key of the intent extra that holds the request parameters as a serializable HashMap of
     * strings; getIntentParams reads it.
     */
    public static final String EXTRA_PARAMS = "module_activity.params";

    private Module mModule;
    private KGOTitleBar mTitleBar;
    protected HashMap<String, String> mSearchOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, so a screen recreated after rotation or process death
        // keeps the module it had.
        if (savedInstanceState != null && savedInstanceState.containsKey(TordelorSite.EXTRA_MODULE_TAG)) {
            mModule = restoreModuleFromSavedState(savedInstanceState);
        } else if (getIntent().hasExtra(TordelorSite.EXTRA_MODULE_TAG)) {
            mModule = TordelorSite.getCurrentSite().getModule(
                    getIntent().getStringExtra(TordelorSite.EXTRA_MODULE_TAG));
        } else {
            // Started without a module (the launcher): the module whose home this screen is.
            for (Module module : TordelorSite.getCurrentSite().getModules()) {
                if (getClass().equals(module.getModuleHomeActivity(this))) {
                    mModule = module;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mModule != null) {
            outState.putString(TordelorSite.EXTRA_MODULE_TAG, mModule.getTag());
        }
    }

    protected Module restoreModuleFromSavedState(Bundle savedInstanceState) {
        return TordelorSite.getCurrentSite().getModule(
                savedInstanceState.getString(TordelorSite.EXTRA_MODULE_TAG));
    }

    /** The module this screen was started for. */
    public Module getModule() {
        return mModule;
    }

    /** The module's string named "tag_name", e.g. "athletics_load_more_news"; null when there is none. */
    public String getModuleString(String name) {
        // getIdentifier returns 0 when no string of that name exists, which gives null here
        // instead of an exception from getString.
        int id = getResources().getIdentifier(mModule.getTag() + "_" + name, "string", getPackageName());
        return id == 0 ? null : getString(id);
    }

    /** The request parameters the screen was started with; empty when there are none. */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getIntentParams() {
        Serializable params = getIntent().getSerializableExtra(EXTRA_PARAMS);
        // A new empty map is returned each time the extra is missing, so changes to it are not
        // kept.
        return params == null ? new HashMap<String, String>() : (HashMap<String, String>) params;
    }

    public KGOTitleBar getTitleBar() {
        if (mTitleBar == null) {
            mTitleBar = new KGOTitleBar(this);
            if (mModule != null) {
                mTitleBar.setTitle(mModule.getTitle());
                List<KGOMenuItem> options = mModule.getPrimaryOptions();
                if (options != null) {
                    // A null blacklist shows every option; otherwise any option whose id is listed
                    // is left out.
                    List<String> blackList = getMenuItemBlackList();
                    for (KGOMenuItem item : options) {
                        if (blackList == null || !blackList.contains(item.id)) {
                            mTitleBar.addOption(item, false);
                        }
                    }
                }
            }
            mTitleBar.setOnOptionSelectedListener(new KGOTitleBar.OnOptionSelectedListener() {
                public void onOptionSelected(KGOMenuItem item) {
                    optionSelected(item.id);
                }
            });
        }
        return mTitleBar;
    }

    /**
     * The module decides first; if it returns true, the search and subclass handling below are
     * skipped.
     */
    private void optionSelected(String id) {
        if (mModule != null && mModule.onItemSelected(this, id)) {
            return;
        }
        if (id.equals(KGOSearchMenuItem.ID)) {
            onSearchRequested();
        } else {
            onOptionSelected(id);
        }
    }

    /** Shows the option in the title bar; a first option goes before the others. */
    public void addTitleBarOption(KGOMenuItem item, boolean first) {
        getTitleBar().addOption(item, first);
    }

    public void removeTitleBarOption(KGOMenuItem item) {
        getTitleBar().removeOption(item);
    }

    /** Ids of the module's options that this screen does not show. */
    protected List<String> getMenuItemBlackList() {
        return new ArrayList<String>();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent so the view can go through setContentView(View) and get the
        // title bar above it.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View content) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(getTitleBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isScrollable()) {
            ScrollView scroll = new ScrollView(this);
            scroll.addView(content);
            content = scroll;
        }
        // A height of 0 with a weight of 1 makes the content fill whatever height the title bar
        // leaves.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
    }

    /** Called for a title bar option that the module did not handle. */
    protected abstract void onOptionSelected(String optionId);

    protected abstract boolean isModuleHomeActivity();

    /** True when the content scrolls as a whole under the title bar. */
    protected abstract boolean isScrollable();
}
