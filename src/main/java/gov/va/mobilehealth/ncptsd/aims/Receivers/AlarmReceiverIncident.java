/*
 * Shows the incident notification, id 0, either when showIncidentNotification is called directly
 * or when an alarm broadcast arrives. onReceive posts it for a broadcast with any extras unless
 * useItNow is false. A broadcast with no extras gets it only while ReminderScheduler reports the
 * incident reminder as activated. Unlike the anger-log and practice receivers, nothing here
 * schedules the next alarm. The body tap and the action both open Act_splash, the action carrying
 * Constants.OPEN_ANGER_LOG, and the later action sends LaterReceiver the id to cancel.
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

public class AlarmReceiverIncident extends BroadcastReceiver {

   /**
    * Builds and posts notification 0 without checking any activation setting, so each caller
    * decides whether it should appear.
    */
   public void showIncidentNotification(Context context){
       NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

       // main action for the notification
       Intent openNotifIntent = new Intent(context, Act_splash.class);
       openNotifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       openNotifIntent.putExtra("onNotificationStart", true);
       openNotifIntent.putExtra("notification_id", 0);

       // additional action for the notification
       Intent openActionIntent = new Intent(context, Act_splash.class);
       // The action intent uses CLEAR_TOP where the body intent uses SINGLE_TOP, so activities
       // above an existing Act_splash in the task are finished before the intent reaches it.
       openActionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       openActionIntent.putExtra("onNotificationStart", true);
       openActionIntent.putExtra("notif_action", Constants.OPEN_ANGER_LOG);
       openActionIntent.putExtra("notification_id", 0);

       // "later" action: dismisses the notification
       Intent closeIntent = new Intent(context, LaterReceiver.class);
       // The id 0 here, in the other extras and in both notify calls must stay equal, or the later
       // action cancels a different notification.
       closeIntent.putExtra("notification_id", 0);

       // Request codes 0, 100 and 200 keep the three PendingIntents distinct, because matching
       // ignores extras and the two activity intents differ only there.
       PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openNotifIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
       // FLAG_CANCEL_CURRENT drops any existing PendingIntent for code 100 and creates a new one,
       // so the action button of an earlier notification stops working. The other two
       // PendingIntents are updated in place instead.
       PendingIntent contentActionIntent = PendingIntent.getActivity(context, 100, openActionIntent,  AppUtils.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
       PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(context, 200, closeIntent, AppUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

       // Before O there are no channels, so sound, vibration, lights and priority are set on the
       // notification itself.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
           Notification notification = new NotificationCompat.Builder(context)
                   .setSmallIcon(R.drawable.icon_notif)
                   .setContentTitle(context.getString(R.string.incident_notif_title))
                   .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.incident_notif_text)))
                   .setVibrate(new long[1000])
                   .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                   .setLights(ContextCompat.getColor(context, R.color.background), 1500, 2500)
                   .setPriority(NotificationCompat.PRIORITY_HIGH)
                   .addAction(R.drawable.check_icn, context.getString(R.string.open_anger_log), contentActionIntent)
                   .addAction(R.drawable.x_white, context.getString(R.string.later), pendingCloseIntent)
                   .setContentIntent(contentIntent)
                   .setContentText(context.getString(R.string.incident_notif_text)).build();
           // DEFAULT_SOUND and DEFAULT_VIBRATE make the system use its defaults in place of the
           // sound and vibration passed to the builder.
           notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
           // Reusing id 0 replaces a notification still showing rather than adding a second one.
           notificationManager.notify(0, notification);
       } else {
           // The channel named by this string resource must already exist on O and later for the
           // notification to be shown; it is not created here.
           NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_id))
                   .setSmallIcon(R.drawable.icon_notif)
                   .setContentTitle(context.getString(R.string.app_name))
                   .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.incident_notif_text)))
                   .setAutoCancel(true)
                   .addAction(R.drawable.check_icn, context.getString(R.string.open_anger_log), contentActionIntent)
                   .addAction(R.drawable.x_white, context.getString(R.string.later), pendingCloseIntent)
                   .setContentText(context.getString(R.string.incident_notif_text))
                   .setContentIntent(contentIntent);
           notificationManager.notify(0, mBuilder.build());
       }
   }

    @Override
    public void onReceive(Context context, Intent intent) {
        // with extras, show the notification unless "useItNow" is set to false
        if(intent.getExtras() != null){
            // Because true is the default passed here, an intent whose extras lack useItNow still
            // shows the notification; only an explicit false suppresses it.
            if(intent.getBooleanExtra("useItNow", true)) {
               showIncidentNotification(context);
            }
        } else if(ReminderScheduler.isIncidentActivated(context)) {
            // Only extra-free broadcasts consult the activation setting; one that carries extras
            // bypasses it even while the incident reminder is off.
            showIncidentNotification(context);
        }
    }
}
