/*
 * Drives the home screen with Robolectric against the served home.json. Each test builds
 * HomeActivity and waits until the loader bar is hidden, then reads the springboard list and the
 * context switcher's segments by their visible text. Expected module titles are never written out
 * in the tests: titles() derives them from the same served contexts and the current site's module
 * table, so the data can change without touching the assertions. The tests cover switching
 * contexts, including one the server refuses, and reordering and hiding modules. They also cover
 * the emergency notice, the question asked while a custom context is in use, the single-context
 * layout and HomeAlert parsing.
 */
package org.tordelor.modules.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.modules.emergency.EmergencyNoticeView;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;

/**
 * Uses the inherited sServer for served data and waitFor to block until a view condition holds.
 */
public class HomeTest extends AppRun {

    /**
     * The site that tests read modules from; several tests change its contexts or its custom flag
     * before or after starting the activity.
     */
    private TordelorSite mSite;
    /**
     * The "contexts" object of the served home.json, keyed by context id such as "*" or
     * "students"; each entry lists module tags under "modules" and may carry "notice", "moduleID"
     * and "customize_icon".
     */
    private JSONObject mContexts;

    @Before
    public void setUp() throws Exception {
        mSite = TordelorSite.getCurrentSite();
        mContexts = sServer.data("home.json").getJSONObject("contexts");
    }

    /**
     * setup runs the activity through create, start and resume; returning only once the loader bar
     * is hidden means callers see the first context's modules, not the loading state. Taking the
     * controller lets a test keep it and drive later lifecycle steps.
     */
    private HomeActivity start(ActivityController<HomeActivity> controller) throws Exception {
        HomeActivity home = controller.setup().get();
        waitFor(() -> !home.findViewById(R.id.homeLoaderBar).isShown());
        return home;
    }

    private HomeActivity startHome() throws Exception {
        return start(Robolectric.buildActivity(HomeActivity.class));
    }

    /**
     * Collects the text of each direct child of the group with this id, in layout order; every
     * child must be a TextView or the cast fails, and an empty group gives an empty list.
     */
    private static List<String> texts(View parent, int id) {
        ViewGroup group = (ViewGroup) parent.findViewById(id);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * The titles the springboard list shows now, top to bottom.
     */
    private static List<String> list(HomeActivity home) {
        return texts(home.getWindow().getDecorView(), R.id.homeSpringboardListLayout);
    }

    /** The titles of the context's modules in the stub's data. */
    private List<String> titles(String context, int... order) throws Exception {
        // Throws if the context id is not in the served data, which turns a typo in a test into an
        // immediate failure.
        JSONArray tags = mContexts.getJSONObject(context).getJSONArray("modules");
        List<String> titles = new ArrayList<String>();
        // With no order the loop covers every tag; otherwise it visits only the given indices in
        // the given order, so titles("*", 2, 3, 0, 4) yields the 3rd, 4th, 1st and 5th modules and
        // leaves out the 2nd.
        for (int i = 0; i < (order.length == 0 ? tags.length() : order.length); i++) {
            titles.add(mSite.getModule(tags.getString(order.length == 0 ? i : order[i])).getTitle());
        }
        return titles;
    }

    /**
     * Matches the switcher option by exact text; throwing AssertionError instead of returning null
     * makes a missing option fail with its name rather than with a NullPointerException at the
     * click.
     */
    private static View segment(HomeActivity home, String title) {
        ViewGroup segments = (ViewGroup) home.findViewById(R.id.contextSwitcherSegmented);
        for (int i = 0; i < segments.getChildCount(); i++) {
            if (((TextView) segments.getChildAt(i)).getText().toString().equals(title)) {
                return segments.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + title);
    }

    @Test
    public void pickingAnotherContextListsItsModulesAndARefusedOneKeepsIt() throws Exception {
        // The stub's data has no "alumni": the server answers 400 for it.
        mSite.getSettings().getJSONArray("contexts").put(new JSONObject().put("id", "alumni").put("title", "Alumni"));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = start(controller);
        // The first load shows the "*" context's modules in served order.
        assertEquals(titles("*"), list(home));
        assertEquals(home.getString(R.string.home_context_switcher_text),
                ((TextView) home.findViewById(R.id.home_context_switcher_header)).getText().toString());
        // The segments are the site's contexts in settings order, the added one included, followed
        // by a Customize option.
        assertEquals(List.of("Everyone", "Students", "Alumni", "Customize"), texts(home.getWindow().getDecorView(), R.id.contextSwitcherSegmented));
        assertTrue(segment(home, "Everyone").isSelected());

        segment(home, "Students").performClick();
        waitFor(() -> list(home).equals(titles("students")));
        assertTrue(segment(home, "Students").isSelected());
        assertFalse(segment(home, "Everyone").isSelected());

        // Looked up before the click so that both waits below watch the same error view.
        View error = home.findViewById(R.id.fullScreenLoadingErrorTV);
        segment(home, "Alumni").performClick();
        waitFor(() -> error.isShown());
        // A refused context keeps the earlier selection: Students stays selected and Alumni never
        // becomes so.
        assertTrue(segment(home, "Students").isSelected());
        assertFalse(segment(home, "Alumni").isSelected());

        controller.pause().stop().restart().start().resume();   // back from a module
        waitFor(() -> !home.findViewById(R.id.homeLoaderBar).isShown());
        // The chosen context survives the stop and restart, so the list does not fall back to
        // Everyone.
        assertEquals(titles("students"), list(home));
        // A refusal is not remembered: picking Alumni again asks the server again and shows the
        // error again.
        segment(home, "Alumni").performClick();
        waitFor(() -> error.isShown());
    }

    @Test
    public void customizingHidesShowsAndMovesModules() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = start(controller);
        segment(home, "Customize").performClick();
        // Customize opens the settings screen through an intent instead of switching context, and
        // that intent builds the settings activity here.
        Intent intent = shadowOf(home).getNextStartedActivity();
        HomeScreenSettingsActivity settings = Robolectric.buildActivity(HomeScreenSettingsActivity.class, intent).setup().get();
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settingsModuleList);
        // The rows start as every module of "*" in served order.
        assertEquals(titles("*"), rowTitles(rows));

        rows.getChildAt(1).findViewById(R.id.settingsModuleCheckBox).performClick();   // hide the 2nd
        rows.getChildAt(2).findViewById(R.id.settingsModuleCheckBox).performClick();   // hide the 3rd ...
        rows.getChildAt(2).findViewById(R.id.settingsModuleCheckBox).performClick();   // ... and show it again
        // The drag below needs measured rows with real positions, so it waits until the first row
        // has a height.
        waitFor(() -> rows.getChildAt(0).getHeight() > 0);
        View first = rows.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A press at (5,5) on the first row and a release 5 pixels below the top of the fourth row
        // drag module 0 down past modules 1, 2 and 3.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, rows.getChildAt(3).getTop() + 5, 0));
        // Indices 1, 2 and 3 move up one place and 0 lands fourth, ahead of 4.
        assertEquals(titles("*", 1, 2, 3, 0, 4), rowTitles(rows));

        controller.pause().stop().restart().start().resume();
        // Back on home the list follows the new order but drops index 1, the hidden module; index
        // 2 stays because it was hidden and then shown again.
        waitFor(() -> list(home).equals(titles("*", 2, 3, 0, 4)));
        // Saving a customization puts the site into its custom context.
        assertTrue(mSite.getUsesCustomContext());
    }

    /**
     * Every child of the settings list must be a DraggableModuleRow; the title comes from the row,
     * not from a TextView.
     */
    private static List<String> rowTitles(ViewGroup rows) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((DraggableModuleRow) rows.getChildAt(i)).getModuleTitle());
        }
        return titles;
    }

    @Test
    public void theAlertShowsOpensItsModuleAndGoesWithoutANotice() throws Exception {
        HomeActivity home = startHome();
        JSONObject answer = mContexts.getJSONObject("*");
        // The notice shows the "*" answer's "notice" object.
        EmergencyNoticeView notice = (EmergencyNoticeView) home.findViewById(R.id.homeSpringNotice);
        assertTrue(notice.isShown());
        assertEquals(answer.getJSONObject("notice").getString("title"),
                ((TextView) notice.getSubView(EmergencyNoticeView.TITLE)).getText().toString());
        assertEquals("Jan 15, 2026", ((TextView) notice.getSubView(EmergencyNoticeView.DATE)).getText().toString());
        // The summary is rendered in a WebView; its shadow records the last HTML loaded, which
        // must contain the notice's text.
        assertTrue(shadowOf((WebView) notice.getSubView(EmergencyNoticeView.SUMMARY)).getLastLoadDataWithBaseURL()
                .data.contains(answer.getJSONObject("notice").getString("text")));

        notice.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        Module linked = mSite.getModule(answer.getString("moduleID"));
        // A tap on the notice starts the home activity of the module named by the answer's
        // moduleID, passing its tag in EXTRA_MODULE_TAG.
        assertEquals(linked.getTag(), next.getStringExtra(TordelorSite.EXTRA_MODULE_TAG));
        assertEquals(linked.getModuleHomeActivity(home).getName(), next.getComponent().getClassName());

        segment(home, "Students").performClick();
        waitFor(() -> list(home).equals(titles("students")));
        // The Students answer brings no notice, so after the switch the notice view is hidden.
        assertFalse(notice.isShown());
    }

    @Test
    public void whileCustomTheSwitchAsksFirst() throws Exception {
        HomeActivity home = startHome();
        // Set after start, so only the next switch sees the custom flag and asks first in a
        // dialog.
        mSite.setUsesCustomContext(true);

        segment(home, "Students").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining keeps Everyone selected, leaves Students unselected and keeps the custom flag
        // on.
        waitFor(() -> segment(home, "Everyone").isSelected());
        assertFalse(segment(home, "Students").isSelected());
        assertTrue(mSite.getUsesCustomContext());

        segment(home, "Students").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list(home).equals(titles("students")));
        // Accepting loads Students and clears the custom flag, so the custom context is left only
        // after a yes.
        assertFalse(mSite.getUsesCustomContext());
    }

    @Test
    public void withOneContextOnlyTheCustomizeLinkShows() throws Exception {
        // Replaces the whole contexts array with "*" alone before start, so the activity sees
        // exactly one context.
        mSite.getSettings().put("contexts", new JSONArray().put(new JSONObject().put("id", "*").put("title", "Everyone")));
        HomeActivity home = startHome();
        assertFalse(home.findViewById(R.id.home_context_switcher_header).isShown());
        assertFalse(home.findViewById(R.id.contextSwitcherSegmented).isShown());
        RemoteImageView icon = (RemoteImageView) home.findViewById(R.id.contextOnlyCustomizeIcon);
        // The icon URL is the server's base URL, then "/files/", then the answer's customize_icon
        // value.
        assertEquals(sServer.getBaseUrl() + "/files/" + mContexts.getJSONObject("*").getString("customize_icon"), icon.getURL());
        // Waits for the remote image to arrive so the later check can see it replaced.
        waitFor(() -> icon.getDrawable() != null);

        // Here the link opens the settings screen directly, with no switcher in between.
        home.findViewById(R.id.contextOnlyCustomize).performClick();
        assertEquals(HomeScreenSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.getModel().fetchModules(home, home, "students");   // an answer without an icon
        waitFor(() -> list(home).equals(titles("students")));
        // An answer without customize_icon puts the bundled module_home_customize drawable back;
        // the shadow bitmap records which resource it was decoded from.
        assertEquals(R.drawable.module_home_customize,
                shadowOf(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void alertParsing() throws Exception {
        JSONObject notice = new JSONObject().put("unixtime", "1768478400").put("title", "T").put("text", "X");
        // factory reads a link flag, a moduleID and a nested notice with unixtime, title and text.
        HomeAlert linked = HomeAlert.factory(new JSONObject().put("link", "1").put("moduleID", "home").put("notice", notice));
        assertTrue(linked.hasLink());
        // The link value "1" means linked, and the module is looked up by the moduleID tag.
        assertEquals("home", linked.getModule().getTag());
        // The unixtime string is read as seconds: 1768478400 times 1000 gives the 1768478400000
        // milliseconds the Date holds.
        assertEquals(1768478400000L, linked.getDate().getTime());
        assertEquals("T", linked.getTitle());
        assertEquals("X", linked.getText());
        // With link "0" the alert has no link, even though moduleID is absent.
        assertFalse(HomeAlert.factory(new JSONObject().put("link", "0").put("notice", notice)).hasLink());
        // Without a notice object factory returns null instead of an empty alert.
        assertNull(HomeAlert.factory(new JSONObject().put("link", "1").put("moduleID", "home")));
    }
}
