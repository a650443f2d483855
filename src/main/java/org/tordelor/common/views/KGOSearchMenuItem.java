/*
 * A menu item with the fixed id "search", the localised search label and the search action bar
 * icon.
 */
package org.tordelor.common.views;

import org.tordelor.TordelorApplication;
import org.tordelor.R;

public class KGOSearchMenuItem extends KGOMenuItem {

    public static final String ID = "search";
    
    public KGOSearchMenuItem() {
        super(ID, TordelorApplication.getApplication().getString(R.string.common_search), R.drawable.common_actionbar_search);
    }
}
