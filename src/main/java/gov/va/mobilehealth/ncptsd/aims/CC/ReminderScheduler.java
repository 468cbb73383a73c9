/*
 * Keeps three reminders, anger log, practice and incident, as SharedPreferences flags, times,
 * frequencies and minutes, and arms or cancels exact one-shot broadcast alarms for them. Each
 * reminder pairs a fixed request code (52 anger log, 51 practice, 50 incident) with its own
 * receiver class. scheduleAlarm and cancelAlarm build the PendingIntent from the same pair, which
 * is how a cancel finds the alarm set earlier. setAngerLogReminder and setPracticeReminder write
 * the flag, fill in a default time if none is stored, work out the next trigger with
 * nextDailyOccurrence or nextWeeklyTimeOnDay, and schedule it. The incident reminder is armed
 * separately by scheduleIncidentReminder. The picker methods choose an accessible or standard
 * dialog through PlanCatalog.isAccessibilityActive and return focus to the given view after
 * dismissal.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.AlarmManagerCompat;

import app.picker.NumberPickerDialog;
import app.picker.AccessibleTimePickerDialog;

import gov.va.mobilehealth.ncptsd.aims.Receivers.AlarmReceiverAngerLog;
import gov.va.mobilehealth.ncptsd.aims.Receivers.AlarmReceiverIncident;
import gov.va.mobilehealth.ncptsd.aims.Receivers.AlarmReceiverPractice;

import java.util.Calendar;

public class ReminderScheduler {
/**
 * Despite its name, delayMillis is passed on as the absolute wall-clock trigger time, not as an
 * offset from now.
 */
private static void scheduleAlarm(Context context, long delayMillis, int requestCode, Class<?> receiverClass) {
    Intent intent = new Intent(context, receiverClass);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // With FLAG_UPDATE_CURRENT and the same request code and receiver, the existing PendingIntent
    // is reused. AlarmManager then replaces the earlier alarm instead of adding a second one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
    );

    setExactAlarm(context, delayMillis, pendingIntent);
}

public static void cancelAlarm(Context context, String tag, int requestCode, Class<?> receiverClass) {
    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
    // apply() writes asynchronously. The set*Reminder callers have already committed the same key
    // as false before calling this.
    editor.putBoolean(tag, false).apply();

    // This intent carries no flags, but PendingIntent matching ignores intent flags, so it still
    // matches the one built in scheduleAlarm.
    Intent intent = new Intent(context, receiverClass);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
    );

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) {
        alarmManager.cancel(pendingIntent);
    }
}

private static boolean isAfter(Calendar calendarA, Calendar calendarB) {
    // The comparison is strict, so a computed time equal to now counts as passed and is pushed
    // forward by the callers.
    return calendarA.getTimeInMillis() - calendarB.getTimeInMillis() > 0;
}

/**
 * Only the anger log key defaults to weekly. Every other key defaults to daily when nothing is
 * stored.
 */
public static String getFrequency(Context context, String key) {
    if (key.equals("reminder_anger_log_frequency")) {
        return AppUtils.getPreferences(context).getString(key, "weekly");
    } else {
        return AppUtils.getPreferences(context).getString(key, "daily");
    }
}

public static int getIncidentMinutes(Context context) {
    // -1 means minutes were never saved. setIncidentReminder replaces it with 15.
    return AppUtils.getPreferences(context).getInt("reminder_incident_minutes", -1);
}

public static long getLongPreference(Context context, String key) {
    // -1 means no value is stored. The set*Reminder methods treat it as "no time chosen yet".
    return AppUtils.getPreferences(context).getLong(key, -1);
}

public static boolean isAngerLogActivated(Context context) {
    return AppUtils.getPreferences(context).getBoolean("reminder_anger_log_activated", false);
}

public static boolean isIncidentActivated(Context context) {
    return AppUtils.getPreferences(context).getBoolean("reminder_incident_activated", false);
}

public static boolean isPracticeActivated(Context context) {
    return AppUtils.getPreferences(context).getBoolean("reminder_practice_activated", false);
}

public static void showTimePicker(final Activity activity,
                                  final String tag,
                                  final View view,
                                  TimePickerDialog.OnTimeSetListener onTimeSetListener,
                                  AccessibleTimePickerDialog.OnTimeSelectedListener onTimeSelectedListener,
                                  long previousTime) {
    Calendar myCalendar = Calendar.getInstance();
    // Only the standard dialog uses the hour and minute read here, in the device time zone. The
    // accessible dialog receives previousTime as it is.
    myCalendar.setTimeInMillis(previousTime);
    int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
    int minute = myCalendar.get(Calendar.MINUTE);

    if (PlanCatalog.isAccessibilityActive(activity)) {
        // Accessible time picker
        AccessibleTimePickerDialog timePickerDialog = new AccessibleTimePickerDialog(activity);
        timePickerDialog.showTimePicker(tag, previousTime, onTimeSelectedListener);
        timePickerDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        timePickerDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        timePickerDialog.show();
    } else {
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                activity,
                onTimeSetListener,
                hour, minute,
                false);
        timePickerDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        timePickerDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        timePickerDialog.show();
    }
}

/**
 * Two different NumberPickerDialog classes are used: the imported app.picker one for accessibility
 * and the CC one otherwise, each with its own listener type.
 */
public static void showSelectionDialog(final Activity activity,
                                       final String tag,
                                       final View view,
                                       int previousFrequency,
                                       gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog.OnValueSelectedListener onValueSelectedListener,
                                       NumberPickerDialog.OnNumberSelectedListener onNumberSelectedListener) {
    if (PlanCatalog.isAccessibilityActive(activity)) {
        // Accessible list picker
        NumberPickerDialog pickerDialog = new NumberPickerDialog(activity);
        // The accessible picker is passed 7 here and the list picker 6 below. Both use
        // Constants.pickerValues.
        pickerDialog.showNumberPicker(tag, previousFrequency, 7, Constants.pickerValues, onNumberSelectedListener);
        pickerDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        pickerDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        pickerDialog.show();
    } else {
        gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog pickerDialog = new gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog(activity);
        pickerDialog.showListPicker(previousFrequency, 6, Constants.pickerValues, onValueSelectedListener);

        pickerDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        pickerDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PlanCatalog.focusViewDelayed(view);
            }
        });
        pickerDialog.show();
    }
}

public static void setAngerLogReminder(Context context, boolean isActivated) {
    // IF (false): Cancel Alarms
    // IF (true): Activate Alarms for Anger Log
    if (isActivated) {
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
        // commit() writes synchronously, so the flag is stored before the alarm is computed.
        editor.putBoolean("reminder_anger_log_activated", true).commit();

        long time = getLongPreference(context, "reminder_anger_log_time");
        String frequency = getFrequency(context, "reminder_anger_log_frequency");
        // If no time was ever stored, default to Monday at the current time of day
        if (time == -1) {
            Calendar calendar = Calendar.getInstance();
            // Moving to Monday within the current calendar week makes the default day Monday. The
            // hour and minute still come from now.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            // Example: on a Monday at 10:30:15 this gives Monday 10:30:00, which is not after now,
            // so it becomes the following Monday at 10:30. On a Wednesday the past Monday likewise
            // moves to the next one.
            time = nextWeeklyTimeOnDay(Calendar.MONDAY, calendar.getTimeInMillis());
            SharedPreferences.Editor editor2 = AppUtils.getPreferencesEditor(context);
            // The default is stored, so later calls reuse the same day and time instead of
            // recomputing them.
            editor2.putLong("reminder_anger_log_time", time).commit();
        }
        Calendar calendar = Calendar.getInstance();
        // This calendar is read only for the day of the week in the weekly branch.
        calendar.setTimeInMillis(time);

        long nextTime;

        if (frequency.equals("daily")) {
            // Daily keeps only the hour and minute of the stored time and ignores its date.
            nextTime = nextDailyOccurrence(time);
        } else {
            // Weekly keeps both the weekday and the hour and minute of the stored time.
            nextTime = nextWeeklyTimeOnDay(calendar.get(Calendar.DAY_OF_WEEK), time);
        }

        // Request code 52 must match the one given to cancelAlarm below, or the cancel will not
        // find this alarm.
        scheduleAlarm(context, nextTime, 52, AlarmReceiverAngerLog.class);

    } else {
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
        editor.putBoolean("reminder_anger_log_activated", false).commit();

        cancelAlarm(context, "reminder_anger_log_activated", 52, AlarmReceiverAngerLog.class);
    }
}

public static void setExactAlarm(Context context, long triggerTimeMillis, PendingIntent pendingIntent) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // From Android 12 on, exact alarms need a permission the user can withdraw. When it is
    // missing, this call sets no alarm at all and opens the settings screen instead, and the
    // caller is not told.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        if (alarmManager.canScheduleExactAlarms()) {
            // Type 0 is RTC_WAKEUP: the trigger is wall-clock time and wakes the device, and it
            // fires in idle mode too.
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, 0, triggerTimeMillis, pendingIntent);
        } else {
            // Open system settings for exact alarm permission
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is required because the context may not be an Activity, for example a
            // receiver.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    } else {
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, 0, triggerTimeMillis, pendingIntent);
    }
}

public static void saveString(Context context, String key, String value) {
    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
    editor.putString(key, value).commit();
}

public static void scheduleIncidentReminder(Context context) {
    int minutes = getIncidentMinutes(context);
    // Example: at 14:07:42 with 15 minutes saved, the trigger is 14:22:00, because seconds are
    // zeroed. If nothing was saved, the -1 default puts the trigger in the past.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MINUTE, minutes);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    long time = calendar.getTimeInMillis();

    // Request code 50 matches the cancel in setIncidentReminder.
    scheduleAlarm(context, time, 50, AlarmReceiverIncident.class);
}

/**
 * Calculates next daily occurrence of a given milliseconds,
 * independently of day, month or year of the given time
 *
 * @param milliseconds reference time
 * @return time of the next occurrence of the given time
 */
public static long nextDailyOccurrence(long milliseconds) {
    Calendar now = Calendar.getInstance();
    Calendar reminderTime = Calendar.getInstance();
    Calendar nextAlarmTime = Calendar.getInstance();
    reminderTime.setTimeInMillis(milliseconds);

    // Retrieve hour and minutes from stored time
    int hour = reminderTime.get(Calendar.HOUR_OF_DAY);
    int minutes = reminderTime.get(Calendar.MINUTE);

    // Set alarm time with stored hour and minutes
    nextAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
    nextAlarmTime.set(Calendar.MINUTE, minutes);
    nextAlarmTime.set(Calendar.SECOND, 0);
    nextAlarmTime.set(Calendar.MILLISECOND, 0);

    // Move date to tomorrow if the calculated time is passed
    if (!isAfter(nextAlarmTime, now)) {
        // Adding to DAY_OF_MONTH rolls into the next month or year when needed. For example, a
        // stored 08:15 checked at 09:00 gives 08:15 tomorrow.
        nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
    }

    return nextAlarmTime.getTimeInMillis();
}

public static long nextDailyTime(int hour, int minutes) {
    Calendar now = Calendar.getInstance();
    Calendar newAlarmTime = Calendar.getInstance();
    newAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
    newAlarmTime.set(Calendar.MINUTE, minutes);
    // Milliseconds still hold the current value during the comparison and are zeroed only after
    // it. So with an hour and minute equal to now, the time counts as passed and moves to
    // tomorrow.
    newAlarmTime.set(Calendar.SECOND, 0);

    // Move date to tomorrow if the calculated time is passed
    if (!isAfter(newAlarmTime, now)) {
        newAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
    }
    newAlarmTime.set(Calendar.SECOND, 0);
    newAlarmTime.set(Calendar.MILLISECOND, 0);

    return newAlarmTime.getTimeInMillis();
}

/**
 * Calculates next weekly occurrence of the given day of the week starting from the given date
 *
 * @param dayOfTheWeek   day of the week to search for the next occurrence
 * @param referencedTime reference time
 * @return time of the next occurrence of the given day of the week
 */
public static long nextWeeklyTimeOnDay(int dayOfTheWeek, long referencedTime) {
    Calendar now = Calendar.getInstance();
    Calendar reminderTime = Calendar.getInstance();
    Calendar nextAlarmTime = Calendar.getInstance();
    reminderTime.setTimeInMillis(referencedTime);

    // Retrieve hour and minutes from stored time
    int hour = reminderTime.get(Calendar.HOUR_OF_DAY);
    int minutes = reminderTime.get(Calendar.MINUTE);

    // Setting DAY_OF_WEEK moves within the current calendar week, which depends on the locale's
    // first day of the week. The target can therefore land earlier in this week before the check
    // below.
    nextAlarmTime.set(Calendar.DAY_OF_WEEK, dayOfTheWeek);
    nextAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
    nextAlarmTime.set(Calendar.MINUTE, minutes);
    nextAlarmTime.set(Calendar.SECOND, 0);
    nextAlarmTime.set(Calendar.MILLISECOND, 0);

    // Move date to next week if the calculated time is passed
    if (!isAfter(nextAlarmTime, now)) {
        // Adding one week to WEEK_OF_MONTH adds seven days. For example, on a Thursday a Tuesday
        // 09:00 target first lands on this week's Tuesday, which has passed, and so becomes next
        // Tuesday.
        nextAlarmTime.add(Calendar.WEEK_OF_MONTH, 1);
    }

    return nextAlarmTime.getTimeInMillis();
}

/**
 * Calculates next weekly occurrence of the given hour and minute
 * on the day of the week of the given time
 *
 * @param hour           hour of the day
 * @param minute         minute of the hour
 * @param referencedTime reference time providing the day of the week
 * @return time of the next occurrence
 */
public static long nextWeeklyTime(int hour, int minute, long referencedTime) {
    Calendar now = Calendar.getInstance();
    Calendar reminderTime = Calendar.getInstance();
    Calendar nextAlarmTime = Calendar.getInstance();
    reminderTime.setTimeInMillis(referencedTime);

    // Set alarm time with the stored day of the week and the given hour and minutes
    nextAlarmTime.set(Calendar.DAY_OF_WEEK, reminderTime.get(Calendar.DAY_OF_WEEK));
    nextAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
    nextAlarmTime.set(Calendar.MINUTE, minute);
    nextAlarmTime.set(Calendar.SECOND, 0);
    nextAlarmTime.set(Calendar.MILLISECOND, 0);

    // Move date to next week if the calculated time is passed
    if (!isAfter(nextAlarmTime, now)) {
        nextAlarmTime.add(Calendar.WEEK_OF_MONTH, 1);
    }

    return nextAlarmTime.getTimeInMillis();
}

public static void saveIncidentMinutes(Context context, int minutes) {
    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
    editor.putInt("reminder_incident_minutes", minutes).commit();
}

public static void saveLong(Context context, String key, long value) {
    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
    editor.putLong(key, value).commit();
}

/**
 * Activating only writes the flag and a default of 15 minutes. No alarm is set here;
 * scheduleIncidentReminder arms it later using the stored minutes.
 */
public static void setIncidentReminder(Context context, boolean isActivated) {
    if (isActivated) {
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
        editor.putBoolean("reminder_incident_activated", true).commit();

        int minutes = getIncidentMinutes(context);

        // -1 is the sentinel from getIncidentMinutes for minutes never saved. Any value already
        // stored, including 0, is kept.
        if (minutes == -1) {
            // If never set, default to 15 minutes
            editor = AppUtils.getPreferencesEditor(context);
            editor.putInt("reminder_incident_minutes", 15).commit();
        }
    } else {
        SharedPreferences.Editor editor2 = AppUtils.getPreferencesEditor(context);
        editor2.putBoolean("reminder_incident_activated", false).commit();

        cancelAlarm(context, "reminder_incident_activated", 50, AlarmReceiverIncident.class);
    }
}

public static void setPracticeReminder(Context context, boolean isActivated) {
    if (isActivated) {
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
        editor.putBoolean("reminder_practice_activated", true).commit();

        // The same flow as setAngerLogReminder, with the practice keys. Here the frequency
        // defaults to daily, not weekly.
        long time = getLongPreference(context, "reminder_practice_time");
        String frequency = getFrequency(context, "reminder_practice_frequency");
        // If no time was ever stored, default to Monday at the current time of day
        if (time == -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            time = nextWeeklyTimeOnDay(Calendar.MONDAY, calendar.getTimeInMillis());
            SharedPreferences.Editor editor2 = AppUtils.getPreferencesEditor(context);
            editor2.putLong("reminder_practice_time", time).commit();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        long nextTime;

        if (frequency.equals("daily")) {
            nextTime = nextDailyOccurrence(time);
        } else {
            nextTime = nextWeeklyTimeOnDay(calendar.get(Calendar.DAY_OF_WEEK), time);
        }

        // Request code 51 and AlarmReceiverPractice must match the cancel below.
        scheduleAlarm(context, nextTime, 51, AlarmReceiverPractice.class);

    } else {
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(context);
        editor.putBoolean("reminder_practice_activated", false).commit();

        cancelAlarm(context, "reminder_practice_activated", 51, AlarmReceiverPractice.class);
    }
}

}
