/*
 * Dismisses a notification when a later action fires: it cancels the id given in notification_id,
 * or every notification the app has posted when that extra is missing.
 */
package gov.va.mobilehealth.ncptsd.aims.Receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no extras does nothing at all; one with extras but no notification_id
        // reaches cancelAll.
        if(intent.getExtras() != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int notifId = intent.getIntExtra("notification_id", -1);
            if(notifId != -1) {
                notificationManager.cancel(notifId);
            } else {
                notificationManager.cancelAll();
            }
        }
    }
}
