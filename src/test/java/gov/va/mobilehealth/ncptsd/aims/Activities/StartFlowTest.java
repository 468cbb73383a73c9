/*
 * Robolectric tests of start-up and the PIN lock. On a first run the app goes splash, licence,
 * welcome, intro, home. On later runs a stored PIN is asked for before a notification's action
 * runs. The lock comes back after a minute away, but not after 30 seconds or when moving between
 * the app's own screens. Time away is simulated by moving the app's session-start mark back rather
 * than advancing any clock. Further tests cover setting, changing and removing the PIN, and the
 * analytics session events. Each test starts with cleared preferences and reset static lock flags.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import services.BackgroundService;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_change_pin;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_set_pin;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_show_insert_pin;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tools_list;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: first run through licence, welcome and intro; the PIN lock; set, change, remove PIN. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Kept as App because the tests use its session-start and foreground-time accessors.
     */
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        AppUtils.getPreferences(app).edit().clear().commit();
        // Both fields are static and keep their values between tests in one JVM, so they are reset
        // here.
        SessionLockActivity.lockPending = false;
        SessionLockActivity.hasWindowFocus = false;
        // What the system does when home binds its service.
        Intent bind = new Intent(app, BackgroundService.class);
        // The service is created before its binder is registered, so home's bindService reaches a
        // service whose onCreate has already run.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(BackgroundService.class).create().get().onBind(bind));
    }

    @Test
    public void firstRunShowsLicenceThenWelcomeAndIntroThenHome() {
        Activity splash = Robolectric.buildActivity(Act_splash.class).setup().get();
        // On a first run splash finishes itself once it has started the licence screen. next()
        // checks the class and returns the intent.
        assertTrue(splash.isFinishing());
        Activity licence = open(next(splash, Act_license_agreement.class));
        LinearLayout texts = licence.findViewById(R.id.license_layout_texts);
        assertTrue(texts.getChildCount() > 0);
        // The licence text is built into the layout at run time, and its first view must contain
        // the phrase.
        assertTrue(((TextView) texts.getChildAt(0)).getText().toString().contains("license agreement"));
        Button accept = licence.findViewById(R.id.license_btn_accept);
        assertEquals("Accept", accept.getText().toString());

        accept.performClick();
        // Accepting is what clears the first-time flag.
        assertFalse(AppUtils.isFirstTime(app));
        Activity welcome = open(next(licence, Act_welcome.class));
        assertTrue(((LinearLayout) welcome.findViewById(R.id.welcome_layout_content)).getChildCount() > 0);
        welcome.findViewById(R.id.welcome_btn_continue).performClick();
        // Continuing from welcome finishes the licence screen as well as welcome.
        assertTrue(licence.isFinishing());
        assertTrue(welcome.isFinishing());

        Activity intro = open(next(welcome, Act_using_aims.class));
        assertTrue(((LinearLayout) intro.findViewById(R.id.using_aims_layout_content)).getChildCount() > 0);
        intro.findViewById(R.id.using_aims_btn_go_homescreen).performClick();
        next(intro, Act_home.class);
        assertTrue(intro.isFinishing());

        // The other button: home first, the quiz intro on top of it.
        Activity intro2 = Robolectric.buildActivity(Act_using_aims.class).setup().get();
        intro2.findViewById(R.id.using_aims_btn_go_app_for_me).performClick();
        next(intro2, Act_app_for_me.class); // the latest first
        next(intro2, Act_home.class);
        assertTrue(intro2.isFinishing());
    }

    @Test
    public void laterStartAsksForPinRefusesWrongOneAndThenRunsTheNotificationAction() {
        AppUtils.markFirstTimeDone(app);
        setPin("1234");
        Intent start = new Intent(app, Act_splash.class)
                .putExtra("onNotificationStart", true).putExtra("notification_id", 3)
                .putExtra("notif_action", Constants.PRACTICE_NOW);
        Activity splash = Robolectric.buildActivity(Act_splash.class, start).setup().get();
        Intent homeIntent = next(splash, Act_home.class);
        // Splash passes the notification's action on to home.
        assertEquals(Constants.PRACTICE_NOW, homeIntent.getStringExtra("notif_action"));

        Activity home = open(homeIntent);
        // Home starts the PIN screen for a result and asserts its request code.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Act_show_insert_pin.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(34, asked.requestCode);
        // The same start is also recorded as a plain start and is removed here. That lets the null
        // check show that the tools list has not been started yet.
        next(home, Act_show_insert_pin.class);
        assertNull("nothing else runs before the PIN", shadowOf(home).getNextStartedActivity());

        Activity pin = open(asked.intent);
        // A wrong PIN shows the error and leaves the screen open, and back does not close it
        // either. The right PIN finishes it with RESULT_OK.
        type(pin, "9999");
        assertEquals(app.getString(R.string.incorrect_pin), text(pin, R.id.pin_txt));
        assertFalse(pin.isFinishing());
        pin.onBackPressed();
        assertFalse("back does not skip the PIN", pin.isFinishing());
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // Robolectric does not link the two activities, so the result is handed to home by hand.
        // Home then runs PRACTICE_NOW by opening the tools list.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        next(home, Act_tools_list.class);
    }

    @Test
    public void anAngerLogNotificationOpensANewAngerLogEntry() {
        AppUtils.markFirstTimeDone(app);
        // No PIN is set, so home acts on the action straight away and opens a new anger log entry.
        Intent start = new Intent(app, Act_splash.class).putExtra("notif_action", Constants.OPEN_ANGER_LOG);
        Activity splash = Robolectric.buildActivity(Act_splash.class, start).setup().get();
        Activity home = open(next(splash, Act_home.class));
        Intent log = next(home, Act_anger_log.class);
        assertTrue(log.getBooleanExtra("start_new", false));
    }

    @Test
    public void comingBackAfterAMinuteAwayAsksForThePinButMovingBetweenScreensDoesNot() {
        AppUtils.markFirstTimeDone(app);
        setPin("1234");
        ActivityController<Act_home> home = Robolectric.buildActivity(Act_home.class).setup();
        // Clears the starts queued by setting up home, so only a PIN start can show up below.
        shadowOf(app).clearNextStartedActivities();
        // Away for 30 s: no PIN.
        leave(home, 30);
        home.restart().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Away for 60 s: the PIN screen.
        leave(home, 60);
        home.restart().resume();
        assertEquals(Act_show_insert_pin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Home opens Resources, which takes the focus; a minute later Up returns to home: no PIN.
        home.windowFocusChanged(true);
        home.windowFocusChanged(false);
        home.pause();
        ActivityController<Act_content> resources = Robolectric.buildActivity(Act_content.class,
                new Intent(app, Act_content.class).putExtra("file", Constants.CONTENT_DIR + "/" + Constants.CRISIS_SUPPORT_FILE)).setup();
        resources.windowFocusChanged(true);
        home.stop();
        // The 90 seconds pass while Resources is in front, so the test checks that time spent on
        // another of the app's screens does not count as time away.
        app.setSessionStart(app.getSessionStart() - 90_000L);
        resources.windowFocusChanged(false);
        resources.pause();
        home.restart().resume();
        home.windowFocusChanged(true);
        resources.stop();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingWithBackFromTheRootScreenAndComingBackAfterAMinuteAsksForThePin() {
        AppUtils.markFirstTimeDone(app);
        setPin("1234");
        ActivityController<Act_home> home = Robolectric.buildActivity(Act_home.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // Home gets focus first, so the back press comes from a focused root screen.
        home.windowFocusChanged(true);
        home.get().onBackPressed();
        // Back on the root screen may move its task to the back (Android 12 on) instead of finishing it.
        shadowOf(home.get()).resetIsFinishing();
        leave(home, 90);
        home.restart().resume();
        assertEquals(Act_show_insert_pin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setChangeAndRemoveThePin() {
        // Turn on: the PIN twice; a different second one is refused.
        Activity set = open(new Intent(app, Act_set_pin.class).putExtra("add", true));
        assertEquals(app.getString(R.string.enter_4_digit_pin), text(set, R.id.pin_txt));
        type(set, "1234");
        assertEquals(app.getString(R.string.confirm_pin), text(set, R.id.pin_txt));
        type(set, "1235");
        assertEquals(app.getString(R.string.pins_no_match), text(set, R.id.pin_txt));
        // After a mismatch nothing is stored. The next four digits are checked against the first
        // entry again and then stored.
        assertNull(pin());
        type(set, "1234");
        assertEquals("1234", pin());
        // The set screen finishes only after a delay, so the looper is moved forward 300 ms before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        // Change: the old PIN first (a wrong one is refused), then the new one.
        Activity change = open(new Intent(app, Act_change_pin.class));
        type(change, "4321");
        assertEquals(app.getString(R.string.incorrect_pin), text(change, R.id.pin_txt));
        type(change, "1234");
        assertEquals(app.getString(R.string.set_your_new_pin), text(change, R.id.pin_txt));
        type(change, "5678");
        assertEquals("5678", pin());
        // Unlike the set screen, the change screen has finished without any extra idling.
        assertTrue(change.isFinishing());

        // Turn off: only with the current PIN.
        Activity remove = open(new Intent(app, Act_set_pin.class).putExtra("add", false));
        // With add set to false the screen asks for the current PIN. A stale one is refused and
        // the stored PIN is kept.
        assertEquals(app.getString(R.string.enter_your_pin), text(remove, R.id.pin_txt));
        type(remove, "1234");
        assertEquals(app.getString(R.string.incorrect_pin), text(remove, R.id.pin_txt));
        assertEquals("5678", pin());
        type(remove, "5678");
        assertNull(pin());
        // Removal uses the same delayed finish as setting.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertTrue(remove.isFinishing());
    }

    @Test
    public void deleteInTheFirstPinBoxSubmitsNothing() {
        setPin("1234");
        for (Intent intent : new Intent[]{new Intent(app, Act_show_insert_pin.class), new Intent(app, Act_change_pin.class),
                new Intent(app, Act_set_pin.class).putExtra("add", false), new Intent(app, Act_set_pin.class).putExtra("add", true)}) {
            Activity pin = open(intent);
            String asked = text(pin, R.id.pin_txt);
            pin.findViewById(R.id.pin_edt_1).requestFocus();
            // the box deletes its placeholder on key down and moves back to the fourth box; the key up reaches the screen there
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            shadowOf(Looper.getMainLooper()).idle();
            // The short class name tells which screen failed. An unchanged prompt and the
            // unchanged PIN below show that nothing was submitted.
            assertEquals(intent.getComponent().getShortClassName(), asked, text(pin, R.id.pin_txt));
        }
        assertEquals("1234", pin());
    }

    @Test
    public void appStartsAnalyticsAndLogsSessionStartAndEnd() {
        // Recorded events are static, so they are cleared first.
        Analytics.clearRecordedEvents();
        // Setting up the startup provider runs the androidx startup initializers, which connect
        // the app to the process lifecycle.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "gov.va.mobilehealth.ncptsd.aims.androidx-startup");
        ActivityController<Act_welcome> screen = Robolectric.buildActivity(Act_welcome.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        // Moving the foreground mark back 90 seconds makes the session at least 90 seconds long.
        app.setForegroundTime(app.getForegroundTime() - 90_000);
        screen.pause().stop();
        // ProcessLifecycleOwner reports the stop only after a short delay, so the looper is moved
        // forward one second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Earlier tests' Application objects stay observers of the one process lifecycle: look for ours.
        List<String> names = new ArrayList<>();
        long longest = -1;
        for (Analytics.Event event : Analytics.getRecordedEvents()) {
            names.add(event.getName());
            if (event.getName().equals("session_end")) {
                longest = Math.max(longest, (Long) event.getProperties().get("value2"));
            }
        }
        assertTrue(names.toString(), names.contains("first_session_start"));
        assertTrue(names.toString(), longest >= 90);
        // After the first session the first-session flag is stored as false.
        assertFalse(AppUtils.getPreferenceBoolean(app, "first_session_start_aims", true));
    }

    private static Activity open(Intent intent) {
        // Unchecked because the class is loaded by name from the intent. A missing class becomes
        // an AssertionError, so the test fails.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // whatever those steps posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing start is compared as null, which gives a readable assertion message instead of
        // a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Leaves the app from this screen (focus lost, then stopped), as pressing Home does, and stays
     * away for the given time (the app's clock is the real one: its mark is moved back instead).
     */
    private void leave(ActivityController<? extends Activity> screen, int seconds) {
        screen.windowFocusChanged(false);
        // The order is focus loss, then pause, then stop, as when the user leaves the app.
        screen.pause().stop();
        app.setSessionStart(app.getSessionStart() - seconds * 1000L);
    }

    /** Types the digits into the PIN boxes, one box after the other, as the screen moves focus. */
    private static void type(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            View focused = activity.getWindow().getDecorView().findFocus();
            // When no EditText has focus, for example after the screen clears its boxes, typing
            // starts again at the first box.
            EditText box = focused instanceof EditText ? (EditText) focused : activity.findViewById(R.id.pin_edt_1);
            box.requestFocus();
            box.setText(String.valueOf(digit));
            // Idling after each digit lets the screen's posted focus move finish before the next
            // digit is typed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void setPin(String pin) {
        // commit() writes the value synchronously, so activities opened next can read it.
        AppUtils.getPreferencesEditor(app).putString("pin", pin).commit();
    }

    private String pin() {
        return AppUtils.getPreferences(app).getString("pin", null);
    }
}
