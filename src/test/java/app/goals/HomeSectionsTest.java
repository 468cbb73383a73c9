/*
 * Robolectric tests that use the home screen's sections the way a user does, then check which
 * screen each control starts, with which extras, and what happens when a result comes back. Each
 * test binds the background service first, then opens home from the splash intent using shared
 * helpers. Clicks are recorded as intents on the activity's shadow; `started` and `askedFor` drain
 * them one at a time. `open` turns a recorded intent into a running activity so the page it shows
 * can be inspected. The main looper is idled after each step so that posted work and fragment
 * switches finish before the assertions run.
 */
package app.goals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.model.Record;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_anger_control_plan;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_anger_quiz;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_app_for_me;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_get_support;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_warning_tool;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_webview;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.Activities_learn.Act_learn;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tools_list;
import gov.va.mobilehealth.ncptsd.aims.CC.ActivableViewPager;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest.highlighted;
import static gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest.idle;
import static gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest.pick;
import static gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's sections used as a user does: the home buttons and favourite tools, "is this
 * app for me", the tutorial, resources and about with the content pages they open.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindService() {
        // Every test opens home, so the service is bound before each one rather than inside
        // `home()`.
        gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest.bindBackgroundService(app);
    }

    private Act_home home() {
        // Starting from the splash intent sends each test down the launch path to home; `get()`
        // returns the home activity once that path has finished.
        return gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest.openHome(app, new Intent(app, Act_splash.class)).get();
    }

    private static String started(Activity a) {
        // Each call removes the head of the shadow's queue, so one click is seen exactly once;
        // `null` means nothing was started, which the tests use to prove that no navigation
        // happened.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The screen last started for a result (taken off both lists of started screens). */
    private static ShadowActivity.IntentForResult askedFor(Activity a) {
        // A start for result is queued on the plain list as well; draining it first stops a later
        // `started` call from returning this screen instead of the one opened after the result, as
        // the favourite-tool test relies on.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Starts the screen the intent names, as the system would. */
    private static Activity open(Intent intent) {
        try {
            // The class is looked up by the intent's component name, so any recorded intent can be
            // opened; `setup()` drives create, start and resume. A missing class fails the test
            // instead of surfacing as a checked exception.
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that stops at the first `TextView` whose text contains the fragment; a
     * partial match is enough.
     */
    private static boolean showsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike `showsText`, this needs an exact match and returns the first match in depth-first
     * order, or `null`; callers click the result directly.
     */
    private static TextView withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeButtonsOpenAngerLogToolsPlanLearnAndSupport() {
        Act_home home = home();
        // `buttons` and `screens` are paired by index, so their order must stay aligned.
        int[] buttons = {R.id.home_btn_anger_log, R.id.home_btn_anger_tools, R.id.home_btn_anger_control_plan,
                R.id.home_btn_anger_learn, R.id.home_layout_support};
        Class<?>[] screens = {Act_anger_log.class, Act_tools_list.class, Act_anger_control_plan.class, Act_learn.class,
                Act_get_support.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each click drains exactly one started intent, so every iteration checks only its own
            // button.
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(home));
        }
    }

    @Test
    public void favouriteToolsOpenTheWarningToolFor24To27AndTheToolFlowForOthers() {
        // The favourites are stored before home opens, and home builds the strip from them, giving
        // two items here.
        AppUtils.getPreferencesEditor(app).putString("favtools", "[24,3]").commit();
        Act_home home = home();
        LinearLayout strip = home.findViewById(R.id.home_layout_fav_tools);
        assertEquals(2, strip.getChildCount());

        // The strip order is not the stored order: child 0 is tool 3, which opens the tool flow,
        // and child 1 is tool 24, which opens the warning tool.
        Class<?>[] screens = {Act_tool_flow.class, Act_warning_tool.class};
        int[] ids = {3, 24};
        for (int i = 0; i < 2; i++) {
            strip.getChildAt(i).findViewById(R.id.item_fav_tool_layout).performClick();
            ShadowActivity.IntentForResult asked = askedFor(home);
            assertEquals(screens[i].getName(), asked.intent.getComponent().getClassName());
            assertEquals(ids[i], ((Record) asked.intent.getSerializableExtra("tool")).getId());
            assertTrue(asked.intent.getBooleanExtra("useItNow", false));

            // Only a tool that finishes with OK leads on to the tools list.
            shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            assertNull(started(home));
            // The first request was used up by the cancelled result, so the item is clicked again
            // to get a fresh request to answer with OK.
            strip.getChildAt(i).findViewById(R.id.item_fav_tool_layout).performClick();
            asked = askedFor(home);
            shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
            assertEquals(Act_tools_list.class.getName(), started(home));
        }
    }

    @Test
    public void isThisAppForMeOpensTheQuizAndGoesHomeOrClosesWhenItIsDone() {
        Act_home home = home();
        // `pick` is the shared helper that selects a drawer entry.
        pick(home, R.id.home_drawer_txt_app_for_me);
        // The second pass clicks begin again, so a cancelled quiz must leave the "app for me" page
        // showing; only after the OK pass is home checked.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            home.findViewById(R.id.app_for_me_btn_begin).performClick();
            ShadowActivity.IntentForResult quiz = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(Act_anger_quiz.class.getName(), quiz.intent.getComponent().getClassName());
            shadowOf(home).receiveResult(quiz.intent, result, null);
            // The fragment switch after the result is posted, so the looper must run before the
            // next lookup.
            idle();
        }
        assertTrue(shown(home) instanceof HomeFragment);
        assertTrue(highlighted(home, R.id.home_drawer_txt_home));

        // The same screen on its own, as the first-run intro opens it.
        Activity alone = Robolectric.buildActivity(Act_app_for_me.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.is_app_for_me), ((Toolbar) alone.findViewById(R.id.app_for_me_toolbar)).getTitle().toString());
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // Checked at the start of each pass: in the second pass this proves the cancelled quiz
            // did not finish the screen, and only the OK result that follows does.
            assertFalse(alone.isFinishing());
            alone.findViewById(R.id.app_for_me_btn_begin).performClick();
            ShadowActivity.IntentForResult quiz = shadowOf(alone).getNextStartedActivityForResult();
            assertEquals(Act_anger_quiz.class.getName(), quiz.intent.getComponent().getClassName());
            shadowOf(alone).receiveResult(quiz.intent, result, null);
        }
        assertTrue(alone.isFinishing());
    }

    /**
     * Several page fragments can be attached at once; the first resumed one is taken as the
     * visible page, and having none fails the test.
     */
    private static View page(TutorialFragment tutorial) {
        for (Fragment f : tutorial.getChildFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Anything other than `VISIBLE`, whether gone or invisible, counts as hidden.
     */
    private static void assertButtons(View root, boolean previous, boolean next, boolean done) {
        assertEquals(previous, root.findViewById(R.id.tutorial_btn_previous).getVisibility() == View.VISIBLE);
        assertEquals(next, root.findViewById(R.id.tutorial_btn_next).getVisibility() == View.VISIBLE);
        assertEquals(done, root.findViewById(R.id.tutorial_btn_done).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tutorialStepsThroughEightPagesWithNextPreviousAndDoneReturnsHome() {
        Act_home home = home();
        pick(home, R.id.home_drawer_txt_tutorial);
        TutorialFragment tutorial = (TutorialFragment) shown(home);
        View root = tutorial.getView();
        ActivableViewPager pager = root.findViewById(R.id.tutorial_pager);
        assertEquals(8, pager.getAdapter().getCount());

        // Swiping does not turn pages; only the buttons do.
        long now = SystemClock.uptimeMillis();
        // A down event at an arbitrary point; because the pager neither intercepts nor consumes
        // it, no drag can begin.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));

        String of = app.getString(R.string.of);
        // Trace: at `i = 0` the bar shows progress 1 with the description "page 1 of 8", and only
        // next is visible; at `i = 7` the progress is 8 and only previous and done are visible.
        for (int i = 0; i < 8; i++) {
            assertEquals(i, pager.getCurrentItem());
            RoundCornerProgressBar bar = page(tutorial).findViewById(R.id.pager_tutorial_pbar);
            assertEquals(i + 1, (int) bar.getProgress());
            assertEquals(app.getString(R.string.page) + " " + (i + 1) + " " + of + " 8", bar.getContentDescription().toString());
            assertButtons(root, i > 0, i < 7, i == 7);
            // Next is clicked only seven times, so the loop stops on the last page.
            if (i < 7) {
                root.findViewById(R.id.tutorial_btn_next).performClick();
                idle();
            }
        }
        assertTrue(showsText(page(tutorial), "Tap Done to go to the home screen."));

        // One step back from the last page reaches index 6, where previous and next both show
        // again and done hides.
        root.findViewById(R.id.tutorial_btn_previous).performClick();
        idle();
        assertEquals(6, pager.getCurrentItem());
        assertButtons(root, true, true, false);
        // Six more clicks take the pager from index 6 down to 0.
        for (int i = 6; i > 0; i--) {
            root.findViewById(R.id.tutorial_btn_previous).performClick();
            idle();
        }
        assertEquals(0, pager.getCurrentItem());
        assertButtons(root, false, true, false);
        assertTrue(showsText(page(tutorial), "Welcome to the tutorial"));

        // Seven clicks reach the last page again, the only page where done is visible.
        for (int i = 0; i < 7; i++) {
            root.findViewById(R.id.tutorial_btn_next).performClick();
            idle();
        }
        root.findViewById(R.id.tutorial_btn_done).performClick();
        idle();
        assertTrue(shown(home) instanceof HomeFragment);
        assertTrue(highlighted(home, R.id.home_drawer_txt_home));
    }

    @Test
    public void resourcesAndAboutOpenTheirPagesAndAWebLinkOpensTheInAppBrowser() {
        Act_home home = home();
        pick(home, R.id.home_drawer_txt_resources);
        // `rows`, `headings` and `files` are parallel arrays matched by index.
        int[] rows = {R.id.resources_crisis, R.id.resources_substance_use, R.id.resources_veterans};
        int[] headings = {R.string.crisis_support, R.string.substance_use_support, R.string.for_veterans_and_service_members};
        String[] files = {Constants.CRISIS_SUPPORT_FILE, Constants.SUBSTANCE_USE_SUPPORT_FILE, Constants.VETERANS_FILE};
        // The crisis row comes first, so its intent is kept from iteration 0 and opened in full
        // later on.
        Intent crisis = null;
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            // Resource rows use a plain start, not a start for result, so the plain queue holds
            // the intent.
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(Act_content.class.getName(), page.getComponent().getClassName());
            assertEquals(app.getString(R.string.resources), page.getStringExtra("title"));
            assertEquals(app.getString(headings[i]), page.getStringExtra("instr_title"));
            // Resource pages pass a path made of the content folder plus a separator and the file
            // name.
            assertEquals(Constants.CONTENT_DIR + File.separator + files[i], page.getStringExtra("file"));
            // Opening every page checks that each file actually loads, not just that its intent is
            // right.
            assertPageShows(page);
            crisis = i == 0 ? page : crisis;
        }

        pick(home, R.id.home_drawer_txt_about);
        rows = new int[] {R.id.about_aims_txt, R.id.about_project_team, R.id.about_references, R.id.about_credits,
                R.id.about_contact_us, R.id.about_privacy_policy};
        int[] titles = {R.string.aims_app, R.string.project_team, R.string.references, R.string.credits,
                R.string.contact_us, R.string.privacy_policy};
        files = new String[] {Constants.ABOUT_AIMS_FILE, Constants.PROJECT_TEAM_FILE, Constants.REFERENCES_FILE,
                Constants.CREDITS_FILE, Constants.CONTACT_US_FILE, Constants.PRIVACY_POLICY_FILE};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(app.getString(titles[i]), page.getStringExtra("title"));
            // Unlike the resource pages, about pages pass only the bare file name.
            assertEquals(files[i], page.getStringExtra("file"));
            assertPageShows(page);
        }

        // The crisis page: its heading, its text, and the lifeline's web link in the in-app browser.
        Activity page = open(crisis);
        Toolbar bar = page.findViewById(R.id.content_toolbar);
        assertEquals(app.getString(R.string.resources), bar.getTitle().toString());
        assertEquals(app.getString(R.string.crisis_support), bar.getSubtitle().toString());
        assertTrue(showsText(page.findViewById(R.id.content_layout), "If you are thinking about hurting yourself"));
        // The link row is found by its exact text; clicking it starts the in-app web screen
        // instead of an outside browser.
        withText(page.findViewById(R.id.content_layout), "Chat online at 988lifeline.org").performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(Act_webview.class.getName(), web.getComponent().getClassName());
        Activity browser = open(web);
        ShadowWebView shadowWeb = shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview_webview));
        // The browser loads the link's address and uses the row's text as its toolbar title.
        assertEquals("https://988lifeline.org/", shadowWeb.getLastLoadedUrl());
        assertEquals("Chat online at 988lifeline.org", ((Toolbar) browser.findViewById(R.id.webview_toolbar)).getTitle().toString());
    }

    /** The page opens and shows the file's blocks. */
    private static void assertPageShows(Intent intent) {
        Activity page = open(intent);
        // The file path is the failure message, so a page that fails names its file; a finishing
        // page means the file could not be shown.
        assertFalse(intent.getStringExtra("file"), page.isFinishing());
        ViewGroup content = page.findViewById(R.id.content_layout);
        // More than one child means the file's blocks were added as views.
        assertTrue(intent.getStringExtra("file"), content.getChildCount() > 1);
        assertNotNull(content.getChildAt(0));
    }
}
