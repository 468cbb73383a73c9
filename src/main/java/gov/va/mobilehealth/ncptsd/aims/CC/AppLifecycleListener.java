/*
 * Reports analytics sessions for the whole process. Start logs a first or repeat session and
 * stamps App's foreground time. Stop turns the elapsed time into a session length and logs the
 * current screen as a dropoff. Both lifecycle handlers gate reporting the same way: on a
 * restricted network, nothing is logged unless NetworkUtils.isAllowed also holds.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.concurrent.TimeUnit;

import analytics.Analytics2;
import analytics.NetworkUtils;

public class AppLifecycleListener implements LifecycleObserver {

    private Context context;

    public AppLifecycleListener(Context c) {
        this.context = c;
    }

    /**
     * Handle the scenario where a session end needs to be reported to analytics
     */
    public void reportSessionEnd() {
        if (context != null) {
            long foregroundTime = ((App) context.getApplicationContext()).getForegroundTime();
            String currentScreen = ((App) context.getApplicationContext()).getCurrentScreen();
            // -1 means no session start was ever recorded, so no length can be computed.
            if (foregroundTime != -1) {
                long endTime = System.currentTimeMillis();
                long duration = endTime - foregroundTime;
                // Truncates to whole seconds. For example, a start at 1,000,000 ms and an end at
                // 1,125,500 ms give 125,500 ms, which becomes 125.
                long sessionDuration = TimeUnit.MILLISECONDS.toSeconds(duration);
                Analytics2.logSessionEnd(context, false, sessionDuration);
            }
            //Report a dropoff
            if (currentScreen != null)
                Analytics2.logEvent(context, currentScreen, "dropoff_screen", null);
        }
    }

    public void reportSessionStart() {
        if (context != null) {
            // The flag defaults to true, so only the very first start ever is logged as a first
            // session. apply then stores false asynchronously.
            if (AppUtils.getPreferenceBoolean(context, "first_session_start_aims", true)) {
                Analytics2.logFirstSessionStart(context);
                AppUtils.getPreferencesEditor(context).putBoolean("first_session_start_aims", false).apply();
            } else
                Analytics2.logSessionStart(context);
            ((App) context.getApplicationContext()).setForegroundTime(System.currentTimeMillis());
        }
    }

    /**
     * Fires when the last started activity stops, which means the app has left the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        if (context != null) {
            if (NetworkUtils.isRestricted(context)) {
                if (NetworkUtils.isAllowed(context)) {
                    reportSessionEnd();
                }
            } else
                reportSessionEnd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        if (context != null) {
            if (NetworkUtils.isRestricted(context)) {
                if (NetworkUtils.isAllowed(context)) {
                    reportSessionStart();
                }
            } else
                reportSessionStart();
        }
    }
}
