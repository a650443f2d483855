/*
 * Builds one row per module from the model's settings, in their order. After every toggle or move,
 * it reads the rows back in their current order and saves them through the model. The order of
 * rows in the layout is the only record of the user's order, so save never consults the earlier
 * settings.
 */
package org.tordelor.modules.home;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;

/**
 * Customizes the home screen: a row per module, whose checkbox shows or hides it and which is
 * dragged up or down to move it. Each change is saved as the site's custom context.
 */
public class HomeScreenSettingsActivity extends ModuleActivity implements DraggableModuleRow.ModuleSettingsListener {

    private LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_home_module_settings);
        mList = (LinearLayout) findViewById(R.id.settingsModuleList);
        for (Map.Entry<Module, Boolean> entry : getModel().getModuleSettings().entrySet()) {
            Module module = entry.getKey();
            DraggableModuleRow row = new DraggableModuleRow(this, module, null);
            row.setModuleTitle(module.getTitle());
            // getIdentifier returns 0 when no drawable is named for the module's tag, and such a
            // module gets no icon.
            int icon = getResources().getIdentifier("config_module_" + module.getTag() + "_home", "drawable", getPackageName());
            if (icon != 0) {
                row.setModuleIconDrawable(getResources().getDrawable(icon));
            }
            row.setModuleVisible(entry.getValue());
            row.setListener(this);
            // Every row shares the one drag listener, which works out the drop slot when the
            // finger is released.
            row.setOnTouchListener(mDrag);
            // Every row has the same fixed height.
            mList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.homeSettingsDraggableRowHeight)));
        }
    }

    private HomeModel getModel() {
        return ((HomeModule) getModule()).getModel();
    }

    /** A row pressed and let go over another row moves there. */
    private final View.OnTouchListener mDrag = new View.OnTouchListener() {
        public boolean onTouch(View row, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // event.getY is relative to the row, so adding the row's top gives the point
                // within the list.
                int y = row.getTop() + (int) event.getY();
                int to = 0;
                // Finds the first row whose bottom lies below the point, stopping at the last
                // index, so a drop below all rows goes to the end. For example, with rows 100 px
                // high and a drop at y 250, the loop passes bottoms 100 and 200 and gives to = 2.
                while (to < mList.getChildCount() - 1 && y >= mList.getChildAt(to).getBottom()) {
                    to++;
                }
                int from = mList.indexOfChild(row);
                // Releasing over the row's own slot, including a plain tap, changes nothing and
                // saves nothing.
                if (to != from) {
                    onMove(from, to);
                }
            }
            // Returning true consumes the event, so the row's own onTouchEvent does not run for
            // it.
            return true;
        }
    };

    public void onVisibilityToggled(boolean newStatus) {
        // save reads each row's state back, so newStatus itself is not needed.
        save();
    }

    public void onMove(int from, int to) {
        // The row is removed first and then inserted at to, so to is its final index. For example,
        // moving 0 to 2 in A, B, C, D gives B, C, A, D.
        View row = mList.getChildAt(from);
        mList.removeViewAt(from);
        mList.addView(row, to);
        save();
    }

    private void save() {
        LinkedHashMap<Module, Boolean> settings = new LinkedHashMap<Module, Boolean>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            DraggableModuleRow row = (DraggableModuleRow) mList.getChildAt(i);
            // Each row gives its module and its checkbox state, in the current layout order.
            settings.put(row.getModule(), row.isModuleSelected());
        }
        // Every save also turns on the custom context.
        getModel().saveCustomization(settings);
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }

    @Override
    protected boolean isScrollable() {
        return false;
    }
}
