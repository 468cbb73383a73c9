/*
 * Tests the home screen as the launcher opens it: switching drawer sections, the toolbar menu of
 * each section, Back, and the background service. Its static helpers, bindBackgroundService,
 * openHome, pick, highlighted and shown, are also used by other tests and assume the service was
 * bound before home is built. Drawer movement is driven by advancing the main looper and drawing
 * the window, since DrawerLayout animates only while it is drawn. LABELS, TITLES and FRAGMENTS are
 * parallel arrays indexed alike.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.goals.AboutFragment;
import app.goals.AppForMeIntroFragment;
import app.goals.GoalsFragment;
import app.goals.HomeFragment;
import app.goals.MyTriggersFragment;
import app.goals.MyWarningSignsFragment;
import app.goals.ResourcesFragment;
import app.goals.SettingsFragment;
import app.goals.TutorialFragment;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import services.BackgroundService;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen as the launcher opens it: the drawer's nine sections, the toolbar menu of each,
 * Back, and the background service it keeps bound while visible.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set before each test; the last test checks whether this service instance was stopped.
     */
    private ServiceController<BackgroundService> service;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer slide: time passes and the screen is drawn, frame by frame. */
    private static void settle(Activity a) {
        // Drawing the decor view in steps of 50 ms virtual time, 20 frames or one second in all,
        // lets the drawer's slide animation finish.
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    @Before
    public void bindServiceAsTheSystemDoes() {
        service = bindBackgroundService(app);
    }

    /** The system hands a bound client the service's own binder. */
    public static ServiceController<BackgroundService> bindBackgroundService(Application app) {
        // Creates the real service and registers its own binder for this bind intent, so home's
        // connection gets the same service instance the test checks.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        Intent bind = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        return service;
    }

    /** Opens home through the launcher, as a returning user does. */
    public static ActivityController<Act_home> openHome(Application app, Intent extras) {
        // Without this the splash would open first-run screens and the home assert below would
        // fail.
        AppUtils.markFirstTimeDone(app);
        Activity splash = Robolectric.buildActivity(Act_splash.class, extras).setup().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(Act_home.class.getName(), home.getComponent().getClassName());
        // Builds home from the intent the splash started and runs queued work, so the first
        // fragment is in place on return.
        ActivityController<Act_home> c = Robolectric.buildActivity(Act_home.class, home).setup();
        idle();
        return c;
    }

    private ActivityController<Act_home> openHome() {
        return openHome(app, new Intent(app, Act_splash.class));
    }

    /** Opens the drawer and taps a label, as a user does. */
    public static void pick(Act_home home, int labelId) {
        DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        // Opens without animation, so the label can be tapped at once.
        drawer.openDrawer(home.findViewById(R.id.home_layout_drawer), false);
        home.findViewById(labelId).performClick();
        idle();
        // The tap closes the drawer with an animation; settling lets it finish so isDrawerOpen
        // reflects the closed state.
        settle(home);
    }

    public static boolean highlighted(Activity a, int labelId) {
        View label = a.findViewById(labelId);
        // A label counts as highlighted only when its background is a plain colour equal to the
        // accent colour.
        return label.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) label.getBackground()).getColor() == ContextCompat.getColor(a, R.color.colorAccent);
    }

    public static Fragment shown(Act_home home) {
        // Whatever fragment currently sits in the home container.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private static Menu menu(Act_home home) {
        return ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu();
    }

    /**
     * Index i of LABELS, TITLES and FRAGMENTS describes the same section; reordering one array
     * without the others breaks the tests.
     */
    private static final int[] LABELS = {R.id.home_drawer_txt_home, R.id.home_drawer_txt_app_for_me,
            R.id.home_drawer_txt_tutorial, R.id.home_drawer_txt_my_goals, R.id.home_drawer_txt_my_triggers,
            R.id.home_drawer_txt_my_warning_signs, R.id.home_drawer_txt_resources, R.id.home_drawer_txt_settings,
            R.id.home_drawer_txt_about};
    private static final int[] TITLES = {R.string.home, R.string.is_app_for_me, R.string.tutorial, R.string.my_goals,
            R.string.my_triggers, R.string.my_warning_signs, R.string.resources, R.string.settings, R.string.about};
    private static final Class<?>[] FRAGMENTS = {HomeFragment.class, AppForMeIntroFragment.class, TutorialFragment.class,
            GoalsFragment.class, MyTriggersFragment.class, MyWarningSignsFragment.class, ResourcesFragment.class,
            SettingsFragment.class, AboutFragment.class};

    @Test
    public void eachDrawerSectionShowsItsFragmentTitleAndHighlightedLabel() {
        Act_home home = openHome().get();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals(app.getString(R.string.home), toolbar.getTitle().toString());
        assertTrue(highlighted(home, R.id.home_drawer_txt_home));

        // Walks the sections from last to first, so the first tap changes the screen away from
        // Home and Home is picked last.
        for (int i = LABELS.length - 1; i >= 0; i--) {
            pick(home, LABELS[i]);
            String title = app.getString(TITLES[i]);
            assertEquals(title, FRAGMENTS[i], shown(home).getClass());
            assertTrue(title, shown(home).isResumed());
            assertEquals(title, toolbar.getTitle().toString());
            // The window title adds the heading word, and the selected label's description adds
            // the selected and button words, so screen readers announce the section.
            assertEquals(title + " " + app.getString(R.string.heading), home.getTitle().toString());
            // Exactly one label, the one just picked, may be highlighted.
            for (int label : LABELS) {
                assertEquals(title, label == LABELS[i], highlighted(home, label));
            }
            assertEquals(title + " " + app.getString(R.string.selected) + " " + app.getString(R.string.button),
                    home.findViewById(LABELS[i]).getContentDescription().toString());
            assertFalse("the drawer closes after a tap", drawer.isDrawerOpen(home.findViewById(R.id.home_layout_drawer)));
        }
    }

    @Test
    public void toolbarMenuOffersRemindersOnHomeHelpForGoalsAndWarningSignsEditForTriggers() {
        Act_home home = openHome().get();
        Menu menu = menu(home);
        // visible items per section: reminders, edit, help
        assertVisible(menu, true, false, false);
        menu.performIdentifierAction(R.id.action_home_reminders, 0);
        assertEquals(Act_reminders.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        pick(home, R.id.home_drawer_txt_my_goals);
        assertVisible(menu, false, false, true);
        menu.performIdentifierAction(R.id.action_home_help, 0);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Act_content.class.getName(), help.getComponent().getClassName());
        assertEquals(Constants.GOALS_HELP_FILE, help.getStringExtra("file"));
        assertEquals(app.getString(R.string.my_goals_help), help.getStringExtra("title"));

        pick(home, R.id.home_drawer_txt_my_triggers);
        assertVisible(menu, false, true, false);
        menu.performIdentifierAction(R.id.action_home_edit, 0);
        assertEquals(Act_edit_triggers.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        pick(home, R.id.home_drawer_txt_my_warning_signs);
        assertVisible(menu, false, false, true);
        menu.performIdentifierAction(R.id.action_home_help, 0);
        help = shadowOf(home).getNextStartedActivity();
        assertEquals(Constants.WARNING_SIGNS_HELP_FILE, help.getStringExtra("file"));
        assertEquals(app.getString(R.string.my_ws_help), help.getStringExtra("title"));

        // These sections show no menu items at all.
        for (int label : new int[] {R.id.home_drawer_txt_app_for_me, R.id.home_drawer_txt_tutorial,
                R.id.home_drawer_txt_resources, R.id.home_drawer_txt_settings, R.id.home_drawer_txt_about}) {
            pick(home, label);
            assertVisible(menu, false, false, false);
        }
    }

    private static void assertVisible(Menu menu, boolean reminders, boolean edit, boolean help) {
        assertEquals(reminders, menu.findItem(R.id.action_home_reminders).isVisible());
        assertEquals(edit, menu.findItem(R.id.action_home_edit).isVisible());
        assertEquals(help, menu.findItem(R.id.action_home_help).isVisible());
    }

    @Test
    public void backClosesTheDrawerThenGoesHomeThenLeaves() {
        Act_home home = openHome().get();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        View panel = home.findViewById(R.id.home_layout_drawer);
        pick(home, R.id.home_drawer_txt_about);
        drawer.openDrawer(panel, false);

        // The first Back only closes the drawer and keeps the About section.
        home.onBackPressed();
        settle(home);
        assertFalse(drawer.isDrawerOpen(panel));
        assertTrue(shown(home) instanceof AboutFragment);

        // The second Back returns to the Home section, with its label highlighted, without
        // finishing.
        home.onBackPressed();
        idle();
        assertTrue(shown(home) instanceof HomeFragment);
        assertTrue(highlighted(home, R.id.home_drawer_txt_home));
        assertFalse(home.isFinishing());

        // Back on Home finishes the activity.
        home.onBackPressed();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeStartsBindsAndOnFinishStopsTheRegisteredBackgroundService() throws Exception {
        // registered in the manifest, not for other apps
        assertFalse(app.getPackageManager().getServiceInfo(new ComponentName(app, BackgroundService.class),
                PackageManager.ComponentInfoFlags.of(0)).exported);

        ActivityController<Act_home> c = openHome();
        // Home starts the service as well as binding it, so the service outlives the binding.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // leaving unbinds; coming back binds again
        c.pause().stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        c.restart().resume();
        idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Finishing home must make the service stop itself.
        c.get().finish();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
