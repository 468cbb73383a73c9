/*
 * Answers the anger-log alarm: while ReminderScheduler reports that reminder as activated, it
 * re-arms the next reminder first and then posts notification 3. A tap on the body or on the yes
 * action starts Act_splash with onNotificationStart set, and the action also carries
 * Constants.OPEN_ANGER_LOG. The later action broadcasts to LaterReceiver, which cancels id 3.
 * Before Android O the notification sets its own sound, vibration, lights and high priority; from
 * O on it is posted to a channel named by a string resource and is set to auto-cancel.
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

public class AlarmReceiverAngerLog extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the reminder off, the broadcast is dropped: nothing is re-armed and nothing is
        // shown, so an alarm that still fires after the reminder is turned off stays silent.
        if(ReminderScheduler.isAngerLogActivated(context)) {
            // immediately set the reminder for the next date, as the practice reminder does
            ReminderScheduler.setAngerLogReminder(context, true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // main action for the notification
            Intent openNotifIntent = new Intent(context, Act_splash.class);
            // SINGLE_TOP hands the intent to an Act_splash already at the top of the task instead
            // of stacking a second copy.
            openNotifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openNotifIntent.putExtra("onNotificationStart", true);
            // The id 3 appears in every notification_id extra and in both notify calls; changing
            // one without the others makes LaterReceiver cancel a different notification.
            openNotifIntent.putExtra("notification_id", 3);

            // additional action for the notification
            Intent openActionIntent = new Intent(context, Act_splash.class);
            openActionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openActionIntent.putExtra("onNotificationStart", true);
            openActionIntent.putExtra("notif_action", Constants.OPEN_ANGER_LOG);
            openActionIntent.putExtra("notification_id", 3);

            // "later" action: dismisses the notification
            Intent closeIntent = new Intent(context, LaterReceiver.class);
            closeIntent.putExtra("notification_id", 3);

            // Request codes 3, 103 and 203 keep the PendingIntents apart. The two activity intents
            // target the same component and differ only in extras, which PendingIntent matching
            // ignores, so under one shared code FLAG_UPDATE_CURRENT would fold them into a single
            // PendingIntent. Each receiver uses its notification id plus 0, 100 and 200.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 3, openNotifIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            PendingIntent contentActionIntent = PendingIntent.getActivity(context, 103, openActionIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(context, 203, closeIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            // Channels do not exist before O, so sound, vibration, lights and priority are set on
            // the notification itself; from O on the channel controls them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_notif)
                        .setContentTitle(context.getString(R.string.al_notif_title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.al_notif_text)))
                        .setVibrate(new long[1000])
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLights(ContextCompat.getColor(context, R.color.background), 1500, 2500)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .addAction(R.drawable.check_icn, context.getString(R.string.yes_open_anger_log), contentActionIntent)
                        .addAction(R.drawable.x_white, context.getString(R.string.later), pendingCloseIntent)
                        .setContentIntent(contentIntent)
                        .setContentText(context.getString(R.string.al_notif_text)).build();
                // Setting DEFAULT_SOUND and DEFAULT_VIBRATE in defaults makes the system use its
                // default sound and vibration instead of the values passed to the builder.
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                notificationManager.notify(3, notification);
            } else {
                // On O and later a notification posted to a channel that was never created is not
                // shown; this receiver only names the channel and does not create it.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id))
                        .setSmallIcon(R.drawable.icon_notif)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.al_notif_text)))
                        .setAutoCancel(true)
                        .addAction(R.drawable.check_icn, context.getString(R.string.yes_open_anger_log), contentActionIntent)
                        .addAction(R.drawable.x_white, context.getString(R.string.later), pendingCloseIntent)
                        .setContentText(context.getString(R.string.al_notif_text))
                        .setContentIntent(contentIntent);
                // Posting under id 3 replaces an anger-log notification that is still showing
                // instead of adding another.
                notificationManager.notify(3, mBuilder.build());
            }
        }
    }
}
