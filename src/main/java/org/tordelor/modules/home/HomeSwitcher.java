/*
 * Inflates a header and a row of segment buttons into this vertical layout. showSwitcher rebuilds
 * the options from the site's selectable contexts plus a customize entry, one equal-width button
 * each, and keeps the previously selected id if it still exists. A tap marks only its own button
 * as selected, then calls onSegmentButtonToggled and onOptionSelected. mSelectedItem changes only
 * through setSelectedOptionId, so a subclass decides when a pick takes effect.
 */
package org.tordelor.modules.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.R;
import org.tordelor.common.context.UserSelectableContext;
import org.tordelor.site.TordelorSite;

/**
 * The home screen's switcher: a header over a row of segment buttons, one per option (the site's
 * selectable contexts and the customize option). Subclasses say what a picked option does.
 */
public abstract class HomeSwitcher extends LinearLayout {

    /**
     * Id of the customize option, which is always the last button.
     */
    protected static final String CUSTOM_OPTION_ID = "tordelor.context.uses.custom";

    protected Context mContext;
    /** The option that is in effect; a newly picked one becomes it once the subclass takes it. */
    protected SimpleDataItem mSelectedItem;

    private final TextView mHeader;
    private final LinearLayout mSegments;
    private final List<SimpleDataItem> mOptions = new ArrayList<SimpleDataItem>();
    private final List<Button> mButtons = new ArrayList<Button>();

    public HomeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(VERTICAL);
        inflate(context, R.layout.module_home_springboard_context_switcher, this);
        mHeader = (TextView) findViewById(R.id.home_context_switcher_header);
        mSegments = (LinearLayout) findViewById(R.id.contextSwitcherSegmented);
    }

    /** The header's text; null shows no header. */
    protected abstract String getDefaultHeaderText();

    /** Called when the user picks an option. */
    protected abstract void onOptionSelected(SimpleDataItem option);

    /** Called when a tap has selected the option's button, before onOptionSelected. */
    protected void onSegmentButtonToggled(Button button, SimpleDataItem option) {
    }

    /** Shows the header and the main layout for the home screen's display mode, hiding the other. */
    public void showSwitcher(String displayMode) {
        String header = getDefaultHeaderText();
        mHeader.setText(header);
        mHeader.setVisibility(header == null ? View.GONE : View.VISIBLE);
        // Both layouts are hidden first, and then the one getSwitcherMainLayout returns is shown.
        // That is always the segment row, so the customize-only view stays hidden.
        mSegments.setVisibility(View.GONE);
        findViewById(R.id.contextOnlyCustomize).setVisibility(View.GONE);
        getSwitcherMainLayout(displayMode).setVisibility(View.VISIBLE);
    }

    /** Makes the option with this id the selected one and selects its button alone. */
    public void setSelectedOptionId(String optionId) {
        // Cleared first, so an id that matches no option leaves nothing selected and every button
        // unselected.
        mSelectedItem = null;
        for (int i = 0; i < mOptions.size(); i++) {
            // A null id matches no option, since equals(null) is false.
            boolean selected = mOptions.get(i).id.equals(optionId);
            if (selected) {
                mSelectedItem = mOptions.get(i);
            }
            // mOptions and mButtons are filled in step, so index i names the same option in both.
            selectSegment(mButtons.get(i), selected);
        }
    }

    protected void selectSegment(Button button, boolean selected) {
        button.setSelected(selected);
        // The text style switches along with the selected state, so the picked segment reads
        // differently from the others.
        button.setTextAppearance(mContext,
                selected ? R.style.ContextSwitcherSegmentSelected : R.style.ContextSwitcherSegmentUnselected);
    }

    /** The segment buttons of the options; the display mode is the same for all home layouts. */
    protected LinearLayout getSwitcherMainLayout(String displayMode) {
        // The id is saved before the lists are cleared, because the option objects are recreated
        // and can only be matched again by id.
        String selectedId = mSelectedItem == null ? null : mSelectedItem.id;
        mOptions.clear();
        mButtons.clear();
        mSegments.removeAllViews();
        // Options follow the site's order of contexts, with customize always last; two contexts,
        // for example, give three buttons.
        for (UserSelectableContext context : TordelorSite.getCurrentSite().getSelectableContexts()) {
            mOptions.add(new SimpleDataItem(context.getId(), context.getTitle()));
        }
        mOptions.add(new SimpleDataItem(CUSTOM_OPTION_ID,
                mContext.getString(R.string.home_customize_home_screen)));
        for (final SimpleDataItem option : mOptions) {
            final Button button = new Button(mContext);
            button.setText(option.title);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for (Button other : mButtons) {
                        // The tapped button is selected before any callback runs, so it shows as
                        // picked even before the subclass acts on the pick.
                        selectSegment(other, other == button);
                    }
                    onSegmentButtonToggled(button, option);
                    onOptionSelected(option);
                }
            });
            mButtons.add(button);
            // Width 0 with weight 1 gives every button an equal share of the row.
            mSegments.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // If the old selection is not in the new list, nothing ends up selected.
        setSelectedOptionId(selectedId);
        return mSegments;
    }
}
