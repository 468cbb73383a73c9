/*
 * Handles the practice reminder alarm. While ReminderScheduler reports the reminder as activated,
 * it adds one period to the time saved under reminder_practice_time, saves that time and calls
 * setPracticeReminder, then posts notification 2. The saved time therefore moves forward one day
 * or one week per firing. The body tap and the practice-now action open Act_splash, the action
 * carrying Constants.PRACTICE_NOW, and the later action has LaterReceiver cancel id 2. Builds for
 * pre-O and for O and later differ in the same way as in the other alarm receivers.
 */
package gov.va.mobilehealth.ncptsd.aims.Receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ReminderScheduler;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.Calendar;

public class AlarmReceiverPractice extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the reminder is off, the saved time is left unchanged, nothing is re-armed and no
        // notification is posted.
        if(ReminderScheduler.isPracticeActivated(context)) {
            Calendar cal = Calendar.getInstance();
            // Starting from the saved time rather than the current time keeps the configured time
            // of day even when the alarm is delivered late. For example, a reminder saved for
            // 09:00 that fires at 09:07 with daily frequency is saved again for 09:00 the next
            // day.
            cal.setTimeInMillis(ReminderScheduler.getLongPreference(context, "reminder_practice_time"));

            // immediately set the reminder for the next date
            if (ReminderScheduler.getFrequency(context, "reminder_practice_frequency").equals("daily")) {
                // Calendar.add rolls over month and year ends and keeps the wall-clock time across
                // daylight-saving changes. For example, 09:00 on the last day of a month becomes
                // 09:00 on the first day of the next.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                // Adding one week lands on the same weekday at the same time of day.
                cal.add(Calendar.WEEK_OF_YEAR, 1);
            }
            // Saving before setPracticeReminder means that any read of reminder_practice_time
            // during that call sees the advanced value rather than the one that just fired.
            ReminderScheduler.saveLong(context, "reminder_practice_time", cal.getTimeInMillis());
            ReminderScheduler.setPracticeReminder(context, true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // main action for the notification
            Intent openNotifIntent = new Intent(context, Act_splash.class);
            openNotifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openNotifIntent.putExtra("onNotificationStart", true);
            // The id 2 must match the other notification_id extras and both notify calls, so that
            // the later action cancels this notification.
            openNotifIntent.putExtra("notification_id", 2);

            // additional action for the notification
            Intent openActionIntent = new Intent(context, Act_splash.class);
            openActionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openActionIntent.putExtra("onNotificationStart", true);
            openActionIntent.putExtra("notif_action", Constants.PRACTICE_NOW);
            openActionIntent.putExtra("notification_id", 2);

            // "later" action: dismisses the notification
            Intent closeIntent = new Intent(context, LaterReceiver.class);
            closeIntent.putExtra("notification_id", 2);

            // Request codes 2, 102 and 202 follow the pattern of the notification id plus 0, 100
            // and 200. This keeps the two activity PendingIntents, which differ only in extras,
            // from being merged under FLAG_UPDATE_CURRENT.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2, openNotifIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            PendingIntent contentActionIntent = PendingIntent.getActivity(context, 102, openActionIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(context, 202, closeIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            // Channels do not exist before O, so sound, vibration, lights and priority are set on
            // the notification itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_notif)
                        .setContentTitle(context.getString(R.string.practice_notif_title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.practice_notif_text)))
                        .setVibrate(new long[1000])
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLights(ContextCompat.getColor(context, R.color.background), 1500, 2500)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .addAction(R.drawable.check_icn, context.getString(R.string.practice_now), contentActionIntent)
                        .addAction(R.drawable.x_white, context.getString(R.string.later), pendingCloseIntent)
                        .setContentIntent(contentIntent)
                        .setContentText(context.getString(R.string.practice_notif_text)).build();
                // With DEFAULT_SOUND and DEFAULT_VIBRATE set in defaults, the system uses its
                // default sound and vibration instead of the builder's values.
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                // Reusing id 2 replaces a practice notification that is still showing.
                notificationManager.notify(2, notification);
            } else {
                // On O and later the channel named by this string resource must already exist or
                // the notification is not shown; it is not created here.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id))
                        .setSmallIcon(R.drawable.icon_notif)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.practice_notif_text)))
                        .setAutoCancel(true)
                        .addAction(R.drawable.check_icn, context.getString(R.string.practice_now), contentActionIntent)
                        .addAction(R.drawable.x_white, context.getString(R.string.later), pendingCloseIntent)
                        .setContentText(context.getString(R.string.practice_notif_text))
                        .setContentIntent(contentIntent);
                notificationManager.notify(2, mBuilder.build());
            }
        }
    }
}
