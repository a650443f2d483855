/*
 * Holds one home-screen alert parsed from a JSON object, with an optional link to a module that is
 * looked up in the current site each time getModule is called.
 */
package org.tordelor.modules.home;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.Module;
import org.tordelor.site.TordelorSite;

public class HomeAlert {

    private String mTitle;
    private String mText;
    private Date mDate;

    private boolean mHasLink;
    private String mModuleTag;

    public static HomeAlert factory(JSONObject dict) throws JSONException
    {
        HomeAlert alert = new HomeAlert();

        // The link flag arrives as a numeric string: "1" gives true and "0" gives false. Text that
        // is not numeric throws NumberFormatException.
        alert.mHasLink = Integer.parseInt(dict.getString("link")) > 0;
        if (alert.mHasLink) {
            alert.mModuleTag = dict.getString("moduleID");
        }

        JSONObject notice = dict.optJSONObject("notice");
        if (notice != null) {
            // Without a notice object the factory returns null. unixtime is in seconds, so it is
            // multiplied by 1000 to get the milliseconds Date expects.
            alert.mDate = new Date(Long.parseLong(notice.getString("unixtime")) * 1000);
            alert.mTitle = notice.getString("title");
            alert.mText = notice.getString("text");

        } else {
            alert = null;
        }

        return alert;
    }



    public boolean hasLink() {
        return mHasLink;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }

    public Module getModule() {
        return TordelorSite.getCurrentSite().getModule(mModuleTag);
    }

    public Date getDate() {
        return mDate;
    }
}
