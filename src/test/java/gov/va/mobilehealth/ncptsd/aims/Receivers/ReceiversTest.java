/*
 * Drives the reminder alarms from start to finish under Robolectric. Each test schedules alarms
 * through ReminderScheduler and fires them through the shadow alarm manager. It then checks the
 * next trigger time, the posted notification and where each action leads when opened through
 * Act_splash and Act_home. Every test starts from cleared preferences, with first-time setup
 * marked done and no session lock pending. The helpers find alarms by the receiver class in their
 * saved intent and notifications by their id. They idle the main looper after each step, so that
 * posted work has run before anything is asserted.
 */
package gov.va.mobilehealth.ncptsd.aims.Receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import app.anger.ui.AngerMeterFragment;
import app.model.Record;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tools_list;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.ReminderScheduler;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;
import services.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The alarms firing, their notifications and actions, and the alarms set again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the reads that follow see empty preferences and no
        // reminder settings left over from before.
        AppUtils.getPreferences(app).edit().clear().commit();
        AppUtils.markFirstTimeDone(app);
        // The flag is static, so its value would outlive a test unless it is reset here.
        SessionLockActivity.lockPending = false;
        // Tells the shadow alarm manager that exact alarms are allowed, as on a device that grants
        // this permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the launcher creates the channel
        PlanCatalog.createNotificationChannel(app);
        // home binds its background service, as the system does
        Intent bind = new Intent(app, BackgroundService.class);
        // The binder that home receives when it binds is the one from a BackgroundService that has
        // actually been set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BackgroundService.class).onBind(bind));
    }

    @Test
    public void practiceAlarmPostsItsNotificationAndSetsTheNextOneADayOrAWeekOn() {
        // Seconds and milliseconds are zeroed so that the stored reminder time sits on a whole
        // minute and the expected next time can be computed exactly.
        long firedAt = justNow();
        // Both frequencies run in one test, and each pass stores the same firedAt again, so each
        // expectation is one step after firedAt and not after the result of the first pass.
        for (String frequency : new String[]{"daily", "weekly"}) {
            AppUtils.getPreferences(app).edit().putBoolean("reminder_practice_activated", true)
                    .putString("reminder_practice_frequency", frequency).putLong("reminder_practice_time", firedAt).commit();
            ReminderScheduler.setPracticeReminder(app, true);
            // 51 is the request code that the practice alarm's PendingIntent must carry; fire
            // asserts it before firing.
            fire(AlarmReceiverPractice.class, 51);

            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(firedAt);
            // For example, a reminder at 09:00 on a Monday expects 09:00 on Tuesday when daily and
            // 09:00 on the next Monday when weekly; Calendar carries the date over month and year
            // ends.
            next.add(frequency.equals("daily") ? Calendar.DAY_OF_MONTH : Calendar.WEEK_OF_YEAR, 1);
            // The stored time and the newly set alarm must both move on by the same step.
            assertEquals(frequency, next.getTimeInMillis(), AppUtils.getPreferences(app).getLong("reminder_practice_time", 0));
            assertEquals(frequency, next.getTimeInMillis(), alarm(AlarmReceiverPractice.class).triggerAtTime);
        }
        // This is read after the loop, so it is the weekly pass's notification, which replaced the
        // daily one under the same id 2.
        Notification posted = notification(2);
        assertEquals(app.getString(R.string.notif_channel_id), posted.getChannelId());
        assertEquals(app.getString(R.string.practice_notif_text), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Practice now", posted.actions[0].title.toString());
        assertEquals("Later", posted.actions[1].title.toString());
    }

    @Test
    public void laterDismissesAndPracticeNowOpensTheToolsListThroughTheLauncher() throws Exception {
        ReminderScheduler.setPracticeReminder(app, true);
        fire(AlarmReceiverPractice.class, 51);
        Notification posted = notification(2);
        // The Later action's PendingIntent is sent directly, then the looper is idled so that
        // whatever it starts can run, and after that notification 2 must be gone.
        posted.actions[1].actionIntent.send();
        idle();
        assertNull(find(2));

        // Fires again to post a fresh notification, since Later removed the last one.
        fire(AlarmReceiverPractice.class, 51);
        Activity home = throughLauncher(notification(2).actions[0].actionIntent);
        assertNull("opening the app clears the notification", find(2));
        // The tools list must be the next activity that home starts, once splash has passed the
        // action on.
        assertEquals(Act_tools_list.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void angerLogAlarmPostsItsNotificationSetsTheNextAlarmAndOpensANewEntry() throws Exception {
        long firedAt = justNow();
        AppUtils.getPreferences(app).edit().putBoolean("reminder_anger_log_activated", true)
                .putLong("reminder_anger_log_time", firedAt).commit();
        ReminderScheduler.setAngerLogReminder(app, true);
        // 52 is the request code of the anger log alarm, and its notification uses id 3.
        fire(AlarmReceiverAngerLog.class, 52);

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(firedAt);
        // The anger log alarm is expected to move on by one week; no frequency setting is
        // involved.
        next.add(Calendar.WEEK_OF_YEAR, 1);
        assertEquals(next.getTimeInMillis(), alarm(AlarmReceiverAngerLog.class).triggerAtTime);
        Notification posted = notification(3);
        assertEquals(app.getString(R.string.al_notif_text), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Yes, open anger log", posted.actions[0].title.toString());

        Activity home = throughLauncher(posted.actions[0].actionIntent);
        Intent log = shadowOf(home).getNextStartedActivity();
        assertEquals(Act_anger_log.class.getName(), log.getComponent().getClassName());
        // false is the default here, so the assertion only passes if the start_new extra is
        // present and set to true.
        assertTrue(log.getBooleanExtra("start_new", false));
    }

    @Test
    public void incidentReminderFiresAfterAFavoriteToolIsUsedWithItOn() throws Exception {
        AppUtils.getPreferences(app).edit().putBoolean("reminder_incident_activated", true)
                .putInt("reminder_incident_minutes", 30).commit();
        // Splash runs first, as in the app, so that the favourites exist; get(0) throws unless
        // there is at least one.
        Activity splash = Robolectric.buildActivity(Act_splash.class).setup().get();
        Record favorite = ((App) app).getFavoriteTools(app).get(0);
        Act_tool_flow flow = Robolectric.buildActivity(Act_tool_flow.class,
                new Intent(app, Act_tool_flow.class).putExtra("tool", favorite)).setup().get();
        // back from the tool: rate the anger again and continue
        flow.addFragment(AngerMeterFragment.newInstance(favorite, 6, false), "meter");
        idle();
        flow.findViewById(R.id.anger_meter_btn_minus).performClick();
        // Minus and then continue are the taps on the meter that finish the flow and, with the
        // incident reminder on, set its alarm.
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();

        // The expected time is now plus the 30 stored minutes, rounded down to the minute, and a
        // one-minute tolerance either way absorbs the clock moving on during the test. For
        // example, at 10:15:40 the expected time is 10:45:00, and any trigger from 10:44:00 to
        // 10:46:00 passes.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(AlarmReceiverIncident.class);
        assertTrue(Math.abs(expected.getTimeInMillis() - alarm.triggerAtTime) <= 60000);
        // Request code 50 marks the incident alarm; its notification is posted with id 0.
        assertEquals(50, shadowOf(alarm.operation).getRequestCode());

        fire(AlarmReceiverIncident.class, 50);
        Notification posted = notification(0);
        assertEquals(app.getString(R.string.incident_notif_text), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Activity home = throughLauncher(posted.actions[0].actionIntent);
        assertEquals(Act_anger_log.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterARestartOrAnUpdateTheAlarmsAreSetAgain() {
        // Each broadcast starts from the same state: practice is set through the scheduler, the
        // anger log is only switched on in preferences, and then every alarm is cancelled, so only
        // the restart handling can set them again.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            AppUtils.getPreferences(app).edit().clear().commit();
            ReminderScheduler.setPracticeReminder(app, true);
            AppUtils.getPreferences(app).edit().putBoolean("reminder_anger_log_activated", true).commit();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
                alarmManager.cancel(alarm.operation);
            }
            app.sendBroadcast(new Intent(action));
            idle();
            // There must be exactly two alarms, one each for practice and the anger log, and
            // nothing else.
            assertEquals(action, 2, alarms().size());
            assertNotNull(alarm(AlarmReceiverPractice.class));
            assertNotNull(alarm(AlarmReceiverAngerLog.class));
        }
        // reminders that are off stay off
        AppUtils.getPreferences(app).edit().putBoolean("reminder_practice_activated", false)
                .putBoolean("reminder_anger_log_activated", false).commit();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            alarmManager.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms().isEmpty());
    }

    // --- helpers

    /** A reminder time that has just come. */
    private static long justNow() {
        // This is the current minute with its seconds and milliseconds zeroed; for example,
        // 14:07:35.250 gives 14:07:00.000, a time that is never in the future.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Fires the alarm set for this receiver as the alarm manager does. */
    private void fire(Class<?> receiver, int requestCode) {
        // The request-code check catches an alarm set with a different PendingIntent, which would
        // neither replace nor cancel the intended one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(receiver);
        assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
        // Idling afterwards lets the delivered broadcast, and the work it posts, run before the
        // caller asserts.
        shadowOf(alarmManager).fireAlarm(alarm);
        idle();
    }

    /** Opens the activity a notification action starts, as the system would, and follows it to home. */
    private Activity throughLauncher(PendingIntent action) {
        // The saved intent is the one the PendingIntent would start, and every action must open
        // Act_splash, which in turn must start home.
        Intent start = shadowOf(action).getSavedIntent();
        assertEquals(Act_splash.class.getName(), start.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(Act_splash.class, start).setup().get();
        Intent homeIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Act_home.class.getName(), homeIntent.getComponent().getClassName());
        // Home is built from the intent that splash started, so any extras that splash passed
        // along reach it.
        Activity home = Robolectric.buildActivity(Act_home.class, homeIntent).setup().get();
        idle();
        return home;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Alarms are matched on the receiver's class name in the saved intent, and the first
            // match is returned, so a second alarm for the same receiver stays hidden.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no alarm for " + receiver.getSimpleName());
        return null;
    }

    /**
     * Returns null when no notification with this id is showing, which the dismissal checks rely
     * on; notification() asserts one instead.
     */
    private Notification find(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    private Notification notification(int id) {
        Notification posted = find(id);
        assertNotNull("notification " + id, posted);
        return posted;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including broadcasts sent with sendBroadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
