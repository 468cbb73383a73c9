/*
 * Robolectric tests that reach the reminders screen the way a user does and drive it through
 * clicks, popup menus and picker dialogs. The path is always splash, then home, then home's
 * toolbar item, then the reminders screen. Each test checks that three places agree: the stored
 * preferences, the alarms held by the shadow AlarmManager, and the text on screen. Expected
 * trigger times are worked out separately by next() from the current clock, so results depend on
 * when the test runs. The main looper is idled after each interaction so that posted work finishes
 * before anything is asserted.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import app.picker.NumberPickerDialog;
import app.picker.AccessibleTimePickerDialog;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Receivers.AlarmReceiverAngerLog;
import gov.va.mobilehealth.ncptsd.aims.Receivers.AlarmReceiverPractice;

import static org.junit.Assert.assertArrayEquals;import services.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The reminder settings screen, opened from home's toolbar as a user does. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The Robolectric application, used both for preference reads and for lookups of alarms and
     * started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing preferences means every reminder starts off, with no stored frequency, day or
        // time.
        AppUtils.getPreferences(app).edit().clear().commit();
        // With first run marked done, splash goes straight to home instead of the licence screen.
        AppUtils.markFirstTimeDone(app);
        // This is a static flag, so it keeps its value between tests in one JVM and has to be
        // reset here.
        SessionLockActivity.lockPending = false;
        // The exact-alarm setting is static in ShadowAlarmManager, and one test below turns it
        // off, so each test turns it back on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // home binds its background service, as the system does
        Intent bind = new Intent(app, BackgroundService.class);
        // The binder comes from a BackgroundService that setupService has already created, so
        // home's bindService connects to a real service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BackgroundService.class).onBind(bind));
    }

    @Test
    public void practiceReminderOnAtAPickedTimeSetsTheAlarmAtThatTime() {
        Activity screen = openFromHome();
        // Opening the screen asks for POST_NOTIFICATIONS, and while the reminder is off its
        // control rows stay hidden.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(View.GONE, screen.findViewById(R.id.reminders_practice_control_layout).getVisibility());

        // Tapping the row turns the switch on. The frequency defaults to Daily, so the weekday row
        // stays hidden.
        screen.findViewById(R.id.reminders_layout_practice).performClick();
        assertTrue(((SwitchCompat) screen.findViewById(R.id.reminders_switch_practice)).isChecked());
        assertEquals("Daily", text(screen, R.id.reminders_practice_txt_frequency));
        assertEquals(View.GONE, screen.findViewById(R.id.reminders_practice_day).getVisibility());

        screen.findViewById(R.id.reminders_practice_time).performClick();
        // TalkBack is off here, so the latest dialog is the platform TimePickerDialog and not the
        // accessible picker used in the next test.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 7:15 directly without touching the wheels, and the positive button then
        // applies it.
        picker.updateTime(7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // If the test runs at 08:00, today's 07:15 is not after now, so the expected time is
        // tomorrow at 07:15:00.000. The stored preference and the alarm must both equal it
        // exactly.
        long expected = next(7, 15, -1);
        assertEquals(expected, AppUtils.getPreferences(app).getLong("reminder_practice_time", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(AlarmReceiverPractice.class);
        assertEquals(expected, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(51, shadowOf(alarm.operation).getRequestCode());
        // The expected text assumes a 12-hour format, and text() turns a narrow no-break space
        // into a plain space before comparing.
        assertEquals("7:15 AM", text(screen, R.id.reminders_practice_txt_time));
    }

    @Test
    public void withTalkBackTheWeeklyDayAndTimeComeFromTheAccessiblePickers() {
        // Both accessibility and touch exploration are switched on before the screen opens, and
        // with them the screen uses the accessible pickers.
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        Activity screen = openFromHome();
        screen.findViewById(R.id.reminders_layout_practice).performClick();
        screen.findViewById(R.id.reminders_practice_frequency).performClick();
        choose("Weekly");
        // The menu title is "Weekly", but the stored value is lower-case "weekly".
        assertEquals("weekly", AppUtils.getPreferences(app).getString("reminder_practice_frequency", null));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reminders_practice_day).getVisibility());

        screen.findViewById(R.id.reminders_practice_day).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        assertTrue(days instanceof NumberPickerDialog);
        // In the accessible day dialog the days are chosen from a popup menu opened by tapping
        // this layout, not from a wheel.
        days.findViewById(R.id.number_picker_layout).performClick();
        choose("Friday");
        assertEquals("Friday", text(days, R.id.number_picker_txt));
        days.findViewById(R.id.number_picker_txt_confirm).performClick();
        idle();

        screen.findViewById(R.id.reminders_practice_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        assertTrue(time instanceof AccessibleTimePickerDialog);
        // Hour, minute and AM/PM each come from their own popup menu. The confirm button's id is
        // duration_picker_txt_confirm.
        time.findViewById(R.id.time_picker_hour_layout).performClick();
        choose("8");
        time.findViewById(R.id.time_picker_minutes_layout).performClick();
        choose("30");
        time.findViewById(R.id.time_picker_ampm_layout).performClick();
        choose("PM");
        time.findViewById(R.id.duration_picker_txt_confirm).performClick();
        idle();

        // 8:30 PM is 20:30. If the test runs on a Friday at 21:00, today's 20:30 is already past,
        // so next() moves ahead seven days to the next Friday.
        long expected = next(20, 30, Calendar.FRIDAY);
        assertEquals(expected, alarm(AlarmReceiverPractice.class).triggerAtTime);
        assertEquals("Friday", text(screen, R.id.reminders_practice_txt_day));
        assertEquals("8:30 PM", text(screen, R.id.reminders_practice_txt_time));
    }

    @Test
    public void angerLogReminderStartsWeeklyOnMondayAndTakesADayFromTheWheel() {
        Activity screen = openFromHome();
        // Turning the anger log on picks Weekly, Monday, at the current hour and minute.
        screen.findViewById(R.id.reminders_layout_anger_log).performClick();
        assertEquals("Weekly", text(screen, R.id.reminders_anger_log_txt_frequency));
        assertEquals("Monday", text(screen, R.id.reminders_anger_log_txt_day));
        Calendar now = Calendar.getInstance();
        // next() zeroes seconds and milliseconds, so on a Monday the current minute is never after
        // now. The expected time is then the following Monday.
        long expected = next(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), Calendar.MONDAY);
        assertEquals(expected, alarm(AlarmReceiverAngerLog.class).triggerAtTime);

        // Without TalkBack the day comes from the wheel picker.
        screen.findViewById(R.id.reminders_anger_log_day).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        NumberPicker wheel = days.findViewById(R.id.number_picker_picker);
        // The wheel starts at index 0 for the default day. Index 2 is Wednesday, so setValue(2)
        // picks it.
        assertEquals(0, wheel.getValue());
        assertEquals("Wednesday", wheel.getDisplayedValues()[2]);
        wheel.setValue(2);
        days.findViewById(R.id.number_picker_txt_confirm).performClick();
        idle();
        assertEquals("Wednesday", text(screen, R.id.reminders_anger_log_txt_day));
        assertEquals(next(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), Calendar.WEDNESDAY), alarm(AlarmReceiverAngerLog.class).triggerAtTime);

        // Daily from the menu keeps the hour and drops the day row.
        screen.findViewById(R.id.reminders_anger_log_frequency).performClick();
        // Switching to Daily keeps the hour and minute and allows any weekday, so the expected
        // time is the next occurrence of that minute.
        choose("Daily");
        assertEquals(View.GONE, screen.findViewById(R.id.reminders_anger_log_day).getVisibility());
        assertEquals(next(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), -1), alarm(AlarmReceiverAngerLog.class).triggerAtTime);

        // A second tap turns the reminder off. No alarm remains at all, because this test never
        // switched the practice reminder on.
        screen.findViewById(R.id.reminders_layout_anger_log).performClick();
        assertFalse(AppUtils.getPreferences(app).getBoolean("reminder_anger_log_activated", true));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.reminders_anger_log_control_layout).getVisibility());
    }

    @Test
    public void incidentReminderStoresOnOffAndItsMinutes() {
        Activity screen = openFromHome();
        screen.findViewById(R.id.reminders_layout_incident).performClick();
        // Turning the incident reminder on stores 15 minutes as the default and shows the check
        // mark on the 15 row.
        assertTrue(AppUtils.getPreferences(app).getBoolean("reminder_incident_activated", false));
        assertEquals(15, AppUtils.getPreferences(app).getInt("reminder_incident_minutes", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reminders_incident_15_image).getVisibility());

        // Choosing 30 moves the check mark and overwrites the stored minutes.
        screen.findViewById(R.id.reminders_incident_30_layout).performClick();
        assertEquals(30, AppUtils.getPreferences(app).getInt("reminder_incident_minutes", 0));
        assertEquals(View.GONE, screen.findViewById(R.id.reminders_incident_15_image).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reminders_incident_30_image).getVisibility());
        // The alarm waits for a tool to be used.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        screen.findViewById(R.id.reminders_layout_incident).performClick();
        assertFalse(AppUtils.getPreferences(app).getBoolean("reminder_incident_activated", true));
        assertEquals(View.GONE, screen.findViewById(R.id.reminders_incident_control_layout).getVisibility());
    }

    @Test
    public void infoIconsOpenTheirHelpPages() throws Exception {
        Activity screen = openFromHome();
        // These are parallel arrays: icons[i] opens files[i].
        int[] icons = {R.id.reminders_image_incident_info, R.id.reminders_image_practice_info, R.id.reminders_image_anger_log_info};
        String[] files = {Constants.incidentHelpFile, Constants.practiceHelpFile, Constants.angerLogHelpFile};
        for (int i = 0; i < icons.length; i++) {
            screen.findViewById(icons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent help = shadowOf(screen).getNextStartedActivity();
            assertEquals(Act_content.class.getName(), help.getComponent().getClassName());
            assertEquals(files[i], help.getStringExtra("file"));
            // The help asset is JSON whose first block is a title. The content of the second block
            // must appear somewhere on the opened page.
            JSONArray blocks = new JSONArray(AppUtils.readAssetText(app, files[i]));
            assertEquals("title", blocks.getJSONObject(0).getString("type"));
            // The help page is built from the very intent the icon started.
            Activity page = Robolectric.buildActivity(Act_content.class, help).setup().get();
            assertTrue(files[i], shows(page.getWindow().getDecorView(), blocks.getJSONObject(1).getString("content")));
        }
    }

    @Test
    public void withoutTheExactAlarmPermissionItsSettingsPageOpensInstead() {
        // The permission is denied before the screen opens, so the first attempt to turn a
        // reminder on meets it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Activity screen = openFromHome();
        // Opening from home queues the splash and home starts. Clearing them leaves the settings
        // intent as the next one.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.reminders_layout_practice).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The data URI names this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Without the permission, no alarm is scheduled.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    // --- helpers

    /** The launcher, then home's toolbar item "Reminders". */
    private Activity openFromHome() {
        // Splash starts home. Home is built from that intent and idled so its start-up work
        // finishes before the menu is used.
        Activity splash = Robolectric.buildActivity(Act_splash.class).setup().get();
        Intent homeIntent = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Act_home.class, homeIntent).setup().get();
        idle();
        shadowOf(home).clickMenuItem(R.id.action_home_reminders);
        Intent open = shadowOf(home).getNextStartedActivity();
        // The menu item must start the reminders screen and nothing else. The screen is built from
        // that same intent.
        assertEquals(Act_reminders.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(Act_reminders.class, open).setup().get();
        idle();
        return screen;
    }

    /** Taps the item with this title in the popup menu that is showing. */
    private void choose(String title) {
        // The click that opens the popup may be posted, so the looper is idled before the latest
        // popup window is read.
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        ListView list = list(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are compared exactly and case-sensitively. performItemClick is passed a null
            // view, and a missing title fails the test.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no item " + title);
    }

    /**
     * A depth-first search that returns the first ListView under the view, or null when none is
     * found.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = list(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns true if any TextView in the subtree, buttons included, contains the text as a
     * substring.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The next time at hour:minute after now, on the given weekday (or any day with -1). */
    static long next(int hour, int minute, int weekday) {
        Calendar now = Calendar.getInstance();
        // Cloning now makes the candidate and the comparison point share the same instant.
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The loop moves forward one day at a time until the candidate is strictly after now and,
        // if a weekday was given, falls on it. That takes at most seven steps.
        while (!c.after(now) || (weekday != -1 && c.get(Calendar.DAY_OF_WEEK) != weekday)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * Returns the first scheduled alarm whose saved intent targets the given receiver class.
     * Because fail throws, the final return is never reached.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        fail("no alarm for " + receiver.getSimpleName());
        return null;
    }

    private static String text(Object parent, int id) {
        // A parent that is not an Activity is cast to Dialog.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        // Some time formats put U+202F before AM or PM, so it is replaced with a plain space to
        // let the expected strings match.
        return ((TextView) view).getText().toString().replace('\u202f', ' ');
    }

    private static void idle() {
        // This runs every task that is due now on the main looper without moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
