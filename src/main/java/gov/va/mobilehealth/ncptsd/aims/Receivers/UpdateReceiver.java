/*
 * Re-arms the practice and anger-log reminders through ReminderScheduler, each only while it is
 * activated. The intent is not examined, so any broadcast delivered here re-arms both, and the
 * incident reminder is never touched.
 */
package gov.va.mobilehealth.ncptsd.aims.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gov.va.mobilehealth.ncptsd.aims.CC.ReminderScheduler;

public class UpdateReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(ReminderScheduler.isPracticeActivated(context)) {
            ReminderScheduler.setPracticeReminder(context, true);
        }

        if(ReminderScheduler.isAngerLogActivated(context)) {
            ReminderScheduler.setAngerLogReminder(context, true);
        }
    }
}
